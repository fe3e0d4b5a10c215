/*
 * Holds at most one interstitial ad, requested from the providers returned by
 * AdProviders.getHomeBannerAds. loadInterstitial returns when memory is low; otherwise it releases
 * any previous ad and registers the new one. The close and error callbacks release the ad only
 * while it is still the current one. showInterstitial shows a loaded ad and reports whether that
 * worked, and release destroys the current ad.
 */
package obrelia.s10.mp3player.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.obrobex.baseadlib.ads.AdRequestList;

public class InterstitialAdManager {

    private com.obrobex.baseadlib.ads.interstitial.InterstitialAd interstitialAd;

    private InterstitialAdManager() {
    }

    public static InterstitialAdManager getInstance() {
        return InterstitialAdManager.InstanceHolder.instance;
    }

    public void loadInterstitial(Activity activity) {
        if (MemoryChecker.getInstance().isMemoryLow(activity)) {
            return;
        }
        // The one-element array lets the listener, which is built before the ad exists, compare
        // against its own ad. A late callback from a replaced ad then leaves the newer ad alone.
        final com.obrobex.baseadlib.ads.interstitial.InterstitialAd[] own =
                new com.obrobex.baseadlib.ads.interstitial.InterstitialAd[1];
        AdRequestList adList = new AdRequestList(new com.obrobex.baseadlib.ads.listener.InterstitialAdListener() {
            @Override
            public void onAdLoaded(Context context) {
                Log.e("InterstitialAdManager", "Interstitial ad loaded");
            }

            @Override
            public void onAdClosed(Context context) {
                if (interstitialAd == own[0]) {
                    release(activity);
                }
            }

            @Override
            public void onAdError(Context context, com.obrobex.baseadlib.ads.AdLoadError error) {
                Log.e("InterstitialAdManager", "Interstitial ad failed");
                if (interstitialAd == own[0]) {
                    release(activity);
                }
            }

            @Override
            public void onAdClicked(Context context) {
                Log.e("InterstitialAdManager", "Interstitial ad clicked");
            }
        });
        adList.addAll(AdProviders.getHomeBannerAds(activity));
        // The previous ad is destroyed before the new one is built, so only one exists at a time.
        release(activity);
        own[0] = new com.obrobex.baseadlib.ads.interstitial.InterstitialAd(activity, adList);
        interstitialAd = own[0];
    }

    /**
     * Returns false when no ad is held, the ad has not loaded yet, or show returns false or
     * throws. The ad is not released here; closing it releases it through onAdClosed.
     */
    public boolean showInterstitial(Context context) {
        boolean success = false;
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            Log.e("Splash", "show Interstitial ads");
            try {
                success = interstitialAd.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (success) {
                Log.e("Splash", "show Interstitial ads success");
            }
        }
        return success;
    }

    /**
     * A second call does nothing, because the field is already null.
     */
    public void release(Activity activity) {
        if (interstitialAd != null) {
            interstitialAd.destroy(activity);
            interstitialAd = null;
        }
    }

    private static final class InstanceHolder {
        private static final InterstitialAdManager instance =
                new InterstitialAdManager();
    }
}
