/*
 * Saves the first chart track into a newly named playlist and checks that playlist's page. The
 * steps go through the track sheet, the playlist sheet and the name dialog, each found by waiting
 * on the latest dialog or on a fragment tag. The database is then polled for the new row, and its
 * id and name open the page the same way the Playlist tab does. The page must list exactly the
 * saved track under the typed name.
 */
package obrelia.s10.mp3player.youtube.playlist;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import obrelia.mp3player.R;
import obrelia.mp3player.provider.PlaylistDatabase;
import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.s10.mp3player.model.Playlist;
import obrelia.s10.mp3player.youtube.OnlineApp;
import obrelia.s10.mp3player.youtube.fragment.YoutubePlaylistDetailsFragment;
import obrelia.s10.mp3player.youtube.media.PlayerLauncher;
import obrelia.s10.mp3player.youtube.sheet.PlaylistMenuSheet;

@RunWith(RobolectricTestRunner.class)
public class PlaylistCreateDialogTest {

    @Test
    public void trackSavedToANewPlaylistShowsOnItsPage() throws Exception {
        MainActivity main = OnlineApp.start().get();
        RecyclerView chart = OnlineApp.openBillboard(main);

        chart.getChildAt(0).findViewById(R.id.action_view).performClick();
        // This relies on the track sheet being the latest dialog as soon as the click above
        // returns, since nothing waits for it.
        OnlineApp.clickRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.add_to_playlist));
        OnlineApp.waitFor("playlist sheet", () -> ShadowDialog.getLatestDialog() instanceof PlaylistMenuSheet);
        OnlineApp.clickRow(ShadowDialog.getLatestDialog().getWindow().getDecorView(), main.getString(R.string.create_new_playlist));
        OnlineApp.waitFor("name dialog", () -> main.getSupportFragmentManager().findFragmentByTag("CREATE_PLAYLIST") != null);
        MaterialDialog dialog = (MaterialDialog) ((PlaylistCreateDialog) main.getSupportFragmentManager()
                .findFragmentByTag("CREATE_PLAYLIST")).getDialog();
        dialog.getInputEditText().setText("Road trip");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();

        // Opened the way the Playlist tab opens an online (type 1) playlist.
        Playlist[] created = new Playlist[1];
        OnlineApp.waitFor("playlist created", () -> {
            // blockingFirst takes the stream's current list on each poll; if several playlists
            // match, the last one wins.
            for (Playlist p : PlaylistDatabase.loadAllPlaylists().blockingFirst()) {
                if ("Road trip".equals(p.name) && p.type == 1) created[0] = p;
            }
            return created[0] != null;
        });
        PlayerLauncher.showYoutubePlaylistDetails(main,
                new obrelia.s10.mp3player.youtube.model.Playlist((int) created[0].playlistId, created[0].name));
        OnlineApp.waitFor("playlist page", () -> main.getSupportFragmentManager()
                .findFragmentByTag(YoutubePlaylistDetailsFragment.class.getSimpleName()) != null);
        View page = main.getSupportFragmentManager()
                .findFragmentByTag(YoutubePlaylistDetailsFragment.class.getSimpleName()).getView();
        RecyclerView list = page.findViewById(R.id.recycler_view);
        OnlineApp.waitFor("playlist tracks", () -> list.getChildCount() > 0);
        // Exactly one item is expected: the saved track and nothing else.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Road trip", ((TextView) page.findViewById(R.id.chart_title)).getText().toString());
        assertEquals("Theo Marsh", ((TextView) list.getChildAt(0).findViewById(R.id.tracker_artist)).getText().toString());
    }
}
