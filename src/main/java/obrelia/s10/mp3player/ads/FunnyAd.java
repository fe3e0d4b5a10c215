package obrelia.s10.mp3player.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.obrobex.baseadlib.a.d_2;

public class FunnyAd extends FunnyAdBase {
    /**
     * activity is assigned before load() because load() skips when activity is null.
     */
    public FunnyAd(Activity activity) {
        this.activity = activity;
        load();
    }

    @Override
    protected d_2 createPrimaryAd() {
        d_2 ads = new d_2(new com.obrobex.baseadlib.a.b.d_2() {
            @Override
            public void a(Context context, View adView) {
                if (adView != null) {
                    funnyAd.a(adView);
                }
            }

            @Override
            public void a(Context context, com.obrobex.baseadlib.a.b_2 error) {
                Log.e("FunnyAd", error.toString());
                // A load failure releases the ad, so isDestroyed() turns true and show() does
                // nothing.
                FunnyAd.this.destroy();
            }

            @Override
            public void c(Context context) {
            }
        });
        ads.addAll(AdProviders.getSmallNativeAds(activity));
        return ads;
    }

    @Override
    protected d_2 createBackupAd() {
        // No backup ad is offered; b() hands null to the ad.
        return null;
    }
}
