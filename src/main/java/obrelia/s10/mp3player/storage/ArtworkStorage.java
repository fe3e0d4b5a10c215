/*
 * Builds the absolute paths of the app's backup and artwork folders from one base directory. The
 * getters return strings instead of File objects, and only the two write targets are created on
 * the way. deleteDirectory and copyFile are the file helpers the backup rotation uses: one removes
 * a whole tree, the other copies one file into a folder.
 */
package obrelia.s10.mp3player.storage;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Directory layout for the app's own files: playlist backups and edited artwork.
 * <p/>
 * All of it lives under the app's external files folder (the internal one when no external
 * storage is mounted):
 * <pre>
 * playlists/work           manual backup being written
 * playlists/user           last finished manual backup
 * playlists/user_previous  the manual backup before it
 * playlists/auto           last finished automatic backup
 * playlists/auto_previous  the automatic backup before it, compared against while writing
 * playlists/auto_new       automatic backup being written
 * artwork                  cropped cover and background pictures
 * artwork_cache            per-album artwork picked in the album editor
 * </pre>
 * The two folders that are written into are created when asked for; the others are only named,
 * because the backups move them in and out by renaming.
 */
public class ArtworkStorage {

    private static final String PLAYLIST_DIR = "playlists";

    /**
     * getExternalFilesDir returns null when external storage is not available; the internal files
     * directory is used instead, so every path below changes base along with it.
     */
    private static File getBaseDir(Context context) {
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        return base;
    }

    /**
     * Only names the folder and never creates it.
     */
    private static String getPlaylistDir(Context context, String name) {
        File dir = new File(new File(getBaseDir(context), PLAYLIST_DIR), name);
        return dir.getAbsolutePath();
    }

    /**
     * The result of mkdirs is not checked, so the path is returned even if the folder could not be
     * created.
     */
    private static String makeDir(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return path;
    }

    /**
     * Where a manual backup is exported; renamed to the user playlist dir when complete.
     */
    public static String getWorkDir(Context context) {
        // Created on request because the export writes into it directly.
        return makeDir(getPlaylistDir(context, "work"));
    }

    /**
     * The last complete manual backup, with its info file.
     */
    public static String getUserPlaylistDir(Context context) {
        // Not created here, because the finished work folder is renamed to this path.
        return getPlaylistDir(context, "user");
    }

    /**
     * The manual backup before the last one.
     */
    public static String getUserBackupDir(Context context) {
        return getPlaylistDir(context, "user_previous");
    }

    /**
     * The last complete automatic backup, with its info file.
     */
    public static String getTempBackupDir(Context context) {
        return getPlaylistDir(context, "auto");
    }

    /**
     * The automatic backup before the last one.
     */
    public static String getAutoBackupDir(Context context) {
        return getPlaylistDir(context, "auto_previous");
    }

    /**
     * Where an automatic backup is written; renamed to the temp backup dir when complete.
     */
    public static String getNewBackupDir(Context context) {
        // Created on request because the automatic backup writes into it directly.
        return makeDir(getPlaylistDir(context, "auto_new"));
    }

    /**
     * Not created here; callers that write into it have to make it first.
     */
    public static String getArtworkDir(Context context) {
        return new File(getBaseDir(context), "artwork").getAbsolutePath();
    }

    public static String getArtworkCacheDir(Context context) {
        return new File(getBaseDir(context), "artwork_cache").getAbsolutePath();
    }

    /**
     * Deletes the directory and everything below it. True when nothing is left.
     */
    public static boolean deleteDirectory(File dir) {
        // Null or an already missing directory counts as deleted.
        if (dir == null || !dir.exists()) {
            return true;
        }
        // listFiles returns null for a plain file or an unreadable directory, and then only the
        // final delete runs, so a plain file passed in is removed too.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    // Results of the recursive calls are ignored; if anything inside is left, the
                    // final delete of the non-empty directory fails and that is what the method
                    // returns.
                    deleteDirectory(child);
                } else {
                    //noinspection ResultOfMethodCallIgnored
                    child.delete();
                }
            }
        }
        return dir.delete();
    }

    /**
     * Copies the file into the directory under the same name. An existing file there is kept
     * unless overwrite is set.
     */
    public static void copyFile(File source, File targetDir, boolean overwrite) throws IOException {
        // A missing target folder is created, parents included.
        if (!targetDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            targetDir.mkdirs();
        }
        File target = new File(targetDir, source.getName());
        // With overwrite false, an existing file of the same name is left as it is and nothing is
        // read.
        if (target.exists() && !overwrite) {
            return;
        }
        // The nested try blocks close the output before the input and also close the input when
        // opening the output throws.
        InputStream in = new FileInputStream(source);
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                out.flush();
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
