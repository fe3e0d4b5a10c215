/*
 * Manages a native card ad shown over the player's cover art, together with a countdown of how
 * long it must stay visible. loadAd requests one card ad unless memory is low and takes showTime
 * from the playing-card config. When a view arrives, applyCoverBlur blurs the ad's cover image on
 * a new thread, sets the result as the layout background on the main thread, and emits LOADED on
 * stateSubject. showAd attaches the view, promotes a queued next ad when one is held and 30
 * seconds have passed, and caps the cover height once layout settles. Callers track viewing time
 * with resetElapsed, updateElapsed and getRemainingTime; a click counts the full time as elapsed
 * and emits CLICKED.
 */
package obrelia.s10.mp3player.ads;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.Single;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obrobex.baseadlib.ads.AdRequestList;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.ads2.AdConfig;
import obrelia.s10.mp3player.events.AdEvent;
import obrelia.mp3player.utils.BitmapUtils;

import java.util.concurrent.TimeUnit;

public class CoverAdManager {

    /**
     * Milliseconds the ad must stay visible; defaults to 10000 and is replaced from the card
     * config on each loadAd that gets past its guards.
     */
    private static long showTime = 10 * 1000;
    /**
     * Emits LOADED once the blurred background is set, or once blurring has failed, and emits
     * CLICKED on an ad click.
     */
    public io.reactivex.subjects.PublishSubject<AdEvent> stateSubject = io.reactivex.subjects.PublishSubject.create();
    private View adView;
    private com.obrobex.baseadlib.ads.nativead.NativeAd ad;
    private long loadStartTime;
    private long pausedAt;
    /**
     * Time of the latest successful showAd; updateElapsed measures viewing time from it, and
     * showAd compares against it before swapping.
     */
    private long lastShownTime;
    private View nextAdView;
    private com.obrobex.baseadlib.ads.nativead.NativeAd nextAd;
    private Disposable blurSubscription;
    private boolean shown;
    /**
     * Milliseconds counted toward showTime; getRemainingTime subtracts it.
     */
    private long elapsedTime;

    private CoverAdManager() {
    }

    /**
     * The instance is created the first time InstanceHolder is touched, through JVM class
     * initialization, so no locking is needed here.
     */
    public static CoverAdManager getInstance() {
        // Shorter show time in the ad test build
        if ("online".equals("adTest")) {
            showTime = 5 * 1000;
        }
        return CoverAdManager.InstanceHolder.instance;
    }

    /**
     * The request object is stored right away, so calls made before the load finishes or fails
     * return early; a failed load clears ad, which lets a later call retry.
     */
    public synchronized void loadAd(Activity activity) {
        if (ad != null || activity == null) {
            return;
        }
        if (MemoryChecker.getInstance().isMemoryLow(activity)) {
            return;
        }
        showTime = AdConfig.getPlayingCardAdConfig(activity).getShowTime();
        AdRequestList adList = new AdRequestList(new com.obrobex.baseadlib.ads.listener.NativeAdListener() {
            @Override
            public void onAdLoaded(Context context, View adView) {
                if (adView != null) {
                    CoverAdManager.this.adView = adView;
                    applyCoverBlur(context);
                }
            }

            @Override
            public void onAdError(Context context, com.obrobex.baseadlib.ads.AdLoadError error) {
                // Takes the same lock as loadAd, so clearing ad cannot interleave with a new
                // request being set up.
                synchronized (CoverAdManager.this) {
                    if (ad != null) {
                        ad.destroy(activity);
                        ad = null;
                    }
                }
            }

            @Override
            public void onAdClicked(Context context) {
                // Counting a click as the full show time makes getRemainingTime return 0 from then
                // on.
                elapsedTime = showTime;
                stateSubject.onNext(AdEvent.CLICKED);
            }
        });
        adList.addAll(AdProviders.getNativeCardAds(activity));
        ad = new com.obrobex.baseadlib.ads.nativead.NativeAd(activity, adList);
        loadStartTime = System.currentTimeMillis();
    }

    public void resetElapsed() {
        elapsedTime = 0;
    }

    /**
     * Returns the blur subscription, or null when no view is loaded. extractBitmap may hand the
     * blur a null bitmap when the cover is not a BitmapDrawable. Errors are printed and LOADED is
     * still emitted, so listeners hear about the ad either way.
     */
    public Disposable applyCoverBlur(Context context) {
        if (adView == null) {
            return null;
        }
        ImageView cover =
                (ImageView) adView.findViewById(R.id.ad_cover_imageview);
        return Single.fromCallable(() ->
                BitmapUtils.createBlurredRoundedDrawable(extractBitmap(cover), context,
                        2, 25, 0x44000000))
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(drawable -> {
                    // removeViews or destroy may clear adView while the blur is running; the
                    // result is then dropped and no LOADED event is sent.
                    if (adView == null) {
                        return;
                    }
                    adView.findViewById(R.id.ad_native_layout)
                            .setBackground(drawable);
                    stateSubject.onNext(AdEvent.LOADED);
                }, throwable -> {
                    throwable.printStackTrace();
                    stateSubject.onNext(AdEvent.LOADED);
                });
    }

    /**
     * Returns null when the image view is empty or holds a drawable that is not backed by a
     * bitmap.
     */
    private Bitmap extractBitmap(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        if (drawable != null && drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        return null;
    }

    /**
     * Adds the time since the last showAd only after a show. Example: showTime 10000, shown at
     * t=2000, a call at t=6000 makes elapsed 4000, so 6000 remains.
     */
    public void updateElapsed() {
        if (shown) {
            elapsedTime += System.currentTimeMillis() - lastShownTime;
        }
    }

    /**
     * Clamped at zero; for example, 12000 elapsed against a showTime of 10000 returns 0.
     */
    public long getRemainingTime() {
        long remain = showTime - elapsedTime;
        if (remain > 0) {
            return remain;
        }
        return 0;
    }

    /**
     * Returns true only when a view was attached. Every successful call restarts lastShownTime and
     * sets shown, so later updateElapsed calls count from this display.
     */
    public boolean showAd(Activity activity, ViewGroup container) {
        try {
            if (adView != null) {
                ViewGroup root = (ViewGroup) adView.getParent();
                if (root != null) {
                    root.removeAllViews();
                }
            }
            // Because lastShownTime moves on every show, a swap needs 30 seconds since the last
            // display, not since the last swap.
            if ((System.currentTimeMillis() - lastShownTime) > 30 * 1000 &&
                    nextAdView != null) {
                if (ad != null) {
                    ad.destroy(activity);
                    ad = null;
                }
                ad = nextAd;
                nextAd = null;

                adView = nextAdView;
                nextAdView = null;

                lastShownTime = System.currentTimeMillis();
            }
            if (adView != null) {
                lastShownTime = System.currentTimeMillis();
                shown = true;
                container.removeAllViews();
                container.addView(adView);
                // Must come after addView, because the height cap reads the parent's size once the
                // new view is laid out.
                adjustCoverHeight();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Listens to the cover layout's global layout events, waits for 30 ms without a new event,
     * applies the cap once, and then disposes itself, so each showAd adjusts the height a single
     * time.
     */
    private void adjustCoverHeight() {
        final View coverLayout = adView.findViewById(R.id.ad_cover_layout);
        blurSubscription = com.jakewharton.rxbinding2.view.RxView
                .globalLayouts(coverLayout).debounce(30, TimeUnit.MILLISECONDS)

                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(d -> {
                    // Example: parent 1200 px and an offset of 390 px from DensityUtils.dpToPx give a maximum of
                    // 810. A 900 px cover is cut to 810.
                    int maxHeight =
                            ((RelativeLayout) coverLayout.getParent()).getHeight() -
                                    com.obrobex.funnyad.effects.DensityUtils.dpToPx(coverLayout.getContext(), 130.0F);
                    // Only shrinks the cover; a cover already within the limit keeps its height.
                    if (coverLayout.getMeasuredHeight() > maxHeight) {
                        RelativeLayout.LayoutParams lp =
                                (RelativeLayout.LayoutParams) coverLayout.getLayoutParams();
                        lp.height = maxHeight;
                        coverLayout.setLayoutParams(lp);
                    }
                    blurSubscription.dispose();
                }, throwable -> {
                    throwable.printStackTrace();
                    blurSubscription.dispose();
                });
    }

    public boolean hasAd() {
        return adView != null;
    }

    /**
     * Views are detached and dropped but the ad objects are kept, so loadAd still returns early
     * until destroy runs.
     */
    public void removeViews() {
        if (adView != null) {
            ViewGroup root = (ViewGroup) adView.getParent();
            if (root != null) {
                root.removeAllViews();
            }
            adView = null;
        }
        if (nextAdView != null) {
            ViewGroup root = (ViewGroup) nextAdView.getParent();
            if (root != null) {
                root.removeAllViews();
            }
            nextAdView = null;
        }
    }

    /**
     * Unlike removeViews, this also disposes the layout listener, frees both ads and zeroes the
     * timing state. The singleton itself survives, so getInstance keeps returning this same, now
     * cleared, manager.
     */
    public void destroy(Activity activity) {
        if (blurSubscription != null) {
            blurSubscription.dispose();
        }
        removeViews();
        if (ad != null) {
            ad.destroy(activity);
            ad = null;
        }
        if (nextAd != null) {
            nextAd.destroy(activity);
            nextAd = null;
        }
        pausedAt = 0;
        lastShownTime = 0;
        elapsedTime = 0;
        shown = false;
    }

    private static final class InstanceHolder {
        private static final CoverAdManager instance = new CoverAdManager();
    }
}
