/*
 * Receives the finished view from NativeAd; NativeAd attaches it nowhere, so the listener must
 * place it.
 */
package com.obrobex.baseadlib.ads.listener;

import android.content.Context;
import android.view.View;

/**
 * For ads that end as a view (banner, native, card): the view arrives in onAdLoaded.
 */
public interface NativeAdListener extends AdListener {
    void onAdLoaded(Context context, View view);
}
