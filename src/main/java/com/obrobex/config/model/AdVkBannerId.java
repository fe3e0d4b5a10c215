package com.obrobex.config.model;

public class AdVkBannerId extends AdId {
    public AdVkBannerId(String adId) {
        super(adId);
    }
}
