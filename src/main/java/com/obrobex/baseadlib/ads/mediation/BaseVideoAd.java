package com.obrobex.baseadlib.ads.mediation;

/**
 * A rewarded-video adapter: loads, then shows on request.
 */
public abstract class BaseVideoAd extends MediationAd {

    /** Returns true when the video started showing. */
    public abstract boolean showAd();
}
