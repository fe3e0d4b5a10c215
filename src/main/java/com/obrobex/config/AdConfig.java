/*
 * Builds lists of AdRequest candidates for several ad placements, spanning the AdMob, Fan, Vk and
 * house-ad adapters, then hands each list to AdOrderParser to be filtered and ordered. Public
 * builders pass fixed unit ids and a placement name into private list builders. Those builders
 * wrap each id in an AdUnitConfig whose extras carry layout and display options, and tag each
 * request with a type of h, r or n. When the caller gives no sequence, they fall back to one from
 * AdConfigUtil. The insertion order below is the result only when no sequence applies or the
 * sequence cannot be parsed.
 */
package com.obrobex.config;

import android.content.Context;
import android.text.TextUtils;

import com.obrobex.admob.AdmobNetwork;
import com.obrobex.baseadlib.model.AdRequest;
import com.obrobex.baseadlib.model.AdUnitConfig;
import com.obrobex.baseadlib.util.AdConfigUtil;
import com.obrobex.config.model.AdBannerIds;
import com.obrobex.config.model.AdNetworkIds;
import com.obrobex.config.model.AdInterstitialIds;
import com.obrobex.config.model.AdVideoIds;
import com.obrobex.config.model.AdFanInterstitialId;
import com.obrobex.config.model.AdAdmobBannerId;
import com.obrobex.config.model.AdFanCardId;
import com.obrobex.config.model.AdFanVideoId;
import com.obrobex.config.model.AdPlacement;
import com.obrobex.config.model.AdVkInterstitialId;
import com.obrobex.config.model.AdVkBannerId;
import com.obrobex.config.model.AdVkVideoId;
import com.obrobex.fan.FanNetwork;
import com.obrobex.vk.VkNetwork;
import com.obrobex.zjad.HouseAdNetwork;

import java.util.ArrayList;

/**
 * Holds only static methods and no state, so every call builds fresh AdRequest and AdUnitConfig
 * objects.
 */
public class AdConfig {

    /**
     * Picks the publisher id by the publisher type that AdConfigUtil reads from the context. Types
     * other than 0, 1 and 2 take the default branch, so a string is returned for any type.
     */
    public static String getPublisherId(Context context) {
        switch (AdConfigUtil.getPublisherType(context)) {
            case 0:
                return "pub-XXXXXXXXXXXXXXXX";
            case 1:
                return "pub-XXXXXXXXXXXXXXXX";
            case 2:
                return "pub-XXXXXXXXXXXXXXXX";
            default:
                return "pub-XXXXXXXXXXXXXXXX";
        }
    }

    /**
     * Every unit id for the home banner is fixed here. The placement name AD_HOME_BANNER is what
     * buildBannerList uses for both the no-click-area lookup and the default banner sequence. The
     * result is a raw ArrayList whose elements are AdRequest objects.
     */
    public static ArrayList buildBannerAds(Context context, int layoutId,int rootLayoutId, String customerSequence, int adChoicesPosition, float adIconSize) {
        return buildBannerList(context, layoutId, rootLayoutId ,customerSequence, adChoicesPosition,new AdPlacement("AD_HOME_BANNER"),adIconSize,new AdBannerIds("ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_1","ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_2","ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_3"),new AdNetworkIds("ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_1","ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_2","ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_3"),new AdAdmobBannerId("ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_1"), new AdVkBannerId("ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_2"), new AdBannerIds("ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_1","ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_2","ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_3"));
    }

    /**
     * Passes 0 as layoutId, and buildCardList stores layout_id only for non-zero values, so none
     * of these requests carries a layout_id extra.
     */
    public static ArrayList<AdRequest> buildCardAds(Context context, String customerSequence, int adChoicesPosition, float adIconSize) {
        return buildCardList(context, 0, customerSequence, adChoicesPosition, new AdPlacement("AD_HOME_CARD"), adIconSize,new AdBannerIds("ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_1","ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_2","ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_3"), new AdFanCardId("ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_1"), new AdVkBannerId("ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_2"), new AdBannerIds("ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_1","ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_2","ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_3"));
    }

    /**
     * Uses the same ids as buildCardAds, but under AD_PLAYING_CARD and with the caller's layout.
     * Both the default sequence and the no-click area therefore come from that placement's
     * settings.
     */
    public static ArrayList<AdRequest> buildPlayingCardAds(Context context, int layoutId, String customerSequence, int adChoicesPosition, float adIconSize) {
        return buildCardList(context, layoutId, customerSequence, adChoicesPosition, new AdPlacement("AD_PLAYING_CARD"), adIconSize,new AdBannerIds("ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_1","ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_2","ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_3"), new AdFanCardId("ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_1"), new AdVkBannerId("ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_2"), new AdBannerIds("ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_1","ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_2","ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_3"));
    }


    /**
     * Same as buildPlayingCardAds, keyed by the AD_HOME_ALBUM_CARD placement instead.
     */
    public static ArrayList<AdRequest> buildAlbumCardAds(Context context, int layoutId, String customerSequence, int adChoicesPosition, float adIconSize) {
        return buildCardList(context, layoutId, customerSequence, adChoicesPosition, new AdPlacement("AD_HOME_ALBUM_CARD"), adIconSize,new AdBannerIds("ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_1","ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_2","ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_3"), new AdFanCardId("ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_1"), new AdVkBannerId("ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_2"), new AdBannerIds("ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_1","ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_2","ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_3"));
    }

    /**
     * The placement name AD_PLAYING_I is also what makes buildInterstitialList add the adx_id
     * extra to the first AdMob request.
     */
    public static ArrayList<AdRequest> buildPlayingInterstitialAds(Context context, String customerSequence) {
        return buildInterstitialList(context, customerSequence, new AdPlacement("AD_PLAYING_I"), new AdInterstitialIds("ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_1","ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_2","ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_3"), new AdFanInterstitialId("ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_1"), new AdVkInterstitialId("ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_2"), new AdInterstitialIds("ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_1","ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_2","ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_3"));
    }


    /**
     * Rewarded video for the R_V_UNLOCK_SKIN placement. Its default order comes from
     * AdConfigUtil.getVideoSequence for that name.
     */
    public static ArrayList<AdRequest> buildSkinUnlockAds(Context context, String customerSequence) {
        return buildVideoList(context, customerSequence, new AdPlacement("R_V_UNLOCK_SKIN"), new AdVideoIds("ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_4","ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_5","ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_6"), new AdFanVideoId("ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_1"), new AdVkVideoId("ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_2"), new AdVideoIds("ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_1","ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_2","ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_3"));
    }

    /**
     * Builds its candidates inline rather than through buildBannerList, setting layout_id and
     * root_layout_id on every request whatever their values, 0 included. Because the banner parser
     * orders it, only the codes a-n-h, a-n-r, f-n-h, vk and s can select an entry here. Other
     * codes, such as a-b-h or f-n-r, find no adapter and type pair in this list and are dropped.
     */
    public static ArrayList<AdRequest> buildMixedAds(Context context, int layoutId,int rootLayoutId, String customerSequence, int adChoicesPosition, float adIconSize) {
        ArrayList<AdRequest> requests = new ArrayList<>();

        AdUnitConfig h = new AdUnitConfig("ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_1");
        h.getExtras().putInt("ad_choices_position", adChoicesPosition);
        h.getExtras().putInt("layout_id", layoutId);
        h.getExtras().putInt("root_layout_id", rootLayoutId);
        h.getExtras().putString("hk_id", "ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_1");
        h.getExtras().putString("sg_id", "ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_2");
        requests.add(new AdRequest(AdmobNetwork.NATIVE, "h", h));

        AdUnitConfig f = new AdUnitConfig("ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_3");
        f.getExtras().putInt("layout_id", layoutId);
        f.getExtras().putInt("root_layout_id", rootLayoutId);
        // -1f is the sentinel for no icon size: the icon_size extra is then left out rather than
        // stored as -1.
        if (adIconSize != -1f) {
            f.getExtras().putFloat("icon_size", adIconSize);
        }
        requests.add(new AdRequest(FanNetwork.NATIVE, "h", f));


        AdUnitConfig vc = new AdUnitConfig("ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_1");
        vc.getExtras().putInt("layout_id", layoutId);
        vc.getExtras().putInt("root_layout_id", rootLayoutId);
        requests.add(new AdRequest(VkNetwork.BANNER, "n", vc));

        AdUnitConfig hr = new AdUnitConfig("ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_2");
        hr.getExtras().putInt("ad_choices_position", adChoicesPosition);
        hr.getExtras().putInt("layout_id", layoutId);
        hr.getExtras().putInt("root_layout_id", rootLayoutId);
        hr.getExtras().putString("hk_id", "ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_3");
        hr.getExtras().putString("sg_id", "ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_1");
        requests.add(new AdRequest(AdmobNetwork.NATIVE, "r", hr));


        // The house-ad request has an empty unit id, and its config carries only layout extras.
        AdUnitConfig vr = new AdUnitConfig("");
        vr.getExtras().putInt("layout_id", layoutId);
        vr.getExtras().putInt("root_layout_id", rootLayoutId);
        requests.add(new AdRequest(HouseAdNetwork.BANNER, "n", vr));


        // The fallback sequence is read with getNativeSequence under the name AD_YOUTUBE_BANNER,
        // not a caller placement, and is then parsed as a banner sequence.
        if (TextUtils.isEmpty(customerSequence)) {
            customerSequence = AdConfigUtil.getNativeSequence(context, "AD_YOUTUBE_BANNER");
        }

        // The parser rewrites this same list in place and returns it. An empty or unparseable
        // sequence leaves the five requests above in insertion order.
        return AdOrderParser.parseBannerSequence(customerSequence, requests);
    }


    /**
     * Adds candidates in a fixed order: AdMob native h, AdMob banner h, Fan native h, Vk banner n,
     * AdMob native r, house banner n. Only the AdMob requests carry hk_id and sg_id. Only the Fan
     * request gets icon_size and no_click_area.
     */
    private static ArrayList buildBannerList(Context context, int layoutId, int rootLayoutId, String customerSequence, int adChoicesPosition, AdPlacement placement, float adIconSize,AdBannerIds m1,AdNetworkIds m2,AdAdmobBannerId m3,AdVkBannerId m4,AdBannerIds m5) {
        ArrayList<AdRequest> requests = new ArrayList<>();

        AdUnitConfig mc = new AdUnitConfig(m1.getAdId());
        // A layoutId of 0 means no layout, so the extra is left unset rather than stored as 0. The
        // same check guards each request below.
        if (layoutId != 0) {
            mc.getExtras().putInt("layout_id", layoutId);
        }
        mc.getExtras().putInt("ad_choices_position", adChoicesPosition);
        mc.getExtras().putString("hk_id", m1.getHkId());
        mc.getExtras().putString("sg_id", m1.getSgId());
        requests.add(new AdRequest(AdmobNetwork.NATIVE, "h", mc));

        AdUnitConfig mb = new AdUnitConfig(m2.getAdId());
        mb.getExtras().putString("hk_id", m2.getHkId());
        mb.getExtras().putString("sg_id", m2.getSgId());
        requests.add(new AdRequest(AdmobNetwork.BANNER, "h", mb));

        AdUnitConfig fa = new AdUnitConfig(m3.getAdId());
        if (adIconSize != -1f) {
            fa.getExtras().putFloat("icon_size", adIconSize);
        }
        // The Fan native request prefers rootLayoutId for its layout_id and falls back to
        // layoutId. For example, rootLayoutId 0 with layoutId 5 stores 5, rootLayoutId 7 stores 7
        // whatever layoutId is, and both 0 stores nothing.
        if (rootLayoutId != 0) {
            fa.getExtras().putInt("layout_id", rootLayoutId);
        } else {
            if (layoutId != 0) {
                fa.getExtras().putInt("layout_id", layoutId);
            }
        }
        // The no-click area is looked up by placement name, so each placement can carry its own
        // value.
        fa.getExtras().putString("no_click_area", AdConfigUtil.getNoClickArea(context, placement.getName()));
        requests.add(new AdRequest(FanNetwork.NATIVE, "h", fa));

        AdUnitConfig vc = new AdUnitConfig(m4.getAdId());
        if (layoutId != 0) {
            vc.getExtras().putInt("layout_id", layoutId);
        }
        requests.add(new AdRequest(VkNetwork.BANNER, "n", vc));

        AdUnitConfig mr = new AdUnitConfig(m5.getAdId());
        if (layoutId != 0) {
            mr.getExtras().putInt("layout_id", layoutId);
        }
        mr.getExtras().putInt("ad_choices_position", adChoicesPosition);
        mr.getExtras().putString("hk_id", m5.getHkId());
        mr.getExtras().putString("sg_id", m5.getSgId());
        requests.add(new AdRequest(AdmobNetwork.NATIVE, "r", mr));

        AdUnitConfig vr = new AdUnitConfig("");
        if (layoutId != 0) {
            vr.getExtras().putInt("layout_id", layoutId);
        }
        requests.add(new AdRequest(HouseAdNetwork.BANNER, "n", vr));



        // Only a null or empty caller sequence is replaced. A non-empty one, even invalid JSON, is
        // passed through, and the parser then keeps the built order.
        if (TextUtils.isEmpty(customerSequence)) {
            customerSequence = AdConfigUtil.getBannerSequence(context, placement.getName());
        }

        return AdOrderParser.parseBannerSequence(customerSequence, requests);
    }

    /**
     * The card variant uses the NATIVE_SECONDARY adapters, Vk CARD and house NATIVE. It is ordered
     * with parseNativeSequence, whose codes name these same adapters.
     */
    private static ArrayList<AdRequest> buildCardList(Context context, int layoutId, String customerSequence, int adChoicesPosition, AdPlacement placement, float adIconSize,AdBannerIds m1,AdFanCardId m2,AdVkBannerId m3,AdBannerIds m4) {
        ArrayList<AdRequest> requests = new ArrayList<>();

        AdUnitConfig mc = new AdUnitConfig(m1.getAdId());
        if (layoutId != 0) {
            mc.getExtras().putInt("layout_id", layoutId);
        }
        mc.getExtras().putInt("ad_choices_position", adChoicesPosition);
        mc.getExtras().putString("hk_id", m1.getHkId());
        mc.getExtras().putString("sg_id", m1.getSgId());
        requests.add(new AdRequest(AdmobNetwork.NATIVE_SECONDARY, "h", mc));

        // The Fan request is added only when its unit id is non-empty. Otherwise the list holds
        // four requests instead of five, and the f-n codes select nothing.
        if (!TextUtils.isEmpty(m2.getAdId())) {
            AdUnitConfig fc = new AdUnitConfig(m2.getAdId());
            if (layoutId != 0) {
                fc.getExtras().putInt("layout_id", layoutId);
            }
            if (adIconSize != -1f) {
                fc.getExtras().putFloat("icon_size", adIconSize);
            }
            fc.getExtras().putString("no_click_area", AdConfigUtil.getNoClickArea(context, placement.getName()));
            requests.add(new AdRequest(FanNetwork.NATIVE_SECONDARY, "h", fc));
        }

        AdUnitConfig vc = new AdUnitConfig(m3.getAdId());
        if (layoutId != 0) {
            vc.getExtras().putInt("layout_id", layoutId);
        }
        requests.add(new AdRequest(VkNetwork.CARD, "n", vc));

        AdUnitConfig mr = new AdUnitConfig(m4.getAdId());
        if (layoutId != 0) {
            mr.getExtras().putInt("layout_id", layoutId);
        }
        mr.getExtras().putInt("ad_choices_position", adChoicesPosition);
        mr.getExtras().putString("hk_id", m4.getHkId());
        mr.getExtras().putString("sg_id", m4.getSgId());
        requests.add(new AdRequest(AdmobNetwork.NATIVE_SECONDARY, "r", mr));

        AdUnitConfig vr = new AdUnitConfig("");
        if (layoutId != 0) {
            vr.getExtras().putInt("layout_id", layoutId);
        }
        requests.add(new AdRequest(HouseAdNetwork.NATIVE, "n", vr));


        // The fallback order is the native sequence stored for this placement name.
        if (TextUtils.isEmpty(customerSequence)) {
            customerSequence = AdConfigUtil.getNativeSequence(context, placement.getName());
        }

        return AdOrderParser.parseNativeSequence(customerSequence, requests);
    }


    /**
     * Adds interstitial candidates in the order AdMob h, Fan h, Vk n, AdMob r. Only the AdMob pair
     * carries hk_id and sg_id, and no request takes layout extras.
     */
    private static ArrayList<AdRequest> buildInterstitialList(Context context, String customerSequence, AdPlacement placement,AdInterstitialIds m1,AdFanInterstitialId m2,AdVkInterstitialId m3,AdInterstitialIds m4) {
        ArrayList<AdRequest> requests = new ArrayList<>();

        AdUnitConfig mi = new AdUnitConfig(m1.getAdId());
        mi.getExtras().putString("hk_id", m1.getHkId());
        mi.getExtras().putString("sg_id", m1.getSgId());
        // Only the AD_PLAYING_I placement gets the extra adx_id unit. placement.getName() must be
        // non-null here, since equals is called on it.
        if(placement.getName().equals("AD_PLAYING_I")){
            mi.getExtras().putString("adx_id", "ca-app-pub-XXXXXXXXXXXXXXXX/AD_UNIT_1");
        }
        requests.add(new AdRequest(AdmobNetwork.INTERSTITIAL, "h", mi));

        AdUnitConfig fi = new AdUnitConfig(m2.getAdId());
        requests.add(new AdRequest(FanNetwork.INTERSTITIAL, "h", fi));

        AdUnitConfig vi = new AdUnitConfig(m3.getAdId());
        requests.add(new AdRequest(VkNetwork.INTERSTITIAL, "n", vi));

        AdUnitConfig mir = new AdUnitConfig(m4.getAdId());
        mir.getExtras().putString("hk_id", m4.getHkId());
        mir.getExtras().putString("sg_id", m4.getSgId());
        requests.add(new AdRequest(AdmobNetwork.INTERSTITIAL, "r", mir));



        // The fallback order is the interstitial sequence stored for this placement name.
        if (TextUtils.isEmpty(customerSequence)) {
            customerSequence = AdConfigUtil.getInterstitialSequence(context, placement.getName());
        }

        return AdOrderParser.parseInterstitialSequence(customerSequence, requests);
    }

    /**
     * Video candidates mirror the interstitial ones: AdMob h, Fan h, Vk n, AdMob r, with hk_id and
     * sg_id only on the AdMob pair.
     */
    private static ArrayList<AdRequest> buildVideoList(Context context, String customerSequence, AdPlacement placement, AdVideoIds m1,AdFanVideoId m2,AdVkVideoId m3,AdVideoIds m4) {
        ArrayList<AdRequest> requests = new ArrayList<>();

        AdUnitConfig mv = new AdUnitConfig(m1.getAdId());
        mv.getExtras().putString("hk_id", m1.getHkId());
        mv.getExtras().putString("sg_id", m1.getSgId());
        requests.add(new AdRequest(AdmobNetwork.VIDEO, "h", mv));

        AdUnitConfig fv = new AdUnitConfig(m2.getAdId());
        requests.add(new AdRequest(FanNetwork.VIDEO, "h", fv));

        AdUnitConfig vv = new AdUnitConfig(m3.getAdId());
        requests.add(new AdRequest(VkNetwork.VIDEO, "n", vv));

        AdUnitConfig mvr = new AdUnitConfig(m4.getAdId());
        mvr.getExtras().putString("hk_id", m4.getHkId());
        mvr.getExtras().putString("sg_id", m4.getSgId());
        requests.add(new AdRequest(AdmobNetwork.VIDEO, "r", mvr));


        // If the stored video sequence is also empty, the four requests keep their insertion
        // order.
        if (TextUtils.isEmpty(customerSequence)) {
            customerSequence = AdConfigUtil.getVideoSequence(context, placement.getName());
        }

        return AdOrderParser.parseVideoSequence(customerSequence, requests);
    }
}
