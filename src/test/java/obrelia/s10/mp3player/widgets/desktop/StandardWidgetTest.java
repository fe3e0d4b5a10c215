/*
 * Checks the standard widget when it is placed while a song is already playing. An icon widget is
 * placed first and must show a cover. Then the standard widget is placed, and the test awaits its
 * drawing job and runs it by hand with the latest refresh broadcast. The final view must show the
 * first song's title and artist and draw all three playback controls, with the provider-wide
 * update shadow borrowed from StandardWidget4x1Test.
 */
package obrelia.s10.mp3player.widgets.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import obrelia.mp3player.R;
import obrelia.testing.PlayerApp;
import obrelia.testing.TestLibrary;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StandardWidget4x1Test.ProviderUpdates.class)
public class StandardWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void placedWhilePlayingShowsTheSongAndItsControls() throws Exception {
        PlayerApp.playAll(PlayerApp.start());
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int icon = widgets.createWidget(IconWidget.class, R.layout.widget_icon);
        // The icon widget is drawn on placement alone, with no job run by the test.
        assertNotNull(((ImageView) widgets.getViewFor(icon).findViewById(R.id.imageView_cover)).getDrawable());

        // Placing the widget asks the service for its state; the answer reaches the widget, which
        // queues its drawing job. (The track broadcasts sent before have all been delivered.)
        ShadowLooper.idleMainLooper();
        // The wait below ends once the widget has queued job 1003, the sign that the service's
        // answer reached it.
        int widgetId = widgets.createWidget(StandardWidget.class, R.layout.widget_standard);
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        PlayerApp.waitFor(() -> scheduler.getPendingJob(1003) != null);
        Intent state = null;
        // The last refresh broadcast is kept; if none was sent, state stays null and getExtras
        // below throws.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("obrelia.s10.mp3player.refresh".equals(intent.getAction())) state = intent;
        }
        // Standing in for Android's job scheduler, the drawing job runs with the state it was given.
        StandardWidgetIntentService job = Robolectric.buildService(StandardWidgetIntentService.class).create().get();
        Intent work = new Intent().putExtras(state.getExtras());
        // Invoked reflectively because onHandleWork is protected, on a separate thread like real
        // job work; the wait below blocks until it returns.
        Thread worker = new Thread(() -> ReflectionHelpers.callInstanceMethod(job, "onHandleWork",
                ReflectionHelpers.ClassParameter.from(Intent.class, work)));
        worker.start();
        TestLibrary.waitFor(() -> !worker.isAlive());

        View widget = widgets.getViewFor(widgetId);
        assertEquals("Alpha", ((TextView) widget.findViewById(R.id.textView_title)).getText().toString());
        assertEquals(PlayerApp.songs.get(0).artistName, ((TextView) widget.findViewById(R.id.textView_subtitle)).getText().toString());
        // A non-null drawable only shows that each control received an image, not which one.
        for (int control : new int[]{R.id.image_prev, R.id.image_playpause, R.id.image_next}) {
            assertNotNull(((ImageView) widget.findViewById(control)).getDrawable());
        }
    }
}
