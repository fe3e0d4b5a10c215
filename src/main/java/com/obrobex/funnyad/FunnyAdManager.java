package com.obrobex.funnyad;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obrobex.baseadlib.ads.AdRequestList;
import com.obrobex.baseadlib.ads.nativead.NativeAd;
import com.obrobex.funnyad.effects.DensityUtils;
import com.obrobex.funnyad.effects.EffectAnimator;
import com.obrobex.funnyad.effects.ParticlesView;

import java.util.List;

import obrelia.mp3player.R;

/**
 * A native ad shown full screen over particle effects, with a close button. It loads at
 * construction; the list's listener hands the loaded view back through setAdView. Once shown it
 * closes itself after the show interval.
 */
public class FunnyAdManager {

    private final Config config;
    private NativeAd nativeAd;
    private View adView;
    private Listener listener;
    private FrameLayout container;
    private View shownLayout;
    private ParticlesView particlesView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable expire = () -> {
        if (listener != null) {
            listener.onExpired();
        }
    };

    public FunnyAdManager(Activity activity, Config config) {
        this.config = config;
        AdRequestList requests = config.getPrimaryAds();
        if (requests == null || requests.isEmpty()) {
            requests = config.getBackupAds();
        }
        if (requests != null) {
            nativeAd = new NativeAd(activity, requests);
        }
    }

    public void setAdView(View adView) {
        this.adView = adView;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Puts the ad, the effects and the close button into the container. Does nothing until the
     * ad view has arrived.
     */
    public void show(FrameLayout container) {
        if (adView == null) {
            return;
        }
        if (adView.getParent() != null) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        if (particlesView != null) {
            particlesView.stop();
        }
        if (this.container != null && shownLayout != null) {
            this.container.removeView(shownLayout);
        }
        this.container = container;
        FrameLayout layout = new FrameLayout(container.getContext());

        particlesView = new ParticlesView(container.getContext());
        particlesView.setId(R.id.effects_view);
        layout.addView(particlesView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout.LayoutParams adParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        layout.addView(adView, adParams);

        ImageView closeButton = new ImageView(container.getContext());
        closeButton.setId(R.id.close_button);
        int size = DensityUtils.dpToPx(container.getContext(), 32);
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.END);
        int margin = DensityUtils.dpToPx(container.getContext(), 16);
        closeParams.setMargins(margin, margin, margin, margin);
        layout.addView(closeButton, closeParams);
        closeButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onClosed();
            }
        });

        shownLayout = layout;
        container.addView(layout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        particlesView.setEffects(config.getEffects());
        particlesView.start();
        handler.removeCallbacks(expire);
        handler.postDelayed(expire, config.getShowInterval());
    }

    public void destroy(Activity activity) {
        handler.removeCallbacks(expire);
        if (particlesView != null) {
            particlesView.stop();
            particlesView = null;
        }
        if (container != null && shownLayout != null) {
            container.removeView(shownLayout);
        }
        container = null;
        shownLayout = null;
        adView = null;
        if (nativeAd != null) {
            nativeAd.destroy(activity);
            nativeAd = null;
        }
    }

    /** What the ad is made of. */
    public interface Config {
        AdRequestList getPrimaryAds();

        /** Used when there is no primary list. */
        AdRequestList getBackupAds();

        /** How long a shown ad stays up, in ms. */
        int getShowInterval();

        List<EffectAnimator> getEffects();
    }

    public interface Listener {
        /** The user tapped the close button. */
        void onClosed();

        /** The show interval has passed. */
        void onExpired();
    }
}
