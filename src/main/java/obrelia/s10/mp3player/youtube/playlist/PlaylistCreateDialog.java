/*
 * Dialog that asks for a new playlist name, rejects a name already in use regardless of case,
 * creates the playlist and then adds the tracks given to newInstance. Existing names load on an io
 * thread in onCreate. The creation chain does its database work on io threads and shows toasts on
 * the main thread.
 */
package obrelia.s10.mp3player.youtube.playlist;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import io.reactivex.functions.Function;
import io.reactivex.Single;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;

import obrelia.mp3player.R;
import obrelia.mp3player.fragments.ToastView;
import obrelia.s10.mp3player.model.Playlist;
import obrelia.mp3player.provider.PlaylistDatabase;
import obrelia.mp3player.utils.MpUtils;
import obrelia.s10.mp3player.youtube.dao.DataRepositories;
import obrelia.s10.mp3player.youtube.model.Tracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PlaylistCreateDialog extends DialogFragment {
    /**
     * Lower-cased names of existing playlists. It stays empty until the load in onCreate finishes,
     * so a name submitted earlier passes the duplicate check.
     */
    private List<String> existingNames = new ArrayList<>();

    public PlaylistCreateDialog() {
    }

    /**
     * Stores the tracks as a Serializable argument so they survive fragment re-creation; the input
     * callback reads them back under the same key.
     */
    public static PlaylistCreateDialog newInstance(ArrayList<Tracker> songs) {
        PlaylistCreateDialog dialog = new PlaylistCreateDialog();

        Bundle args = new Bundle();
        args.putSerializable("songs", songs);

        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Takes only the first emitted list, or an empty one if the source completes without
        // emitting. Each name is lower-cased on the io thread and the list is swapped on the main
        // thread; a failure is only printed.
        PlaylistDatabase.loadAllPlaylists()
                .first(Collections.emptyList())
                .map((Function<List<Playlist>, List<String>>) playlists -> {
                    List<String> currentNames = new ArrayList<>();
                    for (Playlist playlist : playlists) {
                        currentNames.add(playlist.name.toLowerCase());
                    }
                    return currentNames;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(currentNames -> {
                    this.existingNames.clear();
                    this.existingNames.addAll(currentNames);
                }, e -> e.printStackTrace());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The input starts empty, and with allowEmptyInput set to false an empty name cannot be
        // submitted.
        return new MaterialDialog.Builder(this.getActivity()).positiveText(R.string.create).
                negativeText(R.string.dialog_cancel).input(this.getString(R.string.playlist_edit_hint),
                "",
                false,
                new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        String name = input.toString();
                        // Both sides are lower-case, so Rock matches an existing rock and only a
                        // toast is shown.
                        if (existingNames.contains(name.toLowerCase())) {
                            ToastView.createWithChecker(PlaylistCreateDialog.this.getActivity(), PlaylistCreateDialog.this.getString(R.string.playlist_already_exist, name),
                                    false, 0).show2();
                            return;
                        }
                        // Captured now for the toasts shown after the asynchronous steps.
                        Activity ctx = PlaylistCreateDialog.this.getActivity();
                        Single.fromCallable(() -> PlaylistDatabase.insertPlaylist(name, 1))
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(playlistId -> {
                                    // A result of -1 from insertPlaylist means the playlist was
                                    // not created.
                                    if (playlistId != -1) {
                                        List<Tracker> songs = (List<Tracker>) PlaylistCreateDialog.this.getArguments().getSerializable("songs");

                                        Single.fromCallable(() -> {
                                            // Stores the tracks before linking their ids to the
                                            // new playlist; the count returned by
                                            // addTracksToPlaylist is shown in the toast.
                                            DataRepositories.getInstance().getVideoDao().insertAll(songs);
                                            List<String> currentIds = new ArrayList<>();
                                            for (Tracker song : songs) {
                                                currentIds.add(song.getId());
                                            }

                                            return PlaylistDatabase.addTracksToPlaylist(playlistId.longValue(), currentIds);
                                        }).subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(addedCount -> MpUtils.showTracksAddedToast(ctx, addedCount), e -> e.printStackTrace());
                                    } else {
                                        ToastView.createWithChecker(ctx, ctx.getString(R.string.add_playlist_unknow_error), false, 0).show2();
                                    }

                                }, e -> {
                                    // An exception during insertion shows the same error toast as
                                    // a -1 result.
                                    e.printStackTrace();
                                    ToastView.createWithChecker(ctx, ctx.getString(R.string.add_playlist_unknow_error), false, 0).show2();
                                });
                    }
                }).build();
    }
}
