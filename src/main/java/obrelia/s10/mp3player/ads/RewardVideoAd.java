/*
 * Shows a rewarded video behind a bubble particle overlay, with a timeout on loading. show adds a
 * ParticlesView to the container, starts the timeout and builds a VideoAd from
 * AdProviders.getYoutubeAds. The effects are built on a background thread, after which message 2
 * starts the particles on the handler's thread. If the ad loads first, message 1 is cancelled and
 * the video is shown; if message 1 fires first, the listener gets onTimeout and everything is
 * destroyed. Rewards, closes and load failures go to RewardAdListener, and destroy clears that
 * listener so later callbacks reach no one.
 */
package obrelia.s10.mp3player.ads;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.FrameLayout;

import com.obrobex.baseadlib.ads.video.VideoAd;
import com.obrobex.baseadlib.ads.listener.VideoAdListener;
import com.obrobex.funnyad.effects.ParticlesView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RewardVideoAd {

    /**
     * Set in the constructor; show only fills it in when it is null.
     */
    private Activity activity;
    private VideoAd cardAd;
    /**
     * A Handler built without a looper binds to the looper of the thread that constructs this
     * object, so timeouts and particle starts run there.
     */
    private Handler timeoutHandler = new TimeoutHandler(this);
    private RewardAdListener listener;
    private ParticlesView particlesView;

    public RewardVideoAd(Activity activity,RewardAdListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    private void onTimeout() {
        Log.e("RewardVideoAds", "Card ad request time out.");
        if (listener != null) {
            listener.onTimeout();
        }
        destroy();
    }

    /**
     * The order matters: the particles view must exist before startTimeout gives it effects, and
     * the timer starts before the request so a slow load is still caught.
     */
    public void show(Activity activity, FrameLayout container) {
        if (this.activity == null) {
            this.activity = activity;
        }
        Log.e("RewardVideoAds", "Start card ad request.");
        particlesView = new ParticlesView(activity);
        container.addView(particlesView,
                com.obrobex.funnyad.effects.DensityUtils.createLayoutParams(this.activity, FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));
        startTimeout();
        loadCardAd();
    }

    private void loadCardAd() {
        com.obrobex.baseadlib.ads.AdRequestList adList = new com.obrobex.baseadlib.ads.AdRequestList(new VideoAdListener() {
            @Override
            public void onAdLoaded(Context context) {
                if ("online".equals("adTest")) {
                    Log.e("Ads", "rewarded ad loaded");
                }
                // Cancelling message 1 stops the timeout from destroying an ad that has already
                // loaded.
                timeoutHandler.removeMessages(1);
                // After destroy or a timeout the listener is null, so an ad that loads late is
                // never shown.
                if (listener == null) {
                   return;
                }
                showCardAd();
            }

            @Override
            public void onRewarded(Context context) {
                if ("online".equals("adTest")) {
                    Log.e("Ads", "rewarded ad video completed.");
                }
                if (listener != null) {
                    listener.onCompleted();
                }
            }

            @Override
            public void onAdClosed(Context context) {
                if ("online".equals("adTest")) {
                    Log.e("Ads", "rewarded ad video closed.");
                }
                if (listener != null) {
                    listener.onClosed();
                }
            }

            @Override
            public void onAdError(Context context, com.obrobex.baseadlib.ads.AdLoadError error) {
                if ("online".equals("adTest")) {
                    Log.e("Ads", "rewarded ad video load failed.");
                }
                if (listener != null) {
                    listener.onLoadFailed();
                }
                // Destroying here also cancels the pending timeout, so onTimeout cannot follow
                // onLoadFailed.
                destroy();
            }

            @Override
            public void onAdClicked(Context context) {
                if ("online".equals("adTest")) {
                    Log.e("Ads", "rewarded ad video clicked.");
                }
            }
        });
        adList.addAll(AdProviders.getYoutubeAds(activity));
        cardAd = new VideoAd(activity, adList);
    }

    private void showCardAd() {
        cardAd.show();
    }

    /**
     * The delay comes from the reward_time_out config key and defaults to 10000 ms.
     */
    private void startTimeout() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                particlesView.setEffects(createEffects());
                timeoutHandler.sendEmptyMessage(2);
            }
        }).start();

        timeoutHandler.sendEmptyMessageDelayed(1,
                com.obrobex.baseadlib.util.AdConfigUtil.getInt(activity, "reward_time_out", 10000));
    }

    private List<com.obrobex.funnyad.effects.EffectAnimator> createEffects() {
        List<com.obrobex.funnyad.effects.EffectAnimator> effects = new ArrayList<>();
        if (effects.isEmpty()) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            Rect area = new Rect(0, 0, com.obrobex.funnyad.effects.DensityUtils.getScreenWidth(activity),
                    com.obrobex.funnyad.effects.DensityUtils.getScreenHeight(activity));

            BubbleEffect bubbleEffect = new BubbleEffect(activity);
            BubbleItemFactory itemFactory = new BubbleItemFactory(activity, bubbleEffect);
            com.obrobex.funnyad.effects.EffectAnimator animator =
                    new com.obrobex.funnyad.effects.EffectAnimator(itemFactory, area, paint);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setRepeatMode(ValueAnimator.RESTART);
            effects.add(animator);
        }
        return effects;
    }

    /**
     * Can be called more than once. It stops the particles, frees the video ad and drops both
     * pending messages; the ParticlesView stays in its container.
     */
    public void destroy() {
        Log.e("RewardVideoAds", "destroy reward ad.");
        listener = null;
        if (particlesView != null) {
            particlesView.stop();
        }
        if (cardAd != null) {
            cardAd.destroy(activity);
            cardAd = null;
        }
        timeoutHandler.removeMessages(1);
        timeoutHandler.removeMessages(2);
    }

    private void startParticles() {
        if (particlesView != null) {
            particlesView.start();
        }
    }

    /**
     * Static, and holding only a weak reference, so queued messages do not keep a RewardVideoAd
     * alive; once the owner has been collected, messages are ignored.
     */
    private static class TimeoutHandler extends Handler {

        private WeakReference<RewardVideoAd> ownerRef;

        public TimeoutHandler(RewardVideoAd owner) {
            this.ownerRef = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (ownerRef == null || ownerRef.get() == null) {
                return;
            }
            RewardVideoAd owner = ownerRef.get();
            // what 1 means the load timed out, and what 2 means the effects are ready to start.
            if (msg.what == 1) {
                owner.onTimeout();
            } else if (msg.what == 2) {
                owner.startParticles();
            }
        }
    }


    /**
     * onCompleted is called when the reward is earned, onClosed when the video is dismissed,
     * onLoadFailed on a load error and onTimeout when loading takes too long.
     */
    public interface RewardAdListener {
        void onTimeout();

        void onClosed();

        void onLoadFailed();

        void onCompleted();
    }
}
