/*
 * Stand-in for the Facebook Audience Network SDK's banner view (see AdSettings): a loaded banner
 * is a plain placeholder text; a tap on it counts as an ad click.
 */
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout implements Ad {

    private AdListener adListener;
    private boolean destroyed;

    /**
     * The placement ID and size are ignored, unlike the real SDK, which requests its ad for that
     * placement at that size.
     */
    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    @Override
    public void loadAd() {
        final boolean fail = AdSettings.isFailing();
        AdSettings.post(() -> {
            if (destroyed || adListener == null) {
                return;
            }
            if (fail) {
                adListener.onError(this, AdError.NO_FILL);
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
                    adListener.onAdClicked(this);
                }
            });
            adListener.onAdLoaded(this);
            adListener.onLoggingImpression(this);
        });
    }

    @Override
    public void destroy() {
        destroyed = true;
        adListener = null;
        setOnClickListener(null);
    }
}
