/*
 * Foreground service that shows a low-importance ongoing notification while power-saving playback
 * runs. Every onStartCommand first promotes the service to the foreground with buildNotification.
 * It keeps running only for ACTION_POWER_SAVING_START; any other action, or a null intent, drops
 * the notification and stops this start request. Tapping the notification opens the player through
 * PlayerLauncher.createYoutubePlayerIntent.
 */
package obrelia.s10.mp3player.youtube.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.youtube.media.PlayerLauncher;

/**
 * Foreground service of the power-saving mode: "...power_saving_start" keeps it running with its
 * notification, "...power_saving_stop" ends it. PlayerLauncher sends both; nothing calls them yet.
 */
public class FloatPlayerService extends Service {

    public static final String ACTION_POWER_SAVING_START = "obrelia.s10.mp3player.power_saving_start";

    private static final String CHANNEL_ID = "online_player";
    private static final int NOTIFICATION_ID = 0x0E11;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService on O and later, so it must go to the foreground
        // for a stop request too.
        startForeground(NOTIFICATION_ID, buildNotification());

        // The intent is null-checked before getAction, and a null action never equals the start
        // action, so a null intent takes the stop path.
        if (!ACTION_POWER_SAVING_START.equals(intent == null ? null : intent.getAction())) {
            stopForeground(true);
            // stopSelf(startId) stops only if no newer start request has arrived, so a start sent
            // right after a stop keeps the service running.
            stopSelf(startId);
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // until a new start arrives.
        return START_NOT_STICKY;
    }

    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from O on. The channel is created only the first time it is found
        // missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null
                && manager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.online_player_channel), NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);
        }
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists from M on. Newer platforms reject a PendingIntent that sets no
            // mutability flag.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                PlayerLauncher.createYoutubePlayerIntent(this), flags);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(getString(R.string.online_power_saving_running))
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
