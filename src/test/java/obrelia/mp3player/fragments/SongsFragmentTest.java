/*
 * Finds the Songs tab's list among the child fragments of the main container and taps Charlie. It
 * then checks that Charlie plays and that the quick-controls bar shows its title.
 */
package obrelia.mp3player.fragments;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import obrelia.mp3player.MusicController;
import obrelia.mp3player.R;
import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.testing.PlayerApp;

@RunWith(RobolectricTestRunner.class)
public class SongsFragmentTest {

    @Test
    public void tappedSongPlays() throws Exception {
        MainActivity main = PlayerApp.start();
        // get throws if no SongsFragment is among the children.
        RecyclerView list = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                .getChildFragmentManager().getFragments().stream().filter(f -> f instanceof SongsFragment)
                .findFirst().get().getView().findViewById(R.id.recyclerview);
        PlayerApp.waitFor(() -> PlayerApp.row(list, "Charlie") != null);

        PlayerApp.row(list, "Charlie").performClick();

        PlayerApp.waitFor(MusicController::isPlaying);
        assertEquals("Charlie", PlayerApp.current());
        TextView miniTitle = main.getSupportFragmentManager().findFragmentById(R.id.quick_controls_container)
                .getView().findViewById(R.id.title);
        // Polled rather than asserted, since the bar's text may change after isPlaying turns true.
        PlayerApp.waitFor(() -> "Charlie".contentEquals(miniTitle.getText()));
    }
}
