/*
 * Drives the power-saving screen end to end under Robolectric. It starts the app, plays the first
 * chart track, and hands the main screen the power-saving intent that the player screen starts. It
 * then checks the dimmed window and the title shown, slides to the next track twice, and slides to
 * unlock. The player view is fetched once from the shared player manager and polled through
 * OnlineApp.waitFor, because playback and view updates arrive as posted work on the main looper.
 * slide() and text() act on the fragment's root view, which stays the same view for the whole
 * test.
 */
package obrelia.s10.mp3player.youtube.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import musicplayer.youtube.player.IFrameYouTubePlayerView;
import obrelia.mp3player.R;
import obrelia.mp3player.youtube.playback.YoutubePlayerManager;
import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.s10.mp3player.youtube.OnlineApp;
import obrelia.s10.mp3player.youtube.activity.YoutubePlayerActivity;
import obrelia.s10.mp3player.youtube.media.PlayerLauncher;
import obrelia.testing.PlayerApp;

@RunWith(RobolectricTestRunner.class)
public class PowerSavingFragmentTest {

    @Test
    public void dimsWhilePlayingAndItsSlidersSkipAndUnlock() throws Exception {
        ActivityController<MainActivity> controller = OnlineApp.start();
        YoutubePlayerActivity player = OnlineApp.playFirstBillboardTrack(controller);
        IFrameYouTubePlayerView view = YoutubePlayerManager.getInstance().getPlayerView(player);
        MainActivity main = controller.get();

        // As the power-saving tip and the float player do: the main screen gets the power-saving action.
        PlayerLauncher.launchPowerSavingPlayer(player);
        // The player screen's start request does not reach the main screen by itself here. Its
        // next started intent is taken from the shadow and given to the live MainActivity through
        // newIntent, so the running activity handles it instead of a new one being built.
        controller.newIntent(shadowOf(player).getNextStartedActivity());
        // The null check comes first because the fragment is only added after the intent has been
        // handled.
        OnlineApp.waitFor("power-saving screen", () -> powerSaving(main) != null && powerSaving(main).getView().isShown());
        View screen = powerSaving(main).getView();
        // 10/255 is about 0.0392, and the delta of 0.0001 allows for float rounding but no other
        // brightness level.
        assertEquals(10f / 255f, main.getWindow().getAttributes().screenBrightness, 0.0001f);
        assertEquals("Electric Gardens", text(screen, R.id.song_title));

        // Sliding to next plays the next track and shows it; the slider is ready again after.
        slide(screen.findViewById(R.id.slide_to_next));
        OnlineApp.waitFor("second track", () -> view.isPlaying() && "tw1kh6WmuR6".equals(view.getVideoId()));
        OnlineApp.waitFor("second artist shown", () -> "Ivy Marsh".equals(text(screen, R.id.song_artist)));
        slide(screen.findViewById(R.id.slide_to_next));
        OnlineApp.waitFor("third track", () -> view.isPlaying() && "AeRYmueo538".equals(view.getVideoId()));

        // Sliding to unlock leaves the power-saving screen for the player screen.
        assertNull(shadowOf(main).getNextStartedActivity());
        slide(screen.findViewById(R.id.slide_unlock));
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(YoutubePlayerActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(view.isPlaying());
    }

    private static PowerSavingFragment powerSaving(MainActivity main) {
        return (PowerSavingFragment) main.getSupportFragmentManager()
                .findFragmentByTag(PowerSavingFragment.class.getSimpleName());
    }

    /** Drags the slider's thumb from its start to the far end and lets go. */
    private static void slide(View slider) {
        // A slider counts as laid out once it is wider than tall with a nonzero height; before
        // that, the touch points below would be computed from zero sizes.
        OnlineApp.waitFor("slider laid out", () -> slider.getWidth() > slider.getHeight() && slider.getHeight() > 0);
        float y = slider.getHeight() / 2f;
        // The press lands one pixel inside the left padding, on the thumb at its start. The move
        // and the release both sit at the full width, so the drag covers the whole track along the
        // vertical middle.
        PlayerApp.touch(slider, MotionEvent.ACTION_DOWN, slider.getPaddingLeft() + 1, y);
        PlayerApp.touch(slider, MotionEvent.ACTION_MOVE, slider.getWidth(), y);
        PlayerApp.touch(slider, MotionEvent.ACTION_UP, slider.getWidth(), y);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
