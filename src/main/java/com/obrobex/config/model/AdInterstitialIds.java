package com.obrobex.config.model;

public class AdInterstitialIds extends AdIdSet {
    public AdInterstitialIds(String adId, String hkId, String sgId) {
        super(adId, hkId, sgId);
    }
}
