/*
 * Fully qualified class names of the four VK adapters, as strings that request lists can carry.
 */
package com.obrobex.vk;

/**
 * VK (myTarget) adapter names, as used in ad request lists.
 */
public class VkNetwork {
    public static final String BANNER = VkBannerAd.class.getName();
    public static final String CARD = VkCardAd.class.getName();
    public static final String INTERSTITIAL = VkInterstitialAd.class.getName();
    public static final String VIDEO = VkVideoAd.class.getName();
}
