/*
 * Builds the list of ad requests for each slot by calling the ad library's AdConfig builders.
 * Every getter has the same shape: a comparison of two string literals chooses between fetching an
 * id string from the app's ads2.AdConfig and passing null. Both branches call the same builder
 * with the same layout and numeric arguments, so only the id string differs. Two getters also pick
 * their layout by theme, using one resource for a light theme and another otherwise. Managers such
 * as AlbumCardAdManager add the returned list into an AdRequestList.
 */
package obrelia.s10.mp3player.ads;

import android.content.Context;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.model.ThemeHelper;

import com.obrobex.baseadlib.model.AdRequest;
import com.obrobex.config.AdConfig;

import java.util.ArrayList;

public class AdProviders {
    /**
     * Despite the method name, the list comes from the playing-interstitial builder.
     */
    public static ArrayList<AdRequest> getHomeBannerAds(Context context) {
        ArrayList<AdRequest> ads = null;
        if ("adTest".equals("online")) {
            String ids = obrelia.s10.mp3player.ads2.AdConfig.getPlayingInterstitialIds(context);
            ads = AdConfig.buildPlayingInterstitialAds(context, ids);
        } else {
            ads = AdConfig.buildPlayingInterstitialAds(context, null);
        }
        return ads;
    }

    /**
     * Uses the card builder with no layout argument; the fetched ids, if any, come from the
     * home-card getter.
     */
    public static ArrayList<AdRequest> getSmallNativeAds(Context context) {
        ArrayList<AdRequest> ads = null;
        if ("adTest".equals("online")) {
            String ids = obrelia.s10.mp3player.ads2.AdConfig.getHomeCardAdIds(context);
            ads = AdConfig.buildCardAds(context, ids, 1, 0.0F);
        } else {
            ads = AdConfig.buildCardAds(context, null, 1, 0.0F);
        }
        return ads;
    }

    /**
     * Unlike the card builder above, this one is given an explicit layout resource along with its
     * numeric arguments.
     */
    public static ArrayList<AdRequest> getNativeCardAds(Context context) {
        ArrayList<AdRequest> ads = null;
        int layout = R.layout.ad_native_card1;
        if ("adTest".equals("online")) {
            String ids = obrelia.s10.mp3player.ads2.AdConfig.getPlayingCardAdIds(context);
            ads = AdConfig.buildPlayingCardAds(context, layout, ids, 2, 45.0F);
        } else {
            ads = AdConfig.buildPlayingCardAds(context, layout, null, 2, 45.0F);
        }
        return ads;
    }

    /**
     * The light-theme check selects the layout, and the same resource is then passed as both
     * layout and root. getYoutubeBannerAds, by contrast, passes a separate root.
     */
    public static ArrayList<AdRequest> getNativeBannerAds(Context context) {
        ArrayList<AdRequest> ads = null;
        int layout = R.layout.native_banner_ad_style_a;
        if (!ThemeHelper.isLightTheme(context))
            layout = R.layout.native_banner_ad_style_b;
        int layoutRoot = layout;
        if ("adTest".equals("online")) {
            String ids = obrelia.s10.mp3player.ads2.AdConfig.getHomeBannerIds(context);
            ads = AdConfig.buildBannerAds(context, layout, layoutRoot, ids, 2, 0.0F);
        } else {
            ads = AdConfig.buildBannerAds(context, layout, layoutRoot, null, 2, 0.0F);
        }
        return ads;
    }

    /**
     * Supplies the requests that AlbumCardAdManager loads for both its primary and its secondary
     * ad.
     */
    public static ArrayList<AdRequest> getAlbumCardAds(Context context) {
        ArrayList<AdRequest> ads = null;
        final int layout = R.layout.ad_native_card_album;
        if ("adTest".equals("online")) {
            String ids = obrelia.s10.mp3player.ads2.AdConfig.getHomeAlbumCardIds(context);
            ads = AdConfig.buildAlbumCardAds(context, layout, ids, 0, 26.0F);
        } else {
            ads = AdConfig.buildAlbumCardAds(context, layout, null, 0, 26.0F);
        }
        return ads;
    }

    /**
     * Despite the method name, the list comes from the skin-unlock builder.
     */
    public static ArrayList<AdRequest> getYoutubeAds(Context context) {
        ArrayList<AdRequest> ads = null;
        if ("adTest".equals("online")) {
            String ids = obrelia.s10.mp3player.ads2.AdConfig.getUnlockSkinIds(context);
            ads = AdConfig.buildSkinUnlockAds(context, ids);
        } else {
            ads = AdConfig.buildSkinUnlockAds(context, null);
        }
        return ads;
    }

    /**
     * The theme picks only the inner layout; the root layout stays fixed, and the mixed builder
     * receives both.
     */
    public static ArrayList<AdRequest> getYoutubeBannerAds(Context context) {
        ArrayList<AdRequest> ads = null;
        int layout = R.layout.native_banner_youtube_blur;
        if (!ThemeHelper.isLightTheme(context))
            layout = R.layout.native_banner_youtube_normal;
        int layoutRoot = R.layout.ad_native_banner_root_youtube;
        if ("adTest".equals("online")) {
            String ids = obrelia.s10.mp3player.ads2.AdConfig.getYoutubeBannerIds(context);
            ads = AdConfig.buildMixedAds(context, layout, layoutRoot, ids, 2, -1.0F);
        } else {
            ads = AdConfig.buildMixedAds(context, layout, layoutRoot, null, 2, -1.0F);
        }
        return ads;
    }
}
