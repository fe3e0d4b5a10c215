package com.obrobex.config.model;

public class AdFanCardId extends AdId {
    public AdFanCardId(String adId) {
        super(adId);
    }
}
