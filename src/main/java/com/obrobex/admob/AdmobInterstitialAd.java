/*
 * Adapts an AdMob interstitial. loadAd validates its inputs, creates an InterstitialAd for the
 * placement's unit id and maps the SDK's load, failure, click and close events onto the
 * LoadCallback. The loaded ad stays in a field so that showAd, reached later through the library's
 * InterstitialAd.show, can display it, and destroy detaches its listener.
 */
package com.obrobex.admob;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.obrobex.baseadlib.ads.AdLoadError;
import com.obrobex.baseadlib.ads.mediation.BaseInterstitialAd;
import com.obrobex.baseadlib.ads.mediation.MediationListener;
import com.obrobex.baseadlib.log.EventTracker;

public class AdmobInterstitialAd extends BaseInterstitialAd {

    private InterstitialAd interstitialAd;

    @Override
    public boolean showAd() {
        // The ad is shown only once the SDK reports it loaded; before that, or after destroy has
        // nulled the field, this returns false and nothing appears.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
            return true;
        }
        return false;
    }

    @Override
    public void loadAd(final Activity activity, com.obrobex.baseadlib.model.AdRequest adRequest, final MediationListener.LoadCallback loadCallback) {
        EventTracker.getInstance().log(activity, "AdmobInterstitial:load");
        if (activity == null || adRequest == null || adRequest.getAdPlacement() == null || loadCallback == null) {
            // Only a missing callback throws, since a failure could not be reported without it.
            if (loadCallback == null) {
                throw new IllegalArgumentException("AdmobInterstitial:Please check MediationListener is right.");
            }
            loadCallback.onAdLoadFailed(activity, new AdLoadError("AdmobInterstitial:Please check params is right."));
            return;
        }
        final Context context = activity.getApplicationContext();
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adRequest.getAdPlacement().getAdId());
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                EventTracker.getInstance().log(context, "AdmobInterstitial:onAdLoaded");
                // A full-screen ad has no view to hand over, so null is passed as the view.
                loadCallback.onAdLoaded(activity, null);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                EventTracker.getInstance().log(context, "AdmobInterstitial:onAdFailedToLoad errorCode:" + errorCode);
                loadCallback.onAdLoadFailed(activity, new AdLoadError("AdmobInterstitial:onAdFailedToLoad errorCode:" + errorCode));
            }

            @Override
            public void onAdClicked() {
                loadCallback.onAdClicked(activity);
            }

            @Override
            public void onAdClosed() {
                EventTracker.getInstance().log(context, "AdmobInterstitial:onAdClosed");
                // This close event is what lets InterstitialAd report onAdClosed to the app's
                // listener.
                loadCallback.onAdClosed(activity);
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void destroy(Activity activity) {
        if (interstitialAd != null) {
            // Detaching the listener keeps late SDK events from reaching a callback whose ad
            // object is gone.
            interstitialAd.setAdListener(null);
            interstitialAd = null;
        }
    }
}
