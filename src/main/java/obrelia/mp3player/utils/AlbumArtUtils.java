/*
 * Gives the absolute path of a folder for album art pictures inside the app's files dir, creating
 * the folder on demand so callers can write into it right away.
 */
package obrelia.mp3player.utils;

import android.content.Context;

import java.io.File;

public class AlbumArtUtils {

    private static final String ALBUM_ART_DIR = "albumart";

    /** Folder in the app's private storage where album art pictures are kept; made on first use. */
    public static String getAlbumArtPath(Context context) {
        File dir = new File(context.getFilesDir(), ALBUM_ART_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
