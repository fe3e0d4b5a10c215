/*
 * Checks the folder picker that the scan screen opens, from the user's choice back to the scan it
 * drives. One song is written into each of folders One, Two and Three under Music, and Three is
 * excluded. The picker is opened for a result from the "Choose folders" text, folder Two is
 * unticked and OK is pressed. The returned "ScanFolders" list must then hold only One. The result
 * is handed back to the same scan screen, and its scan must find only Alpha.
 */
package obrelia.s10.mp3player.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.providers.media.MediaProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;

import obrelia.mp3player.R;
import obrelia.mp3player.provider.ExcludeStore;
import obrelia.s10.mp3player.model.InclExclItem;
import obrelia.s10.mp3player.repository.DataManager;
import obrelia.testing.TestLibrary;

@RunWith(RobolectricTestRunner.class)
public class ScanFoldersActivityTest {

    @Test
    public void chosenFoldersAreReturnedAndScanned() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The media provider is registered under the "media" authority so the scan's MediaStore
        // reads and writes reach it.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        File one = new File(music, "One"), two = new File(music, "Two"), three = new File(music, "Three");
        TestLibrary.writeSong(new File(one, "alpha.wav"), 70, "Alpha", "Artist X", "Album One", "Rock", 1);
        TestLibrary.writeSong(new File(two, "bravo.wav"), 75, "Bravo", "Artist X", "Album One", "Rock", 2);
        TestLibrary.writeSong(new File(three, "charlie.wav"), 80, "Charlie", "Artist Y", "Album Two", "Jazz", 1);
        ExcludeStore.getInstance().add(app, new InclExclItem(three.getPath(), ExcludeStore.TYPE_EXCLUDE));

        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        scan.findViewById(R.id.textView).performClick();
        // Taken as a for-result start, so the same intent can route the reply back to the scan
        // screen below.
        Intent open = shadowOf(scan).getNextStartedActivityForResult().intent;
        ScanFoldersActivity choose = Robolectric.buildActivity(ScanFoldersActivity.class, open).setup().get();
        // The select-all control appearing is the sign that the folder list has been loaded.
        TestLibrary.waitFor(() -> choose.findViewById(R.id.select_all).getVisibility() == View.VISIBLE);
        RecyclerView rows = choose.findViewById(R.id.folder_recycler_view);
        // The list is measured and laid out by hand at 1080 by 1920 so its rows exist as child
        // views before they are searched and clicked.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1080, 1920);
        for (int i = 0; i < rows.getChildCount(); i++) { // the user unticks folder Two
            View row = rows.getChildAt(i);
            // Rows are matched on the full folder path text.
            if (((TextView) row.findViewById(R.id.folder_path)).getText().toString().equals(two.getPath())) {
                row.performClick();
            }
        }
        choose.findViewById(R.id.button_ok).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(choose).getResultCode());
        Intent result = shadowOf(choose).getResultIntent();
        // Two was unticked and Three is excluded, so only One's path is returned.
        assertEquals(Collections.singletonList(one.getPath()), result.getStringArrayListExtra("ScanFolders"));

        // Delivering the result with the original intent is what makes the scan screen receive it.
        shadowOf(scan).receiveResult(open, Activity.RESULT_OK, result);
        scan.findViewById(R.id.scan_button).performClick();
        TestLibrary.waitFor(() -> scan.findViewById(R.id.scan_complete_imageview).getVisibility() == View.VISIBLE);
        TestLibrary.awaitEquals("[Alpha]", () -> TestLibrary.names(DataManager.getInstance().getSongs(), s -> s.title));
    }
}
