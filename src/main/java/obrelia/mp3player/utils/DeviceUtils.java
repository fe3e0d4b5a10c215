/*
 * Works out where audio may live on the device, and whether the music volume can be changed.
 * externalStorage is read once, when the class loads. getStoragePaths derives the other volumes'
 * roots from the app-specific dirs and leaves out that primary root. getMediaDirectories puts
 * three standard public folders of the primary storage ahead of those roots. The storage lookup
 * and skipVolumeStream reach the context through AppContext.
 */
package obrelia.mp3player.utils;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Storage locations of the device and device-level audio flags.
 */
public class DeviceUtils {

    /**
     * Root of the primary shared storage ("internal SD").
     */
    public static final String externalStorage = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**
     * Roots of the other mounted storage volumes (SD cards, USB), primary storage not included.
     * The app-specific dirs Android hands out on each volume are cut back to the volume root.
     */
    public static ArrayList<String> getStoragePaths() {
        ArrayList<String> paths = new ArrayList<>();
        Context context = AppContext.getInstance().getAppContext();
        // One entry per volume; an entry can be null for a volume that is not available at the
        // moment, which the loop skips.
        File[] dirs = context.getExternalFilesDirs(null);
        if (dirs == null) {
            return paths;
        }
        String primary = new File(externalStorage).getAbsolutePath();
        for (File dir : dirs) {
            if (dir == null) {
                continue;
            }
            String path = dir.getAbsolutePath();
            // E.g. /storage/sdcard1/Android/data/<package>/files becomes /storage/sdcard1. A path
            // without the marker, or starting with it (index 0), stays unchanged.
            int index = path.indexOf("/Android/data/");
            if (index > 0) {
                path = path.substring(0, index);
            }
            // Plain string comparison drops the volume whose trimmed root equals the primary
            // storage path, and keeps each root only once.
            if (!path.equals(primary) && !paths.contains(path)) {
                paths.add(path);
            }
        }
        return paths;
    }

    /**
     * The usual folders that hold audio on the primary storage, then the other volumes' roots.
     * The list is a new ArrayList, so callers may add to it.
     */
    public static List<String> getMediaDirectories() {
        List<String> dirs = new ArrayList<>();
        String[] types = {Environment.DIRECTORY_MUSIC, Environment.DIRECTORY_DOWNLOADS,
                Environment.DIRECTORY_PODCASTS};
        for (String type : types) {
            dirs.add(Environment.getExternalStoragePublicDirectory(type).getAbsolutePath());
        }
        // The other volumes contribute their whole root rather than named folders, after the
        // primary storage's three folders.
        dirs.addAll(getStoragePaths());
        return dirs;
    }

    /**
     * True on devices whose volume is fixed, where the volume keys cannot drive the music stream.
     */
    public static boolean skipVolumeStream() {
        // AudioManager.isVolumeFixed exists only from API 21, so older devices always get false.
        if (Build.VERSION.SDK_INT < 21) {
            return false;
        }
        AudioManager audioManager = (AudioManager) AppContext.getInstance().getAppContext()
                .getSystemService(Context.AUDIO_SERVICE);
        return audioManager != null && audioManager.isVolumeFixed();
    }
}
