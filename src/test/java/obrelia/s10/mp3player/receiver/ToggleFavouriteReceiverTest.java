/*
 * Checks that the favourite toggle broadcast adds a song to the My Favourite playlist and that a
 * second send takes it out. The same explicit intent, naming the song by its path, is sent twice.
 * Each time the test waits for the count on the playlist's row to change.
 */
package obrelia.s10.mp3player.receiver;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import obrelia.mp3player.R;
import obrelia.mp3player.fragments.PlaylistApp;
import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.testing.PlayerApp;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ToggleFavouriteReceiverTest {

    @Test
    public void favouriteButtonAddsTheSongToMyFavouriteAndTakesItOut() throws Exception {
        MainActivity main = PlaylistApp.start();
        String favourite = main.getString(R.string.my_favourite);
        // What the widget's favourite button sends for the song it shows.
        Intent toggle = new Intent(main, ToggleFavouriteReceiver.class)
                .setAction("obrelia.s10.mp3player.action.toggle_favourite").setPackage(main.getPackageName())
                .putExtra("path", PlayerApp.songs.get(1).path);

        main.sendBroadcast(toggle);
        PlayerApp.waitFor(() -> "1 song".equals(PlaylistApp.count(main, favourite)));

        // The count going from 1 back to 0 shows that the repeat removes the song instead of
        // adding a duplicate.
        main.sendBroadcast(toggle);
        PlayerApp.waitFor(() -> "0 songs".equals(PlaylistApp.count(main, favourite)));
    }
}
