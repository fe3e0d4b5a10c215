/*
 * Keeps, for the whole process, a native banner ad that is shown plus a second one that is loaded
 * in the background and later swapped in. loadAds must run first, because loadBottomAd does
 * nothing until the top loader exists. Both loads post to adReadySubject when a view arrives.
 * showAd moves the ad view into the given container and promotes the preloaded ad once 30 seconds
 * have passed since the last swap. destroy drops the views and loaders and resets the singleton,
 * so the next getInstance starts over.
 */
package obrelia.s10.mp3player.ads;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.obrobex.baseadlib.ads.AdRequestList;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.model.ThemeHelper;
import obrelia.mp3player.utils.AppPreferences;
import obrelia.mp3player.utils.PlayerBroadcasts;

/**
 * Lazily created singleton; destroy clears the instance.
 */
public class AdBannerManager {
    private static AdBannerManager instance;
    private View topAdView;

    private com.obrobex.baseadlib.ads.nativead.NativeAd topAdLoader;

    private View bottomAdView;
    private com.obrobex.baseadlib.ads.nativead.NativeAd bottomAdLoader;

    /**
     * lastLoadTime limits how often bottom ads are requested; lastShowTime limits how often the
     * shown ad is replaced.
     */
    private long lastLoadTime;
    private long lastShowTime;
    /**
     * Becomes true on the first successful showAd, so only that first display starts the
     * replacement timer.
     */
    private boolean attached;

    public static synchronized AdBannerManager getInstance() {
        if (instance == null) {
            instance = new AdBannerManager();
        }
        return instance;
    }

    public synchronized void loadAds(Activity activity) {
        // Does nothing while a top loader exists, on low memory, or for ad-free or VIP users.
        if (topAdLoader == null && activity != null) {
            if (MemoryChecker.getInstance().isMemoryLow(activity)) {
                return;
            }

            if (AppPreferences.getInstance(activity).isAdFreeOrVip()) {
                return;
            }

            AdRequestList adManager = new AdRequestList(new com.obrobex.baseadlib.ads.listener.NativeAdListener() {
                @Override
                public void onAdClicked(Context context) {

                }

                @Override
                public void onAdLoaded(Context context, View view) {
                    if (view != null) {
                        topAdView = view;
                        // Announces the ad so screens can call showAd.
                        PlayerBroadcasts.adReadySubject.onNext(AdPlacement.YOUTUBE_BANNER);
                    }
                }

                @Override
                public void onAdError(Context context, com.obrobex.baseadlib.ads.AdLoadError adLoadError) {

                }
            });

            adManager.addAll(AdProviders.getYoutubeBannerAds(activity));

            topAdLoader = new com.obrobex.baseadlib.ads.nativead.NativeAd(activity, adManager);

            lastLoadTime = System.currentTimeMillis();
        }
    }

    public synchronized void loadBottomAd(Activity activity) {
        // Needs a top loader, no bottom ad already waiting, and 30000 ms since the last load; for
        // example, a load at 0 s blocks this until 30 s.
        if (activity != null && topAdLoader != null) {
            if (AppPreferences.getInstance(activity).isAdFreeOrVip()) {
                return;
            }

            if (bottomAdView != null) {
                return;
            }

            long now = System.currentTimeMillis();

            if (now - lastLoadTime < 30 * 1000) {
                return;
            }

            AdRequestList adManager = new AdRequestList(new com.obrobex.baseadlib.ads.listener.NativeAdListener() {
                @Override
                public void onAdClicked(Context context) {

                }

                @Override
                public void onAdLoaded(Context context, View view) {
                    if (view != null) {
                        bottomAdView = view;
                        PlayerBroadcasts.adReadySubject.onNext(AdPlacement.YOUTUBE_BANNER);
                    }
                }

                @Override
                public void onAdError(Context context, com.obrobex.baseadlib.ads.AdLoadError adLoadError) {

                }
            });

            adManager.addAll(AdProviders.getYoutubeBannerAds(activity));

            bottomAdLoader = new com.obrobex.baseadlib.ads.nativead.NativeAd(activity, adManager);

            lastLoadTime = System.currentTimeMillis();
        }
    }

    /**
     * Returns true when an ad view was placed into adParent, and false when there is none or an
     * exception was caught.
     */
    public boolean showAd(Activity activity, ViewGroup adParent) {
        try {


            if (topAdView != null) {
                // A view can have only one parent, so it is detached from its previous container
                // before being added again.
                ViewGroup parent = (ViewGroup) topAdView.getParent();
                if (parent != null) {
                    parent.removeAllViews();
                }
            }

            long now = System.currentTimeMillis();

            // Once 30 s have passed since the last show and a bottom ad is ready, the old top
            // loader is destroyed and the bottom ad takes its place.
            if (now - lastShowTime > 30 * 1000 && bottomAdView != null) {
                if (topAdLoader != null) {
                    topAdLoader.destroy(activity);
                    topAdLoader = null;
                }

                topAdLoader = bottomAdLoader;
                bottomAdLoader = null;

                topAdView = bottomAdView;
                bottomAdView = null;

                lastShowTime = System.currentTimeMillis();
            }


            if (topAdView != null) {

                if (!attached) {
                    lastShowTime = System.currentTimeMillis();
                }

                attached = true;

                adParent.removeAllViews();

                // Tints the ad's marker icon with the current theme color each time it is shown.
                ImageView adSign = (ImageView) topAdView.findViewById(R.id.ad_sign);
                int textColor = ThemeHelper.getThemeColor(topAdView.getContext());
                com.afollestad.appthemeengine.util.TintHelper.setTint(adSign, textColor);

                adParent.addView(topAdView);
                if (!adParent.isShown()) {
                    adParent.setVisibility(View.VISIBLE);
                }
                return true;
            }
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }

        return false;
    }

    public boolean hasAd() {
        return topAdView != null;
    }

    /**
     * Drops both views but keeps the loaders, so loadAds still sees a top loader and does not
     * request again.
     */
    public void removeViews() {
        if (topAdView != null) {
            ViewGroup parent = (ViewGroup) topAdView.getParent();
            if (parent != null) {
                parent.removeAllViews();
            }

            topAdView = null;
        }

        if (bottomAdView != null) {
            ViewGroup parent = (ViewGroup) bottomAdView.getParent();
            if (parent != null) {
                parent.removeAllViews();
            }

            bottomAdView = null;
        }
    }

    public void destroy(Activity activity) {
        removeViews();

        if (topAdLoader != null) {
            topAdLoader.destroy(activity);
            topAdLoader = null;
        }

        if (bottomAdLoader != null) {
            bottomAdLoader.destroy(activity);
            bottomAdLoader = null;
        }

        // The next getInstance builds a fresh manager with cleared timers and flags.
        instance = null;

    }
}
