package com.obrobex.config.model;

public class AdFanInterstitialId extends AdId {
    public AdFanInterstitialId(String adId) {
        super(adId);
    }
}
