/*
 * Checks the 4x1 home screen widget against a playing queue. The test places a widget, starts
 * playback of the test songs, redraws the widget and presses its next and favourite buttons,
 * checking the title and the favourites playlist. render() acts for the system: it replays the
 * latest track broadcast into the provider and runs the drawing job it queued on a worker thread
 * until none is pending. The ProviderUpdates shadow makes provider-wide updates reach placed
 * widgets by id, so their views can be read; StandardWidgetTest reuses it.
 */
package obrelia.s10.mp3player.widgets.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import obrelia.mp3player.MusicController;
import obrelia.mp3player.R;
import obrelia.mp3player.provider.PlaylistDatabase;
import obrelia.s10.mp3player.model.Song;
import obrelia.testing.PlayerApp;
import obrelia.testing.TestLibrary;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandardWidget4x1Test.ProviderUpdates.class)
public class StandardWidget4x1Test {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void showsThePlayingSongAndItsButtonsAct() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // The widget is placed before playback starts, so its first drawn content comes from the
        // broadcast replayed in render().
        int widgetId = widgets.createWidget(StandardWidget4x1.class, R.layout.widget_standard_4x1);
        PlayerApp.playAll(PlayerApp.start());
        List<Song> songs = PlayerApp.songs;

        View widget = render(widgets, widgetId);
        assertEquals("Alpha", ((TextView) widget.findViewById(R.id.textView_title)).getText().toString());

        // "next" reaches the service, which plays the next song; the widget follows
        widget.findViewById(R.id.image_next).performClick();
        // Waits on the controller's queue index rather than the widget, because the widget only
        // changes when render() replays the new broadcast.
        PlayerApp.waitFor(() -> MusicController.getQueueIndex() == 1);
        widget = render(widgets, widgetId);
        assertEquals("Bravo", ((TextView) widget.findViewById(R.id.textView_title)).getText().toString());

        // the favourite button adds the song, and a second tap takes it out again
        String path = songs.get(1).path;
        // The playlist database is polled until the tap's change shows there.
        widget.findViewById(R.id.image_favourite).performClick();
        TestLibrary.waitFor(() -> PlaylistDatabase.isInFavourite(app, path));
        // Redrawn before the second tap, so the button pressed is the one built after the song
        // became a favourite.
        widget = render(widgets, widgetId);
        widget.findViewById(R.id.image_favourite).performClick();
        TestLibrary.waitFor(() -> !PlaylistDatabase.isInFavourite(app, path));
    }

    /**
     * Hands the widget the service's last track broadcast and, standing in for Android's job
     * scheduler, runs the drawing job that the widget queued.
     */
    private View render(ShadowAppWidgetManager widgets, int widgetId) {
        // Every broadcast sent so far is kept, so scanning to the end leaves the most recent
        // metachanged intent, the current song.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent state = null;
        for (Intent intent : sent) {
            if ("obrelia.s10.mp3player.metachanged".equals(intent.getAction())) {
                state = intent;
            }
        }
        assertNotNull(state);
        // A fresh provider gets the intent as the system would deliver it; the next assertion
        // requires that it queued job 10002.
        new StandardWidget4x1().onReceive(app, state);
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(scheduler.getPendingJob(10002));
        // Each drawing job the widget queued runs, with the track it was given, until none waits.
        Intent work = new Intent().putExtras(state.getExtras());
        // Each round cancels the job and then runs its work. If that work queues the job again the
        // loop runs once more, so it ends only after a run that queues nothing.
        while (scheduler.getPendingJob(10002) != null) {
            scheduler.cancel(10002);
            StandardWidget4x1Service job = Robolectric.buildService(StandardWidget4x1Service.class).create().get();
            // onHandleWork is protected in JobIntentService, so it is called reflectively, and on
            // its own thread, as job work runs off the main thread.
            Thread worker = new Thread(() -> ReflectionHelpers.callInstanceMethod(job, "onHandleWork",
                    ReflectionHelpers.ClassParameter.from(Intent.class, work)));
            worker.start();
            // The worker must end before the loop checks for another pending job.
            TestLibrary.waitFor(() -> !worker.isAlive());
        }
        // The view Robolectric built from the last RemoteViews applied to this widget id.
        return widgets.getViewFor(widgetId);
    }

    /** Android draws every placed widget of a provider; Robolectric only widgets updated by id. */
    @Implements(AppWidgetManager.class)
    public static class ProviderUpdates extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Forwards to the by-id overload with every id placed for the provider, so a
            // provider-wide update draws into each of them; with none placed the id array is
            // empty.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }
}
