package obrelia.s10.mp3player.activities;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import obrelia.mp3player.R;
import obrelia.mp3player.fragments.MainFragment;
import obrelia.s10.mp3player.dialogs.AllowStorageGuideDialog;
import obrelia.s10.mp3player.dialogs.EnableStorageGuideDialog;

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
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getData().toString());

        // Denied once: the allow guide's button asks again; granted then, the home screen opens.
        main = startDenied(true);
        guide = ShadowDialog.getLatestDialog();
        assertTrue(guide instanceof AllowStorageGuideDialog);
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        guide.findViewById(R.id.tv_button).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MainFragment);

        // A cancelled guide closes the screen.
        shadowOf(app).denyPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE);
        main = startDenied(true);
        ShadowDialog.getLatestDialog().cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(main.isFinishing());
    }

    /** Starts the app as the launcher does and denies the storage permission it asks for. */
    private static MainActivity startDenied(boolean rationale) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        StartUpActivity startUp = Robolectric.buildActivity(StartUpActivity.class, launch).setup().get();
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                shadowOf(startUp).getNextStartedActivity()).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(READ_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(READ_EXTERNAL_STORAGE, rationale);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        return main;
    }
}
