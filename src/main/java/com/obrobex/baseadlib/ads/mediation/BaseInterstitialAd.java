package com.obrobex.baseadlib.ads.mediation;

/**
 * An interstitial adapter: loads, then shows on request.
 */
public abstract class BaseInterstitialAd extends MediationAd {

    /** Returns true when the ad started showing. */
    public abstract boolean showAd();
}
