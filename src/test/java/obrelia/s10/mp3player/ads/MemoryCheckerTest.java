/*
 * Checks that the album grid loads no native ad while free heap is under the remote low-memory
 * limit. The remote limits are committed before the app starts. Two songs on different albums are
 * scanned so the grid has cards. The test then holds heap arrays until at most 1.5 GB stays free,
 * opens the Albums tab and watches for three seconds before asserting that neither the manager nor
 * the grid has an ad.
 */
package obrelia.s10.mp3player.ads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.testing.Ads;
import obrelia.testing.Home;
import obrelia.testing.PlayerApp;
import obrelia.testing.TestLibrary;

// Apart from AlbumCardAdManagerTest: MemoryChecker keeps the limits it first reads for the process.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class MemoryCheckerTest {

    @Test
    public void albumGridLoadsNoAdWhileMemoryIsLow() throws Exception {
        // The album card would show the house ad first (as in AlbumCardAdManagerTest); the remote
        // configuration counts 2000 MB free heap or less as low.
        Ads.configure("native_sequence_AD_HOME_ALBUM_CARD", "[\"s\",\"a-n-h\"]");
        // Committed before PlayerApp.start, because the limits are read once per process and later
        // writes would not be seen.
        RuntimeEnvironment.getApplication().getSharedPreferences("ad_remote_config", Context.MODE_PRIVATE).edit()
                .putInt("low_memory_value", 2000).putInt("low_memory_percent", 100).commit();
        MainActivity main = PlayerApp.start();
        File dir = new File(TestLibrary.musicDir(), "Library");
        TestLibrary.writeSong(new File(dir, "echo.wav"), 60, "Echo", "Artist Z", "Album Three", "Pop", 1);
        TestLibrary.writeSong(new File(dir, "fox.wav"), 60, "Fox", "Artist Z", "Album Four", "Pop", 1);
        TestLibrary.scan(Arrays.asList(dir.listFiles()));

        // The heap fills up until at most 1.5 GB of it is free.
        List<byte[]> held = new ArrayList<>();
        // Worked example: with a maxMemory of 4096 MB, left starts at 2560 MB and forty 64 MB
        // arrays are held. Math.min trims the last chunk, so the total is exactly maxMemory minus
        // 1536 MB, under the 2000 MB limit. If maxMemory is 1536 MB or less, nothing is allocated.
        for (long left = Runtime.getRuntime().maxMemory() - (1536L << 20); left > 0; left -= 64 << 20) {
            held.add(new byte[(int) Math.min(left, 64 << 20)]);
        }
        // The user opens the album grid; its ad would be there within about a second.
        View albums = Home.tab(main, "Albums");
        // The missing ad cannot be waited for, so the looper is settled for the full three
        // seconds.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) Home.settle();
        assertFalse(AlbumCardAdManager.getInstance().hasAd());
        assertNull(Ads.promo(albums));
        // Keeps the arrays reachable until after the assertions, so the collector cannot free them
        // while the grid decides whether to load.
        Reference.reachabilityFence(held);
    }
}
