/*
 * Checks that the now-playing screen's ad card fills once playback is running and stays empty
 * after the no-ads purchase, on a 400 by 800 dp device. The card's ad sequence is configured
 * before the app starts. The test plays every library song from the first and opens the player
 * screen, then polls until a promo view appears. It then buys no-ads, builds a fresh main activity
 * from the same intent, opens the player again and watches for a fixed span.
 */
package obrelia.s10.mp3player.ads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import obrelia.mp3player.MusicController;
import obrelia.mp3player.R;
import obrelia.mp3player.utils.MpUtils;
import obrelia.mp3player.utils.NavigationHelper;
import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.s10.mp3player.activities.NowPlayingActivity;
import obrelia.testing.Ads;
import obrelia.testing.Home;
import obrelia.testing.PlayerApp;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
public class CoverAdManagerTest {

    /**
     * Under Robolectric the navigation only records the start request, so the recorded intent is
     * taken from the main activity's shadow and built into a real NowPlayingActivity; the returned
     * ad container is what Ads.promo searches.
     */
    private static View openNowPlaying(MainActivity main) {
        NavigationHelper.openNowPlaying(main, false);
        NowPlayingActivity player = Robolectric.buildActivity(NowPlayingActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        return player.findViewById(R.id.ad_wrap);
    }

    @Test
    public void nowPlayingCoverShowsTheConfiguredFirstAdUntilNoAdsIsBought() throws Exception {
        Ads.configure("native_sequence_AD_PLAYING_CARD", "[\"s\",\"a-n-h\"]");
        MainActivity main = PlayerApp.start();
        long[] ids = PlayerApp.songs.stream().mapToLong(s -> s.id).toArray();
        MusicController.playTracks(main, ids, 0, -1, MpUtils.MediaCategory.NA, false);
        // Opening the player only once playback runs gives the card something to show.
        PlayerApp.waitFor(MusicController::isPlaying);
        View card = openNowPlaying(main);
        PlayerApp.waitFor(() -> {
            Home.settle();  // lets the card turn over
            return Ads.promo(card) != null;
        });

        Ads.buyNoAds();
        MainActivity again = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get();
        View cardAgain = openNowPlaying(again);
        // An absent ad cannot be waited for, so commands and the looper are driven for the whole
        // three seconds before asserting that neither the manager nor the card holds an ad.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            PlayerApp.deliverCommands();
            Home.settle();
        }
        assertFalse(CoverAdManager.getInstance().hasAd());
        assertNull(Ads.promo(cardAgain));
    }
}
