/*
 * Stand-in for the Google Mobile Ads SDK's native ad (see MobileAds): a plain grey cover picture;
 * a tap on the registered view counts as an ad click.
 */
package com.google.android.gms.ads.formats;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.google.android.gms.ads.AdListener;

public class UnifiedNativeAd {

    private final AdListener adListener;
    private Bitmap cover;

    public UnifiedNativeAd(AdListener adListener) {
        this.adListener = adListener;
    }

    public Bitmap getCoverImage() {
        if (cover == null) {
            cover = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
            cover.eraseColor(Color.LTGRAY);
        }
        return cover;
    }

    public void registerView(View view) {
        view.setOnClickListener(v -> {
            if (adListener != null) {
                adListener.onAdClicked();
            }
        });
    }

    public void destroy() {
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}
