package obrelia.s10.mp3player.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import obrelia.mp3player.R;
import obrelia.mp3player.utils.AppPreferences;
import obrelia.mp3player.utils.NavigationHelper;
import obrelia.s10.mp3player.model.ThemeHelper;

@RunWith(RobolectricTestRunner.class)
public class ThemeColorChooserActivityTest {

    private Activity host;

    @Before
    public void freshState() {
        // AppPreferences and the theme getters are process-wide: point them at this test's store.
        new AppPreferences(RuntimeEnvironment.getApplication());
        ThemeHelper.resetCache();
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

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
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    private Drawable screenBackground() {
        NavigationHelper.openSettings(host);
        Intent intent = shadowOf(host).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        return screen.getWindow().getDecorView().getBackground();
    }

    @Test
    public void choosingBackgroundThenColourRethemesScreens() {
        ThemeColorChooserActivity chooser = openChooser();
        tapItem(chooser, 2);
        assertEquals(R.drawable.theme_bg_1, shadowOf(screenBackground()).getCreatedFromResId());

        int red = 0xFFF44336;
        tapItem(chooser, red);
        assertEquals(red, ((ColorDrawable) screenBackground()).getColor());
    }
}
