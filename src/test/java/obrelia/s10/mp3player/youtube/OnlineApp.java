/*
 * Shared setup for the online tests. start() launches a local chart server once per JVM and
 * publishes its address through a system property. It also grants storage and overlay permissions,
 * steers the process-wide video player to loop mode 2 and returns MainActivity once its first tab
 * is the Online one. The other helpers walk the app: openBillboard opens the chart page and waits
 * for its tracks, and playFirstBillboardTrack follows a tap into the player activity. serveCharts
 * stops the server or restarts it on the same port, and waitFor is the polling loop every step
 * uses.
 */
package obrelia.s10.mp3player.youtube;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import chartserver.ChartServer;
import musicplayer.youtube.player.IFrameYouTubePlayerView;
import obrelia.mp3player.R;
import obrelia.mp3player.youtube.playback.YoutubePlayerManager;
import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.s10.mp3player.youtube.activity.YoutubePlayerActivity;
import obrelia.s10.mp3player.youtube.dao.YoutubeApi;
import obrelia.s10.mp3player.youtube.fragment.PlaylistDetailsFragment;

/** Starts the app with the chart stand-in on 127.0.0.1, as the online tests need it. */
public final class OnlineApp {

    /**
     * Static so it outlives a single test; null until the first start(), then kept even while
     * stopped by serveCharts(false).
     */
    private static ChartServer server;

    private OnlineApp() {
    }

    /** Main screen, launched as StartUpActivity hands on, once its Online tab is up. */
    public static ActivityController<MainActivity> start() throws Exception {
        if (server == null) {
            // One server per JVM: YoutubeApi keeps the address it first read.
            server = ChartServer.start(0, Paths.get("stubs/chartserver/charts.json"));
            System.setProperty(YoutubeApi.PROPERTY_CHART_SERVER_URL, server.getUrl());
        }
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Makes canDrawOverlays report true for the app.
        ShadowSettings.setCanDrawOverlays(true);
        // The player and its queue are process-wide: start each test in order mode.
        for (int i = 0; i < 4 && YoutubePlayerManager.getInstance().getLoopMode() != 2; i++) {
            YoutubePlayerManager.getInstance().cycleLoopMode();
        }
        Intent intent = new Intent(app, MainActivity.class).setAction(Intent.ACTION_MAIN);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        TabLayout tabs = controller.get().findViewById(R.id.tabs);
        // The tabs are filled after setup, so this polls; a first tab with other text times out
        // rather than passing.
        waitFor("Online tab", () -> tabs.getTabCount() > 0
                && app.getString(R.string.online).equals(tabs.getTabAt(0).getText()));
        return controller;
    }

    /** Stops the chart stand-in, so that the app finds its server unreachable, or starts it again. */
    public static void serveCharts(boolean on) throws java.io.IOException {
        if (on) {
            // Restarts on the port already published, since the app keeps that address. start()
            // must have run first, because with false a null server throws.
            int port = java.net.URI.create(System.getProperty(YoutubeApi.PROPERTY_CHART_SERVER_URL)).getPort();
            server = ChartServer.start(port, Paths.get("stubs/chartserver/charts.json"));
        } else {
            server.stop();
        }
    }

    /** Taps the Billboard card on the Online tab and returns the chart page's track list, loaded. */
    public static RecyclerView openBillboard(MainActivity main) {
        main.findViewById(R.id.chart_billboard).performClick();
        // The chart page's fragment tag is its class's simple name.
        waitFor("chart page", () -> main.getSupportFragmentManager()
                .findFragmentByTag(PlaylistDetailsFragment.class.getSimpleName()) != null);
        RecyclerView list = main.getSupportFragmentManager()
                .findFragmentByTag(PlaylistDetailsFragment.class.getSimpleName()).getView().findViewById(R.id.recycler_view);
        // Waits for both adapter items and laid-out children, since callers read getChildAt(0)
        // right after.
        waitFor("chart tracks", () -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
        return list;
    }

    /**
     * Taps the chart's first track and follows the app to the player screen it opens
     * (MainActivity's youtube_player action), once the player stand-in plays the track.
     */
    public static YoutubePlayerActivity playFirstBillboardTrack(ActivityController<MainActivity> controller) {
        MainActivity main = controller.get();
        openBillboard(main).getChildAt(0).performClick();
        // The track tap first starts MainActivity again; handing that intent back through
        // newIntent lets MainActivity act on it, and the activity it starts in turn is read next.
        controller.newIntent(shadowOf(main).getNextStartedActivity());
        Intent toPlayer = shadowOf(main).getNextStartedActivity();
        assertEquals(YoutubePlayerActivity.class.getName(), toPlayer.getComponent().getClassName());
        YoutubePlayerActivity screen = Robolectric.buildActivity(YoutubePlayerActivity.class, toPlayer).setup().get();
        IFrameYouTubePlayerView player = YoutubePlayerManager.getInstance().getPlayerView(screen);
        // Polls until the player view reports playing with the expected first video id.
        waitFor("first track playing", () -> player.isPlaying() && "Ba7-jUE-pJf".equals(player.getVideoId()));
        return screen;
    }

    /** Clicks the clickable view under root that shows this text; false if there is none. */
    public static boolean clickRow(View view, String text) {
        // A clickable view matches if it or any TextView beneath it shows the text exactly. It is
        // checked before its children, so the outermost matching clickable view is the one
        // clicked.
        if (view.hasOnClickListeners() && hasText(view, text)) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickRow(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    private static boolean hasText(View view, String text) {
        // contentEquals compares the CharSequence by content, so styled text matches as well.
        if (view instanceof TextView) return text.contentEquals(((TextView) view).getText());
        if (!(view instanceof ViewGroup)) return false;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** Runs posted and background work until the condition holds, failing after 8 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // The deadline is wall-clock time, 8000 ms after the call.
        long end = System.currentTimeMillis() + 8000;
        while (true) {
            // Idling the main looper each round runs work posted back from background threads
            // before the condition is read.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            // Only reached after the condition failed, so a condition that is already true passes
            // even past the deadline; the message names the step.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Rethrown unchecked so callers need no throws clause.
                throw new IllegalStateException(e);
            }
        }
    }
}
