/*
 * Renders the 4x1 widget from a bundle of player state on a background job. It wires the
 * favourite, previous, next, play/pause, play queue and cover taps. It shows the track title, the
 * play state, and whether the song's path is among the favourites, then pushes the views at once.
 * A blurred, rounded 300 by 80 dp cover loaded through Glide then replaces the background in a
 * second push. The early returns, a normal finish and a caught Exception all end with
 * IntentQueue.dispatchNext.
 */
package obrelia.s10.mp3player.widgets.desktop;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.JobIntentService;
import android.view.View;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.obrobex.funnyad.effects.DensityUtils;

import obrelia.mp3player.MusicService;
import obrelia.mp3player.R;
import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.s10.mp3player.model.Song;
import obrelia.mp3player.provider.PlaylistDatabase;
import obrelia.s10.mp3player.receiver.ToggleFavouriteReceiver;
import obrelia.mp3player.utils.BitmapUtils;
import obrelia.mp3player.utils.IntentQueue;
import obrelia.mp3player.utils.NavigationHelper;
import obrelia.mp3player.utils.ThemeHelper;
import obrelia.mp3player.utils.ViewUtils;

public class StandardWidget4x1Service extends JobIntentService {

    @Override
    protected void onHandleWork(Intent intent) {
        // Both early returns still call dispatchNext, so an empty job does not stall the queue.
        if (intent == null) {
            IntentQueue.getInstance().dispatchNext(this);
            return;
        }
        if (intent.getExtras() == null) {
            IntentQueue.getInstance().dispatchNext(this);
            return;
        }
        final Bundle localBundle = intent.getExtras();
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        try {
            final RemoteViews localRemoteViews = new RemoteViews(getPackageName(), R.layout.widget_standard_4x1);

            // The favourite broadcast carries every extra of this job's bundle, so
            // ToggleFavouriteReceiver gets the same player state this render used. setPackage
            // limits it to this app.
            final Intent favouriteIntent = new Intent(this, ToggleFavouriteReceiver.class).setAction("obrelia.s10.mp3player.action.toggle_favourite").setPackage(getPackageName()).putExtras((Bundle) localBundle.clone());
            // JobId belongs to the job intent built in StandardWidget4x1.updateWidget, and it is
            // dropped from the broadcast.
            favouriteIntent.removeExtra("JobId");
            // FLAG_UPDATE_CURRENT replaces the stored extras on each render, so a tap sends the
            // state from the latest render, not the first.
            PendingIntent togglePauseAction = PendingIntent.getBroadcast(this, 5, favouriteIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            localRemoteViews.setOnClickPendingIntent(R.id.image_favourite, togglePauseAction);

            //Previous Track
            Intent previousIntent = new Intent(this, MusicService.class).setAction("obrelia.s10.mp3player.previous.force");
            previousIntent.putExtra("Sender", "StandardWidget4x1");
            // On API 26 and later, the tap must start MusicService as a foreground service. The
            // request codes are previous 2, next 1 and play/pause 3. Flag 0 reuses an existing
            // matching PendingIntent unchanged.
            PendingIntent previousAction = Build.VERSION.SDK_INT >= 26 ? PendingIntent.getForegroundService(this, 2, previousIntent, 0) :PendingIntent.getService(this, 2, previousIntent, 0);
            localRemoteViews.setOnClickPendingIntent(R.id.image_prev, previousAction);

            //Next Track
            Intent nextIntent = new Intent(this, MusicService.class).setAction("obrelia.s10.mp3player.next");
            nextIntent.putExtra("Sender", "StandardWidget4x1");
            PendingIntent nextAction = Build.VERSION.SDK_INT >= 26 ? PendingIntent.getForegroundService(this, 1, nextIntent, 0) : PendingIntent.getService(this, 1, nextIntent, 0);
            localRemoteViews.setOnClickPendingIntent(R.id.image_next, nextAction);

            //Pause/Play
            Intent togglePauseIntent = new Intent(this, MusicService.class).setAction("obrelia.s10.mp3player.togglepause");
            togglePauseIntent.putExtra("Sender", "StandardWidget4x1");
            PendingIntent pausePlayAction = Build.VERSION.SDK_INT >= 26 ? PendingIntent.getForegroundService(this, 3, togglePauseIntent, 0) : PendingIntent.getService(this, 3, togglePauseIntent, 0);
            localRemoteViews.setOnClickPendingIntent(R.id.image_playpause, pausePlayAction);

            // Play Queue
            Intent playQueueIntent = NavigationHelper.queueIntent(this);
            playQueueIntent.putExtra("Sender", "StandardWidget");
            // Request code 6 with flag 0 reuses an existing matching PendingIntent without
            // replacing its extras.
            PendingIntent playQueueAction = PendingIntent.getActivity(this, 6, playQueueIntent, 0);
            localRemoteViews.setOnClickPendingIntent(R.id.image_playqueue, playQueueAction);

            //MainActivity
            Intent openMainPageIntent = new Intent(this, MainActivity.class);
            openMainPageIntent.putExtra("Sender", "StandardWidget4x1");
            openMainPageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 4 with FLAG_UPDATE_CURRENT shares one PendingIntent with the other
            // MainActivity cover taps, and this Sender overwrites the stored one.
            PendingIntent openMainPageActionPending = PendingIntent.getActivity(this, 4, openMainPageIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            localRemoteViews.setOnClickPendingIntent(R.id.imageView_cover, openMainPageActionPending);

            String track = localBundle.getString("track");
            // The RemoteViews is built fresh from the layout, so a missing track leaves the
            // layout's own title text.
            if (track != null) {
                localRemoteViews.setTextViewText(R.id.textView_title, track);
            }

            // getBoolean defaults to false, so without a playing extra the big play icon is shown.
            ViewUtils.setVectorImage(this, localRemoteViews, R.id.image_playpause, localBundle.getBoolean("playing") ? R.drawable.icon_pause_big_vector : R.drawable.icon_play_big_vector);
            ViewUtils.setVectorImage(this, localRemoteViews, R.id.image_prev, R.drawable.icon_pre_vector);
            ViewUtils.setVectorImage(this, localRemoteViews, R.id.image_next, R.drawable.icon_next_vector);
            ViewUtils.setVectorImage(this, localRemoteViews, R.id.image_playqueue, R.drawable.icon_play_queue_vector);

            // Favourite state is looked up by the path extra on every render. The added icon is
            // tinted with a colour computed for the current theme key, and the plain icon is
            // tinted white.
            if (PlaylistDatabase.isInFavourite(this, localBundle.getString("path"))) {
                ViewUtils.setVectorImage(this, localRemoteViews, R.id.image_favourite, R.drawable.icon_favourite_added_vector);
                localRemoteViews.setInt(R.id.image_favourite, "setColorFilter", com.afollestad.appthemeengine.Config.j(this, ThemeHelper.getThemeKey(this)));
            } else {
                ViewUtils.setVectorImage(this, localRemoteViews, R.id.image_favourite, R.drawable.icon_favourite_vector);
                localRemoteViews.setInt(R.id.image_favourite, "setColorFilter", Color.WHITE);
            }

            // All five controls are set visible whatever the layout's default visibility is.
            localRemoteViews.setViewVisibility(R.id.image_prev, View.VISIBLE);
            localRemoteViews.setViewVisibility(R.id.image_next, View.VISIBLE);
            localRemoteViews.setViewVisibility(R.id.image_playpause, View.VISIBLE);
            localRemoteViews.setViewVisibility(R.id.image_favourite, View.VISIBLE);
            localRemoteViews.setViewVisibility(R.id.image_playqueue, View.VISIBLE);
            
            // This first push shows the controls and text before the possibly slow cover load.
            manager.updateAppWidget(new ComponentName(this, StandardWidget4x1.class), localRemoteViews);

            Bitmap defaultCover = null;
            Bitmap localBitmap = null;

            // An albumid of -1 skips the cover load. A missing key reads as 0 and still attempts
            // it.
            long albumid = localBundle.getLong("albumid");
            if (albumid != -1) {
                try {
                    Song currentSong = localBundle.getParcelable("song");
                    // get() blocks this worker thread until Glide delivers a bitmap of 300 by 80
                    // dp. A failure is printed and leaves localBitmap null.
                    localBitmap = Glide.with(this)
                            .load(currentSong)
                            .asBitmap()
                            .into(DensityUtils.dpToPx(this, 300F), DensityUtils.dpToPx(this, 80F))
                            .get();
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
                if (BitmapUtils.isUsable(localBitmap)) {
                    // The bitmap is scaled to fill 300 by 80 dp, blurred with radius 10, and given
                    // 4 dp rounded corners. Each intermediate bitmap is recycled only after the
                    // next step has used it.
                    Bitmap scaledBitmap = BitmapUtils.scaleToFill(localBitmap, DensityUtils.dpToPx(this, 300F), DensityUtils.dpToPx(this, 80F));
                    Bitmap blur = BitmapUtils.blurBitmap(scaledBitmap, 10);
                    BitmapUtils.recycleBitmap(scaledBitmap);
                    defaultCover = BitmapUtils.createRoundRectBitmap(blur, DensityUtils.dpToPx(this, 300F), DensityUtils.dpToPx(this, 80F), DensityUtils.dpToPx(this, 4F));
                    BitmapUtils.recycleBitmap(blur);
                }
            }
            // Falls back to stand_widget4x1_bg when there is no album, the load fails, or the
            // result is unusable.
            if (BitmapUtils.isUsable(defaultCover)) {
                localRemoteViews.setImageViewBitmap(R.id.imageView_cover, defaultCover);
            } else {
                localRemoteViews.setImageViewResource(R.id.imageView_cover, R.drawable.stand_widget4x1_bg);
            }
            // The second push resends the whole RemoteViews, which now includes the cover.
            manager.updateAppWidget(new ComponentName(this, StandardWidget4x1.class), localRemoteViews);

        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        // Reached after success and after any caught Exception.
        IntentQueue.getInstance().dispatchNext(this);
    }
}
