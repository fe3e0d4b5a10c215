/*
 * Passes the view from the first adapter that loads to a NativeAdListener. All the trying of
 * candidates is done by BaseAd, starting in the constructor.
 */
package com.obrobex.baseadlib.ads.nativead;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.obrobex.baseadlib.ads.AdRequestList;
import com.obrobex.baseadlib.ads.BaseAd;
import com.obrobex.baseadlib.ads.listener.AdListener;
import com.obrobex.baseadlib.ads.listener.NativeAdListener;

/**
 * An ad that ends as a view (banner, native, card). Loading starts at construction; the view
 * arrives in the list's NativeAdListener.
 */
public class NativeAd extends BaseAd {

    public NativeAd(Activity activity, AdRequestList requests) {
        super(activity, requests);
    }

    @Override
    protected void onAdLoaded(Context context, View view) {
        AdListener listener = getListener();
        // A listener of another kind never gets the view, though it still hears onAdError and
        // onAdClicked.
        if (listener instanceof NativeAdListener) {
            ((NativeAdListener) listener).onAdLoaded(context, view);
        }
    }
}
