/*
 * Deletes songs after the user confirms, working on an IO thread and then reporting to
 * DeleteCallback on the main thread. Each deleted file is removed from the media store, play
 * queue, recent and favourite stores, music database and playlists. If a file cannot be deleted
 * and no retry has happened yet, the run stops and StorageAccess asks for access to that file's
 * volume. The host must route onActivityResult here; once access is granted, deleteSongs runs
 * again with retries disabled.
 */
package obrelia.s10.mp3player.delete;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.Single;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Pair;

import com.afollestad.materialdialogs.MaterialDialog;

import obrelia.mp3player.MusicController;
import obrelia.mp3player.R;
import obrelia.s10.mp3player.model.Song;
import obrelia.mp3player.provider.FavoriteStore;
import obrelia.mp3player.provider.MusicDatabase;
import obrelia.mp3player.provider.PlaylistDatabase;
import obrelia.mp3player.provider.RecentStore;
import obrelia.mp3player.utils.AudioFiles;
import obrelia.mp3player.utils.PlayerBroadcasts;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SongDeleter {
    private StorageAccess trashHandler;
    /**
     * True until access is granted, which allows at most one access request per deleter. After
     * that, a file that cannot be deleted gives status 0.
     */
    private boolean canRetry;
    /**
     * Grows across both passes, so the second pass skips files already removed and the final count
     * covers both passes.
     */
    private List<String> deletedPaths;
    private List<Song> songs;
    private DeleteCallback callback;
    private Activity activity;
    /**
     * Written on the IO thread before status 2 is returned, and read on the main thread when that
     * status arrives.
     */
    private String pendingPath;

    public SongDeleter(Activity activity, List<Song> songs, DeleteCallback callback) {
        canRetry = true;
        deletedPaths = new ArrayList<>();
        this.activity = activity;
        this.songs = songs;
        this.callback = callback;
        trashHandler = new StorageAccess(new StorageAccess.StorageCallback() {
            @Override
            public void onAccessGranted() {
                // Cleared before rerunning, so a second failure reports onFailed instead of asking
                // for access again.
                canRetry = false;
                deleteSongs();
            }

            @Override
            public void onAccessDenied() {
                if (SongDeleter.this.callback != null) SongDeleter.this.callback.onFailed();
            }

            @Override
            public void onError() {
                if (SongDeleter.this.callback != null) SongDeleter.this.callback.onFailed();
            }
        });
    }

    public void showConfirmDialog(Context context, String name) {
        try {
            // Confirming starts deleteSongs. Cancelling only dismisses the dialog and fires no
            // callback, so DeleteController keeps this deleter.
            new MaterialDialog.Builder(context)
                    .title(R.string.delete_song)
                    .content(context.getString(R.string.delete_song_message, name))
                    .positiveText(R.string.delete)
                    .negativeText(R.string.dialog_cancel)
                    .onPositive((dialog, action) -> deleteSongs())
                    .onNegative((dialog, action) -> dialog.dismiss())
                    .show();
        } catch (Exception e) {
            // A failure to build or show the dialog is only logged; no callback runs.
            ThrowableExtension.printStackTrace(e);
        }
    }

    private void deleteSongs() {
        // Result: first is 1 when done, 2 when storage access is needed, otherwise failed;
        // second is the number of deleted files
        Single.fromCallable(() -> {
            int status = 1;
            // Example: with songs A, B and C, A is deleted and B fails, so access is requested.
            // After access is granted, this pass tries only B and C, and success reports a count
            // of 3.
            for (Song song : com.annimon.stream.Stream.of(songs)
                    .filterNot(song -> com.annimon.stream.Stream.of(deletedPaths)
                            .anyMatch(s -> song.path.equals(s)))
                    .toList()) {
                File file = new File(song.path);
                // togglePlayPause flips the current state, so it is called only when the song
                // being deleted is the one playing.
                if (song.id == PlayerBroadcasts.songId && PlayerBroadcasts.isPlaying) {
                    MusicController.togglePlayPause();
                }
                if (deleteFile(file)) {
                    deletedPaths.add(song.path);
                    AudioFiles.removeFromMediaStore(activity, song.path);
                    MusicController.removeFromQueue(song.id);
                    RecentStore.getInstance().removeItem(activity, song.id);
                    FavoriteStore.getInstance().removeItem(activity, song.id);
                } else if (!AudioFiles.isIgnorable(song.path)) {
                    if (canRetry) {
                        // Records the files already removed before stopping, because if access is
                        // then denied, deleteSongs does not run again.
                        if (deletedPaths.size() > 0) {
                            MusicDatabase.getInstance().deleteSongsByPath(deletedPaths);
                            PlaylistDatabase.removeTracksFromPlaylists(activity, deletedPaths);
                        }
                        pendingPath = StorageAccess.getVolumePath(file);
                        return Pair.create(2, 0);
                    } else {
                        // Keeps going with the remaining songs, but the final result becomes
                        // onFailed and the deleted count is not reported.
                        status = 0;
                    }
                }
            }
            // Runs on the whole list, so on the second pass the paths from the first pass are sent
            // again.
            if (deletedPaths.size() > 0) {
                MusicDatabase.getInstance().deleteSongsByPath(deletedPaths);
                PlaylistDatabase.removeTracksFromPlaylists(activity, deletedPaths);
            }
            return Pair.create(status, deletedPaths.size());
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Pair<Integer, Integer> res) -> {
                    if ((int) res.first == 1) {
                        if (SongDeleter.this.callback != null)
                            SongDeleter.this.callback.onDeleted((int) res.second);
                    } else if ((int) res.first == 2) {
                        trashHandler.requestAccess(activity, pendingPath);
                    } else {
                        if (SongDeleter.this.callback != null)
                            SongDeleter.this.callback.onFailed();
                    }
                }, throwable -> {
                    ThrowableExtension.printStackTrace(throwable);
                    if (SongDeleter.this.callback != null) SongDeleter.this.callback.onFailed();
                });
    }

    /**
     * A missing file counts as deleted. On Lollipop and later it then tries the stored document
     * tree. It returns false when there is no tree URI, no matching document, a failed delete or a
     * thrown error. Below Lollipop, the first failure is final.
     */
    public boolean deleteFile(File file) {
        boolean result = !file.exists() || file.delete();
        if (result) return true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (StorageAccess.getTreeUri() == null) {
                return false;
            }
            android.support.v4.provider.DocumentFile _file = StorageAccess.findDocument(Uri.parse(StorageAccess.getTreeUri()), file);
            if (_file != null) {
                try {
                    if (_file.delete()) return true;
                } catch (Throwable ignored) {
                    // The result is already false here, so an exception from the document delete
                    // counts as a failure.
                    return result;
                }
            }
            result = false;
        }
        return result;
    }

    /**
     * Returns whatever StorageAccess reports for this result, and a granted result starts the
     * second deletion pass.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return trashHandler.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both methods are called on the main thread, and onDeleted receives the total count from all
     * passes.
     */
    public interface DeleteCallback {
        void onFailed();

        void onDeleted(int count);
    }
}
