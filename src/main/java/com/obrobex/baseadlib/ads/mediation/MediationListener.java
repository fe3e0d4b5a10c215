/*
 * Only the nested LoadCallback is used. BaseAd implements it once per attempt and ignores loaded
 * and failed reports from adapters it has already moved past.
 */
package com.obrobex.baseadlib.ads.mediation;

import android.content.Context;
import android.view.View;

import com.obrobex.baseadlib.ads.AdLoadError;

/**
 * How a network adapter reports back to the ad object that asked it to load.
 */
public interface MediationListener {

    interface LoadCallback {
        /** view is the ad view for view ads, null for full-screen ads. */
        void onAdLoaded(Context context, View view);

        /**
         * After this call BaseAd destroys the adapter and tries the next entry.
         */
        void onAdLoadFailed(Context context, AdLoadError error);

        void onAdClicked(Context context);

        void onAdClosed(Context context);

        void onRewarded(Context context);
    }
}
