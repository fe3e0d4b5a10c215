/*
 * Concrete FunnyAdBase that loads as soon as it is constructed, fills the overlay from the small
 * native ad providers with no backup list, and logs and destroys itself when the load fails.
 */
package obrelia.s10.mp3player.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.obrobex.baseadlib.ads.AdRequestList;

public class FunnyAd extends FunnyAdBase {
    /**
     * activity must be assigned before load(), which returns without building anything when
     * activity is null.
     */
    public FunnyAd(Activity activity) {
        this.activity = activity;
        load();
    }

    @Override
    protected AdRequestList createPrimaryAd() {
        AdRequestList ads = new AdRequestList(new com.obrobex.baseadlib.ads.listener.NativeAdListener() {
            @Override
            public void onAdLoaded(Context context, View adView) {
                if (adView != null) {
                    // Passes the loaded view to the manager that load() built.
                    funnyAd.setAdView(adView);
                }
            }

            @Override
            public void onAdError(Context context, com.obrobex.baseadlib.ads.AdLoadError error) {
                Log.e("FunnyAd", error.toString());
                // Destroying the manager makes isDestroyed return true.
                FunnyAd.this.destroy();
            }

            @Override
            public void onAdClicked(Context context) {
            }
        });
        ads.addAll(AdProviders.getSmallNativeAds(activity));
        return ads;
    }

    @Override
    protected AdRequestList createBackupAd() {
        // No backup request list is offered.
        return null;
    }
}
