package com.obrobex.config.model;

public class AdNetworkIds extends AdIdSet {
    public AdNetworkIds(String adId, String hkId, String sgId) {
        super(adId, hkId, sgId);
    }
}
