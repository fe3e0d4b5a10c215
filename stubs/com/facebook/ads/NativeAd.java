/*
 * Stand-in for the Facebook Audience Network SDK's native ad (see AdSettings): a plain grey
 * cover picture; a tap on the registered view counts as an ad click.
 */
package com.facebook.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

public class NativeAd extends LoadableAd<AdListener> {

    private View registeredView;

    public NativeAd(Context context, String placementId) {
    }

    public Bitmap getAdCoverImage() {
        Bitmap cover = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        cover.eraseColor(Color.LTGRAY);
        return cover;
    }

    /**
     * Reports the impression at once, while the real SDK waits until the registered view is seen
     * on screen.
     */
    public void registerViewForInteraction(View view) {
        registeredView = view;
        view.setOnClickListener(v -> {
            if (adListener != null) {
                adListener.onAdClicked(this);
            }
        });
        if (adListener != null) {
            adListener.onLoggingImpression(this);
        }
    }

    @Override
    public void destroy() {
        if (registeredView != null) {
            registeredView.setOnClickListener(null);
            registeredView = null;
        }
        super.destroy();
    }
}
