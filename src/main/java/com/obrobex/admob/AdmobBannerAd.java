/*
 * Adapts an AdMob banner to the library's mediation contract. loadAd checks its inputs, builds a
 * standard-size AdView for the placement's unit id, and forwards the SDK's loaded, failed and
 * clicked events to the LoadCallback that BaseAd supplies. On success the AdView itself goes out
 * as the ad's view, and it stays in a field so that destroy can release it.
 */
package com.obrobex.admob;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.obrobex.baseadlib.ads.AdLoadError;
import com.obrobex.baseadlib.ads.mediation.MediationAd;
import com.obrobex.baseadlib.ads.mediation.MediationListener;
import com.obrobex.baseadlib.log.EventTracker;

/**
 * AdMob banner adapter: the banner view itself is the ad.
 */
public class AdmobBannerAd extends MediationAd {

    private AdView adView;

    @Override
    public void loadAd(final Activity activity, com.obrobex.baseadlib.model.AdRequest adRequest, final MediationListener.LoadCallback loadCallback) {
        EventTracker.getInstance().log(activity, "AdmobBanner:load");
        // Only a missing callback throws, because without one a failure could not be reported; any
        // other missing input is reported as a load failure and nothing is loaded.
        if (activity == null || adRequest == null || adRequest.getAdPlacement() == null || loadCallback == null) {
            if (loadCallback == null) {
                throw new IllegalArgumentException("AdmobBanner:Please check MediationListener is right.");
            }
            loadCallback.onAdLoadFailed(activity, new AdLoadError("AdmobBanner:Please check params is right."));
            return;
        }
        final Context context = activity.getApplicationContext();
        // The view is created from the application context; the activity is only passed back
        // through the callbacks.
        adView = new AdView(context);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(adRequest.getAdPlacement().getAdId());
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                EventTracker.getInstance().log(context, "AdmobBanner:onAdLoaded");
                loadCallback.onAdLoaded(activity, adView);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                EventTracker.getInstance().log(context, "AdmobBanner:onAdFailedToLoad errorCode:" + errorCode);
                loadCallback.onAdLoadFailed(activity, new AdLoadError("AdmobBanner:onAdFailedToLoad errorCode:" + errorCode));
            }

            @Override
            public void onAdClicked() {
                EventTracker.getInstance().log(context, "AdmobBanner:onAdClicked");
                loadCallback.onAdClicked(activity);
            }
        });
        // This is the SDK's own AdRequest and it carries no settings; the unit to load was already
        // set from the library's AdRequest above.
        adView.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void destroy(Activity activity) {
        if (adView != null) {
            // The listener is cleared first so that no SDK event can reach the callback after
            // destroy.
            adView.setAdListener(null);
            adView.destroy();
            adView = null;
        }
    }
}
