/*
 * Keeps one album-card native ad ready for display, with a second one loaded in the background to
 * replace it. loadAds creates the primary NativeAd once, and preloadAd creates a secondary one no
 * sooner than 30 seconds after the last load began. showAd swaps the secondary into the primary
 * slot once 30 seconds have passed since the last swap, then attaches the primary view to the
 * holder and resizes its cover. Each loaded view gets a blurred copy of its cover image as
 * background, and ALBUM_BANNER is then emitted on PlayerBroadcasts.adReadySubject. destroy
 * releases both ads and resets the singleton, so the next getInstance starts fresh.
 */
package obrelia.s10.mp3player.ads;

import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.Single;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.model.ThemeHelper;
import obrelia.mp3player.utils.AppContext;
import obrelia.mp3player.utils.AppPreferences;
import obrelia.mp3player.utils.BitmapUtils;
import obrelia.mp3player.utils.PlayerBroadcasts;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.obrobex.baseadlib.ads.AdLoadError;
import com.obrobex.baseadlib.ads.AdRequestList;
import com.obrobex.baseadlib.ads.listener.NativeAdListener;
import com.obrobex.baseadlib.ads.nativead.NativeAd;
import com.obrobex.funnyad.effects.DensityUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.concurrent.TimeUnit;

public class AlbumCardAdManager {
    private static AlbumCardAdManager instance;
    /**
     * Set in getInstance to half of (screen width minus 15dp) plus 70dp, using integer division.
     * Example: with a width of 1080, dpToPx(15) of 45 and dpToPx(70) of 210, the height is 1035/2
     * + 210 = 517 + 210 = 727.
     */
    private static int bannerHeight;
    /**
     * Filled only by the loadAds listener; non-null is what hasAd reports.
     */
    private View primaryView;
    /**
     * Filled by the preloadAd listener, and moved into primaryView on a swap.
     */
    private View secondaryView;
    private NativeAd primaryAd;
    private NativeAd secondaryAd;
    /**
     * Recorded when a load request is created, not when it completes; preloadAd waits 30 seconds
     * from this time.
     */
    private long lastLoadTime;
    /**
     * The 30-second swap interval in showAd is measured from this time.
     */
    private long lastSwapTime;
    /**
     * Once true, later shows no longer reset lastSwapTime, so only the first display restarts the
     * swap timer.
     */
    private boolean shown;

    private Disposable resizeSubscription;

    /**
     * Synchronized so that only one instance is created. bannerHeight is computed whenever a new
     * instance is made, including after destroy.
     */
    public static synchronized AlbumCardAdManager getInstance() {
        if (instance == null) {
            instance = new AlbumCardAdManager();
            Context context = AppContext.getInstance().getAppContext();
            int bitmapSize = DensityUtils.getScreenWidth(context) - DensityUtils.dpToPx(context, 15.0F);
            bannerHeight = bitmapSize / 2 + DensityUtils.dpToPx(context, 70.0F);
        }
        return instance;
    }

    /**
     * Returns early if an ad already exists, no activity is given, memory is low, or the user is
     * ad-free or VIP. primaryAd is assigned at once, but primaryView arrives later through
     * onAdLoaded, so hasAd stays false until then.
     */
    public synchronized void loadAds(Activity activity) {
        if (primaryAd != null)
            return;
        if (activity == null)
            return;
        if (MemoryChecker.getInstance().isMemoryLow(activity)) {
            return;
        }
        if (AppPreferences.getInstance(activity).isAdFreeOrVip()) {
            return;
        }
        AdRequestList adState = new AdRequestList(new NativeAdListener() {
            @Override
            public void onAdLoaded(Context context, View view) {
                if (view != null) {
                    primaryView = view;
                    loadCoverBlur(context, primaryView);
                }
            }

            @Override
            public void onAdError(Context context, AdLoadError message) {
            }

            @Override
            public void onAdClicked(Context context) {
            }
        });
        adState.addAll(AdProviders.getAlbumCardAds(activity));
        primaryAd = new NativeAd(activity, adState);
        lastLoadTime = System.currentTimeMillis();
    }

    /**
     * Requires an existing primary ad, no already-loaded secondary view, and at least 30 seconds
     * since the last load began.
     */
    public synchronized void preloadAd(Activity activity) {
        if (activity == null)
            return;
        if (primaryAd == null)
            return;
        if (AppPreferences.getInstance(activity).isAdFreeOrVip()) {
            return;
        }
        if (secondaryView != null) {
            return;
        }
        if (System.currentTimeMillis() - lastLoadTime < 30 * 1000) {
            return;
        }
        AdRequestList adState = new AdRequestList(new NativeAdListener() {
            @Override
            public void onAdLoaded(Context context, View view) {
                if (view != null) {
                    secondaryView = view;
                    loadCoverBlur(context, secondaryView);
                }
            }

            @Override
            public void onAdError(Context context, AdLoadError message) {
            }

            @Override
            public void onAdClicked(Context context) {
            }
        });
        adState.addAll(AdProviders.getAlbumCardAds(activity));
        secondaryAd = new NativeAd(activity, adState);
        lastLoadTime = System.currentTimeMillis();
    }

    /**
     * Returns true only when a primary view was attached. It returns false when none has loaded
     * yet or when an exception is caught.
     */
    public boolean showAd(Activity activity, ViewGroup adHolder) {
        try {
            if (primaryView != null) {
                // Clearing the previous parent frees primaryView so it can be added to the new
                // holder; removeAllViews also drops any other children of that parent.
                ViewGroup mainParent = (ViewGroup) primaryView.getParent();
                if (mainParent != null)
                    mainParent.removeAllViews();
            }
            // Example: first shown at t=0 (lastSwapTime=0), secondary loaded at t=40s; a call at
            // t=45s swaps because 45s exceeds 30s, destroys the old primary, and sets lastSwapTime
            // to 45s.
            if (System.currentTimeMillis() - lastSwapTime > 30 * 1000 && secondaryView != null) {
                if (primaryAd != null) {
                    primaryAd.destroy(activity);
                    primaryAd = null;
                }
                primaryAd = secondaryAd;
                secondaryAd = null;
                primaryView = secondaryView;
                secondaryView = null;
                lastSwapTime = System.currentTimeMillis();
            }
            if (primaryView != null) {
                // On the first display, the swap timer starts now, so the first ad stays for at
                // least 30 seconds.
                if (!shown)
                    lastSwapTime = System.currentTimeMillis();
                shown = true;
                adHolder.removeAllViews();
                ImageView adMarkView = primaryView.findViewById(R.id.ad_mark);
                com.afollestad.appthemeengine.util.TintHelper.setTint(adMarkView, ThemeHelper.getThemeColor(primaryView.getContext()));
                adHolder.addView(primaryView);
                if (!adHolder.isShown())
                    adHolder.setVisibility(View.VISIBLE);
                // Setting a listener makes the holder clickable, so taps on it are consumed there.
                adHolder.setOnClickListener(view -> {
                });
                resizeCover();
                return true;
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return false;

    }

    /**
     * The bitmap is read from the cover ImageView and blurred on a new thread, then set as the
     * native layout's background on the main thread. ALBUM_BANNER is emitted on both success and
     * error, so listeners hear back either way.
     */
    public Disposable loadCoverBlur(Context context, View parentView) {
        if (parentView == null)
            return null;
        ImageView imageView = parentView.findViewById(R.id.ad_cover_imageview);
        return Single.fromCallable(() -> {
            return BitmapUtils.createBlurredRoundedDrawable(getBitmapFrom(imageView), context, 2, 25, 0x44000000);
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(drawable -> {
            if (parentView == null)
                return;
            parentView.findViewById(R.id.ad_native_layout).setBackground(drawable);
            PlayerBroadcasts.adReadySubject.onNext(AdPlacement.ALBUM_BANNER);
        }, e -> {
            ThrowableExtension.printStackTrace(e);
            PlayerBroadcasts.adReadySubject.onNext(AdPlacement.ALBUM_BANNER);
        });
    }

    /**
     * Returns null when there is no drawable or it is not a BitmapDrawable.
     */
    private Bitmap getBitmapFrom(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        if (drawable != null && drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        } else {
            return null;
        }
    }

    /**
     * Waits for a global layout pass, debounced by 30 ms, and applies the sizes once. The parent
     * is set to bannerHeight, and the cover is capped at bannerHeight minus 130dp. Example: with a
     * height of 727 and dpToPx(130) of 390, the cap is 337, so a cover 400 tall is shrunk to 337.
     * debounce emits on a background scheduler, so observeOn moves the view changes back to the
     * main thread.
     */
    private void resizeCover() {
        final View coverLayout = primaryView.findViewById(R.id.ad_cover_layout);
        resizeSubscription = com.jakewharton.rxbinding2.view.RxView.globalLayouts(coverLayout).debounce(30L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(event -> {
            ViewGroup mainParent = (ViewGroup) coverLayout.getParent();
            ViewGroup.LayoutParams lp = mainParent.getLayoutParams();
            lp.height = bannerHeight;
            mainParent.setLayoutParams(lp);
            int coverHeightLimit = bannerHeight - DensityUtils.dpToPx(coverLayout.getContext(), 130.0F);
            if (coverLayout.getHeight() > coverHeightLimit) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) coverLayout.getLayoutParams();
                layoutParams.height = coverHeightLimit;
                coverLayout.setLayoutParams(layoutParams);
            }
            // Disposing after the first handled event keeps later layout passes from running this
            // again.
            resizeSubscription.dispose();
        }, e -> {
            ThrowableExtension.printStackTrace(e);
            resizeSubscription.dispose();
        });
    }

    public boolean hasAd() {
        return primaryView != null;
    }

    /**
     * Detaches and forgets both views but leaves the NativeAd objects alive; destroy releases
     * those as well.
     */
    public void clearViews() {
        if (primaryView != null) {
            ViewGroup mainParent = (ViewGroup) primaryView.getParent();
            if (mainParent != null)
                mainParent.removeAllViews();
            primaryView = null;
        }
        if (secondaryView != null) {
            ViewGroup mainParent = (ViewGroup) secondaryView.getParent();
            if (mainParent != null)
                mainParent.removeAllViews();
            secondaryView = null;
        }
    }

    public void destroy(Activity activity) {
        Log.e("Ads", "Album Card ad destroyed");
        clearViews();
        if (primaryAd != null) {
            primaryAd.destroy(activity);
            primaryAd = null;
        }
        if (secondaryAd != null) {
            secondaryAd.destroy(activity);
            secondaryAd = null;
        }
        // Resetting the singleton makes the next getInstance create a new manager and recompute
        // bannerHeight.
        instance = null;
    }
}
