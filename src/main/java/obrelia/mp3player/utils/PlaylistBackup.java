/*
 * Backs up, restores and imports playlists as small M3U-style text files, one per playlist. Each
 * file is named by the Base64 of the playlist name, with '/' swapped for '-', plus a suffix that
 * tells local playlists (path lines) from YouTube playlists (id lines). Every writer and reader
 * shares one layout: a #EXTM3U8 header, then for each entry an #EXTINF:title - artist line
 * followed by a path or id line. User backups export into the work dir and then rename it over the
 * user playlist dir. Automatic backups rotate the temp, auto and new-backup dirs so that the last
 * finished backup survives a failure. Each backup ends with an info file of counts that
 * readBackupInfo loads into AppPreferences, while logBackupCounts reads files back into
 * PlaylistDatabase and importPlaylists copies new MediaStore playlists into the app database.
 */
package obrelia.mp3player.utils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.bottomsheet.PlaylistSheet;
import obrelia.mp3player.fragments.ToastView;
import obrelia.s10.mp3player.model.Playlist;
import obrelia.s10.mp3player.model.Song;
import obrelia.s10.mp3player.model.SongQuery;
import obrelia.mp3player.provider.PlaylistDatabase;
import obrelia.s10.mp3player.repository.CursorMapper;
import obrelia.s10.mp3player.repository.DataManager;
import obrelia.s10.mp3player.storage.ArtworkStorage;
import obrelia.s10.mp3player.youtube.dao.DataRepositories;
import obrelia.s10.mp3player.youtube.model.Tracker;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stores file backups of playlists, one file per playlist.
 * <p/>
 * The decoded file name will be used as the playlist name.
 */
public class PlaylistBackup {

    /**
     * Log tag used by logBackupCounts and backupAllPlaylists.
     */
    private static final String TAG = "Playlist";
    /**
     * Suffix of local playlist files, whose entry lines are file paths; every counting, copying
     * and restoring filter on local files keys on it.
     */
    private static final String fileSuffix = ".m3up";
    /**
     * Suffix of YouTube playlist files, whose entry lines are video ids.
     */
    private static final String youtubeFileSuffix = ".m3uyp";
    /**
     * Name of the JSON info file that writeBackupInfo puts into a backup dir and readBackupInfo
     * reads from it.
     */
    private static final String infoFileName = "info";

    /**
     * Writes one playlist into the work dir, replacing any file of the same name. Type 0 is
     * written as a local playlist and any other type as a YouTube one; backupAllPlaylists calls
     * this once per playlist after moving the previous files away.
     */
    public static void exportPlaylist(final Context context, final Playlist playlist) throws IOException {
        boolean local = playlist.type == 0;
        String suffix = local ? fileSuffix : youtubeFileSuffix;
        // Base64 output can contain '/', which is a path separator, so it is swapped for '-',
        // which Base64 never emits; decodeFileName swaps it back before decoding.
        String encodedName = Base64.encodeToString(playlist.name.getBytes("UTF-8"), Base64.DEFAULT).replace("/", "-");
        File m3uDir = new File(ArtworkStorage.getWorkDir(context));
        File m3uFile = new File(m3uDir, encodedName + suffix);
        if (!m3uFile.exists()) {
            m3uFile.createNewFile();
        }
        if (local) {
            // Takes only the first emission of the songs stream, or an empty list if the stream
            // completes without one.
            List<Song> songs = playlist.getSongs().blockingFirst(Collections.emptyList());
            writeLocalM3u(songs, m3uFile);
        } else {
            // Only ids are taken from the playlist rows. The titles and artists written come from
            // the records queryByIds returns.
            List<Tracker> videos = PlaylistDatabase.loadPlaylistYoutubeTracks((int) playlist.playlistId).blockingFirst(Collections.emptyList());

            List<String> videoIds = new ArrayList<>();
            for (Tracker v : videos) {
                videoIds.add(v.getId());
            }
            videos = DataRepositories.getInstance().getVideoDao().queryByIds(videoIds);
            writeYoutubeM3u(videos, m3uFile);
        }
    }

    /**
     * Writes a header and then two lines per video, the second being the video id that
     * readYoutubeM3u reads back as the id. FileOutputStream truncates any older content of the
     * file.
     */
    private static void writeYoutubeM3u(List<Tracker> videos, File m3uFile) throws IOException {
        FileOutputStream fileOutputStream = new FileOutputStream(m3uFile);
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
        final int maxPreapre = 100;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("#EXTM3U8\n");
        // Entries are gathered 100 at a time, and each batch is encoded and written before the
        // builder is cleared: 250 videos give writes of 100, 100 and 50 entries, with the header
        // in the first. With an empty list the loop never runs, so not even the header is written
        // and the file is left empty.
        for (int i = 0; i < videos.size(); i += maxPreapre) {
            for (int j = i; j < videos.size() && j < i + maxPreapre; j++) {
                final Tracker video = videos.get(j);
                stringBuilder.append("#EXTINF:").append(video.getTitle()).append(" - ").append(video.getArtist()).append("\n");
                stringBuilder.append(video.getId()).append("\n");
            }
            bufferedOutputStream.write(stringBuilder.toString().getBytes("UTF-8"));
            stringBuilder.delete(0, stringBuilder.length());
        }
        // Flush pushes the last buffered bytes to the file before the streams are closed.
        bufferedOutputStream.flush();
        bufferedOutputStream.close();
        fileOutputStream.close();
    }

    /**
     * Reads a file in the shared layout back into Trackers; no header or entry count is required,
     * and blank or stray lines become entries of their own.
     */
    public static List<Tracker> readYoutubeM3u(File file) throws Exception {
        FileReader fileReader = new FileReader(file);
        BufferedReader bufferedReader = new BufferedReader(fileReader);
        List<Tracker> videos = new ArrayList<>();
        try {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Any line starting with #EXTM3U is skipped, which already covers the #EXTM3U8 and
                // #EXTM3UP forms.
                if (line.startsWith("#EXTM3U8") || line.startsWith("#EXTM3U") || line.startsWith("#EXTM3UP")) {
                    continue;
                }
                String title = null;
                String artist = null;
                // An #EXTINF line supplies the title and artist, and the line after it is taken as
                // the id. A line without that prefix becomes an entry by itself, with a null title
                // and artist.
                if (line.startsWith("#EXTINF:")) {
                    line = line.replace("#EXTINF:", "");
                    // The split on " - " takes the title from the first part and the artist from
                    // the second and drops the rest, so "#EXTINF:A - B - C" gives title A and
                    // artist B.
                    String[] info = line.split(" - ");
                    if (info.length > 0) {
                        title = info[0];
                        if (info.length > 1) {
                            artist = info[1];
                        }
                    }
                    // If the #EXTINF line is the last line of the file, this returns null and the
                    // entry is built with a null id.
                    line = bufferedReader.readLine();
                }
                Tracker video = new Tracker(title,artist,line);
                videos.add(video);
            }
        } finally {
            bufferedReader.close();
            fileReader.close();
        }
        return videos;
    }

    /**
     * Uses the same layout and 100-entry batching as writeYoutubeM3u, with each song's path as the
     * entry line, so the same empty-list behaviour applies.
     */
    private static void writeLocalM3u(List<Song> songs, File m3uFile) throws IOException {
        FileOutputStream fileOutputStream = new FileOutputStream(m3uFile);
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);
        final int maxPreapre = 100;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("#EXTM3U8\n");
        for (int i = 0; i < songs.size(); i += maxPreapre) {
            for (int j = i; j < songs.size() && j < i + maxPreapre; j++) {
                final Song song = songs.get(j);
                stringBuilder.append("#EXTINF:").append(song.title).append(" - ").append(song.artistName).append("\n");
                //[file_path]
                stringBuilder.append(song.path).append("\n");
            }
            bufferedOutputStream.write(stringBuilder.toString().getBytes("UTF-8"));
            stringBuilder.delete(0, stringBuilder.length());
        }
        bufferedOutputStream.flush();
        bufferedOutputStream.close();
        fileOutputStream.close();
    }

    /**
     * Mirrors readYoutubeM3u line by line, but builds Songs instead of Trackers.
     */
    public static List<Song> readLocalM3u(File file) throws Exception {
        FileReader fileReader = new FileReader(file);
        BufferedReader bufferedReader = new BufferedReader(fileReader);
        List<Song> songs = new ArrayList<>();
        try {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                if (line.startsWith("#EXTM3U8") || line.startsWith("#EXTM3U") || line.startsWith("#EXTM3UP")) {
                    continue;
                }
                String title = null;
                String artist = null;
                if (line.startsWith("#EXTINF:")) {
                    line = line.replace("#EXTINF:", "");
                    String[] info = line.split(" - ");
                    if (info.length > 0) {
                        title = info[0];
                        if (info.length > 1) {
                            artist = info[1];
                        }
                    }
                    line = bufferedReader.readLine();
                }
                // Only the title, artist and path (the line after #EXTINF) come from the file;
                // every numeric field is -1 and the remaining string is null, so callers here use
                // only the path.
                Song song = new Song(-1, -1, -1, title, artist, null, -1, -1, -1, line);
                songs.add(song);
            }
        } finally {
            bufferedReader.close();
            fileReader.close();
        }
        return songs;
    }

    /**
     * Backs up all playlists, at most once every 12 hours.
     */
    public static void autoBackup(final Context context) {
        // Both the time check and the final bookkeeping go through this preferences instance;
        // 1000*60*60*12 below is 43,200,000 ms.
        final AppPreferences preferences = AppPreferences.getInstance(context);
        long lastBackup = preferences.getLastAutoBackupPlaylist();
        // Because of abs, a stored time up to 12 hours ahead of the clock also blocks the run, not
        // only one less than 12 hours in the past.
        long diff = Math.abs(System.currentTimeMillis() - lastBackup);
        if (diff < 1000 * 60 * 60 * 12) {
            return;
        }
        Analytics2.trackEvent(context, "BackupPlaylist", "自动备份/开始备份");
        // The backup body runs on the io scheduler, and the success and failure handlers run on
        // the main thread.
        io.reactivex.Completable.fromAction(() -> {
            // This blockingFirst has no default, so a source that completes empty throws and the
            // failure handler below runs.
            List<Playlist> playlists = PlaylistDatabase.loadAllPlaylists().blockingFirst();

            // Rotation: the temp dir holds the last finished auto backup and is renamed to the
            // auto dir, replacing the older one there. backupPlaylist and copyNewBackups then
            // compare against it while the new backup is built in the new-backup dir.
            File useless = new File(ArtworkStorage.getTempBackupDir(context));
            File lastBackup1 = new File(ArtworkStorage.getAutoBackupDir(context));
            if (lastBackup1.exists()) {
                ArtworkStorage.deleteDirectory(lastBackup1);
            }
            useless.renameTo(lastBackup1);
            for (Playlist playlist : playlists) {
                // Playlists with ids -1 to -4 are skipped and never written.
                if (playlist.playlistId == -1 || playlist.playlistId == -2 || playlist.playlistId == -3 || playlist.playlistId == -4) {
                    continue;
                }
                backupPlaylist(context, playlist);
            }
            // Carries over local playlist files from the previous backup that this run did not
            // write, so playlists deleted since then stay in the backup.
            copyNewBackups(context);
            int playlistCount = 0;
            int songCount = 0;
            File backupFile = new File(ArtworkStorage.getNewBackupDir(context));
            // Counts local files only, plus their distinct song paths; a path found in two
            // playlists counts once, so files [a,b] and [b,c] give 2 playlists and 3 songs.
            File[] files = backupFile.listFiles(pathname -> pathname.getName().endsWith(fileSuffix));
            if (files != null) {
                playlistCount = files.length;
                Set<String> paths = new HashSet<>();
                for (File file : files) {
                    paths.addAll(com.annimon.stream.Stream.of(readLocalM3u(file))
                            .map((com.annimon.stream.function.Function<Song, String>) song1 -> song1.path).toList());
                }
                songCount = paths.size();
            }
            writeBackupInfo(playlistCount, songCount, backupFile);
            // The finished backup becomes the new temp dir, ready to be rotated at the start of
            // the next run.
            backupFile.renameTo(useless);//备份结束

            // This point is reached only if every earlier step succeeded. A failure leaves the old
            // time in place, so the next call after the 12 hours runs again.
            AppPreferences prefs = AppPreferences.getInstance(context);
            prefs.setLastAutoBackupPlaylist(System.currentTimeMillis());
            prefs.setLastAutoBackupSongCount(songCount);
            prefs.setLastAutoBackupPlaylistCount(playlistCount);
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> Analytics2.trackEvent(context, "BackupPlaylist",
                        "自动备份/备份成功"), throwable -> {
                    // Failure handler: deletes the temp dir if present and renames the auto dir,
                    // which holds the previous backup, back to it, restoring the state from before
                    // the run.
                    Analytics2.trackEvent(context, "BackupPlaylist",
                            "自动备份/备份失败");
                    File autoBackupFile = new File(ArtworkStorage.getTempBackupDir(context));
                    File useless = new File(ArtworkStorage.getAutoBackupDir(context));
                    if (autoBackupFile.exists()) {
                        ArtworkStorage.deleteDirectory(autoBackupFile);
                    }
                    useless.renameTo(autoBackupFile);//备份结束
                    throwable.printStackTrace();
                });
    }

    /**
     * Copies each local playlist file in the previous auto backup into the new-backup dir unless a
     * file of the same name was already written there; previous {A,B,C} and new {A,B} copies only
     * C. With no previous local files nothing happens, and with no new files every previous one is
     * copied.
     */
    private static void copyNewBackups(Context context) throws Exception {
        File lastBackupFile = new File(ArtworkStorage.getAutoBackupDir(context));
        File backupFile = new File(ArtworkStorage.getNewBackupDir(context));
        File[] lastPlaylists = lastBackupFile.listFiles(pathname -> pathname.getName().endsWith(fileSuffix));
        File[] newPlaylists = backupFile.listFiles(pathname -> pathname.getName().endsWith(fileSuffix));
        if (lastPlaylists == null || lastPlaylists.length == 0) {
            return;
        }
        List<File> filesToCopy = new ArrayList<>();
        if (newPlaylists != null && newPlaylists.length != 0) {
            filesToCopy.addAll(com.annimon.stream.Stream.of(lastPlaylists).filterNot((com.annimon.stream.function.Predicate<File>)
                    last -> com.annimon.stream.Stream.of(newPlaylists).anyMatch((com.annimon.stream.function.Predicate<File>)
                            neww -> neww.getName().equals(last.getName()))).toList());
        } else {
            filesToCopy.addAll(com.annimon.stream.Stream.of(lastPlaylists).toList());
        }
        for (File file : filesToCopy) {
            ArtworkStorage.copyFile(file, backupFile, false);
        }
    }

    /**
     * 有变化备份 没有变化不备份
     */
    private static int backupPlaylist(Context context, Playlist playlist) throws Exception {
        // Writes one playlist into the new-backup dir, reusing the previous auto backup's list
        // when the current one adds nothing to it. Returns the number of entries written, which
        // autoBackup does not use.
        boolean local = playlist.type == 0;
        String suffix = local ? fileSuffix : youtubeFileSuffix;
        String encodedName = Base64.encodeToString(playlist.name.getBytes("UTF-8"), Base64.DEFAULT).replace("/", "-");
        File lastBackupFile = new File(ArtworkStorage.getAutoBackupDir(context));
        File m3uLastFile = new File(lastBackupFile, encodedName + suffix);
        File backupFile = new File(ArtworkStorage.getNewBackupDir(context));
        File m3uFile = new File(backupFile, encodedName + suffix);
        if (!m3uFile.exists()) {
            m3uFile.createNewFile();
        }
        if (local) {
            List<Song> songs = playlist.getSongs().blockingFirst(Collections.emptyList());
            if (m3uLastFile.exists()) {
                List<Song> lastSongs = readLocalM3u(m3uLastFile);
                // If every current path already appears in the previous file, the previous list is
                // written instead, so removals alone never shrink the backup. Current [a,b] with
                // previous [a,b,c] writes [a,b,c], while current [a,d] with previous [a,b] writes
                // [a,d].
                if (com.annimon.stream.Stream.of(songs).filterNot((com.annimon.stream.function.Predicate<Song>) song -> com.annimon.stream.Stream.of(lastSongs)
                        .anyMatch((com.annimon.stream.function.Predicate<Song>) lastSong -> song.path.equals(lastSong.path))).count() <= 0) {
                    songs = lastSongs;
                }
            }
            writeLocalM3u(songs, m3uFile);
            return songs.size();
        } else {
            // Unlike exportPlaylist, this blockingFirst has no default, so an empty stream throws
            // and fails the whole auto backup.
            List<Tracker> videos = PlaylistDatabase.loadPlaylistYoutubeTracks((int) playlist.playlistId).blockingFirst();
            List<String> videoIds = new ArrayList<>();
            for (Tracker v : videos) {
                videoIds.add(v.getId());
            }
            videos = DataRepositories.getInstance().getVideoDao().queryByIds(videoIds);
            if (m3uLastFile.exists()) {
                List<Tracker> lastVideos = readYoutubeM3u(m3uLastFile);
                // Applies the same rule by video id. When nothing is new, the Trackers read from
                // the old file, holding only title, artist and id, are written back.
                if (com.annimon.stream.Stream.of(videos).filterNot((com.annimon.stream.function.Predicate<Tracker>) video -> com.annimon.stream.Stream.of(lastVideos)
                        .anyMatch((com.annimon.stream.function.Predicate<Tracker>) lastVideo -> video.getId().equals(lastVideo.getId()))).count() <= 0) {
                    videos = lastVideos;
                }
            }
            writeYoutubeM3u(videos, m3uFile);
            return videos.size();
        }
    }

    /**
     * Opens the add-to-playlist sheet for the given file paths.
     */
    public static void showAddToPlaylistDialog(FragmentActivity activity, List<String> paths) {
        new PlaylistSheet.Builder(activity)
                .setTitle(activity.getString(R.string.add_to_playlist))
                .setPaths(paths)
                .show();
    }

    /**
     * Stores the current time and the two counts as JSON in the info file of backupDir. writeUTF
     * adds a two-byte length prefix and uses modified UTF-8, so the file must be read with
     * readUTF, as readBackupInfo does, and the JSON must stay under 65,535 encoded bytes.
     */
    public static void writeBackupInfo(int playlists, int songs, File backupDir) throws Exception {
        Gson gson = new Gson();
        JsonObject object = new JsonObject();
        object.addProperty("time", System.currentTimeMillis());
        object.addProperty("songs_count", songs);
        object.addProperty("playlist_count", playlists);
        String json = gson.toJson(object);
        File file = new File(backupDir, infoFileName);
        if (!file.exists()) {
            file.createNewFile();
        }
        DataOutputStream dataOutputStream = new DataOutputStream(new FileOutputStream(file));
        dataOutputStream.writeUTF(json);
        dataOutputStream.flush();
        dataOutputStream.close();
    }

    /**
     * Loads the counts from a backup dir's info file into AppPreferences; if the file is absent,
     * nothing changes.
     */
    public static void readBackupInfo(Context context, File backupDir, boolean autoBackup) throws Exception {
        File file = new File(backupDir, infoFileName);
        if (!file.exists()) {
            return;
        }
        DataInputStream dataInputStream = new DataInputStream(new FileInputStream(file));
        final String json = dataInputStream.readUTF();
        Gson gson = new Gson();
        JsonObject object = gson.fromJson(json, JsonObject.class);
        final long time = object.get("time").getAsLong();
        final int songs = object.get("songs_count").getAsInt();
        final int playlists = object.get("playlist_count").getAsInt();
        AppPreferences appPreferences = AppPreferences.getInstance(context);
        // For auto backups the current time is stored rather than the time in the file, so
        // autoBackup's 12-hour wait starts now; user backups keep the recorded time.
        if (autoBackup) {
            appPreferences.setLastAutoBackupPlaylist(System.currentTimeMillis());
            appPreferences.setLastAutoBackupSongCount(songs);
            appPreferences.setLastAutoBackupPlaylistCount(playlists);
        } else {
            appPreferences.setLastUserBackupPlaylist(time);
            appPreferences.setLastUserBackupSongCount(songs);
            appPreferences.setLastUserBackupPlaylistCount(playlists);
        }
    }

    /**
     * Asks for confirmation and then deletes every id in playlistIds; errors while building or
     * showing the dialog are only printed.
     */
    public static void showDeletePlaylistDialog(Context context, String playlistName, final List<Long> playlistIds) {
        try {
            new MaterialDialog.Builder(context)
                    .title(R.string.delete_playlist_title)
                    .content(context.getString(R.string.delete_playlist_message, playlistName))
                    .positiveText(R.string.delete)
                    .negativeText(R.string.dialog_cancel)
                    .onPositive((dialog, which) -> {
                        PlaylistDatabase.deletePlaylists(playlistIds);
                    }).onNegative((dialog, which) -> {
                dialog.dismiss();
            })
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies MediaStore playlists into the app database. The MediaStore query runs on a new thread
     * and an empty result stops there; otherwise the app's playlists are loaded on io and only the
     * missing ones are inserted.
     */
    public static void importPlaylists(Context context, CompositeDisposable compositeDisposable) {
        // import the MediaStore playlists added since the last sync
        final AppPreferences appPreferences = AppPreferences.getInstance(context);
        // The sync time is in seconds (modifyTime below divides milliseconds by 1000), matching
        // MediaStore's DATE_ADDED. A value of zero lets every MediaStore playlist through the
        // query.
        final long lastSyncTime = appPreferences.getPlaylistSyncTime();

        String favourites = context.getString(R.string.my_favourite_title);
        compositeDisposable.add(queryPlaylists(context, lastSyncTime)
                .filter((io.reactivex.functions.Predicate<List<Playlist>>) playlists -> !playlists.isEmpty())
                .subscribeOn(Schedulers.newThread())
                .subscribe(playlists -> {
                    compositeDisposable.add(loadAllPlaylists()
                            .map(new io.reactivex.functions.Function<List<Playlist>, List<Playlist>>() {
                                @Override
                                public List<Playlist> apply(List<Playlist> list) throws Exception {
                                    // Keeps only local (type 0) playlists for the name match
                                    // below. On the first import (sync time 0) the favourites
                                    // playlist is left out, so a MediaStore playlist of that name
                                    // is not treated as already imported and its songs are merged
                                    // into favourites.
                                    return com.annimon.stream.Stream.of(list).filter((com.annimon.stream.function.Predicate<Playlist>) playlist -> {
                                        if (lastSyncTime == 0 && favourites.equals(playlist.name)) {
                                            return false;
                                        }
                                        return playlist.type == 0;
                                    }).toList();
                                }
                            })
                            .map((io.reactivex.functions.Function<List<Playlist>, Boolean>) list -> {
                                //remove already imported playlists
                                List<Playlist> newPlaylists = com.annimon.stream.Stream.of(playlists).filter((com.annimon.stream.function.Predicate<Playlist>)
                                        d -> com.annimon.stream.Stream.of(list).noneMatch((com.annimon.stream.function.Predicate<Playlist>) e -> d.name.equals(e.name))
                                ).toList();
                                // Returning false ends the step without opening a transaction or
                                // storing a new sync time.
                                if (newPlaylists.isEmpty()) {
                                    return false;
                                }
                                //insert into database
                                int maxOrder = 0;
                                // New playlists are numbered after the highest existing _order,
                                // never below 11: a top order of 4 gives 11, 12 and so on, while a
                                // top of 20 gives 21, 22 and so on.
                                com.annimon.stream.Optional<Playlist> playlistOptional = com.annimon.stream.Stream.of(list).max((o1, o2) -> o1.order - o2.order);
                                if (playlistOptional.isPresent()) {
                                    maxOrder = playlistOptional.get().order;
                                }
                                if (maxOrder < 10) {
                                    //start at least from 10
                                    maxOrder = 10;
                                }

                                com.squareup.sqlbrite2.BriteDatabase fileDatabase = DataManager.getInstance().getFileDatabase();
                                // All inserts share one transaction. markSuccessful before end
                                // commits them, while an exception skips markSuccessful so end
                                // rolls everything back and the sync time stays unchanged, and the
                                // same playlists are tried again next time.
                                com.squareup.sqlbrite2.BriteDatabase.Transaction transaction = fileDatabase.newTransaction();
                                try {
                                    long modifyTime = System.currentTimeMillis() / 1000;
                                    for (Playlist playlist : newPlaylists) {
                                        long playlistId;
                                        if (favourites.equals(playlist.name)) {
                                            // A playlist with the favourites name is merged into
                                            // the existing favourites playlist rather than created
                                            // again.
                                            playlistId = PlaylistDatabase.getFavouritePlaylistId(context);
                                        } else {
                                            ContentValues playlistValues = new ContentValues();
                                            playlistValues.put(MediaStore.Audio.Playlists.NAME, playlist.name);
                                            playlistValues.put("_order", ++maxOrder);
                                            playlistValues.put("add_time", modifyTime);
                                            playlistId = fileDatabase.insert("playlist", playlistValues);
                                        }
                                        // An id of -1 skips this playlist together with its songs,
                                        // and the loop goes on with the next one.
                                        if (playlistId == -1) {
                                            continue;
                                        }
                                        List<Song> playlistsSongs = loadPlaylistSongs(playlist);
                                        if (!playlistsSongs.isEmpty()) {
                                            for (Song song : playlistsSongs) {
                                                ContentValues valuesMusic = new ContentValues();
                                                valuesMusic.put(MediaStore.Audio.Playlists.Members.DATA, song.path);
                                                valuesMusic.put(MediaStore.Audio.Playlists.Members.PLAYLIST_ID, playlistId);
                                                // Keeps the MediaStore play order as the member's
                                                // _order.
                                                valuesMusic.put("_order", song.playOrder);
                                                fileDatabase.insert("playlist_music", valuesMusic);
                                            }
                                        }
                                    }
                                    transaction.markSuccessful();
                                    AppPreferences.getInstance(context).setPlaylistSyncTime(modifyTime);
                                } finally {
                                    transaction.end();
                                }
                                return true;
                            }).observeOn(AndroidSchedulers.mainThread()).subscribe(updated -> {
                    }, e -> {
                        e.printStackTrace();
                    }));
                }, e -> {
                    e.printStackTrace();
                }));
    }

    /**
     * Reads the member paths and play orders of one MediaStore playlist, using playlist.playlistId
     * as the MediaStore id; the other Song fields are placeholders. A null cursor gives an empty
     * list.
     */
    private static List<Song> loadPlaylistSongs(Playlist playlist) {
        List<Song> hashMap = new ArrayList<>();
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlist.playlistId);
        String[] projection = new String[]{MediaStore.Audio.Playlists.Members.DATA, MediaStore.Audio.Playlists.Members.PLAY_ORDER};
        Cursor cursor = AppContext.getInstance().getAppContext().getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String dataString = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.DATA));
                long playOrder = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.PLAY_ORDER));
                Song song = new Song(-1, -1, -1, "", "", "", 0, 0, 0, dataString);
                song.playOrder = playOrder;
                hashMap.add(song);
            }
            cursor.close();
        }
        // Sorting by play order makes the inserted members follow the MediaStore order.
        Collections.sort(hashMap, (o1, o2) -> SortUtils.compare(o1.playOrder, o2.playOrder));
        return hashMap;
    }

    /**
     * Emits the MediaStore playlists (id and name) whose DATE_ADDED is greater than lastSync,
     * sorted by name; lastSync is passed as a string selection argument.
     */
    private static io.reactivex.Single<List<Playlist>> queryPlaylists(Context context, long lastSync) {
        String[] projection = new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME};
        String[] selectionArgs = new String[]{lastSync + ""};
        SongQuery query = new SongQuery.Builder()
                .setUri(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI)
                .setProjection(projection)
                .setSelection(MediaStore.Audio.Playlists.DATE_ADDED + " > ?")
                .setSelectionArgs(selectionArgs)
                .setSortOrder(MediaStore.Audio.Playlists.NAME)
                .build();
        return CursorMapper.query(context, Playlist::new, query);
    }

    /**
     * Takes only the first emission of the database stream, or an empty list if it completes
     * first, so the Single finishes instead of following later changes.
     */
    private static io.reactivex.Single<List<Playlist>> loadAllPlaylists() {
        return PlaylistDatabase.loadAllPlaylists()
                .first(Collections.emptyList())
                .subscribeOn(Schedulers.io());
    }

    /**
     * Removes path from the favourites playlist on the io thread and shows a toast on the main
     * thread on success; errors are only printed. subscribeOn moves the callable to io even though
     * it comes after observeOn.
     */
    public static void removeFromFavourite(final Context context, final String path) {
        io.reactivex.Single.fromCallable(() -> {
            long favouriteId = PlaylistDatabase.getFavouritePlaylistId(context);
            return PlaylistDatabase.removeTrackFromPlaylist(path, favouriteId);
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(result -> {
                    ToastView.create(context,
                            context.getString(R.string.removed_from_favourite),
                            Toast.LENGTH_SHORT).show2();
                }, e -> {
                    e.printStackTrace();
                });
    }

    /**
     * Uses the same threading as removeFromFavourite, but adds path to the favourites playlist.
     */
    public static void addToFavourite(final Context context, final String path) {
        io.reactivex.Single.fromCallable(() -> {
            long favouriteId = PlaylistDatabase.getFavouritePlaylistId(context);
            return PlaylistDatabase.addTracksToPlaylist(favouriteId, Collections.singletonList(path));
        })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(result -> {
                    ToastView.create(context,
                            context.getString(R.string.added_to_favourite),
                            Toast.LENGTH_SHORT).show2();
                }, e -> {
                    e.printStackTrace();
                });
    }

    public static io.reactivex.Single<Integer> logBackupCounts(final Context context, final boolean isLocal) {
        return io.reactivex.Single.fromCallable(() -> {
            // Both calls import as well as count: each playlist file in the source dir goes into
            // the database. The log and the result give how many files were handled.
            // The source is the temp backup dir for local, otherwise the user playlist dir.
            File source = new File(isLocal ? ArtworkStorage.getTempBackupDir(context) : ArtworkStorage.getUserPlaylistDir(context));
            int user = countLocalSongs(source);
            int you = countYoutubeSongs(source);
            Log.d(TAG, "restore backup: " + "local music=" + user + " youtube=" + you + " " + System.currentTimeMillis());
            return user + you;
        });
    }

    /**
     * For each local playlist file in source, finds the playlist by its decoded name or creates it
     * as type 0, then adds every path read from the file. A file whose playlist can be neither
     * found nor created, or that throws, is skipped and the loop goes on; the result counts the
     * files whose tracks were added.
     */
    private static int countLocalSongs(File source) {
        File[] files = source.listFiles(pathname -> pathname.getName().endsWith(fileSuffix));
        int count = 0;
        for (File playlist : files) {
            try {
                String name = decodeFileName(playlist);
                long id = PlaylistDatabase.findPlaylistIdByName(name);
                if (id == -1) {
                    id = PlaylistDatabase.insertPlaylist(name, 0);
                }
                if (id == -1) {
                    continue;
                }
                PlaylistDatabase.addTracksToPlaylist(id, com.annimon.stream.Stream.of(readLocalM3u(playlist))
                        .map((com.annimon.stream.function.Function<Song, String>) song -> song.path).toList());
                count++;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return count;
    }

    /**
     * Follows the same steps for YouTube files, creating playlists as type 1. The Trackers are
     * first stored through the video DAO, so the ids added to the playlist have records.
     */
    private static int countYoutubeSongs(File source) {
        File[] files = source.listFiles(pathname -> pathname.getName().endsWith(youtubeFileSuffix));
        int count = 0;
        for (File playlist : files) {
            try {
                String name = decodeFileName(playlist);
                long id = PlaylistDatabase.findPlaylistIdByName(name);
                if (id == -1) {
                    id = PlaylistDatabase.insertPlaylist(name, 1);
                }
                if (id == -1) {
                    continue;
                }
                List<Tracker> videos = readYoutubeM3u(playlist);
                DataRepositories.getInstance().getVideoDao().insertAll(videos);
                PlaylistDatabase.addTracksToPlaylist(id, com.annimon.stream.Stream.of(videos)
                        .map((com.annimon.stream.function.Function<Tracker, String>) video -> video.getId()).toList());
                count++;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return count;
    }

    /**
     * Reverses exportPlaylist's naming: it drops the text from the last '.' onward, turns '-' back
     * into '/', and Base64-decodes the rest as UTF-8. A name with no '.' is returned unchanged.
     */
    private static String decodeFileName(File m3u) throws UnsupportedEncodingException {
        if (m3u == null) {
            return null;
        }
        String name = m3u.getName();
        if (name == null) {
            return null;
        }
        int index = name.lastIndexOf(".");
        if (index == -1) {
            return name;
        }
        name = name.substring(0, index).replace("-", "/");
        name = new String(Base64.decode(name, Base64.DEFAULT), "UTF-8");
        return name;
    }

    // export all user playlists and record the backup info
    public static io.reactivex.Single<Integer> backupAllPlaylists(Context context, final List<Playlist> playlists) {
        // The previous user playlist dir is kept as the user backup dir, replacing an older one,
        // before exporting into the work dir. After the info file is written, the work dir is
        // renamed to the user playlist dir, and the Single emits the number of playlist files.
        return io.reactivex.Single.fromCallable(() -> {
            // rename instead delete current files
            File rootDir = new File(ArtworkStorage.getUserPlaylistDir(context));
            File lastFile = new File(ArtworkStorage.getUserBackupDir(context));
            if (rootDir.exists()) {
                if (lastFile.exists()) {
                    ArtworkStorage.deleteDirectory(lastFile);
                }
                rootDir.renameTo(lastFile);
            }

            for (Playlist playlist : playlists) {
                // Playlists with ids -1 to -4 are skipped here as in autoBackup.
                if (playlist.playlistId == -1 || playlist.playlistId == -2 || playlist.playlistId == -3 || playlist.playlistId == -4) {
                    continue;
                }
                exportPlaylist(context, playlist);
            }
            int playlistCount = 0;
            int songCount = 0;
            File localMusic = new File(ArtworkStorage.getWorkDir(context));
            // Counts local files and their distinct song paths, so a path found in several
            // playlists counts once.
            File[] localPlaylists = localMusic.listFiles(pathname -> pathname.getName().endsWith(fileSuffix));
            if (localPlaylists != null) {
                playlistCount += localPlaylists.length;
                Set<String> paths = new HashSet<>();
                for (File m3u : localPlaylists) {
                    paths.addAll(com.annimon.stream.Stream.of(readLocalM3u(m3u))
                            .map((com.annimon.stream.function.Function<Song, String>) song -> song.path).toList());
                }
                songCount += paths.size();
            }
            // This is the same work dir as above. YouTube files are counted by the distinct second
            // lines of their entries, which are video ids, and both counts add to the local
            // totals.
            File youtubeMusic = new File(ArtworkStorage.getWorkDir(context));
            File[] youtubePlaylists = youtubeMusic.listFiles(pathname -> pathname.getName().endsWith(youtubeFileSuffix));
            if (youtubePlaylists != null) {
                playlistCount += youtubePlaylists.length;
                Set<String> paths = new HashSet<>();
                for (File m3u : youtubePlaylists) {
                    paths.addAll(com.annimon.stream.Stream.of(readLocalM3u(m3u))
                            .map((com.annimon.stream.function.Function<Song, String>) song -> song.path).toList());
                }
                songCount += paths.size();
            }

            // The info file goes into the work dir, so it moves with the rename into the user
            // playlist dir.
            writeBackupInfo(playlistCount, songCount, youtubeMusic);
            youtubeMusic.renameTo(rootDir);
            AppPreferences prefs = AppPreferences.getInstance(context);
            prefs.setLastUserBackupPlaylist(System.currentTimeMillis());
            prefs.setLastUserBackupSongCount(songCount);
            prefs.setLastUserBackupPlaylistCount(playlistCount);
            Log.d(TAG, "user backup: " + "playlist=" + playlistCount + " songCount" + songCount + " " + System.currentTimeMillis());
            return playlistCount;
        });
    }
}
