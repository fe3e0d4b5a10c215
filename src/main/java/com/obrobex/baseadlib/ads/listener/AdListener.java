/*
 * Base of every listener kind. BaseAd calls onAdError once the whole list has failed, and
 * onAdClicked on every click.
 */
package com.obrobex.baseadlib.ads.listener;

import android.content.Context;

import com.obrobex.baseadlib.ads.AdLoadError;

/**
 * Calls every kind of ad makes: no candidate could be loaded, or the user tapped the ad.
 */
public interface AdListener {
    void onAdError(Context context, AdLoadError error);

    void onAdClicked(Context context);
}
