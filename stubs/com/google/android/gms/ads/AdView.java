/*
 * Stand-in for the Google Mobile Ads SDK's banner view (see MobileAds): a loaded banner is a plain
 * placeholder text; a tap on it counts as an ad click.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {

    private AdListener adListener;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    /**
     * Does nothing, and loadAd runs without a size or ad unit ID; the real AdView throws
     * IllegalStateException from loadAd when either is unset.
     */
    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        final boolean fail = MobileAds.isStandInFailing();
        MobileAds.post(() -> {
            if (destroyed || adListener == null) {
                return;
            }
            if (fail) {
                adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                return;
            }
            removeAllViews();
            TextView placeholder = new TextView(getContext());
            placeholder.setText("Ad");
            placeholder.setGravity(Gravity.CENTER);
            placeholder.setBackgroundColor(Color.LTGRAY);
            addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            setOnClickListener(v -> {
                if (adListener != null) {
                    adListener.onAdClicked();
                }
            });
            adListener.onAdLoaded();
        });
    }

    public void destroy() {
        destroyed = true;
        adListener = null;
        setOnClickListener(null);
    }
}
