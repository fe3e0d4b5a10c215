package obrelia.s10.mp3player.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.obrobex.baseadlib.a.d_2;

/**
 * Process-wide instance, created lazily through the holder class. It holds one interstitial at a
 * time.
 */
public class InterstitialAdManager {

    private com.obrobex.baseadlib.a.a.b_2 interstitialAd;

    private InterstitialAdManager() {
    }

    public static InterstitialAdManager getInstance() {
        return InterstitialAdManager.InstanceHolder.instance;
    }

    public void loadInterstitial(Activity activity) {
        // Skipped under low memory. showInterstitial then returns false unless an earlier ad is
        // still held.
        if (MemoryChecker.getInstance().isMemoryLow(activity)) {
            return;
        }
        d_2 adList = new d_2(new com.obrobex.baseadlib.a.b.b_2() {
            @Override
            public void a(Context context) {
                Log.e("InterstitialAdManager", "Interstitial ad loaded");
            }

            @Override
            public void b(Context context) {
                // Both dismissal and failure release the ad, so it cannot be shown twice. The
                // listener keeps the activity passed to this call.
                release(activity);
            }

            @Override
            public void a(Context context, com.obrobex.baseadlib.a.b_2 error) {
                Log.e("InterstitialAdManager", "Interstitial ad failed");
                release(activity);
            }

            @Override
            public void c(Context context) {
                Log.e("InterstitialAdManager", "Interstitial ad clicked");
            }
        });
        adList.addAll(AdProviders.getHomeBannerAds(activity));
        interstitialAd = new com.obrobex.baseadlib.a.a.b_2(activity, adList);
    }

    public boolean showInterstitial(Context context) {
        boolean success = false;
        // Shows only when b() reports the ad usable. An exception from a() counts as not shown.
        if (interstitialAd != null && interstitialAd.b()) {
            Log.e("Splash", "show Interstitial ads");
            try {
                success = interstitialAd.a();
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
     * Releases at most once; later calls do nothing.
     */
    public void release(Activity activity) {
        if (interstitialAd != null) {
            interstitialAd.a(activity);
            interstitialAd = null;
        }
    }

    private static final class InstanceHolder {
        private static final InterstitialAdManager instance =
                new InterstitialAdManager();
    }
}
