/*
 * Turns headset and media-button presses, "audio becoming noisy" broadcasts and headset
 * plug/unplug broadcasts into calls on one MediaButtonCallback, through a single shared instance.
 * getInstance creates the instance or swaps in a new callback, register sets up a
 * MediaSessionCompat and the broadcast receivers, and release undoes register, but only for the
 * current callback. Session callbacks and both receivers all pass their intents to handleIntent.
 * Next/previous keys act at once, while other keys are counted as clicks within 800 ms and handed
 * to a main-looper handler: one click toggles playback, two skip forward, three skip back. The
 * registered flag gates nearly every path, so events that arrive after unregister are ignored.
 */
package obrelia.s10.mp3player.youtube.media;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.view.KeyEvent;

import obrelia.mp3player.utils.DebugFlags;

public class MediaButtonHelper {

    /**
     * Every call site null-checks the current callback first, so no method is invoked while the
     * helper has no callback.
     */
    public interface MediaButtonCallback {
        void togglePlayback();

        void skipToNext();

        void skipToPrevious();

        void stop();
        void play();
        void pausePlayback();
    }

    /**
     * Never set back to null: release only unregisters, so the same object, with its session, is
     * reused by the next getInstance.
     */
    private static MediaButtonHelper instance;

    private static class ClickHandler extends Handler {
        public ClickHandler(Looper looper) {
            super(looper);
        }
    }

    /**
     * A later call with a different callback takes over all events from then on; the earlier
     * callback simply stops being called.
     */
    public static MediaButtonHelper getInstance(MediaButtonCallback callback) {
        if (instance == null) {
            instance = new MediaButtonHelper(callback);
        } else {
            instance.callback = callback;
        }
        return instance;
    }

    /**
     * Comparing by identity means an owner whose callback has already been replaced cannot tear
     * down a registration that now belongs to someone else.
     */
    public static void release(Context c, MediaButtonCallback callback) {
        if (instance != null && instance.callback == callback) {
            instance.unregister(c);
        }
    }

    private MediaButtonCallback callback;
    private boolean registered;
    /**
     * Set after a counted key-down and cleared by the next non-down event for a media-button
     * intent, so one physical press is counted once.
     */
    private boolean clickPending;
    /**
     * Number of presses in the current multi-click run; it is reset to 0 once it reaches 3, so it
     * stays between 0 and 3.
     */
    private int clickCount;
    private int lastKeyCode;
    /**
     * Event time of the last counted press, in the KeyEvent time base; a press less than 800 ms
     * after it, with the same key code, continues the run.
     */
    private long lastEventTime = 0;
    private HeadsetReceiver headsetReceiver;
    private MediaSessionCompat mediaSession;
    private BroadcastReceiver receiver;
    private boolean headsetPlugged;

    private ClickHandler handler;

    private MediaButtonHelper(MediaButtonCallback callback) {
        this.callback = callback;
        receiver = new HeadsetReceiver();
        handler = new ClickHandler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // This gets called in the UI thread.
                if (msg.what == 1) {
                    // arg1 holds the count as it was when the last press queued this message; only
                    // 1, 2 or 3 can arrive here.
                    int clickCount = msg.arg1;
                    if (DebugFlags.enabled) {
                        Log.v("MediaButtonHelper", "Handling headset click, count = " + clickCount);
                    }
                    switch (clickCount) {
                        case 1:
                            if (MediaButtonHelper.this.callback != null) {
                                MediaButtonHelper.this.callback.togglePlayback();
                            }
                            break;
                        case 2:
                            if (MediaButtonHelper.this.callback != null) {
                                MediaButtonHelper.this.callback.skipToNext();
                            }
                            break;
                        case 3:
                            if (MediaButtonHelper.this.callback != null) {
                                MediaButtonHelper.this.callback.skipToPrevious();
                            }
                            break;
                    }
                }
            }
        };
    }

    /**
     * Calling it again while registered does nothing, so the receivers are never registered twice.
     */
    public void register(Context c) {
        if (registered) {
            return;
        }
        // The application context is used so that the session and the receivers are not tied to
        // the caller's Activity.
        c = c.getApplicationContext();
        registered = true;
        // The session is created only once and kept across unregister; later registers only
        // reactivate it.
        if (mediaSession == null) {
            if (Build.VERSION.SDK_INT >= 21) {
                // On API 21 and later, the session is given HeadsetReceiver as its media-button
                // receiver component.
                ComponentName cn = new ComponentName(c.getPackageName(), HeadsetReceiver.class.getName());
                mediaSession = new MediaSessionCompat(c, "MP3 Player", cn, null);
            } else {
                // Below API 21, presses are also accepted as local broadcasts with the app's own
                // media-button action, which handleIntent treats like ACTION_MEDIA_BUTTON.
                if(headsetReceiver == null) {
                    headsetReceiver = new HeadsetReceiver();
                }
                IntentFilter filter = new IntentFilter("obrelia.s10.mp3player.media_button");
                LocalBroadcastManager.getInstance(c).registerReceiver(headsetReceiver, filter);
                mediaSession = new MediaSessionCompat(c, "MP3 Player");
            }

            mediaSession.setCallback(new MediaSessionCompat.Callback() {

                @Override
                public boolean onMediaButtonEvent(Intent mediaButtonEvent) {
                    return handleIntent(mediaButtonEvent);
                }

                @Override
                public void onPause() {
                    if (!registered) {
                        return;
                    }
                    if (MediaButtonHelper.this.callback != null) {
                        MediaButtonHelper.this.callback.stop();
                    }
                }

                @Override
                public void onPlay() {
                    if (!registered) {
                        return;
                    }
                    if (MediaButtonHelper.this.callback != null) {
                        MediaButtonHelper.this.callback.play();
                    }
                }

                @Override
                public void onSkipToNext() {
                    if (!registered) {
                        return;
                    }
                    if (MediaButtonHelper.this.callback != null) {
                        MediaButtonHelper.this.callback.skipToNext();
                    }
                }

                @Override
                public void onSkipToPrevious() {
                    if (!registered) {
                        return;
                    }
                    if (MediaButtonHelper.this.callback != null) {
                        MediaButtonHelper.this.callback.skipToPrevious();
                    }
                }
            });
        } else if (headsetReceiver != null) {
            // The session already exists after an earlier unregister, so only the local receiver
            // removed there needs registering again; on API 21+ headsetReceiver stays null and
            // this is skipped.
            LocalBroadcastManager.getInstance(c).registerReceiver(headsetReceiver,
                    new IntentFilter("obrelia.s10.mp3player.media_button"));
        }

        mediaSession.setFlags(3);
        // Reactivated on every register, because unregister deactivates it.
        mediaSession.setActive(true);

        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        // The highest priority asks for these ordered broadcasts to reach this receiver before
        // lower-priority ones.
        filter.setPriority(Integer.MAX_VALUE);
        c.registerReceiver(receiver, filter);
    }

    public MediaSessionCompat getMediaSession() {
        return mediaSession;
    }

    /**
     * Unregisters the system receiver and deactivates the session, but keeps the session object
     * for reuse. The guard stops a second call from unregistering a receiver that is no longer
     * registered.
     */
    private void unregister(Context c) {
        if (!registered) {
            return;
        }
        c = c.getApplicationContext();
        c.unregisterReceiver(receiver);
        if (mediaSession != null && mediaSession.isActive()) {
            mediaSession.setActive(false);
        }
        if(headsetReceiver != null) {
            LocalBroadcastManager.getInstance(c).unregisterReceiver(headsetReceiver);
        }
        registered = false;
    }

    /**
     * Returns true for media-button intents (even when a press is ignored) and for noisy
     * broadcasts, and false for headset-plug, unknown or malformed intents or when not registered.
     */
    private boolean handleIntent(Intent intent) {
        if (!registered) {
            return false;
        }
        String action = intent.getAction();
        if (action == null) {
            return false;
        }
        if (Intent.ACTION_MEDIA_BUTTON.equals(action) || "obrelia.s10.mp3player.media_button".equals(action)) {
            KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) {
                return false;
            }
            // Only key-down events trigger actions; any other action ends the press and lets the
            // next key-down be counted.
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                int keyCode = event.getKeyCode();
                long eventTime = event.getEventTime();
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        if (MediaButtonHelper.this.callback != null) {
                            MediaButtonHelper.this.callback.skipToNext();
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        if (MediaButtonHelper.this.callback != null) {
                            MediaButtonHelper.this.callback.skipToPrevious();
                        }
                        break;
                    default:
                        // A second down while a press is still held (before its up) is ignored.
                        if (clickPending) {
                            break;
                        }
                        // Auto-repeat downs from holding the key add no clicks.
                        if (event.getRepeatCount() != 0) {
                            break;
                        }

                        // Example: presses at 1000, 1500 and 2000 ms. The first is more than 800
                        // ms after the initial 0, so the count resets and becomes 1; the next two
                        // are 500 ms apart, making 2 and then 3.
                        if (eventTime - lastEventTime < 800 && lastKeyCode == keyCode) {
                            // Multi key press
                        } else {
                            // Reset
                            clickCount = 0;
                        }
                        lastKeyCode = keyCode;

                        clickCount++;

                        if (DebugFlags.enabled) {
                            Log.v("MediaButtonHelper", "Got headset click, count = " + clickCount);
                        }

                        // Any message already queued for a shorter run is dropped, so only the
                        // final count of a run is handled.
                        handler.removeCallbacks(togglePlaybackTask);
                        handler.removeMessages(1);
                        Message msg = handler.obtainMessage(1, clickCount, 0);

                        // The third click is final, so it is sent at once and the count restarts.
                        // One or two clicks wait 800 ms in case another press follows.
                        long delay = clickCount >= 3 ? 0 : 800;
                        if (clickCount >= 3) {
                            clickCount = 0;
                        }
                        lastEventTime = eventTime;
                        handler.sendMessageDelayed(msg, delay);

                        clickPending = true;
                    }
            } else {
                clickPending = false;
            }
            return true;
        } else if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
            if (MediaButtonHelper.this.callback != null) {
                MediaButtonHelper.this.callback.pausePlayback();
            }
            return true;
        } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
            // Missing state reads as -1 and is ignored; unplugging (0) pauses playback, plugging
            // in (1) only records the state.
            switch (intent.getIntExtra("state", -1)) {
                case 0:
                    headsetPlugged = false;
                    if (MediaButtonHelper.this.callback != null) {
                        MediaButtonHelper.this.callback.pausePlayback();
                    }
                    break;
                case 1:
                    headsetPlugged = true;
                    break;
            }
        }
        return false;
    }

    private final Runnable togglePlaybackTask = new Runnable() {
        @Override
        public void run() {
            if (!registered) {
                return;
            }
            if (MediaButtonHelper.this.callback != null) {
                MediaButtonHelper.this.callback.togglePlayback();
            }
        }
    };

    /**
     * Used as the system receiver for noisy and plug broadcasts, as the local receiver below API
     * 21, and as the session's media-button component on API 21+.
     */
    private class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleIntent(intent);
        }
    }
}
