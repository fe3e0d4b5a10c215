/*
 * Starts StartUpActivity from a launcher intent and checks that it forwards to MainActivity with
 * ACTION_MAIN and FLAG_ACTIVITY_CLEAR_TOP and finishes itself. It then builds MainActivity from
 * that same forwarded intent and checks that its fragment container is inflated.
 */
package obrelia.s10.mp3player.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import obrelia.mp3player.R;

@RunWith(RobolectricTestRunner.class)
public class StartUpActivityTest {

    @Test
    public void launcherOpensMainActivityWithItsLayout() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

        StartUpActivity startUp = Robolectric.buildActivity(StartUpActivity.class, launch).setup().get();
        // Robolectric records the forward instead of starting it, so the intent can be inspected
        // directly.
        Intent next = shadowOf(startUp).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.ACTION_MAIN, next.getAction());
        // A bit test on the flags: other flags may be set alongside CLEAR_TOP.
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(startUp.isFinishing());

        // Built from the forwarded intent, so MainActivity starts exactly as StartUpActivity
        // asked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertNotNull(main.findViewById(R.id.fragment_container));
    }
}
