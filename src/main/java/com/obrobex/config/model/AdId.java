package com.obrobex.config.model;

/**
 * One network's unit id. The subclasses type the id by network and format, so one cannot be
 * passed where another is expected.
 */
public abstract class AdId {
    private final String adId;

    protected AdId(String adId) {
        this.adId = adId;
    }

    public String getAdId() {
        return adId;
    }
}
