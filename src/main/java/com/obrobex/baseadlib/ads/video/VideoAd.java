/*
 * Wraps a BaseAd waterfall for rewarded videos. Load, reward and close events go to a
 * VideoAdListener, and show plays the current adapter through BaseVideoAd.showAd.
 */
package com.obrobex.baseadlib.ads.video;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.obrobex.baseadlib.ads.AdRequestList;
import com.obrobex.baseadlib.ads.BaseAd;
import com.obrobex.baseadlib.ads.listener.AdListener;
import com.obrobex.baseadlib.ads.listener.VideoAdListener;
import com.obrobex.baseadlib.ads.mediation.BaseVideoAd;

/**
 * A rewarded video. Loading starts at construction; the listener hears onRewarded only when the
 * video has played to its end.
 */
public class VideoAd extends BaseAd {

    /**
     * Set by the first success; show also needs currentAd, which destroy clears.
     */
    private boolean loaded;

    public VideoAd(Activity activity, AdRequestList requests) {
        super(activity, requests);
    }

    @Override
    protected void onAdLoaded(Context context, View view) {
        loaded = true;
        AdListener listener = getListener();
        // Listeners of other kinds hear nothing of load, reward or close.
        if (listener instanceof VideoAdListener) {
            ((VideoAdListener) listener).onAdLoaded(context);
        }
    }

    @Override
    protected void onRewarded(Context context) {
        AdListener listener = getListener();
        if (listener instanceof VideoAdListener) {
            ((VideoAdListener) listener).onRewarded(context);
        }
    }

    @Override
    protected void onAdClosed(Context context) {
        AdListener listener = getListener();
        if (listener instanceof VideoAdListener) {
            ((VideoAdListener) listener).onAdClosed(context);
        }
    }

    public boolean show() {
        // Returns false before loading, after destroy, or when the loaded adapter is not a video
        // adapter.
        if (!loaded || !(currentAd instanceof BaseVideoAd)) {
            return false;
        }
        return ((BaseVideoAd) currentAd).showAd();
    }
}
