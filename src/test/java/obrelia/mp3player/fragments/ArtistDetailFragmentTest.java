/*
 * Checks that the artist page lists the artist's songs and fills its header from an artist-info
 * server. The test writes artists.json, with six image entries pointing at a PNG copied into a
 * temp folder, and serves it through LastfmStandIn on port 8765. The server is stopped in finally,
 * so a failed assertion does not leave the port taken. widthOf looks through a cross-fade to the
 * final bitmap, so the header can be checked by its size.
 */
package obrelia.mp3player.fragments;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import obrelia.mp3player.MusicController;
import obrelia.mp3player.R;
import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.testing.Home;
import obrelia.testing.PlayerApp;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import fm.last.LastfmStandIn;
import obrelia.testing.TestLibrary;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ArtistDetailFragmentTest {

    @Test
    public void artistPageListsTheArtistsSongsUnderArtworkLookedUpByName() throws Exception {
        // Last.fm (its stand-in at the app's address) knows Artist X.
        File data = Files.createTempDirectory("lastfm").toFile();
        new File(data, "images").mkdir();
        Files.copy(new File("stubs/fm/last/images/artist_blue.png").toPath(),
                new File(data, "images/x.png").toPath(), StandardCopyOption.REPLACE_EXISTING);
        StringBuilder images = new StringBuilder();
        // All six entries point at the same file, so whichever one the app loads is x.png. A comma
        // goes before every entry after the first.
        for (int i = 0; i < 6; i++) images.append(i > 0 ? "," : "").append("{\"#text\":\"images/x.png\"}");
        File json = new File(data, "artists.json");
        Files.write(json.toPath(), ("{\"Artist X\":{\"name\":\"Artist X\",\"image\":[" + images + "]}}").getBytes());
        // The server is started before the app, so the app's first artist lookup finds it running.
        LastfmStandIn lastfm = new LastfmStandIn(8765, json);
        lastfm.start();
        try {
            MainActivity main = PlayerApp.start();
            Home.click(Home.tab(main, "Artists"), "Artist X");
            View page = Home.page(main);
            Home.assertTexts(() -> page, R.id.song_title, "Alpha", "Bravo");
            ImageView art = page.findViewById(R.id.artist_art);
            // Two loads race for the header: the plain bitmap and the blurred one (cross-faded in).
            TestLibrary.waitFor(() -> widthOf(art.getDrawable()) == 64);
        } finally {
            lastfm.stop();
        }
    }

    private static int widthOf(Drawable drawable) {
        // The last layer of a TransitionDrawable is the one faded in, so it is what shows once the
        // fade ends.
        if (drawable instanceof TransitionDrawable) {
            TransitionDrawable fade = (TransitionDrawable) drawable;
            drawable = fade.getDrawable(fade.getNumberOfLayers() - 1);
        }
        if (drawable instanceof BitmapDrawable) return ((BitmapDrawable) drawable).getBitmap().getWidth();
        if (drawable instanceof GlideBitmapDrawable) return ((GlideBitmapDrawable) drawable).getBitmap().getWidth();
        // A null drawable or a drawable without a bitmap gives -1, because instanceof is false for
        // both.
        return -1;
    }
}
