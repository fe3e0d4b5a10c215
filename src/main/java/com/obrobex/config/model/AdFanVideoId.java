package com.obrobex.config.model;

public class AdFanVideoId extends AdId {
    public AdFanVideoId(String adId) {
        super(adId);
    }
}
