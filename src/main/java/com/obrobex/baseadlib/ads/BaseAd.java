/*
 * Drives the waterfall for one ad slot. The constructor starts loadNext, which creates the next
 * entry's adapter from its class name and asks it to load with a callback. A failed or broken
 * entry moves the slot on to the next entry, and the first success goes to the subclass's
 * onAdLoaded. Clicks, closes and rewards are passed on as they arrive, subclasses read currentAd
 * to show what was loaded, and destroy stops every later listener call.
 */
package com.obrobex.baseadlib.ads;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.obrobex.baseadlib.ads.listener.AdListener;
import com.obrobex.baseadlib.ads.mediation.MediationAd;
import com.obrobex.baseadlib.ads.mediation.MediationListener;
import com.obrobex.baseadlib.log.EventTracker;
import com.obrobex.baseadlib.model.AdRequest;

/**
 * Loads the entries of an AdRequestList one after another, in list order, until one network
 * answers with an ad. When every entry has failed the listener hears onAdError once.
 */
public abstract class BaseAd {

    protected Activity activity;
    private AdRequestList requests;
    /**
     * This is the index of the next entry to try; it only grows, so each entry is tried at most
     * once.
     */
    private int nextIndex;
    /**
     * The adapter whose callbacks are still acted on; it is null between attempts, after the last
     * failure and after destroy.
     */
    protected MediationAd currentAd;
    private boolean destroyed;

    protected BaseAd(Activity activity, AdRequestList requests) {
        this.activity = activity;
        this.requests = requests;
        loadNext();
    }

    protected AdListener getListener() {
        return requests == null ? null : requests.getListener();
    }

    private void loadNext() {
        if (destroyed || activity == null || requests == null) {
            return;
        }
        // Example: with three entries that all fail, nextIndex reaches 3, 3 >= 3 holds, and the
        // listener hears "No ad loaded from 3 candidates." once. An empty list reports this
        // straight away.
        if (nextIndex >= requests.size()) {
            EventTracker.getInstance().log(activity, getClass().getSimpleName() + ":no ad loaded");
            AdListener listener = getListener();
            if (listener != null) {
                listener.onAdError(activity, new AdLoadError("No ad loaded from " + requests.size() + " candidates."));
            }
            return;
        }
        AdRequest request = requests.get(nextIndex++);
        final MediationAd ad;
        try {
            // A missing class, a class that is not a MediationAd, or one without a public
            // no-argument constructor lands in the catch below, and the next entry is tried.
            ad = (MediationAd) Class.forName(request.getAdapterName()).newInstance();
        } catch (Throwable e) {
            EventTracker.getInstance().logThrowable(activity, e);
            loadNext();
            return;
        }
        currentAd = ad;
        try {
            ad.loadAd(activity, request, new MediationListener.LoadCallback() {
                @Override
                public void onAdLoaded(Context context, View view) {
                    // Callbacks from an adapter that is no longer current, or that arrive after
                    // destroy, are dropped.
                    if (destroyed || ad != currentAd) {
                        return;
                    }
                    BaseAd.this.onAdLoaded(context, view);
                }

                @Override
                public void onAdLoadFailed(Context context, AdLoadError error) {
                    if (destroyed || ad != currentAd) {
                        return;
                    }
                    EventTracker.getInstance().log(context, String.valueOf(error));
                    // currentAd is cleared before moving on so that later callbacks from this
                    // adapter are ignored; the next adapter then takes its place.
                    currentAd = null;
                    ad.destroy(activity);
                    loadNext();
                }

                @Override
                public void onAdClicked(Context context) {
                    AdListener listener = getListener();
                    if (!destroyed && listener != null) {
                        listener.onAdClicked(context);
                    }
                }

                @Override
                public void onAdClosed(Context context) {
                    if (!destroyed) {
                        BaseAd.this.onAdClosed(context);
                    }
                }

                @Override
                public void onRewarded(Context context) {
                    if (!destroyed) {
                        BaseAd.this.onRewarded(context);
                    }
                }
            });
        } catch (Throwable e) {
            EventTracker.getInstance().logThrowable(activity, e);
            // If the adapter reported a failure before throwing, it is no longer current and the
            // list has already moved on, so this check keeps the list from advancing twice.
            if (ad == currentAd) {
                currentAd = null;
                loadNext();
            }
        }
    }

    protected abstract void onAdLoaded(Context context, View view);

    protected void onAdClosed(Context context) {
    }

    protected void onRewarded(Context context) {
    }

    /**
     * Releases the loaded adapter. No listener call follows.
     */
    public void destroy(Activity activity) {
        destroyed = true;
        if (currentAd != null) {
            currentAd.destroy(activity);
            currentAd = null;
        }
        requests = null;
        this.activity = null;
    }
}
