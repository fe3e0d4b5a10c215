/*
 * The contract BaseAd drives: loadAd is called once per waterfall attempt and reports through the
 * callback, and destroy is called when that attempt fails or the ad object is destroyed.
 */
package com.obrobex.baseadlib.ads.mediation;

import android.app.Activity;

import com.obrobex.baseadlib.model.AdRequest;

/**
 * One network adapter. Ad objects create it by its class name (the adapter name of an
 * AdRequest), so every adapter needs a public no-argument constructor.
 */
public abstract class MediationAd {

    public abstract void loadAd(Activity activity, AdRequest adRequest, MediationListener.LoadCallback loadCallback);

    public abstract void destroy(Activity activity);
}
