/*
 * Wraps a full-screen overlay ad manager. load builds it once, with a config that takes its
 * primary and backup request lists from subclasses, its interval from showInterval, and a single
 * endlessly repeating bubble animation over the whole screen as its effect. The manager's close
 * and expire callbacks destroy it and null the field, as destroy does, so isDestroyed reports
 * whether an overlay is still usable. show draws into the caller's FrameLayout and then restyles
 * the effects layer and close button it finds there by id.
 */
package obrelia.s10.mp3player.ads;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obrobex.baseadlib.ads.AdRequestList;

import obrelia.mp3player.R;
import obrelia.mp3player.utils.Analytics;

import java.util.ArrayList;
import java.util.List;

public abstract class FunnyAdBase {

    protected com.obrobex.funnyad.FunnyAdManager funnyAd;
    /**
     * 60 * 1000 = 60000. It reaches the ad only through getShowInterval() of load()'s config.
     */
    protected int showInterval = 60 * 1000;
    /**
     * Must be set before load; the config reads it for screen size and for building the effects.
     */
    protected Activity activity;
    protected ImageView closeButton;

    /**
     * Does nothing once a manager exists or when there is no activity, so a second call keeps the
     * first manager; after the manager is destroyed, the next call builds a new one.
     */
    public void load() {
        if (funnyAd == null && activity != null) {
            funnyAd = new com.obrobex.funnyad.FunnyAdManager(activity, new com.obrobex.funnyad.FunnyAdManager.Config() {

                @Override
                public AdRequestList getPrimaryAds() {
                    return createPrimaryAd();
                }

                @Override
                public AdRequestList getBackupAds() {
                    return createBackupAd();
                }

                @Override
                public int getShowInterval() {
                    return showInterval;
                }

                @Override
                public List<com.obrobex.funnyad.effects.EffectAnimator> getEffects() {
                    // Builds a fresh list on each call; the area spans the whole screen in pixels,
                    // so a 1080x2340 screen gives Rect(0, 0, 1080, 2340).
                    List<com.obrobex.funnyad.effects.EffectAnimator> effects = new ArrayList<>();
                    Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    Rect area = new Rect(0, 0, com.obrobex.funnyad.effects.DensityUtils.getScreenWidth(activity),
                            com.obrobex.funnyad.effects.DensityUtils.getScreenHeight(activity));

                    BubbleEffect bubbleEffect = new BubbleEffect(activity);
                    BubbleItemFactory itemFactory = new BubbleItemFactory(activity, bubbleEffect);
                    com.obrobex.funnyad.effects.EffectAnimator animator =
                            new com.obrobex.funnyad.effects.EffectAnimator(itemFactory, area, mPaint);
                    // INFINITE with RESTART replays the bubbles from the start until the animator
                    // is stopped.
                    animator.setRepeatCount(ValueAnimator.INFINITE);
                    animator.setRepeatMode(ValueAnimator.RESTART);
                    effects.add(animator);
                    return effects;
                }
            });
            funnyAd.setListener(new com.obrobex.funnyad.FunnyAdManager.Listener() {
                @Override
                public void onClosed() {
                    // Null check because destroy or the other callback may already have released
                    // the manager.
                    if (funnyAd != null) {
                        funnyAd.destroy(activity);
                        funnyAd = null;
                    }
                }

                @Override
                public void onExpired() {
                    if (funnyAd != null) {
                        funnyAd.destroy(activity);
                        funnyAd = null;
                    }
                }
            });
        }
    }

    protected abstract AdRequestList createPrimaryAd();

    protected abstract AdRequestList createBackupAd();

    /**
     * The analytics event is logged only when there was a manager to destroy.
     */
    public void destroy() {
        if (funnyAd != null) {
            funnyAd.destroy(activity);
            Analytics.logEvent("Destroy funny ad");
            funnyAd = null;
        }
    }

    public boolean isDestroyed() {
        return funnyAd == null;
    }

    /**
     * Nothing is drawn once destroyed. The lookups run after show, so they search container after
     * the manager has drawn into it; an id that is not found is skipped.
     */
    public void show(FrameLayout container) {
        if (funnyAd != null) {
            funnyAd.show(container);
            View effectView = container.findViewById(R.id.effects_view);
            if (effectView != null) {
                // ARGB value with alpha 0x7F (127 of 255), which gives a roughly half-opaque
                // black.
                effectView.setBackgroundColor(0x7F000000);
            }
            closeButton = (ImageView) container.findViewById(R.id.close_button);
            if (closeButton != null) {
                closeButton.setImageResource(R.drawable.custome_ad_close);
            }
        }
    }
}
