/*
 * Plays the library and drives the sleep timer dialog through choose, which shows a fresh dialog
 * each time and clicks one of its item views. The main looper's clock is advanced to check several
 * cases. Playback must stop when the timer runs out. Cancelling a custom choice must keep a
 * running timer, and the off item must clear it. The after-this-song item must stop playback
 * without moving to the next song.
 */
package obrelia.mp3player.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.TimeUnit;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import obrelia.mp3player.MusicController;
import obrelia.mp3player.R;
import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.testing.PlayerApp;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerDialogFragmentTest {

    @Test
    public void sleepTimerStopsPlayback() throws Exception {
        MainActivity main = PlayerApp.start();
        PlayerApp.playAll(main);

        // 15 minutes: the songs go on until the time is up
        choose(main, R.id.tv_item1);
        PlayerApp.waitFor(() -> MusicController.getSleepTimeLeft() > 0);
        // 14 minutes is one short of 15, so playback must still be going.
        ShadowLooper.idleMainLooper(14, TimeUnit.MINUTES);
        assertTrue(MusicController.isPlaying());
        // 61 more seconds passes the 15-minute mark with a second to spare.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        PlayerApp.waitFor(() -> !MusicController.isPlaying());
        // Once it expires, the time left reads 0.
        assertEquals(0, MusicController.getSleepTimeLeft());

        // Custom, then cancelled: a running timer stays as it was
        MusicController.togglePlayPause();
        PlayerApp.waitFor(MusicController::isPlaying);
        choose(main, R.id.tv_item2);
        PlayerApp.waitFor(() -> MusicController.getSleepTimeLeft() > 0);
        choose(main, R.id.tv_custom);
        ShadowLooper.idleMainLooper();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The timer set from tv_item2 must still be running after the custom dialog's negative
        // button.
        assertTrue(MusicController.getSleepTimeLeft() > 0);
        choose(main, R.id.tv_off);
        PlayerApp.waitFor(() -> MusicController.getSleepTimeLeft() == 0);

        // After this song: playback stops when the song ends, and the next one does not start
        String title = PlayerApp.current();
        choose(main, R.id.tv_item5);
        PlayerApp.waitFor(() -> MusicController.getSleepTimeLeft() > 0);
        // Advances by the reported time left plus 100 ms, so the stop falls just after that point.
        ShadowLooper.idleMainLooper(MusicController.getSleepTimeLeft() + 100, TimeUnit.MILLISECONDS);
        PlayerApp.waitFor(() -> !MusicController.isPlaying());
        assertEquals(title, PlayerApp.current());
    }

    private static void choose(MainActivity main, int item) {
        SleepTimerDialogFragment dialog = new SleepTimerDialogFragment();
        dialog.show(main.getSupportFragmentManager(), "sleep");
        // show commits the fragment without waiting, so the dialog is polled for before an item is
        // clicked.
        PlayerApp.waitFor(() -> dialog.getDialog() != null && dialog.getDialog().isShowing());
        dialog.getDialog().findViewById(item).performClick();
    }
}
