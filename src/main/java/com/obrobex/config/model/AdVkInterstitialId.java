package com.obrobex.config.model;

public class AdVkInterstitialId extends AdId {
    public AdVkInterstitialId(String adId) {
        super(adId);
    }
}
