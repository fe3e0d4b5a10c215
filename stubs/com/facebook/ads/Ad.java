/*
 * Stand-in for the Facebook Audience Network SDK's ad type (see AdSettings).
 */
package com.facebook.ads;

public interface Ad {
    void loadAd();

    void destroy();
}
