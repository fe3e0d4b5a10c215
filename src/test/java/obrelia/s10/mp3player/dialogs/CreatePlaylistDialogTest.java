/*
 * Checks the new-playlist flow from the main screen. A name already in use, even in different
 * case, is refused with a message and starts nothing. A new name opens the song picker, and the
 * songs chosen there fill the playlist. The picker is built from the intent the main activity
 * recorded, two songs are tapped and confirmed, and its result is handed back through
 * receiveResult, because Robolectric does not pass results between activities.
 */
package obrelia.s10.mp3player.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import obrelia.mp3player.R;
import obrelia.mp3player.fragments.PlaylistApp;
import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.s10.mp3player.activities.SetNewPlaylistActivity;
import obrelia.testing.PlayerApp;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class CreatePlaylistDialogTest {

    @Test
    public void createRefusesAnExistingNameAndFillsTheNewPlaylistFromThePicker() throws Exception {
        MainActivity main = PlaylistApp.start();

        // An existing name, in other case, is refused with a message and opens nothing.
        main.findViewById(R.id.iv_add_play_list).performClick();
        Thread.sleep(1000); // the names in use load in the background
        PlaylistApp.answer("MY FAVOURITE");
        // The refusal is found as text inside the toast container, formatted with the name as it
        // was typed.
        assertNotNull(PlayerApp.row(main.findViewById(R.id.toast_position),
                main.getString(R.string.playlist_already_exist, "MY FAVOURITE")));
        // Taking the next started activity and finding none shows that the refused name opened
        // nothing.
        assertNull(shadowOf(main).getNextStartedActivity());

        main.findViewById(R.id.iv_add_play_list).performClick();
        PlaylistApp.answer("Road Trip");
        // peek leaves the record in place so that the following get can take it as toPicker.
        PlayerApp.waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent toPicker = shadowOf(main).getNextStartedActivity();
        assertEquals(SetNewPlaylistActivity.class.getName(), toPicker.getComponent().getClassName());

        SetNewPlaylistActivity picker = Robolectric.buildActivity(SetNewPlaylistActivity.class, toPicker).setup().get();
        RecyclerView songs = picker.findViewById(R.id.recyclerview);
        // Waiting for Delta, the last of the four rows, means Bravo's row is also there before the
        // taps.
        PlayerApp.waitFor(() -> PlayerApp.row(songs, "Delta") != null);
        PlayerApp.row(songs, "Bravo").findViewById(R.id.song_layout).performClick();
        PlayerApp.row(songs, "Delta").findViewById(R.id.song_layout).performClick();
        shadowOf(picker).clickMenuItem(R.id.action_confrim);
        PlayerApp.waitFor(picker::isFinishing);
        // Passing toPicker back as the request intent ties the picker's result code and intent to
        // the original start.
        shadowOf(main).receiveResult(toPicker, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        PlayerApp.waitFor(() -> PlaylistApp.row(main, "Road Trip") != null
                && "2 songs".equals(PlaylistApp.count(main, "Road Trip")));
    }
}
