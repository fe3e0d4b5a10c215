/*
 * Checks that choosing a now-playing style in the settings style selector sticks. The test opens
 * SettingsActivity through NavigationHelper's style intent, swipes the pager to page 3, clicks
 * that page's image and expects the settings screen to finish. It then opens the now-playing
 * screen from a plain host activity and asserts that the screen hosts NowPlaying3Fragment. The
 * choice can only reach the second screen through the app's preferences, so AppPreferences is
 * constructed before either activity starts.
 */
package obrelia.s10.mp3player.subfragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import obrelia.mp3player.R;
import obrelia.mp3player.utils.AppPreferences;
import obrelia.mp3player.utils.NavigationHelper;
import obrelia.s10.mp3player.activities.NowPlayingActivity;
import obrelia.s10.mp3player.activities.SettingsActivity;
import obrelia.s10.mp3player.nowplaying.NowPlaying3Fragment;

@RunWith(RobolectricTestRunner.class)
public class StyleSelectorFragmentTest {

    @Test
    public void chosenStyleIsTheOneThatOpens() {
        // The instance is dropped at once; only its construction, done before any activity reads
        // preferences, matters here.
        new AppPreferences(RuntimeEnvironment.getApplication());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        Intent intent = NavigationHelper.settingsStyleIntent(host, "style_selector_nowplaying");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Drains posted work so the selector fragment and its pager pages exist before the pager
        // is looked up.
        ShadowLooper.idleMainLooper();

        ViewPager pager = settings.findViewById(R.id.pager);
        pager.setCurrentItem(3);  // swipe to the fourth style, "timber3"
        ShadowLooper.idleMainLooper();
        StyleSelectorFragment selector = (StyleSelectorFragment) settings.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        // Child fragments are not kept in page order, so page 3 is found by its pageNumber
        // argument; a page without arguments would throw here.
        for (Fragment page : selector.getChildFragmentManager().getFragments()) {
            if (page.getArguments().getInt("pageNumber") == 3) {
                page.getView().findViewById(R.id.style_image).performClick();
            }
        }
        ShadowLooper.idleMainLooper();
        // Finishing is the selector's only visible reaction to the click; the stored choice is
        // checked through the next screen.
        assertTrue(settings.isFinishing());

        NavigationHelper.openNowPlaying(host, false);
        // Robolectric does not really start activities, so the intent NavigationHelper fired is
        // taken from the host's shadow and built by hand.
        Intent open = shadowOf(host).getNextStartedActivity();
        NowPlayingActivity player = Robolectric.buildActivity(NowPlayingActivity.class, open).setup().get();
        assertEquals(NowPlaying3Fragment.class,
                player.getSupportFragmentManager().findFragmentById(R.id.container).getClass());
    }
}
