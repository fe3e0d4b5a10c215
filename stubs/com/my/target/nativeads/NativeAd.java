/*
 * Stand-in for VK myTarget's native ad (see MyTargetManager): a plain grey cover picture; a tap on
 * the registered view counts as an ad click.
 */
package com.my.target.nativeads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.my.target.common.MyTargetManager;

public class NativeAd {

    private NativeAdListener listener;
    private View registeredView;

    /**
     * slotId is ignored, unlike the real SDK, which loads the native ad for that slot.
     */
    public NativeAd(String slotId, Context context) {
    }

    public void setListener(NativeAdListener listener) {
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
                listener.onLoad(this);
            }
        });
    }

    public Bitmap getCoverImage() {
        Bitmap cover = Bitmap.createBitmap(320, 180, Bitmap.Config.ARGB_8888);
        cover.eraseColor(Color.LTGRAY);
        return cover;
    }

    public void registerView(View view) {
        registeredView = view;
        view.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(this);
            }
        });
    }

    public void unregisterView() {
        if (registeredView != null) {
            registeredView.setOnClickListener(null);
            registeredView = null;
        }
    }

    public interface NativeAdListener {
        void onLoad(NativeAd ad);

        void onNoAd(String reason, NativeAd ad);

        void onClick(NativeAd ad);
    }
}
