package com.obrobex.config.model;

/**
 * An AdMob unit id with its two backup ids ("hk_id" and "sg_id" extras).
 */
public abstract class AdIdSet extends AdId {
    private final String hkId;
    private final String sgId;

    protected AdIdSet(String adId, String hkId, String sgId) {
        super(adId);
        this.hkId = hkId;
        this.sgId = sgId;
    }

    public String getHkId() {
        return hkId;
    }

    public String getSgId() {
        return sgId;
    }
}
