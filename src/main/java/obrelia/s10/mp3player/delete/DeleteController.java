/*
 * Listens on the shared player event subject for delete requests and handles them on the main
 * thread, skipping requests from other activities or with no songs. For each request it builds a
 * SongDeleter, asks the user to confirm, and shows a toast with the number of deleted tracks or a
 * failure notice. The current deleter is kept in a field so the host activity can forward
 * onActivityResult to it while storage access is being requested. The field is cleared when a
 * deletion finishes or fails. Disposing the passed CompositeDisposable stops the listening.
 */
package obrelia.s10.mp3player.delete;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import obrelia.mp3player.R;
import obrelia.mp3player.fragments.ToastView;
import obrelia.s10.mp3player.model.Song;
import obrelia.mp3player.utils.MpUtils;
import obrelia.mp3player.utils.PlayerBroadcasts;

import java.util.List;

public class DeleteController {
    private SongDeleter deleter;

    public DeleteController(Activity activity, CompositeDisposable compositeDisposable) {
        compositeDisposable.add(PlayerBroadcasts.playerEventSubject.observeOn(AndroidSchedulers.mainThread())
                .subscribe(request -> {
                    // Identity comparison, so when several activities subscribe to the same
                    // subject only the one that built this controller acts on the request.
                    if (request.getActivity() != activity) return;
                    List<Song> songs = request.getSongs();
                    if (songs == null || songs.isEmpty()) return;
                    // Replaces any earlier deleter, so a result still pending for an older request
                    // is forwarded to this new one instead.
                    deleter = new SongDeleter(activity, songs, new SongDeleter.DeleteCallback() {
                        @Override
                        public void onDeleted(int count) {
                            String message = MpUtils.getQuantityText(activity, R.plurals.NNNtracksdeleted, count);
                            ToastView.create(activity, message, Toast.LENGTH_SHORT).show2();
                            deleter = null;
                        }

                        @Override
                        public void onFailed() {
                            ToastView.create(activity, activity.getString(R.string.delete_failed), Toast.LENGTH_SHORT).show2();
                            deleter = null;
                        }
                    });
                    // With three songs the dialog names the plural text for 3; with one song it
                    // shows that song's title.
                    String name = songs.size() > 1
                            ? MpUtils.getQuantityText(activity, R.plurals.Nsongs, songs.size())
                            : songs.get(0).title;
                    deleter.showConfirmDialog(activity, name);
                }, throwable -> {
                    // After an error, RxJava ends this subscription, so later requests reach no
                    // handler in this controller.
                    ThrowableExtension.printStackTrace(throwable);
                    ToastView.create(activity, activity.getString(R.string.delete_failed), Toast.LENGTH_SHORT).show2();
                }));
    }

    /**
     * Returns true only if a pending deleter consumed the result; with no deleter it returns
     * false.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (deleter != null) {
            return deleter.onActivityResult(requestCode, resultCode, data);
        }
        return false;
    }
}
