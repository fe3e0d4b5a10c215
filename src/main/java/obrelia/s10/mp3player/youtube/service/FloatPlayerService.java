package obrelia.s10.mp3player.youtube.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import obrelia.mp3player.R;
import obrelia.mp3player.youtube.playback.YoutubePlayerManager;
import obrelia.s10.mp3player.youtube.media.PlayerLauncher;

/**
 * Foreground service of the power-saving mode. While it runs ("...power_saving_start"), turning
 * the screen off during online playback opens the dimmed power-saving player instead of letting
 * playback stop. "...power_saving_stop" ends the mode and the service.
 */
public class FloatPlayerService extends Service {

    public static final String ACTION_POWER_SAVING_START = "obrelia.s10.mp3player.power_saving_start";
    public static final String ACTION_POWER_SAVING_STOP = "obrelia.s10.mp3player.power_saving_stop";

    private static final String CHANNEL_ID = "online_player";
    private static final int NOTIFICATION_ID = 0x0E11;

    private boolean receiverRegistered;

    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())
                    && YoutubePlayerManager.getInstance().isPlaying()) {
                PlayerLauncher.launchPowerSavingPlayer(context);
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService on O and later, so it must go to the foreground
        // for a stop request too.
        startForeground(NOTIFICATION_ID, buildNotification());

        String action = intent == null ? null : intent.getAction();
        if (ACTION_POWER_SAVING_START.equals(action)) {
            if (!receiverRegistered) {
                registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
                receiverRegistered = true;
            }
            return START_NOT_STICKY;
        }

        stopPowerSaving();
        stopForeground(true);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void stopPowerSaving() {
        if (receiverRegistered) {
            unregisterReceiver(screenOffReceiver);
            receiverRegistered = false;
        }
    }

    private Notification buildNotification() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null
                && manager.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.online_player_channel), NotificationManager.IMPORTANCE_LOW);
            manager.createNotificationChannel(channel);
        }
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                PlayerLauncher.createYoutubePlayerIntent(this), flags);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(getString(R.string.online_power_saving_running))
                .setContentText(getString(R.string.online_power_saving_hint))
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onDestroy() {
        stopPowerSaving();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
