/*
 * Checks that a playlist another app stored in the system media store is copied into the app's own
 * playlist database on the next start. The copy must keep the songs and their play order. The
 * first start through PlaylistApp.start sets up the library, and the playlist is then written
 * straight through the content resolver. A second MainActivity, launched with ACTION_MAIN, is
 * expected to import it. The result is read both from the Playlist tab's row and from
 * PlaylistDatabase.
 */
package obrelia.mp3player.utils;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import obrelia.mp3player.R;
import obrelia.mp3player.fragments.PlaylistApp;
import obrelia.mp3player.provider.PlaylistDatabase;
import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.s10.mp3player.model.Playlist;
import obrelia.s10.mp3player.model.Song;
import obrelia.testing.Home;
import obrelia.testing.PlayerApp;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class PlaylistBackupImportTest {

    @Test
    public void mediaStorePlaylistsAreImportedWhenTheAppStarts() throws Exception {
        MainActivity first = PlaylistApp.start();

        // Another app makes a playlist in the system media store: Charlie, then Alpha
        ContentResolver resolver = first.getContentResolver();
        ContentValues playlist = new ContentValues();
        playlist.put(MediaStore.Audio.Playlists.NAME, "Road Trip");
        // DATE_ADDED is in seconds, hence the division of the millisecond clock.
        playlist.put(MediaStore.Audio.Playlists.DATE_ADDED, System.currentTimeMillis() / 1000);
        // The insert returns the new playlist's URI, whose last path segment is its numeric id.
        long id = Long.parseLong(resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlist).getLastPathSegment());
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
        int order = 0;
        for (Song song : Arrays.asList(PlayerApp.songs.get(2), PlayerApp.songs.get(0))) {
            ContentValues member = new ContentValues();
            member.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, mediaId(resolver, song.path));
            // PLAY_ORDER counts from 0, so Charlie gets 0 and Alpha gets 1; the import must keep
            // this order.
            member.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, order++);
            resolver.insert(members, member);
        }

        // The app starts again: its Playlist tab lists the imported playlist with both songs
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(first, MainActivity.class)
                .setAction(Intent.ACTION_MAIN)).setup().get();
        RecyclerView list = Home.tab(main, main.getString(R.string.playlist)).findViewById(R.id.recyclerview);
        // Importing happens after startup, so the test polls until the row appears.
        PlayerApp.waitFor(() -> PlayerApp.row(list, "Road Trip") != null);
        View row = PlayerApp.row(list, "Road Trip");
        assertEquals("2 songs", ((TextView) row.findViewById(R.id.album_artist)).getText().toString());
        List<String> titles = new ArrayList<>();
        // The Playlist is built from the id found by name, so the songs come from the app's
        // database, not from the media store.
        new Playlist(PlaylistDatabase.findPlaylistIdByName("Road Trip"), "Road Trip", 0).getSongs().blockingFirst()
                .forEach(song -> titles.add(song.title));
        assertEquals(Arrays.asList("Charlie", "Alpha"), titles);
    }

    /** The media store's id of the audio file at the path. */
    private static long mediaId(ContentResolver resolver, String path) {
        try (Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Audio.Media._ID},
                MediaStore.Audio.Media.DATA + " = ?", new String[]{path}, null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }
}
