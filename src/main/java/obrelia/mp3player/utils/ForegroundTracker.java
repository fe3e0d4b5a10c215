/*
 * Counts started activities and remembers the last resumed one, passing the transitions on to
 * registered listeners. The count going from 0 to 1 and back to 0 gives the whole-app foreground
 * and background events. Resume and pause reach the listeners for every activity. Listeners are
 * called over copies of the list, so one may add or remove listeners while it is being notified.
 */
package obrelia.mp3player.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Follows the app's activities to tell whether the app is in the foreground and which activity is
 * on top. onForeground/onBackground fire when the first activity starts and the last one stops;
 * onPlayerForeground/onPlayerBackground fire each time an activity resumes or pauses, so a screen
 * hosting the shared player view can take it back. It hears nothing until init has run with the
 * Application.
 */
public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

    public interface ForegroundListener {
        void onBackground();

        void onForeground();

        void onPlayerForeground();

        void onPlayerBackground();
    }

    /**
     * Created eagerly, so getInstance never returns null, even before init has run.
     */
    private static final ForegroundTracker instance = new ForegroundTracker();

    private final List<ForegroundListener> listeners = new ArrayList<>();
    /**
     * Activities between onStart and onStop; 0 means the app is in the background.
     */
    private int startedCount;
    private Activity currentActivity;

    public static ForegroundTracker getInstance() {
        return instance;
    }

    public static void init(Application application) {
        // Run once from the Application before any activity starts; activities started earlier are
        // missed by the count.
        application.registerActivityLifecycleCallbacks(instance);
    }

    public void addListener(ForegroundListener listener) {
        // Null and duplicate listeners are ignored, so each listener is notified once per event.
        if (listener != null && !listeners.contains(listener))
            listeners.add(listener);
    }

    public void removeListener(ForegroundListener listener) {
        listeners.remove(listener);
    }

    public boolean isBackground() {
        return startedCount == 0;
    }

    /** The activity last resumed, null when none is. */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        // Only the step from 0 to 1 fires. E.g. going from activity A to B starts B before A
        // stops, so the count goes 1, 2, 1 and no background/foreground pair fires.
        if (startedCount == 1) {
            for (ForegroundListener listener : new ArrayList<>(listeners))
                listener.onForeground();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = activity;
        for (ForegroundListener listener : new ArrayList<>(listeners))
            listener.onPlayerForeground();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (ForegroundListener listener : new ArrayList<>(listeners))
            listener.onPlayerBackground();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Guarded so that a stop without a matching start cannot push the count below zero.
        if (startedCount > 0)
            startedCount--;
        // The reference is kept while another activity is still started; it is cleared only when
        // none is.
        if (currentActivity == activity && startedCount == 0)
            currentActivity = null;
        if (startedCount == 0) {
            for (ForegroundListener listener : new ArrayList<>(listeners))
                listener.onBackground();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Drops the reference, so the tracker does not hold on to a destroyed activity.
        if (currentActivity == activity)
            currentActivity = null;
    }
}
