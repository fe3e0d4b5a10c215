/*
 * Loads an AdMob unified native ad through an AdLoader and turns it into a view. When the ad
 * arrives, NativeViewBuilder inflates the layout named in the placement's extras and fills in the
 * ad's cover image. The ad is then registered on that view, and the view goes to the LoadCallback.
 * Failures and clicks come through a separate AdListener. The delivered ad is kept so that destroy
 * can release it, and Card inherits all of this unchanged.
 */
package com.obrobex.admob;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.obrobex.baseadlib.ads.AdLoadError;
import com.obrobex.baseadlib.ads.mediation.MediationAd;
import com.obrobex.baseadlib.ads.mediation.MediationListener;
import com.obrobex.baseadlib.ads.nativead.NativeViewBuilder;
import com.obrobex.baseadlib.log.EventTracker;

/**
 * AdMob native adapter: the native assets are put into the layout given by the unit's extras.
 * Card is the same adapter under the name of the card (secondary native) slots.
 */
public class AdmobNativeAd extends MediationAd {

    private UnifiedNativeAd nativeAd;

    @Override
    public void loadAd(final Activity activity, final com.obrobex.baseadlib.model.AdRequest adRequest, final MediationListener.LoadCallback loadCallback) {
        // The tag comes from the runtime class, so the load log reads "Card:load" for the Card
        // subclass; the other messages keep the fixed AdmobNative prefix.
        final String tag = getClass().getSimpleName();
        EventTracker.getInstance().log(activity, tag + ":load");
        if (activity == null || adRequest == null || adRequest.getAdPlacement() == null || loadCallback == null) {
            if (loadCallback == null) {
                throw new IllegalArgumentException("AdmobNative:Please check MediationListener is right.");
            }
            loadCallback.onAdLoadFailed(activity, new AdLoadError("AdmobNative:Please check params is right."));
            return;
        }
        final Context context = activity.getApplicationContext();
        AdLoader adLoader = new AdLoader.Builder(context, adRequest.getAdPlacement().getAdId())
                .forUnifiedNativeAd(ad -> {
                    // The ad is stored before the view is built, so destroy can still release it
                    // if building the view fails.
                    nativeAd = ad;
                    View view = NativeViewBuilder.build(activity, adRequest.getAdPlacement(), ad.getCoverImage());
                    ad.registerView(view);
                    EventTracker.getInstance().log(context, "AdmobNative:onAdLoaded");
                    loadCallback.onAdLoaded(activity, view);
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        EventTracker.getInstance().log(context, "AdmobNative:onAdFailedToLoad errorCode:" + errorCode);
                        loadCallback.onAdLoadFailed(activity, new AdLoadError("AdmobNative:onAdFailedToLoad errorCode:" + errorCode));
                    }

                    @Override
                    public void onAdClicked() {
                        EventTracker.getInstance().log(context, "AdmobNative:onAdClicked");
                        loadCallback.onAdClicked(activity);
                    }
                })
                .build();
        adLoader.loadAd(new AdRequest.Builder().build());
    }

    @Override
    public void destroy(Activity activity) {
        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd = null;
        }
    }

    /**
     * Card exists only to give card slots a distinct adapter name (NATIVE_SECONDARY in
     * AdmobNetwork); its behaviour is inherited unchanged.
     */
    public static class Card extends AdmobNativeAd {
    }
}
