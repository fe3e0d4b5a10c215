/*
 * Boots the app for player tests. start() grants storage permissions, writes and scans the
 * standard library, builds MusicService and registers its binder. It then launches MainActivity
 * and loops until MusicController reports a connection. The songs and service fields keep that
 * state for the other helpers: deliverCommands() forwards start intents to the built service,
 * waitFor() does so on every polling round, and current() maps the queue index back to a title.
 * start() must run before any of them, since they read those fields.
 */
package obrelia.testing;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

import obrelia.mp3player.MusicController;
import obrelia.mp3player.MusicService;
import obrelia.mp3player.utils.MpUtils;
import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.s10.mp3player.model.Song;

/**
 * The app started over a scanned library, with the music service bound as MusicController binds
 * it. Robolectric does not run services by itself: the host creates MusicService, hands its binder
 * to bindService and passes the service's start intents (commands) on to it.
 */
public final class PlayerApp {
    /**
     * Set by start() from the scan, and read by current() and playAll().
     */
    public static List<Song> songs;
    public static ServiceController<MusicService> service;
    /**
     * Start ids passed to startCommand, counting up from 1. The counter is static, so it keeps
     * rising across start() calls in one process.
     */
    private static int startId;

    private PlayerApp() {
    }

    /** Scans the standard library, starts the main screen and waits until the player is bound. */
    public static MainActivity start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        songs = TestLibrary.standard();
        // create() only runs onCreate; commands arrive later through deliverCommands.
        service = Robolectric.buildService(MusicService.class).create();
        Intent bind = new Intent().setClass(app, MusicService.class);
        // From here on, bindService with an intent equal to bind connects straight to this
        // service's binder, and that is how MusicController reaches it.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, MusicService.class), service.get().onBind(bind));
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).setAction(Intent.ACTION_MAIN)).setup().get();
        // Start intents sent during startup are forwarded on every round, so the service handles
        // them while the connection is being awaited.
        TestLibrary.waitFor(() -> {
            deliverCommands();
            return MusicController.isConnected();
        });
        return main;
    }

    /** Plays the whole library from its first song, as a list does when its first row is tapped. */
    public static long[] playAll(MainActivity main) {
        // The ids follow the order of songs, so start index 0 is the first scanned song.
        long[] ids = songs.stream().mapToLong(song -> song.id).toArray();
        MusicController.playTracks(main, ids, 0, -1, MpUtils.MediaCategory.NA, false);
        waitFor(MusicController::isPlaying);
        return ids;
    }

    /** Hands the intents started at MusicService (its commands) to the service. */
    public static void deliverCommands() {
        Intent intent;
        // The queue is drained completely: intents for other services are taken off and dropped,
        // and only those naming MusicService are passed on.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() != null
                    && MusicService.class.getName().equals(intent.getComponent().getClassName())) {
                // withIntent sets the intent that startCommand hands to onStartCommand, with flags
                // 0 and the next start id.
                service.withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    /** Runs posted work and the service's commands until the condition holds. */
    public static void waitFor(java.util.function.BooleanSupplier condition) {
        TestLibrary.waitFor(() -> {
            deliverCommands();
            return condition.getAsBoolean();
        });
    }

    /** Title of the queue item the player is at, null with none. */
    public static String current() {
        long[] ids = MusicController.getQueueIds();
        int index = MusicController.getQueueIndex();
        // An index outside the queue, including -1, gives null, and so does an id that is no
        // longer among songs.
        if (index < 0 || index >= ids.length) {
            return null;
        }
        for (Song song : songs) {
            if (song.id == ids[index]) {
                return song.title;
            }
        }
        return null;
    }

    /** The list row showing the text, null when none does. */
    public static View row(ViewGroup list, String text) {
        // Only direct children count as rows, but the text may be anywhere inside one.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (shows(row, text)) {
                return row;
            }
        }
        return null;
    }

    private static boolean shows(View view, String text) {
        // Unlike the search in Home, visibility is not checked here, so hidden texts match too.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The texts of the view with the id in each row of the list, top to bottom. */
    public static List<String> texts(ViewGroup list, int id) {
        List<String> texts = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every row must contain a TextView with this id.
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** Sends the view a touch event at x, y. */
    public static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0. The event is recycled after
        // dispatch because obtain takes it from a pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
