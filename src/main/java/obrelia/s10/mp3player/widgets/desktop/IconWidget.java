/*
 * Shows a fixed launcher-style widget: each update rebuilds the same layout and wires a tap on the
 * cover image to open MainActivity with a Sender extra.
 */
package obrelia.s10.mp3player.widgets.desktop;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.activities.MainActivity;

public class IconWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_icon);

        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead of
        // stacking a new one.
        Intent intentOpenMainPage = new Intent(context, MainActivity.class).addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intentOpenMainPage.putExtra("Sender", "IconWidget");
        PendingIntent pendingIntent3 = PendingIntent.getActivity(context, 0, intentOpenMainPage, PendingIntent.FLAG_UPDATE_CURRENT);

        views.setOnClickPendingIntent(R.id.imageView_cover, pendingIntent3);
        // Updating by ComponentName replaces the views of every placed instance at once, so
        // appWidgetIds is not used.
        appWidgetManager.updateAppWidget(new ComponentName(context, IconWidget.class), views);
    }
}
