/*
 * Builds a small music library on external storage, runs the scan screen and checks what
 * DataManager lists. Five wav files are written in three folders under the public Music directory,
 * and the Hidden folder is excluded. The scan runs with the short-song option ticked, so the
 * 30-second Echo and the excluded Delta must be missing from songs, albums, artists and genres. A
 * second visit, after a new folder is written, checks that a later scan finds songs in that folder
 * too.
 */
package obrelia.s10.mp3player.activities;

import static obrelia.testing.TestLibrary.awaitEquals;
import static org.junit.Assert.assertNotEquals;
import static obrelia.testing.TestLibrary.names;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import obrelia.mp3player.R;
import obrelia.mp3player.provider.ExcludeStore;
import obrelia.s10.mp3player.model.InclExclItem;
import obrelia.s10.mp3player.repository.DataManager;
import obrelia.testing.TestLibrary;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

    @Test
    public void scanFillsTheLibraryWithoutShortSongsAndExcludedFolders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The media provider is registered under the "media" authority so the scan's MediaStore
        // reads and writes reach it.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        File one = new File(music, "One"), two = new File(music, "Two"), hidden = new File(music, "Hidden");
        TestLibrary.writeSong(new File(one, "alpha.wav"), 70, "Alpha", "Artist X", "Album One", "Rock", 1);
        TestLibrary.writeSong(new File(one, "bravo.wav"), 75, "Bravo", "Artist X", "Album One", "Rock", 2);
        TestLibrary.writeSong(new File(one, "echo.wav"), 30, "Echo", "Artist X", "Album One", "Rock", 3);
        TestLibrary.writeSong(new File(two, "charlie.wav"), 80, "Charlie", "Artist Y", "Album Two", "Jazz", 1);
        TestLibrary.writeSong(new File(hidden, "delta.wav"), 65, "Delta", "Artist Z", "Album Three", "Pop", 1);
        // The exclusion is stored before the scan screen exists, so the first scan already skips
        // Hidden.
        ExcludeStore.getInstance().add(app, new InclExclItem(hidden.getPath(), ExcludeStore.TYPE_EXCLUDE));

        DataManager data = DataManager.getInstance();
        data.getSongs(); // the Songs list the scan screen is opened from is already listening
        ActivityController<ScanActivity> visit = Robolectric.buildActivity(ScanActivity.class).setup();
        ScanActivity scan = visit.get();
        // the "Choose folders" link stands out from the screen's colour
        assertNotEquals(((ColorDrawable) scan.getWindow().getDecorView().getBackground()).getColor(),
                ((TextView) scan.findViewById(R.id.textView)).getCurrentTextColor());
        // Ticking the short-song option drops Echo at 30 seconds, while the other songs, between
        // 65 and 90 seconds, stay.
        scan.findViewById(R.id.ignore_short_song_checkbox).performClick();
        scan.findViewById(R.id.scan_button).performClick();
        TestLibrary.waitFor(() -> scan.findViewById(R.id.scan_complete_imageview).getVisibility() == View.VISIBLE);

        // Durations are in milliseconds, so dividing by 1000 gives back the seconds passed to
        // writeSong, for example 70 for Alpha.
        awaitEquals("[Alpha/Artist X/Album One/70, Bravo/Artist X/Album One/75, Charlie/Artist Y/Album Two/80]",
                () -> names(data.getSongs(), s -> s.title + "/" + s.artistName + "/" + s.albumName + "/" + s.duration / 1000));
        // Album One holds only Alpha and Bravo once Echo is dropped, giving 2.
        awaitEquals("[Album One:2, Album Two:1]", () -> names(data.getAlbums(), a -> a.name + ":" + a.width));
        awaitEquals("[Artist X:2, Artist Y:1]", () -> names(data.getArtists(), a -> a.name + ":" + a.rank));
        // Pop is missing because its only song, Delta, lies in the excluded folder.
        awaitEquals("[Jazz, Rock]", () -> names(data.getGenres(), g -> g.name));

        // a later visit scans the folders of its own walk, a new one among them
        visit.pause().stop().destroy();
        // The Three folder did not exist during the first scan.
        TestLibrary.writeSong(new File(music, "Three/foxtrot.wav"), 90, "Foxtrot", "Artist Y", "Album Two", "Jazz", 2);
        ScanActivity again = Robolectric.buildActivity(ScanActivity.class).setup().get();
        // The option is not ticked again; Foxtrot at 90 seconds would pass it either way, and
        // Delta stays excluded, so four titles are expected.
        again.findViewById(R.id.scan_button).performClick();
        TestLibrary.waitFor(() -> again.findViewById(R.id.scan_complete_imageview).getVisibility() == View.VISIBLE);
        awaitEquals("[Alpha, Bravo, Charlie, Foxtrot]", () -> names(data.getSongs(), s -> s.title));
    }
}
