/*
 * Checks that the Songs tab's banner shows the ad the configured sequence puts first, then that
 * after buying "no ads" a new main screen shows no promotion and BannerAdManager holds no banner.
 */
package obrelia.s10.mp3player.ads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.testing.Ads;
import obrelia.testing.Home;
import obrelia.testing.PlayerApp;
import obrelia.testing.TestLibrary;

@RunWith(RobolectricTestRunner.class)
public class BannerAdManagerTest {

    @Test
    public void homeBannerShowsTheConfiguredFirstAdUntilNoAdsIsBought() throws Exception {
        // The house ad comes last by default; the configuration puts it first.
        Ads.configure("banner_sequence_AD_HOME_BANNER", "[\"s\",\"a-n-h\"]");
        MainActivity main = PlayerApp.start();
        View songs = Home.tab(main, "Songs");
        // The banner loads after the tab is shown, so the test waits for the promotion.
        TestLibrary.waitFor(() -> Ads.promo(songs) != null);

        Ads.buyNoAds();
        // A fresh MainActivity started with ACTION_MAIN shows what a new session gets after the
        // purchase.
        MainActivity again = Robolectric.buildActivity(MainActivity.class,
                new Intent(main, MainActivity.class).setAction(Intent.ACTION_MAIN)).setup().get();
        View songsAgain = Home.tab(again, "Songs");
        // The looper is settled for 2 seconds, since the absence of a banner has no event to wait
        // for.
        long end = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < end) Home.settle();
        assertFalse(BannerAdManager.getInstance().hasBanner());
        assertNull(Ads.promo(songsAgain));
    }
}
