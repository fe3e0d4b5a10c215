/*
 * Checks that the Online tab's banner shows the ad the configured sequence puts first, then that
 * buying "no ads" empties both this banner and the one on a newly started main screen. Ads,
 * OnlineApp and Home supply the setup, the waits and the looper settling the test uses.
 */
package obrelia.s10.mp3player.ads;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.s10.mp3player.youtube.OnlineApp;
import obrelia.testing.Ads;
import obrelia.testing.Home;

@RunWith(RobolectricTestRunner.class)
public class AdBannerManagerTest {

    @Test
    public void onlineBannerShowsTheConfiguredFirstAdUntilNoAdsIsBought() throws Exception {
        // AdMob's native ad comes first by default; the configuration puts the house ad first.
        Ads.configure("native_sequence_AD_YOUTUBE_BANNER", "[\"s\",\"a-n-h\"]");
        ActivityController<MainActivity> controller = OnlineApp.start();
        MainActivity main = controller.get();
        ViewGroup banner = Home.tab(main, main.getString(R.string.online)).findViewById(R.id.ad_container);
        // The message names what was awaited if the wait runs out.
        OnlineApp.waitFor("house promo on the Online tab", () -> Ads.promo(banner) != null);

        // "No ads" bought on the purchase screen: back on the main screen, and on a new one, no banner.
        controller.pause();
        Ads.buyNoAds();
        controller.resume();
        MainActivity again = OnlineApp.start().get();
        ViewGroup bannerAgain = Home.tab(again, again.getString(R.string.online)).findViewById(R.id.ad_container);
        // No event marks the absence of an ad, so the looper is settled for a fixed 2 seconds
        // before checking that nothing was added.
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) Home.settle();
        assertEquals(0, banner.getChildCount());
        assertEquals(0, bannerAgain.getChildCount());
    }
}
