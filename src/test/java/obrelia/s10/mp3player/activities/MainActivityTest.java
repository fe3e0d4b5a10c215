/*
 * Exercises the main screen on Robolectric. The tests cover which storage guide appears after the
 * permission is denied and what its button or cancel does, the drawer entries and the remove-ads
 * item, and that a screen opened with an action does not repeat it when recreated. Every test
 * starts MainActivity from the intent that StartUpActivity sends, as a launcher start would.
 * Permission grants live on the application's shadow, so they carry over to each later start in
 * the same test and are denied again before the next denied start.
 */
package obrelia.s10.mp3player.activities;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowLooper;

import obrelia.mp3player.R;
import obrelia.mp3player.fragments.MainFragment;
import obrelia.s10.mp3player.dialogs.AllowStorageGuideDialog;
import obrelia.s10.mp3player.dialogs.EnableStorageGuideDialog;
import obrelia.s10.mp3player.youtube.activity.YoutubePlayerActivity;
import obrelia.testing.Home;
import obrelia.testing.TestLibrary;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void storageGuidesOpenSettingsAskAgainOrClose() {
        Application app = RuntimeEnvironment.getApplication();
        // Denied for good: the enable guide's button opens the app's settings page.
        MainActivity main = startDenied(false);
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide instanceof EnableStorageGuideDialog);
        guide.findViewById(R.id.tv_button).performClick();
        // The click's follow-up work is posted, so the main looper is run before the started
        // intent is read.
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings page is opened for this app's own package.
        assertEquals("package:" + app.getPackageName(), settings.getData().toString());
        // Granted there, the home screen opens on the way back.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        // Replaying onResume with the permissions now held puts MainFragment in place.
        ShadowInstrumentation.getInstrumentation().callActivityOnResume(main);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MainFragment);
        shadowOf(app).denyPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);

        // Denied once: the allow guide's button asks again; granted then, the home screen opens.
        main = startDenied(true);
        guide = ShadowDialog.getLatestDialog();
        assertTrue(guide instanceof AllowStorageGuideDialog);
        // The grant comes before the click, so the second ask that the button sets off finds the
        // permissions held.
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        guide.findViewById(R.id.tv_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MainFragment);
        // The library is empty: the Songs tab prompts a scan, and its button opens the scan screen.
        View songs = Home.tab(main, "Songs");
        Home.assertTexts(() -> songs, R.id.tip_text, "No songs yet. Scan the device to find your music.");
        Home.click(songs, "Scan library");
        // The scan button starts ScanActivity.
        assertEquals(ScanActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // A cancelled guide closes the screen.
        shadowOf(app).denyPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        main = startDenied(true);
        // Cancelling the guide, rather than using its button, finishes the activity.
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(main.isFinishing());
    }

    @Test
    public void hamburgerDrawerAndRemoveAdsOpenTheirScreens() {
        // Granted up front, so no guide appears and the home screen opens at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        MainActivity main = start();
        // The home item is the toolbar's hamburger, which opens the drawer.
        shadowOf(main).clickMenuItem(android.R.id.home);
        awaitDrawer(main, true);
        // Each row gives the drawer label, the activity it must start and that intent's action.
        String[][] entries = {{"Theme", ThemeColorChooserActivity.class.getName(), "navigate_themes"},
                {"Now playing", SettingsActivity.class.getName(), "settings_style_selector"},
                {"Equalizer", EqualizerActivity.class.getName(), "navigate_equalizer"},
                {"Settings", SettingsActivity.class.getName(), "navigate_settings"}};
        for (String[] entry : entries) {
            Home.click(main.findViewById(R.id.navigation_view), entry[0]);
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(entry[1], next.getComponent().getClassName());
            assertEquals(entry[2], next.getAction());
            // Only Now playing sends style_selector_what, with style_selector_nowplaying, and it
            // goes to SettingsActivity.
            assertEquals(entry[0].equals("Now playing") ? "style_selector_nowplaying" : null,
                    next.getStringExtra("style_selector_what"));
        }
        // Back closes the open drawer, not the app
        shadowOf(main).clickMenuItem(android.R.id.home);
        awaitDrawer(main, true);
        main.onBackPressed();
        // Back with the drawer open only closes the drawer, and the activity keeps running.
        awaitDrawer(main, false);
        assertFalse(main.isFinishing());

        shadowOf(main).clickMenuItem(R.id.action_ads);
        assertEquals(SubscriptionActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRecreatedScreenDoesNotRunItsActionAgain() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent("obrelia.s10.mp3player.youtube_player")).setup();
        assertEquals(YoutubePlayerActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Turned, the screen comes back with its home and starts the player screen no second time.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MainFragment);
        // getNextStartedActivity takes intents off the shadow as it reads them, so null means the
        // recreated screen started nothing.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** The drawer slides as frames are drawn. */
    private static void awaitDrawer(MainActivity main, boolean open) {
        // One bitmap is drawn into on every poll, so no new one is made per frame.
        Bitmap frame = Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        TestLibrary.waitFor(() -> {
            main.getWindow().getDecorView().draw(new Canvas(frame));
            // Polling stops once the drawer's state matches the one awaited.
            return drawer.isDrawerOpen(GravityCompat.START) == open;
        });
    }

    /** Starts the app as the launcher does. */
    private static MainActivity start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        StartUpActivity startUp = Robolectric.buildActivity(StartUpActivity.class, launch).setup().get();
        // MainActivity is built from the intent StartUpActivity started, not from the launcher
        // intent.
        return Robolectric.buildActivity(MainActivity.class,
                shadowOf(startUp).getNextStartedActivity()).setup().get();
    }

    /** Starts the app as the launcher does and denies the storage permission it asks for. */
    private static MainActivity startDenied(boolean rationale) {
        MainActivity main = start();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // The first permission asked for must be READ_EXTERNAL_STORAGE.
        assertEquals(READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        // The rationale flag is set before the result is delivered, because it picks which guide
        // follows: true gives the allow guide, false the enable guide.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, rationale);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        return main;
    }
}
