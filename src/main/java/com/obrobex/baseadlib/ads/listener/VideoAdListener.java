/*
 * Gets load, reward and close events from VideoAd, besides the error and click calls of
 * AdListener.
 */
package com.obrobex.baseadlib.ads.listener;

import android.content.Context;

/**
 * For rewarded videos: onRewarded comes only when the video has played to its end.
 */
public interface VideoAdListener extends AdListener {
    void onAdLoaded(Context context);

    void onRewarded(Context context);

    void onAdClosed(Context context);
}
