/*
 * Robolectric tests for the ad-order parsing. A JSON array of tokens, given by the caller or read
 * from the ad_remote_config preferences, selects and orders ad requests from each AdConfig list.
 * The first test runs one banner list through reordering, skipping of unknown tokens, repetition,
 * an unparsable string and the stored fallback. The second shows the same tokens mapping to
 * different adapters in each list, and how AdOrderParser.findMatchingAd matches an entry's type to
 * the asked type. names renders a list compactly, so each case is a single string comparison.
 */
package com.obrobex.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.obrobex.baseadlib.model.AdRequest;
import com.obrobex.baseadlib.model.AdUnitConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdOrderParserTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** "Adapter:type" of each entry, e.g. "AdmobNativeAd$Card:h". */
    private static String names(List<AdRequest> list) {
        // The separator is added only once out is non-empty, so there is no leading space. A name
        // without a dot gives lastIndexOf -1, so the whole name is kept.
        StringBuilder out = new StringBuilder();
        for (AdRequest r : list) {
            String name = r.getAdapterName();
            out.append(out.length() == 0 ? "" : " ").append(name.substring(name.lastIndexOf('.') + 1))
                    .append(':').append(r.getType());
        }
        return out.toString();
    }

    private ArrayList<AdRequest> banners(String sequence) {
        // Only the sequence varies between cases; the other arguments stay 0, 0, 2 and 0f.
        return AdConfig.buildBannerAds(context, 0, 0, sequence, 2, 0f);
    }

    @Test
    public void bannerSequenceReordersFiltersAndFallsBack() {
        String buildOrder = "AdmobNativeAd:h AdmobBannerAd:h FanNativeAd:h VkBannerAd:n AdmobNativeAd:r HouseAd:n";
        // A null sequence gives the full list in build order, the baseline that the later cases
        // reorder.
        assertEquals(buildOrder, names(banners(null)));
        // Tokens pick and order the entries; unknown tokens and tokens with no entry are skipped.
        assertEquals("HouseAd:n AdmobNativeAd:h", names(banners("[\"s\",\"a-n-h\",\"x\",\"a-b-r\"]")));
        // "a-n-r" picks the second AdmobNativeAd entry, the one typed r, "f-n-h" picks the Fan
        // native, and "alt" is dropped.
        assertEquals("AdmobNativeAd:r FanNativeAd:h", names(banners("[\"a-n-r\",\"f-n-h\",\"alt\"]")));
        // A repeated token adds the same entry again.
        ArrayList<AdRequest> twice = banners("[\"vk\",\"vk\"]");
        assertEquals("VkBannerAd:n VkBannerAd:n", names(twice));
        // assertSame shows that both positions hold the one object, not two equal ones.
        assertSame(twice.get(0), twice.get(1));
        // A sequence that does not parse leaves the build order.
        assertEquals(buildOrder, names(banners("[\"s\",")));
        // Without a sequence from the caller the stored one for the placement is used.
        context.getSharedPreferences("ad_remote_config", Context.MODE_PRIVATE).edit()
                .putString("banner_sequence_AD_HOME_BANNER", "[\"s\",\"a-b-h\"]").commit();
        // commit writes the value before the read. An empty string counts as no sequence here, so
        // the stored ["s","a-b-h"] for the home banner applies.
        assertEquals("HouseAd:n AdmobBannerAd:h", names(banners("")));
    }

    @Test
    public void eachListMapsTokensToItsOwnAdaptersAndTypes() {
        // Card list: "s" maps to the house native, "a-n-r" and "f-n-h" to the card variants, and
        // "vk" to VkCardAd.
        assertEquals("HouseAd$Native:n AdmobNativeAd$Card:r FanNativeAd$Card:h VkCardAd:n",
                names(AdConfig.buildCardAds(context, "[\"s\",\"a-n-r\",\"f-n-h\",\"vk\"]", 1, 0f)));
        // Interstitials have no house entry: "s" is dropped.
        assertEquals("AdmobInterstitialAd:r VkInterstitialAd:n AdmobInterstitialAd:h",
                names(AdConfig.buildPlayingInterstitialAds(context, "[\"s\",\"a-i-r\",\"vk\",\"a-i-h\"]")));
        // "a-n-h" has no entry in the skin-unlock list and is dropped, leaving the Fan video and
        // then the Admob video in token order.
        assertEquals("FanVideoAd:h AdmobVideoAd:r",
                names(AdConfig.buildSkinUnlockAds(context, "[\"f-v-h\",\"a-n-h\",\"a-v-r\"]")));

        // Types: an "n" entry answers any asked type, an empty one only an empty ask.
        AdRequest any = new AdRequest("A", "n", new AdUnitConfig("1"));
        AdRequest high = new AdRequest("B", "h", new AdUnitConfig("2"));
        AdRequest none = new AdRequest("C", null, new AdUnitConfig("3"));
        ArrayList<AdRequest> list = new ArrayList<>(Arrays.asList(any, high, none));
        // A is typed n, so it answers an ask for r.
        assertSame(any, AdOrderParser.findMatchingAd("A", "r", list));
        assertSame(high, AdOrderParser.findMatchingAd("B", "h", list));
        // B is typed h, so an ask for r and an empty ask both find nothing.
        assertNull(AdOrderParser.findMatchingAd("B", "r", list));
        assertNull(AdOrderParser.findMatchingAd("B", "", list));
        // C has a null type, which matches the empty ask but not h.
        assertSame(none, AdOrderParser.findMatchingAd("C", "", list));
        assertNull(AdOrderParser.findMatchingAd("C", "h", list));
    }
}
