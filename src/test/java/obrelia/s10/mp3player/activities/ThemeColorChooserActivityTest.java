/*
 * Checks the theme chooser through what other screens show: each test taps items in its colour
 * list, and screenBackground opens a fresh SettingsActivity and returns its window background,
 * which shows the saved theme. The tests cover a built-in background followed by a plain colour, a
 * custom picture going through the picker and crop screens and being saved with an alpha, and
 * premium skins that stay only while unlocked by a reward, VIP or no-ads. Each test starts from
 * fresh preferences and an emptied theme cache.
 */
package obrelia.s10.mp3player.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.graphics.ColorUtils;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import com.afollestad.appthemeengine.Config;
import com.yalantis.ucrop.UCrop;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;

import obrelia.mp3player.R;
import obrelia.mp3player.utils.AppPreferences;
import obrelia.mp3player.utils.NavigationHelper;
import obrelia.s10.mp3player.model.ThemeHelper;

@RunWith(RobolectricTestRunner.class)
public class ThemeColorChooserActivityTest {

    /**
     * A plain Activity that only fires navigation intents; the screens under test are built from
     * the intents it records.
     */
    private Activity host;

    @Before
    public void freshState() {
        // AppPreferences and the theme getters are process-wide: point them at this test's store.
        new AppPreferences(RuntimeEnvironment.getApplication());
        // Theme values cached by an earlier test would otherwise be read instead of this test's
        // store.
        ThemeHelper.resetCache();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Every call builds a new chooser; its creation alone can change preferences, which the last
     * test relies on.
     */
    private ThemeColorChooserActivity openChooser() {
        NavigationHelper.openThemeChooser(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        return Robolectric.buildActivity(ThemeColorChooserActivity.class, intent).setup().get();
    }

    /** Taps the list item whose key is the given theme value (1..7 background, else a colour). */
    private static void tapItem(ThemeColorChooserActivity chooser, int key) {
        RecyclerView list = chooser.findViewById(R.id.rv_color_list);
        long end = System.currentTimeMillis() + 5000;
        while (list.getAdapter() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
        }
        assertNotNull("theme list loaded", list.getAdapter());
        List<Pair<Integer, Drawable>> items = chooser.mAdapter.getColors();
        int position = -1;
        for (int i = 0; i < items.size(); i++) if (items.get(i).first == key) position = i;
        // Scrolls first so the target row is laid out and has a view holder to click.
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * A new SettingsActivity is built on each call, so it shows the theme as saved at that moment,
     * not as cached by an earlier screen.
     */
    private Drawable screenBackground() {
        NavigationHelper.openSettings(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        return screen.getWindow().getDecorView().getBackground();
    }

    @Test
    public void choosingBackgroundThenColourRethemesScreens() {
        ThemeColorChooserActivity chooser = openChooser();
        // the title reads dark on the white bar
        ViewGroup bar = chooser.findViewById(R.id.action_bar);
        TextView title = (TextView) IntStream.range(0, bar.getChildCount()).mapToObj(bar::getChildAt)
                .filter(v -> v instanceof TextView).findFirst().get();
        assertEquals("Theme", title.getText().toString());
        // A luminance below 0.3 means a dark text colour, readable on the white bar.
        assertTrue(ColorUtils.calculateLuminance(title.getCurrentTextColor()) < 0.3);
        // Key 2 is the item whose saved background is theme_bg_1.
        tapItem(chooser, 2);
        assertEquals(R.drawable.theme_bg_1, shadowOf(screenBackground()).getCreatedFromResId());

        // With the alpha byte set, this ARGB value is a negative int; tapItem still matches it
        // because the Integer keys are compared by value.
        int red = 0xFFF44336;
        tapItem(chooser, red);
        assertEquals(red, ((ColorDrawable) screenBackground()).getColor());
    }

    @Test
    public void customBackgroundIsCroppedSavedAndShown() throws IOException {
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        // Written with javax.imageio on the JVM, giving a real 60x90 PNG for the picker result to
        // point at.
        ImageIO.write(new BufferedImage(60, 90, BufferedImage.TYPE_INT_RGB), "png", picture);
        ThemeColorChooserActivity chooser = openChooser();
        ShadowActivity shadow = shadowOf(chooser);

        tapItem(chooser, -2);  // "custom background": the picker opens
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        // The picked picture is fed back as the picker's result, and the chooser replies by asking
        // for a crop.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = shadow.getNextStartedActivityForResult().intent;  // then the crop screen
        Uri cropped = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // No crop screen runs, so the picture is moved to the output path the crop request named;
        // renameTo returns false if the move fails.
        assertTrue(picture.renameTo(new File(cropped.getPath())));
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, cropped));
        // The background settings appear only once a cropped picture has come back.
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.background_setting_layout).getVisibility());

        ((SeekBar) chooser.findViewById(R.id.seekbar_alpha)).setProgress(100);
        assertTrue(shadow.clickMenuItem(R.id.menu_save));
        String key = obrelia.mp3player.utils.ThemeHelper.getThemeKey(chooser);
        long end = System.currentTimeMillis() + 10000;
        // The save finishes in the background; the test idles the looper for up to 10 seconds
        // until Config.a returns a non-empty value for the theme key.
        while (Config.a(chooser, key).isEmpty() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
        }
        // The stored value must be the cropped file's path, not the picked one.
        assertEquals("saved background", cropped.getPath(), Config.a(chooser, key));
        assertEquals(100, Config.c(chooser, key));
        assertEquals(0, Config.h(chooser, key));
        // A custom picture is shown as a bitmap, unlike the resource backgrounds and the
        // ColorDrawable of a plain colour.
        assertTrue(screenBackground() instanceof BitmapDrawable);
    }

    @Test
    public void premiumSkinStaysLockedForUnpaidUser() {
        ThemeColorChooserActivity chooser = openChooser();
        tapItem(chooser, 2);
        // Key 5 is a premium skin; the user has no unlock, so the chooser shows the purchase
        // layout.
        tapItem(chooser, 5);
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.purchase_layout).getVisibility());
        // The next screen falls back to the last free skin.
        assertEquals(R.drawable.theme_bg_1, shadowOf(screenBackground()).getCreatedFromResId());
    }

    @Test
    public void premiumSkinIsKeptOnlyWhenUnlockedAdFreeOrVip() {
        // The same preferences object that freshState pointed at this test's store.
        AppPreferences prefs = AppPreferences.getInstance(host);
        ThemeColorChooserActivity chooser = openChooser();
        tapItem(chooser, 5);  // straight from the default theme
        prefs.setSkinPremium(5);  // the reward video was watched
        // With skin 5 unlocked, the next screen shows theme_bg_4 for it.
        assertEquals(R.drawable.theme_bg_4, shadowOf(screenBackground()).getCreatedFromResId());
        prefs.setSkinPremium(6);
        openChooser();  // a reward unlock holds only for the skin in use
        // After the chooser is opened again only skin 5, the skin in use, is still unlocked; skin
        // 6 lost its unlock.
        assertTrue(prefs.isSkinPremium(5));
        assertFalse(prefs.isSkinPremium(6));

        prefs.clearSkinPremium(5);
        prefs.setVipUser(true);
        // VIP alone keeps the premium skin once its reward unlock has been cleared.
        assertEquals(R.drawable.theme_bg_4, shadowOf(screenBackground()).getCreatedFromResId());
        prefs.setVipUser(false);
        prefs.setNoAdUser(true);
        // The no-ads flag alone keeps it too.
        assertEquals(R.drawable.theme_bg_4, shadowOf(screenBackground()).getCreatedFromResId());
        prefs.setNoAdUser(false);
        // Locked again: the default theme comes back.
        Drawable reverted = screenBackground();
        String key = obrelia.mp3player.utils.ThemeHelper.getThemeKey(host);
        // Config.h for the theme key is expected to be 0 once the skin is no longer allowed.
        assertEquals(0, Config.h(host, key));
        // The reverted background is a plain colour equal to Config.d for the theme key.
        assertEquals(Config.d(host, key), ((ColorDrawable) reverted).getColor());
    }
}
