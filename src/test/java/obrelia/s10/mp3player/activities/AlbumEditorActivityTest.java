/*
 * Tests the album editor opened on Album One from the main screen. One test renames the album and
 * picks a cover through the pick-then-crop flow; the other cancels the crop. Both tests call
 * openEditor first, which fills main and albumOne for the later checks. Names are checked in
 * DataManager's album and song lists. The cover is checked by sampling the center pixel of the
 * album card and album page images. The picker and crop screens never run; their replies are fed
 * back with receiveResult.
 */
package obrelia.s10.mp3player.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.yalantis.ucrop.UCrop;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import obrelia.mp3player.R;
import obrelia.mp3player.utils.NavigationHelper;
import obrelia.s10.mp3player.model.AlbumArt;
import obrelia.s10.mp3player.repository.DataManager;
import obrelia.testing.Home;
import obrelia.testing.PlayerApp;
import obrelia.testing.TestLibrary;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AlbumEditorActivityTest {

    /**
     * Set by openEditor; the first test uses it to reach the Albums tab after the editor closes.
     */
    private MainActivity main;
    /**
     * Album One as loaded before any edit; its modifiedArt is the baseline for the cancelled-crop
     * check.
     */
    private AlbumArt albumOne;

    @Test
    public void renamedAlbumAndItsPickedCoverAreShownInTheLists() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AlbumEditorActivity editor = openEditor();
        EditText name = editor.findViewById(R.id.new_album_name);
        assertEquals("Album One", name.getText().toString());

        name.setText("First Album");
        // A cover: the picker gives a red picture, the crop screen writes it where it was told
        File picture = new File(app.getCacheDir(), "red.png");
        // A 64 by 64 RGB image filled with pure red, whose center pixel matches Color.RED.
        BufferedImage red = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics paint = red.getGraphics();
        paint.setColor(java.awt.Color.RED);
        paint.fillRect(0, 0, 64, 64);
        ImageIO.write(red, "png", picture);
        editor.findViewById(R.id.album_art).performClick();
        ShadowActivity shadow = shadowOf(editor);
        // The editor's first result request is the picker, and its reply carries the picture's
        // file URI as data.
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        // The crop request names its output file, and the test puts the picture there itself
        // because no crop screen runs.
        Uri cropped = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // renameTo moves the file, and the assert stops the test if the move failed and no cover
        // exists.
        assertTrue(picture.renameTo(new File(cropped.getPath())));
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        // Saving finishes the editor once its work is done, so waiting for isFinishing waits for
        // the save.
        TestLibrary.waitFor(editor::isFinishing);

        List<String> albums = DataManager.getInstance().getAlbums()
                .map(list -> list.stream().map(a -> a.name).collect(Collectors.toList()))
                .filter(list -> list.contains("First Album")).timeout(10, TimeUnit.SECONDS).blockingFirst();
        assertFalse(albums.contains("Album One"));
        List<String> inAlbum = DataManager.getInstance().getSongs().blockingFirst().stream()
                .filter(s -> s.albumName.equals("First Album")).map(s -> s.title).collect(Collectors.toList());
        // Both of Album One's songs moved with the rename, in list order.
        assertEquals(Arrays.asList("Alpha", "Bravo"), inAlbum);

        // The Albums tab's card and the album page show the picked cover
        RecyclerView cards = Home.tab(main, "Albums").findViewById(R.id.recyclerview);
        // The card is polled again each time because its image may load after the row first
        // appears.
        TestLibrary.waitFor(() -> {
            View card = PlayerApp.row(cards, "First Album");
            return card != null && isRed(((ImageView) card.findViewById(R.id.album_art)).getDrawable());
        });
        Home.click(cards, "First Album");
        // Home.page gives the album page opened by the click.
        TestLibrary.waitFor(() -> isRed(((ImageView) Home.page(main).findViewById(R.id.album_art)).getDrawable()));
    }

    @Test
    public void aCancelledCropLeavesTheCoverAsItWas() throws Exception {
        AlbumEditorActivity editor = openEditor();
        ((EditText) editor.findViewById(R.id.new_album_name)).setText("First Album");
        editor.findViewById(R.id.album_art).performClick();
        ShadowActivity shadow = shadowOf(editor);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        // Only this file's URI is passed on; the file itself is never created.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("red.png"))));
        // A cancelled crop reply, carrying no data.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        shadowOf(editor).clickMenuItem(R.id.menu_save);
        TestLibrary.waitFor(editor::isFinishing);

        // flatMap turns each album list into single albums, so the filter can wait for the renamed
        // one.
        AlbumArt firstAlbum = DataManager.getInstance().getAlbums()
                .flatMap(list -> io.reactivex.Observable.fromIterable(list))
                .filter(a -> a.name.equals("First Album")).timeout(10, TimeUnit.SECONDS).blockingFirst();
        // The rename alone left the cover as it was.
        assertEquals(albumOne.modifiedArt, firstAlbum.modifiedArt);
    }

    /** The album editor on Album One, opened from the main screen as the album menu's "edit" does. */
    private AlbumEditorActivity openEditor() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Called for its side effects; the returned songs are not used here.
        TestLibrary.standard();
        albumOne = DataManager.getInstance().getAlbums().blockingFirst().stream()
                .filter(a -> a.name.equals("Album One")).findFirst().get();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // openAlbumEditor starts an intent from main, and that intent is then built into the
        // editor.
        NavigationHelper.openAlbumEditor(main, albumOne);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(AlbumEditorActivity.class, intent).setup().get();
    }

    private static boolean isRed(Drawable drawable) {
        // Covers plain Android bitmaps and Glide's bitmap drawable. Any other drawable, or none,
        // counts as not red, so waitFor keeps polling.
        Bitmap bitmap = drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap()
                : drawable instanceof GlideBitmapDrawable ? ((GlideBitmapDrawable) drawable).getBitmap() : null;
        // Only the center pixel is sampled, so scaling or cropping doesn't matter as long as the
        // middle is red.
        return bitmap != null && bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) == Color.RED;
    }
}
