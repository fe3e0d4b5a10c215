/*
 * Part of the Facebook Audience Network SDK stand-in (see AdSettings): what its native ad,
 * interstitial and rewarded video share. loadAd() answers the listener as AdSettings says.
 */
package com.facebook.ads;

abstract class LoadableAd<L extends AdListener> implements Ad {

    protected L adListener;
    private boolean loaded;

    public void setAdListener(L adListener) {
        this.adListener = adListener;
    }

    @Override
    public void loadAd() {
        final boolean fail = AdSettings.isFailing();
        AdSettings.post(() -> {
            if (adListener == null) {
                return;
            }
            if (fail) {
                adListener.onError(this, AdError.NO_FILL);
            } else {
                loaded = true;
                adListener.onAdLoaded(this);
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    /** Takes the loaded ad for showing; false when none is loaded. */
    protected boolean takeLoaded() {
        if (!loaded) {
            return false;
        }
        loaded = false;
        return true;
    }

    @Override
    public void destroy() {
        adListener = null;
    }
}
