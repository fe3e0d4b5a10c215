/*
 * Exercises MpUtils' two file actions on the standard library's second song. shareSong must start
 * a chooser whose send intent grants read access to a content URI that yields the file's exact
 * bytes. setRingtone is run twice against the write-settings app op. While the op is denied, the
 * user gets an explanation dialog that leads to this app's system settings page, and no ringtone
 * is set. Once the op is allowed, the song's media store row becomes the default ringtone and a
 * toast confirms it.
 */
package obrelia.mp3player.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.activities.MainActivity;
import obrelia.s10.mp3player.model.Song;
import obrelia.testing.TestLibrary;

@RunWith(RobolectricTestRunner.class)
public class MpUtilsTest {

    /** App op 23, OP_WRITE_SETTINGS: what the system's "modify system settings" switch sets. */
    private static final int OP_WRITE_SETTINGS = 23;

    @Test
    public void shareAndRingtoneHandOnTheChosenSongsFile() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Song bravo = TestLibrary.standard().get(1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // share: the chooser carries a readable content URI of exactly this file
        MpUtils.shareSong(main, bravo.path);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Without the grant flag, the receiving app could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            byte[] buffer = new byte[65536];
            // Copies in 64 KiB chunks until read returns -1 at end of stream, so the whole file is
            // compared and not just the first buffer.
            for (int n; (n = in.read(buffer)) > 0; ) read.write(buffer, 0, n);
            assertArrayEquals(Files.readAllBytes(new File(bravo.path).toPath()), read.toByteArray());
        }

        // ringtone without the write-settings permission: explain, then open this app's settings page
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // MODE_ERRORED makes the switch look never enabled, which sends setRingtone down its
        // explanation path.
        shadowOf(ops).setMode(OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        MpUtils.setRingtone(main, bravo);
        MaterialDialog explain = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Pressing the positive button is what starts the settings intent checked next.
        explain.getActionButton(DialogAction.POSITIVE).performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The package: data URI points the settings screen at this app alone.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        // With the op denied nothing was written, so the default ringtone stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // granted: the song's media store entry becomes the ringtone
        shadowOf(ops).setMode(OP_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        MpUtils.setRingtone(main, bravo);
        // The ringtone is set off the calling thread, so the test polls for the toast instead of
        // checking right away.
        TestLibrary.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.ringtone_set), ShadowToast.getTextOfLatestToast());
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The ringtone URI points at a media store audio row, and its DATA column must be the
        // song's own path.
        try (Cursor row = app.getContentResolver().query(ringtone, new String[]{MediaStore.Audio.Media.DATA}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(bravo.path, row.getString(0));
        }
    }
}
