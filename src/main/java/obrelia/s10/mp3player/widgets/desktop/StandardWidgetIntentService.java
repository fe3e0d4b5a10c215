/*
 * Builds the home-screen widget's RemoteViews from the extras of a queued work intent and pushes
 * them to every StandardWidget instance. The controls and texts are pushed first; then the cover
 * is loaded synchronously with Glide and the same views are pushed again with the picture.
 * onHandleWork always hands control back to IntentQueue afterwards, whether rendering worked,
 * failed or had no extras.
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
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.obrobex.funnyad.effects.DensityUtils;

import obrelia.mp3player.MusicService;
import obrelia.mp3player.R;
import obrelia.mp3player.utils.IntentQueue;
import obrelia.mp3player.utils.ViewUtils;
import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.s10.mp3player.model.Song;

/**
 * Renders StandardWidget from the extras "track", "artist", "playing", "albumid" and "song": the
 * song's cover, its title and artist, and previous / play-pause / next. Every exit calls
 * dispatchNext so the queue moves on.
 */
public class StandardWidgetIntentService extends JobIntentService {

    @Override
    protected void onHandleWork(Intent intent) {
        Bundle extras = intent != null ? intent.getExtras() : null;
        if (extras != null) {
            try {
                // Any exception while building or loading is only printed, so a failed render
                // never stops the queue.
                render(extras);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        // Runs even with no extras, so an intent without them still lets the next one be
        // processed.
        IntentQueue.getInstance().dispatchNext(this);
    }

    private void render(Bundle extras) {
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_standard);
        // Each control gets its own request code, keeping the PendingIntents apart. The taps go to
        // MusicService with the widget named as Sender.
        views.setOnClickPendingIntent(R.id.image_prev, serviceAction("obrelia.s10.mp3player.previous.force", 2));
        views.setOnClickPendingIntent(R.id.image_next, serviceAction("obrelia.s10.mp3player.next", 1));
        views.setOnClickPendingIntent(R.id.image_playpause, serviceAction("obrelia.s10.mp3player.togglepause", 3));
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity and removes what is above it
        // instead of stacking a new one.
        Intent openMainPage = new Intent(this, MainActivity.class).putExtra("Sender", "StandardWidget")
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same
        // request code.
        views.setOnClickPendingIntent(R.id.imageView_cover,
                PendingIntent.getActivity(this, 4, openMainPage, PendingIntent.FLAG_UPDATE_CURRENT));

        // A missing title or artist leaves whatever text the layout already has.
        if (extras.getString("track") != null) {
            views.setTextViewText(R.id.textView_title, extras.getString("track"));
        }
        if (extras.getString("artist") != null) {
            views.setTextViewText(R.id.textView_subtitle, extras.getString("artist"));
        }
        ViewUtils.setVectorImage(this, views, R.id.image_playpause,
                extras.getBoolean("playing") ? R.drawable.icon_pause_big_vector : R.drawable.icon_play_big_vector);
        ViewUtils.setVectorImage(this, views, R.id.image_prev, R.drawable.icon_pre_vector);
        ViewUtils.setVectorImage(this, views, R.id.image_next, R.drawable.icon_next_vector);
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        ComponentName widget = new ComponentName(this, StandardWidget.class);
        // The controls show at once; the cover follows when it has loaded.
        manager.updateAppWidget(widget, views);

        Bitmap cover = null;
        Song song = extras.getParcelable("song");
        // getLong returns 0 when albumid is absent, so only an explicit -1 or a missing song skips
        // the cover load.
        if (extras.getLong("albumid") != -1 && song != null) {
            int size = DensityUtils.dpToPx(this, 110F);
            try {
                // get() blocks until the bitmap is ready, which works because onHandleWork runs
                // off the main thread. A failure leaves cover null, and the placeholder is shown.
                cover = Glide.with(this).load(song).asBitmap().into(size, size).get();
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        if (cover != null) {
            views.setImageViewBitmap(R.id.imageView_cover, cover);
        } else {
            views.setImageViewResource(R.id.imageView_cover, R.drawable.widget_small_bg);
        }
        // The second update carries everything from the first plus the cover.
        manager.updateAppWidget(widget, views);
    }

    private PendingIntent serviceAction(String action, int requestCode) {
        Intent intent = new Intent(this, MusicService.class).setAction(action).putExtra("Sender", "StandardWidget");
        // From API 26 a service started from the background has to be started as a foreground
        // service, hence getForegroundService.
        return Build.VERSION.SDK_INT >= 26 ? PendingIntent.getForegroundService(this, requestCode, intent, 0)
                : PendingIntent.getService(this, requestCode, intent, 0);
    }
}
