/*
 * Renders the small widget from a bundle of player state on a background job. It wires the
 * previous, next, play/pause and cover taps, sets the title, artist and play icon, and pushes the
 * views at once. It then loads the song's cover through Glide, blurs and rounds it, and pushes the
 * views again with that cover or a fallback background. The early returns, a normal finish and a
 * caught Exception all end with IntentQueue.dispatchNext, so the queue can move on.
 */
package obrelia.s10.mp3player.widgets.desktop;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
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
import obrelia.mp3player.utils.BitmapUtils;
import obrelia.mp3player.utils.IntentQueue;
import obrelia.mp3player.utils.ViewUtils;

public class SmallWidgetIntentService extends JobIntentService {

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
            final RemoteViews localRemoteViews = new RemoteViews(getPackageName(), R.layout.widget_small);
            Intent previousIntent = new Intent(this, MusicService.class).setAction("obrelia.s10.mp3player.previous.force");
            previousIntent.putExtra("Sender", "SmallWidget");
            // On API 26 and later, the tap must start MusicService as a foreground service. Each
            // button has its own request code (previous 2, next 1, play/pause 3). Flag 0 reuses an
            // existing matching PendingIntent unchanged.
            PendingIntent previousAction = Build.VERSION.SDK_INT >= 26 ? PendingIntent.getForegroundService(this, 2, previousIntent, 0) :PendingIntent.getService(this, 2, previousIntent, 0);
            localRemoteViews.setOnClickPendingIntent(R.id.image_prev, previousAction);

            //Next Track
            Intent nextIntent = new Intent(this, MusicService.class).setAction("obrelia.s10.mp3player.next");
            nextIntent.putExtra("Sender", "SmallWidget");
            PendingIntent nextAction = Build.VERSION.SDK_INT >= 26 ? PendingIntent.getForegroundService(this, 1, nextIntent, 0) : PendingIntent.getService(this, 1, nextIntent, 0);
            localRemoteViews.setOnClickPendingIntent(R.id.image_next, nextAction);

            //Pause/Play
            Intent togglePauseIntent = new Intent(this, MusicService.class).setAction("obrelia.s10.mp3player.togglepause");
            togglePauseIntent.putExtra("Sender", "SmallWidget");
            PendingIntent pausePlayAction = Build.VERSION.SDK_INT >= 26 ? PendingIntent.getForegroundService(this, 3, togglePauseIntent, 0) : PendingIntent.getService(this, 3, togglePauseIntent, 0);
            localRemoteViews.setOnClickPendingIntent(R.id.image_playpause, pausePlayAction);

            //MainActivity
            Intent openMainPageIntent = new Intent(this, MainActivity.class);
            openMainPageIntent.putExtra("Sender", "SmallWidget");
            openMainPageIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent openMainPageActionPending = PendingIntent.getActivity(this, 4, openMainPageIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            localRemoteViews.setOnClickPendingIntent(R.id.imageView_cover, openMainPageActionPending);

            String track = localBundle.getString("track");
            // The RemoteViews is built fresh from the layout, so a missing track or artist leaves
            // the layout's own text showing.
            if (track != null) {
                localRemoteViews.setTextViewText(R.id.textView_title, track);
            }

            String artist = localBundle.getString("artist");
            if (artist != null) {
                localRemoteViews.setTextViewText(R.id.textView_subtitle, artist);
            }

            // getBoolean defaults to false, so a bundle without a playing extra shows the play
            // icon.
            ViewUtils.setVectorImage(this, localRemoteViews, R.id.image_playpause, localBundle.getBoolean("playing") ? R.drawable.icon_pause_vector : R.drawable.icon_play_vector);
            ViewUtils.setVectorImage(this, localRemoteViews, R.id.image_prev, R.drawable.icon_pre_vector);
            ViewUtils.setVectorImage(this, localRemoteViews, R.id.image_next, R.drawable.icon_next_vector);
            localRemoteViews.setViewVisibility(R.id.image_prev, View.VISIBLE);
            localRemoteViews.setViewVisibility(R.id.image_next, View.VISIBLE);
            localRemoteViews.setViewVisibility(R.id.image_playpause, View.VISIBLE);

            // This first push shows the controls and text before the possibly slow cover load
            // below.
            manager.updateAppWidget(new ComponentName(this, SmallWidget.class), localRemoteViews);

            Bitmap defaultCover = null;
            Bitmap localBitmap = null;

            // An albumid of -1 skips the cover load. A missing key reads as 0 and still attempts
            // it, with the Song parcelable as the Glide model.
            long albumid = localBundle.getLong("albumid");
            Song currentSong = localBundle.getParcelable("song");
            if (albumid != -1) {
                try {
                    // get() blocks until Glide delivers a bitmap of 140 by 100 dp. This blocks
                    // only the worker thread, because JobIntentService runs onHandleWork off the
                    // main thread. A failure is printed and leaves localBitmap null.
                    localBitmap = Glide.with(this)
                            .load(currentSong)
                            .asBitmap()
                            .into(DensityUtils.dpToPx(this, 140F), DensityUtils.dpToPx(this, 100F))
                            .get();
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
                if (BitmapUtils.isUsable(localBitmap)) {
                    // The bitmap is scaled to fill 140 by 100 dp, blurred with radius 10, and
                    // given 4 dp rounded corners. Each intermediate bitmap is recycled only after
                    // the next step has used it.
                    Bitmap scaledBitmap = BitmapUtils.scaleToFill(localBitmap, DensityUtils.dpToPx(this, 140F), DensityUtils.dpToPx(this, 100F));
                    Bitmap blur = BitmapUtils.blurBitmap(scaledBitmap, 10);
                    BitmapUtils.recycleBitmap(scaledBitmap);
                    defaultCover = BitmapUtils.createRoundRectBitmap(blur, DensityUtils.dpToPx(this, 140F), DensityUtils.dpToPx(this, 100F), DensityUtils.dpToPx(this, 4F));
                    BitmapUtils.recycleBitmap(blur);
                }
            }
            // Falls back to widget_small_bg when there is no album, the load fails, or the result
            // is unusable.
            if (BitmapUtils.isUsable(defaultCover)) {
                localRemoteViews.setImageViewBitmap(R.id.imageView_cover, defaultCover);
            } else {
                localRemoteViews.setImageViewResource(R.id.imageView_cover, R.drawable.widget_small_bg);
            }

            // The second push resends the whole RemoteViews, which now includes the cover.
            manager.updateAppWidget(new ComponentName(this, SmallWidget.class), localRemoteViews);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        // Reached after success and after any caught Exception.
        IntentQueue.getInstance().dispatchNext(this);
    }
}
