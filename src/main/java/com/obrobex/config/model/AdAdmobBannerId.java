package com.obrobex.config.model;

public class AdAdmobBannerId extends AdId {
    public AdAdmobBannerId(String adId) {
        super(adId);
    }
}
