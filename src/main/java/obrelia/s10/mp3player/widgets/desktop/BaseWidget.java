/*
 * Base for the player's home-screen widget providers: it turns widget broadcasts into calls to the
 * subclass's updateWidget and asks MusicService for fresh player state. Broadcasts whose action
 * has the app prefix pass their extras on, but only when an instance of the concrete provider is
 * placed. Other broadcasts render with null extras and then go to the framework dispatch. onUpdate
 * either has a connected MusicController refresh, or starts the service and queues a one-second
 * follow-up through a handler that all subclasses share.
 */
package obrelia.s10.mp3player.widgets.desktop;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import obrelia.mp3player.MusicController;
import obrelia.mp3player.MusicService;
import obrelia.s10.mp3player.concurrency.BackgroundExecutor;
import obrelia.s10.mp3player.permission.PermissionRequester;
import obrelia.mp3player.utils.MpUtils;

import java.lang.ref.WeakReference;

public abstract class BaseWidget extends AppWidgetProvider {

    /**
     * This field is static, so one handler and its pending message serve every subclass. It is
     * created lazily in onUpdate and binds to the Looper of the thread that delivers that
     * broadcast.
     */
    private static RefreshHandler refreshHandler;

    static void refresh(Context context) {
        startUpdateService(context);
    }

    /**
     * From Android O on, a background app must use startForegroundService, and the service is then
     * expected to call startForeground. Older versions use startService.
     */
    private static void startUpdateService(Context context) {
        Intent intent = new Intent(context, MusicService.class);
        intent.setAction("obrelia.s10.mp3player.refresh");
        intent.putExtra("Sender", "Widget");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("Widget", "On enable widget:" + getClass().getName());
        if (refreshHandler == null) {
            refreshHandler = new RefreshHandler();
        }
        refreshHandler.rememberContext(context);
        // When the controller is connected, no refresh is scheduled and the refresh call runs on the
        // background executor instead.
        if(MusicController.isConnected()) {
            Log.d("Widget", "Refresh music player");
            BackgroundExecutor.execute(() -> MusicController.refresh());
       } else {
           // On Marshmallow and later, the refresh waits for the runtime storage permission, and
           // nothing is scheduled while it is missing. Earlier versions grant permissions at
           // install, so the refresh is scheduled without a check.
           if (MpUtils.isMarshmallowOrLater()) {
               if (PermissionRequester.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                   scheduleRefresh(context);
               }
           } else {
               scheduleRefresh(context);
           }
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    // Refreshes now and once more a second later, unless a delayed refresh is already pending.
    private void scheduleRefresh(Context context) {
        // Example: onUpdate at 0 ms starts the service and queues message 0 for 1000 ms. A second
        // onUpdate at 500 ms finds that message pending and returns. At 1000 ms, handleMessage
        // starts the service once more.
        if (refreshHandler.hasMessages(0)) return;
        startUpdateService(context);
        refreshHandler.sendEmptyMessageDelayed(0, 1000);
    }

    private void performUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds, Bundle bundle) {
        try {
            // Exceptions from the subclass are printed rather than rethrown, so a failed render
            // does not escape the broadcast.
            updateWidget(context, bundle);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        Log.d("Widget", "receive intent:" + intent.getAction());
        String action = intent.getAction();
        if (action != null && action.startsWith("obrelia.s10.mp3player.")) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Ids are looked up for the concrete subclass, so each widget type renders only while
            // at least one instance of it is on the home screen.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context.getPackageName(), this.getClass().getName()));
            if (appWidgetIds == null || appWidgetIds.length == 0) {
                return;
            }
            performUpdate(context, appWidgetManager, appWidgetIds, intent.getExtras());
        } else {
            // Non-player broadcasts render with null extras first. super.onReceive then dispatches
            // the framework's update, enable and delete callbacks.
            updateWidget(context, null);
            super.onReceive(context, intent);
        }
    }

    /**
     * Receives the player-state extras, or null. The subclasses shown queue non-null extras for a
     * job service when storage permission is held, and draw a placeholder layout when it is not.
     */
    abstract void updateWidget(Context context, Bundle extras);

    private static class RefreshHandler extends Handler {

        /**
         * Held weakly, so the handler in the static field does not keep a Context alive. The
         * reference is replaced only after the old Context has been collected.
         */
        private WeakReference<Context> contextRef;

        public void rememberContext(Context context) {
            if (contextRef == null || contextRef.get() == null) {
                contextRef = new WeakReference<Context>(context);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            // If the context was collected before the delayed message arrives, the follow-up
            // refresh is skipped.
            if (contextRef == null || contextRef.get() == null)
                return;
            Context context = contextRef.get();
            refresh(context);
            Log.e("Widget", "Start service to Refresh");
        }
    }
}
