/*
 * Provides the standard player widget, reached through BaseWidget. updateWidget queues the player
 * state for StandardWidgetIntentService when storage permission is held. Without that permission,
 * it draws widget_standard with a single cover tap that opens MainActivity. Adding the first
 * instance and deleting instances are reported to Analytics2.
 */
package obrelia.s10.mp3player.widgets.desktop;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.mp3player.utils.Analytics2;
import obrelia.mp3player.utils.IntentQueue;
import obrelia.mp3player.utils.MpUtils;
import obrelia.mp3player.utils.PermissionUtils;

public class StandardWidget extends BaseWidget {

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // Recorded once when the first instance is placed, because the framework calls onEnabled
        // only then.
        Analytics2.trackEvent(context, "桌面小插件", "添加/StandardWidget");
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Analytics2.trackEvent(context,"桌面小插件", "移除/StandardWidget");
    }

    @Override
    void updateWidget(Context context, Bundle extras) {
        Log.e("StandardWidget", MpUtils.bundleToString(extras));
        if (PermissionUtils.hasStoragePermission(context)) {
            // While permission is held, null extras from broadcasts without player state are
            // ignored.
            if (extras == null) return;
            Intent intent = new Intent(context, StandardWidgetIntentService.class);
            // For a top-level class, getCanonicalName equals getName, so this names the same
            // component the constructor already set.
            intent.setComponent(new ComponentName(context.getPackageName(), StandardWidgetIntentService.class.getCanonicalName()));
            // JobId 1003 travels with the player extras that are merged in next.
            intent.putExtra("JobId", 1003);
            intent.putExtras(extras);
            IntentQueue.getInstance().dispatch(context, intent);
        } else {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            RemoteViews localRemoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_standard);

            Intent openMainPageIntent = new Intent(context, MainActivity.class);
            openMainPageIntent.putExtra("Sender", "StandardWidget");
            openMainPageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 4 with FLAG_UPDATE_CURRENT reuses any existing PendingIntent for the
            // same MainActivity intent and replaces its Sender extra.
            PendingIntent openMainPageActionPending = PendingIntent.getActivity(context, 4, openMainPageIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            localRemoteViews.setOnClickPendingIntent(R.id.imageView_cover, openMainPageActionPending);

            // The placeholder replaces the views of every StandardWidget instance at once.
            manager.updateAppWidget(new ComponentName(context, StandardWidget.class), localRemoteViews);
        }
    }
}
