package com.obrobex.config.model;

public class AdVkVideoId extends AdId {
    public AdVkVideoId(String adId) {
        super(adId);
    }
}
