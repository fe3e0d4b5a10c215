/*
 * Checks that the Albums tab's grid shows an ad card with the ad the configured sequence puts
 * first, that the card holds the promotion's picture and gets a background, and that once "no ads"
 * is bought a new main screen has no card and the manager holds no ad.
 */
package obrelia.s10.mp3player.ads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.testing.Ads;
import obrelia.testing.Home;
import obrelia.testing.PlayerApp;
import obrelia.testing.TestLibrary;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class AlbumCardAdManagerTest {

    @Test
    public void albumGridShowsTheConfiguredFirstAdUntilNoAdsIsBought() throws Exception {
        Ads.configure("native_sequence_AD_HOME_ALBUM_CARD", "[\"s\",\"a-n-h\"]");
        MainActivity main = PlayerApp.start();
        // The card takes the third place of the grid, so four albums are needed.
        File dir = new File(TestLibrary.musicDir(), "Library");
        TestLibrary.writeSong(new File(dir, "echo.wav"), 60, "Echo", "Artist Z", "Album Three", "Pop", 1);
        TestLibrary.writeSong(new File(dir, "fox.wav"), 60, "Fox", "Artist Z", "Album Four", "Pop", 1);
        // The two new songs add two albums, which together with the library's own give the four
        // the card needs.
        TestLibrary.scan(Arrays.asList(dir.listFiles()));
        View albums = Home.tab(main, "Albums");
        TestLibrary.waitFor(() -> Ads.promo(albums) != null);
        // Under its title the card shows the promotion's picture, and its background blurred from it.
        View card = (View) Ads.promo(albums).getParent();
        assertNotNull(((ImageView) card.findViewById(R.id.ad_cover_imageview)).getDrawable());
        // The background is set later than the picture, so the test waits for it instead of
        // asserting straight away.
        TestLibrary.waitFor(() -> card.findViewById(R.id.ad_native_layout).getBackground() != null);

        Ads.buyNoAds();
        // A fresh MainActivity started with ACTION_MAIN shows what a new session gets after the
        // purchase.
        MainActivity again = Robolectric.buildActivity(MainActivity.class,
                new Intent(main, MainActivity.class).setAction(Intent.ACTION_MAIN)).setup().get();
        View albumsAgain = Home.tab(again, "Albums");
        // With nothing to wait for, the looper is settled for 2.5 seconds before checking that no
        // ad arrived.
        long end = System.currentTimeMillis() + 2500;
        while (System.currentTimeMillis() < end) Home.settle();
        assertFalse(AlbumCardAdManager.getInstance().hasAd());
        assertNull(Ads.promo(albumsAgain));
    }
}
