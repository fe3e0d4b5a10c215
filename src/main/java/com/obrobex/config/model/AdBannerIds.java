package com.obrobex.config.model;

public class AdBannerIds extends AdIdSet {
    public AdBannerIds(String adId, String hkId, String sgId) {
        super(adId, hkId, sgId);
    }
}
