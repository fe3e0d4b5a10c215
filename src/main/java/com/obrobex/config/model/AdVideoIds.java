package com.obrobex.config.model;

public class AdVideoIds extends AdIdSet {
    public AdVideoIds(String adId, String hkId, String sgId) {
        super(adId, hkId, sgId);
    }
}
