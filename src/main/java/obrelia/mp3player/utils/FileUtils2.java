/*
 * Scans device storage for folders that hold audio files, and also offers helpers for file
 * extensions, size text, audio duration and directory comparison. listMusicFolders runs a
 * breadth-first walk from the media directories plus external storage. It records a MusicFolder
 * for each directory with visible audio files, then removes entries that repeat a path. The walk
 * checks DataManager's playlist-idle flag at each step and stops early when it reports true.
 */
package obrelia.mp3player.utils;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import android.media.MediaMetadataRetriever;
import android.util.Log;

import obrelia.s10.mp3player.model.folder.MusicFolder;
import obrelia.s10.mp3player.repository.DataManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class FileUtils2 {

    public static List<MusicFolder> listMusicFolders() {
        List<String> searchPlaces = DeviceUtils.getMediaDirectories();
        searchPlaces.add(DeviceUtils.externalStorage);
        List<MusicFolder> playlists = new ArrayList<>();

        for (String place : searchPlaces) {
            collectMusicFolders(new File(place), playlists);
        }

        // Overlapping roots, such as a media directory inside external storage, can produce the
        // same folder twice; distinctBy keeps one entry per path.
        return com.annimon.stream.Stream.of(playlists).distinctBy(p -> p.path).toList();
    }

    /**
     * Builds absolute paths for four fixed subfolders of external storage; none of them is checked
     * for existence.
     */
    public static List<String> getSoundDirectories() {
        String externalStorage = DeviceUtils.externalStorage;
        List<String> playlists = new ArrayList<>();
        playlists.add(new File(externalStorage, "Notifications").getAbsolutePath());
        playlists.add(new File(externalStorage, "Ringtones").getAbsolutePath());
        playlists.add(new File(externalStorage, "TextMe/attachments/sounds").getAbsolutePath());
        playlists.add(new File(externalStorage, "Telegram/Telegram Audio").getAbsolutePath());
        return playlists;
    }

    private static void collectMusicFolders(File startFolder, List<MusicFolder> playlists) {
        List<File> queue = new ArrayList<>();
        queue.add(startFolder);

        while (!queue.isEmpty()) {

            // Taking folders from the head and adding subfolders at the tail makes the walk
            // breadth-first: a root's direct subfolders are scanned before any deeper level.
            File remove = queue.remove(0);

            // Checked before each folder. Once isPlaylistsIdle returns true, the scan of this root
            // ends, and folders already found stay in the list.
            if (DataManager.getInstance().isPlaylistsIdle()) {
                break;
            }

            Log.e("FileHelper", remove.getAbsolutePath());

            if (!remove.isDirectory()) {
                continue;
            }

            // Counts only regular, non-hidden files whose names AudioFiles accepts. listFiles
            // gives null for an unreadable folder, which the check below treats as empty.
            File[] audioFiles = remove.listFiles((file) -> {
                String filename = file.getName();
                return !file.isDirectory()
                        && !filename.startsWith(".")
                        && AudioFiles.isAudioFile(filename);
            });

            if (audioFiles != null && audioFiles.length > 0) {
                MusicFolder playlist = new MusicFolder();
                playlist.name = remove.getName();
                playlist.path = remove.getPath();
                playlist.songCount = audioFiles.length;

                playlists.add(playlist);
            }

            // Skips hidden folders and any path ending in Android/data, so those trees are never
            // entered.
            File[] subFolders = remove.listFiles((file) ->
                    {
                        String filename = file.getName();
                        String path = file.getPath();
                        return file.isDirectory()
                                && !filename.startsWith(".")
                                && !path.endsWith("Android/data");
                    }
            );

            if (subFolders == null || subFolders.length == 0) {
                continue;
            }
            for (File subFolder : subFolders) {
                queue.add(subFolder);
            }
        }
    }

    /**
     * Returns the text after the last dot: "a.b.flac" gives "flac" and "song." gives an empty
     * string. It returns null when there is no dot or the only dot is the first character, as in
     * ".nomedia".
     */
    public static String getFileExtension(String filename) {
        int dotIndex = filename.lastIndexOf('.');
        if (dotIndex == -1 || dotIndex == 0) {
            return null;
        }
        return filename.substring(dotIndex + 1);
    }

    public static String formatFileSize(long bytes) {
        if (bytes <= 0) return "0";
        String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // The base-1024 logarithm picks the unit. 1536 bytes gives 1.06, so group 1, shown as "1.5
        // KB". Zero or negative input returns "0" with no unit.
        int digitGroups = (int) (Math.log10(bytes) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(bytes / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Reads the duration metadata, in milliseconds, through a file descriptor. Any failure returns
     * -1, including a missing duration key, because parseLong throws on null. The stream is closed
     * in finally on both paths.
     */
    public static long getAudioDuration(String path) {
        FileInputStream inputStream = null;
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            inputStream = new FileInputStream(new File(path));
            mmr.setDataSource(inputStream.getFD());
            String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            mmr.release();
            return Long.parseLong(duration);
        } catch (Throwable t) {
            ThrowableExtension.printStackTrace(t);
            return -1;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }
    }

    /**
     * True when both paths name the same file or when path is the parent of filePath. File.equals
     * compares path strings, not resolved locations, so "a/../b" does not equal "b".
     */
    public static boolean isInSameDirectory(String filePath, String path) {
        File file = new File(filePath);
        File otherFile = new File(path);
        return file.equals(otherFile) || file.getParentFile().equals(otherFile);
    }
}
