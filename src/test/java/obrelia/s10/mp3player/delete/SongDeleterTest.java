/*
 * Checks how deleting handles a file that cannot be removed: the app asks once for a storage
 * document tree and, failing that, reports failure and keeps the song. Bravo's path is replaced by
 * a non-empty directory. The first pass deletes Alpha with it; the test declines the tree request,
 * then checks the failure prompt, the unchanged list and that no tree URI is stored. A second pass
 * grants a tree, which is stored, yet the single retry still fails and no further request follows.
 */
package obrelia.s10.mp3player.delete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import obrelia.mp3player.R;
import obrelia.mp3player.utils.AppPreferences;
import obrelia.s10.mp3player.activities.SongsMultipleSelectActivity;
import obrelia.s10.mp3player.activities.SongsMultipleSelectActivityTest;
import obrelia.s10.mp3player.model.Song;
import obrelia.s10.mp3player.repository.DataManager;
import obrelia.testing.TestLibrary;

@RunWith(RobolectricTestRunner.class)
public class SongDeleterTest {

    @Test
    public void aFileThatCannotBeDeletedAsksForAccessOnceThenReportsFailure() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        List<Song> songs = TestLibrary.standard();
        // Bravo's path becomes a non-empty directory: it exists, but no one (not even root) can delete it
        File bravo = new File(songs.get(1).path);
        // All three steps must succeed or the setup is void; the child file keeps the directory
        // non-empty, so deleting it fails.
        assertTrue(bravo.delete() && bravo.mkdir() && new File(bravo, "keep").createNewFile());
        SongsMultipleSelectActivity screen = SongsMultipleSelectActivityTest.open(null, 4);
        ShadowActivity shadow = shadowOf(screen);

        // Alpha and Bravo: Alpha goes, then the app asks for the volume's document tree; the user declines
        Intent request = deleteTicked(screen, 0, 1);
        // Alpha is already gone from disk and from the library before the request is answered, so
        // good files are deleted without waiting for access.
        assertFalse(new File(songs.get(0).path).exists());
        assertEquals(Arrays.asList("Bravo", "Charlie", "Delta"),
                DeleteControllerTest.titles(DataManager.getInstance().getSongs().blockingFirst()));
        // Declining returns RESULT_CANCELED with no data, after which the app gives up on Bravo.
        shadow.receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(app.getString(R.string.delete_failed), toast(screen));
        assertTrue(bravo.exists());
        RecyclerView list = screen.findViewById(R.id.list);
        // Three rows are left: Bravo, Charlie and Delta.
        assertEquals(3, list.getAdapter().getItemCount());
        assertNull(AppPreferences.getInstance(app).getDocumentTreeUri());

        // Delete again (Bravo stays ticked): access is granted and kept, the one retry still fails,
        // and no second request follows
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // the first message goes away
        // No rows are passed, so nothing new is ticked and the delete acts on the selection left
        // from the first pass.
        request = deleteTicked(screen);
        // A tree URI for the primary external volume, in the form a document picker returns.
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:");
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().setData(tree));
        assertEquals(app.getString(R.string.delete_failed), toast(screen));
        assertEquals(tree.toString(), AppPreferences.getInstance(app).getDocumentTreeUri());
        // Nothing more is queued after the grant, so access is asked for only once per delete.
        assertNull(shadow.getNextStartedActivityForResult());
        assertTrue(bravo.exists());
        assertEquals(3, list.getAdapter().getItemCount());
    }

    /** Ticks the rows, deletes them and confirms; returns the access request that follows. */
    private static Intent deleteTicked(SongsMultipleSelectActivity screen, int... rows) {
        SongsMultipleSelectActivityTest.tick(screen, rows);
        View delete = screen.findViewById(R.id.delete_layout);
        TestLibrary.waitFor(delete::isEnabled);
        // Clearing the recorded dialogs makes the wait below see this pass's confirm dialog, not
        // one from an earlier pass.
        ShadowDialog.reset();
        delete.performClick();
        TestLibrary.waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The one-element array lets the lambda keep the record it takes. Each
        // getNextStartedActivityForResult call consumes a record, so records with other request
        // codes are skipped until the tree request turns up.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // (the screen's own start is on the same record, with no request code)
        TestLibrary.waitFor(() -> (started[0] = shadowOf(screen).getNextStartedActivityForResult()) != null
                && started[0].requestCode == StorageAccess.REQUEST_CODE_OPEN_TREE);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, started[0].intent.getAction());
        return started[0].intent;
    }

    private static String toast(Activity screen) {
        // Waits for the prompt view to be attached to the decor view, then returns its text.
        TestLibrary.waitFor(() -> screen.getWindow().getDecorView().findViewById(R.id.tv_prompt) != null);
        return ((TextView) screen.getWindow().getDecorView().findViewById(R.id.tv_prompt)).getText().toString();
    }
}
