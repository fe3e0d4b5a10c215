/*
 * Keeps one home-screen native banner plus at most one preloaded replacement, each requested
 * through an ad request list built from AdProviders.getNativeBannerAds. loadBanner starts the
 * first request and preloadNextBanner starts the second; both stamp lastLoadTime. Each successful
 * load stores its view and posts HOME_BANNER on PlayerBroadcasts.adReadySubject, so the screen
 * knows it can call showBanner. showBanner detaches the current view, promotes the preloaded ad
 * once more than 30 seconds have passed since the last swap, and puts the view into the caller's
 * container. destroy releases both ads and clears the shared instance, so the next getInstance
 * builds a fresh manager.
 */
package obrelia.s10.mp3player.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.afollestad.appthemeengine.util.TintHelper;
import com.obrobex.baseadlib.ads.AdRequestList;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.model.ThemeHelper;
import obrelia.mp3player.utils.AppPreferences;
import obrelia.mp3player.utils.PlayerBroadcasts;

public class BannerAdManager {

    /**
     * Created lazily by getInstance and reset to null by destroy.
     */
    private static BannerAdManager instance;
    private View bannerView;
    private com.obrobex.baseadlib.ads.nativead.NativeAd bannerAd;
    /**
     * The preloaded view and ad pair that showBanner promotes into bannerView and bannerAd.
     */
    private View nextBannerView;
    private com.obrobex.baseadlib.ads.nativead.NativeAd nextBannerAd;
    /**
     * Stays false until the first successful showBanner, which uses it to start the swap clock
     * from the moment the banner first appears.
     */
    private boolean bannerShown;
    private long lastSwapTime;
    /**
     * Shared by both load methods, so preloadNextBanner refuses to start within 30 seconds of
     * either kind of request.
     */
    private long lastLoadTime;

    public static synchronized BannerAdManager getInstance() {
        if (instance == null) {
            instance = new BannerAdManager();
        }
        return instance;
    }

    /**
     * bannerAd is set as soon as the request object is built, before any view arrives, so repeated
     * calls never start a second first-banner request. Ad-free or VIP users get no request at all.
     */
    public synchronized void loadBanner(Activity activity) {
        if (bannerAd != null || activity == null) {
            return;
        }
        if (AppPreferences.getInstance(activity).isAdFreeOrVip()) {
            return;
        }
        AdRequestList adList = new AdRequestList(new com.obrobex.baseadlib.ads.listener.NativeAdListener() {
            @Override
            public void onAdLoaded(Context context, View bannerView) {
                if (bannerView != null) {
                    // Qualified with BannerAdManager.this because the callback parameter has the
                    // same name as the field.
                    BannerAdManager.this.bannerView = bannerView;
                    PlayerBroadcasts.adReadySubject.onNext(AdPlacement.HOME_BANNER);
                }
            }

            @Override
            public void onAdError(Context context, com.obrobex.baseadlib.ads.AdLoadError error) {
            }

            @Override
            public void onAdClicked(Context context) {
            }
        });
        adList.addAll(AdProviders.getNativeBannerAds(activity));
        bannerAd = new com.obrobex.baseadlib.ads.nativead.NativeAd(activity, adList);
        lastLoadTime = System.currentTimeMillis();
    }

    /**
     * Each guard returns early. A preload runs only after loadBanner has created bannerAd, while
     * memory is not low, for users who are not ad-free or VIP, while no preloaded view is waiting,
     * and at least 30 seconds after the last load started. For example, a load at t=0 blocks
     * preloading until t=30000 ms.
     */
    public synchronized void preloadNextBanner(Activity activity) {
        if (activity == null) {
            return;
        }
        if (bannerAd == null) {
            return;
        }
        if (MemoryChecker.getInstance().isMemoryLow(activity)) {
            return;
        }
        if (AppPreferences.getInstance(activity).isAdFreeOrVip()) {
            return;
        }
        if (nextBannerView != null) {
            return;
        }
        if ((System.currentTimeMillis() - lastLoadTime) < 30 * 1000) {
            return;
        }
        AdRequestList adList = new AdRequestList(new com.obrobex.baseadlib.ads.listener.NativeAdListener() {
            @Override
            public void onAdLoaded(Context context, View bannerView) {
                if (bannerView != null) {
                    // Kept as the pending view; it is not displayed until showBanner swaps it in.
                    BannerAdManager.this.nextBannerView = bannerView;
                    PlayerBroadcasts.adReadySubject.onNext(AdPlacement.HOME_BANNER);
                }
            }

            @Override
            public void onAdError(Context context, com.obrobex.baseadlib.ads.AdLoadError error) {
            }

            @Override
            public void onAdClicked(Context context) {
            }
        });
        adList.addAll(AdProviders.getNativeBannerAds(activity));
        nextBannerAd = new com.obrobex.baseadlib.ads.nativead.NativeAd(activity, adList);
        lastLoadTime = System.currentTimeMillis();
    }

    /**
     * Returns true when a view was placed in container. Returns false when no view is loaded, or
     * when any step throws; the exception is printed.
     */
    public boolean showBanner(Activity activity, ViewGroup container) {
        try {
            if (bannerView != null) {
                // A view can have only one parent, so the banner is detached from its previous
                // parent first; that whole parent is emptied, not just the banner.
                ViewGroup root = (ViewGroup) bannerView.getParent();
                if (root != null) {
                    root.removeAllViews();
                }
            }
            // Example: with the last swap at t=10000, a call at t=45000 (35000 > 30000) swaps in
            // the preloaded ad, while a call at t=35000 keeps the current one. The outgoing ad is
            // destroyed before it is replaced.
            if ((System.currentTimeMillis() - lastSwapTime) > 30 * 1000 &&
                    nextBannerView != null) {
                if (bannerAd != null) {
                    bannerAd.destroy(activity);
                    bannerAd = null;
                }
                bannerAd = nextBannerAd;
                nextBannerAd = null;

                bannerView = nextBannerView;
                nextBannerView = null;

                lastSwapTime = System.currentTimeMillis();
            }
            if (bannerView != null) {
                // Only the first display resets the clock, so a preload that finished early still
                // waits 30 seconds after the banner first appears.
                if (!bannerShown) {
                    lastSwapTime = System.currentTimeMillis();
                }
                bannerShown = true;
                container.removeAllViews();
                // When the layout has an ad-sign image, it is tinted with the theme color taken
                // from the banner's own context.
                ImageView adSignImageView =
                        (ImageView) bannerView.findViewById(R.id.ad_sign);
                if (adSignImageView != null) {
                    TintHelper.setTint(adSignImageView, ThemeHelper.getThemeColor(bannerView.getContext()));
                }
                container.addView(bannerView);
                container.setOnClickListener(view -> {
                    // Swallow clicks on the container
                });
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True while a view is held, whether or not it is attached anywhere.
     */
    public boolean hasBanner() {
        return bannerView != null;
    }

    /**
     * Detaches and drops both views but keeps the ad objects, so loadBanner stays a no-op
     * afterwards because bannerAd is still set.
     */
    public void removeBannerViews() {
        if (bannerView != null) {
            ViewGroup root = (ViewGroup) bannerView.getParent();
            if (root != null) {
                root.removeAllViews();
            }
            bannerView = null;
        }
        if (nextBannerView != null) {
            ViewGroup root = (ViewGroup) nextBannerView.getParent();
            if (root != null) {
                root.removeAllViews();
            }
            nextBannerView = null;
        }
    }

    /**
     * Views are removed first, then both ads are destroyed; clearing instance makes the next
     * getInstance return a new manager with empty state.
     */
    public void destroy(Activity activity) {
        removeBannerViews();
        if (bannerAd != null) {
            bannerAd.destroy(activity);
            bannerAd = null;
        }
        if (nextBannerAd != null) {
            nextBannerAd.destroy(activity);
            nextBannerAd = null;
        }
        instance = null;
    }
}
