/*
 * Tests two paths through a chart track's actions on the main screen. The first opens the track's
 * sheet, taps Share and unwraps the chooser to check the plain-text send intent it carries. The
 * second turns on the Wi-Fi only setting and makes the shadow connectivity manager report a
 * connected mobile network. It then taps a track and checks that a prompt holds back playback
 * until its positive button is pressed. After that the track plays, the player screen's action is
 * started and the setting is cleared.
 */
package obrelia.s10.mp3player.youtube.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import musicplayer.youtube.player.IFrameYouTubePlayerView;
import obrelia.mp3player.R;
import obrelia.mp3player.utils.AppPreferences;
import obrelia.mp3player.youtube.playback.YoutubePlayerManager;
import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.s10.mp3player.youtube.OnlineApp;

@RunWith(RobolectricTestRunner.class)
public class PlayerLauncherTest {

    @Before
    public void freshState() {
        // AppPreferences is process-wide: point it at this test's store.
        new AppPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void sharingAChartTrackHandsOnItsWatchLink() throws Exception {
        MainActivity main = OnlineApp.start().get();
        RecyclerView list = OnlineApp.openBillboard(main);

        // The second track's "more" button, then "Share" in its sheet.
        list.getChildAt(1).findViewById(R.id.action_view).performClick();
        OnlineApp.waitFor("track sheet", () -> ShadowDialog.getLatestDialog() != null);
        assertTrue(OnlineApp.clickRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.share)));

        // Sharing goes out as a chooser, and the actual send intent sits in its EXTRA_INTENT
        // extra.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // Only the start of the text is fixed: the title, a space, the watch link, then a space
        // with anything after it. The text itself is the assertion message, so a failure shows
        // what was sent.
        assertTrue(text, text.startsWith("Electric Gardens https://www.youtube.com/watch?v=tw1kh6WmuR6 "));
    }

    @Test
    public void wifiOnlyOnMobileDataAsksBeforePlaying() throws Exception {
        MainActivity main = OnlineApp.start().get();
        // Settings: Wi-Fi only; the device is on mobile data.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("wifi_only", true).commit();
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is reported as type mobile, subtype 0, available and connected, so the app
        // sees a working connection that is not Wi-Fi.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        RecyclerView list = OnlineApp.openBillboard(main);

        // Tapping a track asks first and plays nothing.
        list.getChildAt(0).performClick();
        OnlineApp.waitFor("mobile data prompt", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ShadowDialog.getLatestDialog().isShowing());
        MaterialDialog prompt = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.use_mobile_data_title), prompt.getTitleView().getText().toString());
        // Before the prompt is answered, no screen has been started and nothing is playing.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(YoutubePlayerManager.getInstance().isPlaying());

        // Continue: the track plays, the player screen is asked for, and Wi-Fi only is off from now on.
        prompt.getActionButton(DialogAction.POSITIVE).performClick();
        IFrameYouTubePlayerView player = YoutubePlayerManager.getInstance().getPlayerView(main);
        OnlineApp.waitFor("first track playing", () -> player.isPlaying() && "Ba7-jUE-pJf".equals(player.getVideoId()));
        // Here the player screen is requested by an action string rather than by a component.
        assertEquals("obrelia.s10.mp3player.youtube_player", shadowOf(main).getNextStartedActivity().getAction());
        assertFalse(AppPreferences.getInstance(main).isWifiOnly());
    }
}
