/*
 * Checks that a screen-off broadcast during playback opens the lock screen only while its
 * preference is on, and that the lock screen's buttons drive the shared player. Earlier started
 * activities are cleared so the next intent seen comes from the broadcast. The preference is
 * written straight to the default SharedPreferences under the key the settings screen uses. The
 * lock screen is built from the exact intent the app started, and playback state is read through
 * MusicController's static methods between steps.
 */
package obrelia.s10.mp3player.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import obrelia.mp3player.MusicController;
import obrelia.mp3player.R;
import obrelia.testing.PlayerApp;

@RunWith(RobolectricTestRunner.class)
public class LockScreenActivityTest {

    @Test
    public void screenOffWhilePlayingOpensTheLockScreenWhoseButtonsAct() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = PlayerApp.start();
        PlayerApp.playAll(main);
        // Without clearing, the main screen's own start would be found first by
        // peekNextStartedActivity.
        shadowOf(app).clearNextStartedActivities();

        // Lock-screen setting on (as the settings screen stores it), the screen goes off
        lockScreenSetting(true);
        // commit() in the helper writes the setting before this broadcast is sent, so the receiver
        // reads the new value.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        PlayerApp.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(LockScreenActivity.class.getName(), started.getComponent().getClassName());
        // Built from the started intent so the lock screen gets whatever extras the app put on it.
        LockScreenActivity lock = Robolectric.buildActivity(LockScreenActivity.class, started).setup().get();
        TextView title = lock.findViewById(R.id.tv_song_title);
        PlayerApp.waitFor(() -> "Alpha - Artist X".contentEquals(title.getText()));

        // Its next button, then its play/pause button
        lock.findViewById(R.id.iv_btn_next).performClick();
        PlayerApp.waitFor(() -> "Bravo".equals(PlayerApp.current()) && "Bravo - Artist X".contentEquals(title.getText()));
        lock.findViewById(R.id.iv_btn_play_pause).performClick();
        PlayerApp.waitFor(() -> !MusicController.isPlaying());
        // Sliding the cover away unlocks
        ((DrawerLayout) lock.findViewById(R.id.drawer_layout)).closeDrawer(Gravity.END, false);
        PlayerApp.waitFor(lock::isFinishing);

        // Setting off: the screen going off while playing opens nothing
        MusicController.togglePlayPause();
        PlayerApp.waitFor(MusicController::isPlaying);
        lockScreenSetting(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Running the main looper lets the broadcast be handled before asserting that nothing was
        // started.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static void lockScreenSetting(boolean on) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("toggle_screen_lock_play", on).commit();
    }
}
