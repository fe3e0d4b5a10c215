/*
 * Provides the small player widget, reached through BaseWidget. updateWidget hands the player
 * state to SmallWidgetIntentService through IntentQueue when storage permission is held. Without
 * that permission, it draws a placeholder whose only action opens the app. Enable and delete
 * events are reported to Analytics2.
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

public class SmallWidget extends BaseWidget {

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // The framework calls onEnabled only when the first instance of this provider is placed,
        // so this event is recorded once per enable, not once per instance.
        Analytics2.trackEvent(context,"桌面小插件","添加/SmallWidget");
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // onDeleted fires on each removal, so this event is recorded even while other instances
        // remain.
        Analytics2.trackEvent(context,"桌面小插件","移除/SmallWidget");
    }

    @Override
    void updateWidget(Context context, Bundle extras) {
        Log.d("SmallWidget", "update widget" + MpUtils.bundleToString(extras));
        if (PermissionUtils.hasStoragePermission(context)) {
            // Null extras come from non-player broadcasts routed by BaseWidget, and they leave the
            // current views untouched.
            if (extras == null) return;
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(context.getPackageName(), SmallWidgetIntentService.class.getName()));
            // The extras added next are merged into the same intent, so the player state and JobId
            // reach the service together.
            intent.putExtra("JobId", 10001);
            intent.putExtras(extras);
            IntentQueue.getInstance().dispatch(context, intent);
        } else {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            RemoteViews localRemoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_small);

            Intent openMainPageIntent = new Intent(context, MainActivity.class);
            openMainPageIntent.putExtra("Sender", "SmallWidget");
            openMainPageIntent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 4 with FLAG_UPDATE_CURRENT matches the other cover intents for
            // MainActivity in this package. They therefore share one PendingIntent, whose Sender
            // extra is overwritten by the latest caller.
            PendingIntent openMainPageActionPending = PendingIntent.getActivity(context, 4, openMainPageIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            localRemoteViews.setOnClickPendingIntent(R.id.imageView_cover, openMainPageActionPending);

            manager.updateAppWidget(new ComponentName(context, SmallWidget.class), localRemoteViews);
        }
    }
}
