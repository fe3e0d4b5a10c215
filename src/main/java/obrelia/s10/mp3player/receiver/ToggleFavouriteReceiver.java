/*
 * Toggles a song's favourite state from a widget broadcast without blocking the main thread.
 * goAsync keeps the broadcast alive while the database work runs on BackgroundExecutor. The song's
 * membership is flipped in the favourite playlist, and then the same extras go back to
 * StandardWidget4x1Service through IntentQueue so the widget is drawn again. finish is called in
 * every case.
 */
package obrelia.s10.mp3player.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import obrelia.mp3player.provider.PlaylistDatabase;
import obrelia.mp3player.utils.IntentQueue;
import obrelia.s10.mp3player.concurrency.BackgroundExecutor;
import obrelia.s10.mp3player.widgets.desktop.StandardWidget4x1Service;

import java.util.Collections;

/**
 * The 4x1 widget's favourite button: adds the song in the extra "path" to the favourites or takes
 * it out, then draws the widget again from the same extras so the button shows the new state.
 */
public class ToggleFavouriteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String path = intent.getStringExtra("path");
        // Without a path nothing is done, and goAsync is never called.
        if (path == null) return;
        // The application context is used in the background task so that the receiver's
        // short-lived context is not held.
        final Context appContext = context.getApplicationContext();
        final PendingResult result = goAsync();
        BackgroundExecutor.execute(() -> {
            try {
                // The favourite id is looked up before the membership check because both the
                // remove and the add branch need it.
                long favouriteId = PlaylistDatabase.getFavouritePlaylistId(appContext);
                if (PlaylistDatabase.isInFavourite(appContext, path)) {
                    PlaylistDatabase.removeTrackFromPlaylist(path, favouriteId);
                } else {
                    PlaylistDatabase.addTracksToPlaylist(favouriteId, Collections.singletonList(path));
                }
                // getExtras is not null here because the path extra was found. All original extras
                // are copied, so the widget is drawn again for the same song.
                Intent render = new Intent().setComponent(new ComponentName(appContext, StandardWidget4x1Service.class))
                        .putExtras(intent.getExtras())
                        .putExtra("JobId", 10002);
                IntentQueue.getInstance().dispatch(appContext, render);
            } finally {
                // In a finally block, so the pending broadcast is released even when the database
                // or dispatch call throws.
                result.finish();
            }
        });
    }
}
