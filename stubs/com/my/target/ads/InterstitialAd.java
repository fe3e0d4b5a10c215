/*
 * Stand-in for VK myTarget's full-screen ad, also used for its rewarded video (see
 * MyTargetManager): show() displays it; a video plays to its end, then the user dismisses
 * it.
 */
package com.my.target.ads;

import android.content.Context;

import com.my.target.common.MyTargetManager;

public class InterstitialAd {

    private InterstitialAdListener listener;
    private boolean loaded;

    /**
     * slotId is ignored, unlike the real SDK, which loads the ad set up for that slot.
     */
    public InterstitialAd(String slotId, Context context) {
    }

    public void setListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        final boolean fail = MyTargetManager.isStandInFailing();
        MyTargetManager.post(() -> {
            if (listener == null) {
                return;
            }
            if (fail) {
                listener.onNoAd("No ad", this);
            } else {
                loaded = true;
                listener.onLoad(this);
            }
        });
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        MyTargetManager.post(() -> {
            if (listener == null) {
                return;
            }
            listener.onDisplay(this);
            listener.onVideoCompleted(this);
            listener.onDismiss(this);
        });
    }

    public void destroy() {
        listener = null;
    }

    public interface InterstitialAdListener {
        void onLoad(InterstitialAd ad);

        void onNoAd(String reason, InterstitialAd ad);

        void onClick(InterstitialAd ad);

        void onDisplay(InterstitialAd ad);

        void onDismiss(InterstitialAd ad);

        void onVideoCompleted(InterstitialAd ad);
    }
}
