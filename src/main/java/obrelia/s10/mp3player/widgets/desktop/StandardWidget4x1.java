/*
 * Provides the 4x1 player widget, reached through BaseWidget. updateWidget queues the player state
 * for StandardWidget4x1Service through IntentQueue when storage permission is held. Without that
 * permission, it draws widget_standard_4x1 with only a cover tap that opens MainActivity. Adding
 * the first instance and each deletion are reported to Analytics2.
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

public class StandardWidget4x1 extends BaseWidget {

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // The framework calls onEnabled only for the first placed instance, so this event is
        // recorded once per enable.
        Analytics2.trackEvent(context, "桌面小插件", "添加/StandardWidget4x1");
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Analytics2.trackEvent(context, "桌面小插件", "移除/StandardWidget4x1");
    }

    @Override
    void updateWidget(Context context, Bundle extras) {
        Log.d("StandardWidget4x1", "update widget" + MpUtils.bundleToString(extras));

        if (PermissionUtils.hasStoragePermission(context)) {
            // Null extras come from non-player broadcasts, and they leave the views as they are.
            if (extras == null) return;
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(context.getPackageName(), StandardWidget4x1Service.class.getName()));
            // JobId 10002 is sent together with the player extras merged in next.
            intent.putExtra("JobId", 10002);
            intent.putExtras(extras);
            IntentQueue.getInstance().dispatch(context, intent);
        } else {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            RemoteViews localRemoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_standard_4x1);

            Intent openMainPageIntent = new Intent(context, MainActivity.class);
            openMainPageIntent.putExtra("Sender", "Standard4x1Widget");
            openMainPageIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 4 with FLAG_UPDATE_CURRENT shares one PendingIntent with the other
            // MainActivity cover taps in this package, and the latest caller's Sender extra wins.
            PendingIntent openMainPageActionPending = PendingIntent.getActivity(context, 4, openMainPageIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            localRemoteViews.setOnClickPendingIntent(R.id.imageView_cover, openMainPageActionPending);

            // The placeholder replaces the views of every StandardWidget4x1 instance.
            manager.updateAppWidget(new ComponentName(context, StandardWidget4x1.class), localRemoteViews);
        }
    }
}
