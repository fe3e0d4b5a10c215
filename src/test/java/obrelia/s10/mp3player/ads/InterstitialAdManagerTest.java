/*
 * Checks that coming back to the main screen shows an interstitial only once the remote interval
 * has passed since the last one. The remote config is written straight into the shared preferences
 * the ad code reads, and each fresh main activity loads an ad. Leaving and returning moves
 * Robolectric's clock forward. The show time stored in AppPreferences is the signal: it leaves 0
 * on the first show, stays put after 30 seconds and rises past the first time plus 60000 ms after
 * 31 more.
 */
package obrelia.s10.mp3player.ads;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import obrelia.mp3player.utils.AppPreferences;
import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.testing.Home;
import obrelia.testing.PlayerApp;
import obrelia.testing.TestLibrary;

// The home screen's wall clock (System.currentTimeMillis) follows Robolectric's clock.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "obrelia.mp3player.fragments.MainFragment")
public class InterstitialAdManagerTest {

    /** Opens the app's main screen again; it loads a fresh interstitial. */
    private static ActivityController<MainActivity> open(MainActivity main) {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(main, MainActivity.class).setAction(Intent.ACTION_MAIN)).setup();
    }

    /** The user leaves the main screen and comes back to it after the given seconds. */
    private static void leaveAndReturn(ActivityController<MainActivity> screen, long seconds) {
        // The screen is stopped before the clock is idled so the time passes while it is in the
        // background; restart then resume is the lifecycle path on which the return is seen.
        screen.pause().stop();
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        screen.restart().resume();
    }

    @Test
    public void interstitialShowsAgainOnlyOnceTheConfiguredIntervalHasPassed() throws Exception {
        MainActivity main = PlayerApp.start();
        AppPreferences prefs = AppPreferences.getInstance(main);
        // The remote configuration then allows an interstitial at most once a minute.
        RuntimeEnvironment.getApplication().getSharedPreferences("ad_remote_config", Context.MODE_PRIVATE).edit()
                .putString("ad_config", "{\"splashAd\":{\"enable\":true,\"interval\":60000}}").commit();
        // The unpaid user, shown none so far, gets one on coming back to the main screen.
        ActivityController<MainActivity> first = open(main);
        leaveAndReturn(first, 61);
        // The ad shows asynchronously after resume, so the test polls until the stored time is no
        // longer 0 instead of checking at once.
        TestLibrary.waitFor(() -> prefs.getInterstitialShowTime() != 0);
        long shown = prefs.getInterstitialShowTime();

        // With a new one loaded, coming back within the minute shows none.
        ActivityController<MainActivity> again = open(main);
        leaveAndReturn(again, 30);
        // No show is expected here, so the looper is run a fixed 50 times, giving a wrongly shown
        // ad time to change the stored value before the assertion.
        for (int i = 0; i < 50; i++) Home.settle();
        assertEquals(shown, prefs.getInterstitialShowTime());

        // Coming back once the minute has passed shows it.
        leaveAndReturn(again, 31);
        // The 30 and 31 seconds together put the clock 61 s past the first show. A new time must
        // exceed shown plus 60000, which also proves it came from this return and not from the
        // first one.
        TestLibrary.waitFor(() -> prefs.getInterstitialShowTime() > shown + 60000);
    }
}
