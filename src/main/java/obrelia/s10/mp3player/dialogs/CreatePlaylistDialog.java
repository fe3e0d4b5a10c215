/*
 * Asks for a playlist name, rejects any name that already exists ignoring case, and inserts the
 * playlist on the io thread. If the arguments carry song paths, they are added to the new
 * playlist; otherwise SetNewPlaylistActivity opens for the empty playlist. onCreate fills
 * existingNames asynchronously, so a name submitted before that load finishes is checked against
 * an empty list. The factories store the paths in the arguments under "songs".
 */
package obrelia.s10.mp3player.dialogs;

import io.reactivex.Single;
import io.reactivex.functions.Function;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import obrelia.mp3player.R;
import obrelia.mp3player.fragments.ToastView;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.utils.MpUtils;
import obrelia.s10.mp3player.activities.SetNewPlaylistActivity;
import obrelia.s10.mp3player.model.Playlist;
import obrelia.s10.mp3player.model.Song;
import obrelia.mp3player.provider.PlaylistDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CreatePlaylistDialog extends DialogFragment {

    /**
     * Holds lowercased names, filled once by the load started in onCreate.
     */
    private List<String> existingNames = new ArrayList<>();

    public CreatePlaylistDialog() {
    }

    public static CreatePlaylistDialog newInstance() {
        return newInstanceForSong((Song) null);
    }

    /**
     * A null song gives an empty list, so the dialog behaves like newInstance; otherwise the list
     * holds only that song's path.
     */
    public static CreatePlaylistDialog newInstanceForSong(Song song) {
        ArrayList<String> list = new ArrayList<>();
        if (song != null) {
            list = new ArrayList<>();
            list.add(song.path);
        }
        return newInstanceForSongs(list);
    }

    /**
     * The paths are kept in the arguments Bundle, so they are still there when the framework
     * recreates the dialog.
     */
    public static CreatePlaylistDialog newInstanceForSongs(ArrayList<String> songs) {
        CreatePlaylistDialog dialog = new CreatePlaylistDialog();
        Bundle args = new Bundle();
        args.putStringArrayList("songs", songs);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Takes the first emission, or an empty list if the source completes without one, and
        // lowercases each name with the default locale.
        PlaylistDatabase.loadAllPlaylists()
            .first(Collections.<Playlist>emptyList())
            .map((Function<List<Playlist>, List<String>>) playlists -> {
                List<String> res = new ArrayList<String>();
                for (Playlist p : playlists) {
                    res.add(p.name.toLowerCase());
                }
                return res;
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(strings -> {
                existingNames.clear();
                existingNames.addAll(strings);
            }, e -> ThrowableExtension.printStackTrace(e));
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The input is created with allowEmptyInput false, so MaterialDialogs keeps the positive
        // button disabled while the field is empty.
        return new MaterialDialog.Builder(getActivity())
                .positiveText(R.string.create)
                .negativeText(R.string.dialog_cancel)
                .input(getString(R.string.playlist_edit_hint), "", false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog  dialog, CharSequence input) {
                        final String name = input.toString();
                        // Both sides are lowercased, so for example "Road Trip" is refused when
                        // "road trip" exists; a toast shows and nothing is inserted.
                        if (existingNames.contains(name.toLowerCase())) {
                            ToastView.createWithChecker(getActivity(), getString(R.string.playlist_already_exist, name), false, 0).show2();
                            return;
                        }
                        // The activity is captured now, because the callbacks below run later,
                        // when getActivity() on the dialog may already return null.
                        final Activity context = CreatePlaylistDialog.this.getActivity();
                        Single.fromCallable(() -> PlaylistDatabase.insertPlaylist(name, 0))
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .subscribe(playlistId -> {
                                        // insertPlaylist returns -1 on failure, which leads to the
                                        // same error toast as an exception.
                                        if (playlistId.longValue() != -1) {
                                            List<String> songs = getArguments().getStringArrayList("songs");
                                            // Non-empty paths are added on io and a toast shows
                                            // the count added; an empty or missing list logs
                                            // completion and opens SetNewPlaylistActivity with the
                                            // new id.
                                            if(songs!=null&&songs.size()!=0){
                                                Single.fromCallable(() -> PlaylistDatabase.addTracksToPlaylist(playlistId.longValue(), songs))
                                                        .subscribeOn(Schedulers.io())
                                                        .observeOn(AndroidSchedulers.mainThread())
                                                        .subscribe(integer -> {
                                                                MpUtils.showTracksAddedToast(context, integer.intValue());
                                                        }, throwable -> ThrowableExtension.printStackTrace(throwable));
                                            } else {
                                                Analytics2.trackEvent(context, "Playlist创建", "完成创建");
                                                SetNewPlaylistActivity.start(context,
                                                        new Playlist(playlistId.longValue(), name, 0), false);
                                            }

                                        } else {
                                            ToastView.createWithChecker(context,
                                                    context.getString(R.string.add_playlist_unknow_error), false, 0).show2();
                                        }
                                }, throwable -> {
                                        ThrowableExtension.printStackTrace(throwable);
                                        ToastView.createWithChecker(context,
                                                context.getString(R.string.add_playlist_unknow_error), false, 0).show2();
                                });
                    }
                })
                .build();
    }
}
