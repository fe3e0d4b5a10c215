/*
 * Checks that a premium skin is unlocked only when a reward video is played to its end.
 * watchVideo() follows the user's path: it opens the theme chooser from a plain host activity,
 * finds SKIN in the chooser's adapter, taps its row and then "watch video". It then runs
 * RewardAdActivity until the activity finishes on its own. Before each call the test sets switches
 * on the ad SDK classes to choose that run's outcome. The unlock is kept in AppPreferences across
 * calls, so it is cleared between the two successful runs.
 */
package obrelia.s10.mp3player.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.facebook.ads.AdSettings;
import com.google.android.gms.ads.MobileAds;
import com.my.target.common.MyTargetManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import obrelia.mp3player.R;
import obrelia.mp3player.utils.AppPreferences;
import obrelia.mp3player.utils.NavigationHelper;
import obrelia.testing.TestLibrary;

@RunWith(RobolectricTestRunner.class)
public class RewardAdActivityTest {

    private static final int SKIN = 5;  // a premium background skin

    /** Picks the premium skin in the skin chooser, taps "watch video" and runs the video screen to its end. */
    private static void watchVideo() {
        // A bare activity is enough to call openThemeChooser; the intent it starts is handed to
        // the chooser.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NavigationHelper.openThemeChooser(host);
        ThemeColorChooserActivity chooser = Robolectric.buildActivity(ThemeColorChooserActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        RecyclerView list = chooser.findViewById(R.id.rv_color_list);
        TestLibrary.waitFor(() -> list.getAdapter() != null);
        // The raw cast reads the adapter's items as pairs whose first value is the skin id
        // compared with SKIN.
        List<Pair<Integer, ?>> items = (List) chooser.mAdapter.getColors();
        int position = 0;
        while (items.get(position).first != SKIN) position++;
        // A RecyclerView only has a view holder for positions it has laid out, so the row is
        // scrolled in before it is looked up.
        list.scrollToPosition(position);
        final int at = position;
        TestLibrary.waitFor(() -> list.findViewHolderForAdapterPosition(at) != null);
        list.findViewHolderForAdapterPosition(at).itemView.performClick();
        // The purchase layout showing means the chosen skin is still locked and offers a way to
        // unlock it.
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.purchase_layout).getVisibility());

        chooser.findViewById(R.id.watch_reward_video).performClick();
        Intent intent = shadowOf(chooser).getNextStartedActivity();
        assertEquals(RewardAdActivity.class.getName(), intent.getComponent().getClassName());
        RewardAdActivity video = Robolectric.buildActivity(RewardAdActivity.class, intent).setup().get();
        // Whatever the video screen records happens before it finishes, so the unlock checks below
        // can follow straight after this wait.
        TestLibrary.waitFor(video::isFinishing);
    }

    @Test
    public void videoUnlocksTheSkinOnlyWhenPlayedToItsEnd() {
        AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());

        // Closed early: still locked.
        MobileAds.setStandInVideoSkipped(true);
        watchVideo();
        assertFalse(prefs.isSkinPremium(SKIN));

        // No network has a video: still locked.
        MobileAds.setStandInVideoSkipped(false);
        // All three networks are set to fail, so no run of the video screen can reach the end of a
        // video.
        MobileAds.setStandInFailure(true);
        AdSettings.setStandInFailure(true);
        MyTargetManager.setStandInFailure(true);
        watchVideo();
        assertFalse(prefs.isSkinPremium(SKIN));

        // Played to its end: unlocked, by the first network (AdMob) or, when that has none, by
        // Audience Network (which fills only where the Facebook app is installed).
        AdSettings.setStandInFailure(false);
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // The package is installed in the package manager the app queries.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(facebook);
        watchVideo();
        assertTrue(prefs.isSkinPremium(SKIN));
        // Cleared so the next run must unlock the skin again, rather than the assertion passing on
        // the earlier unlock.
        prefs.clearSkinPremium(SKIN);
        MobileAds.setStandInFailure(false);
        watchVideo();
        assertTrue(prefs.isSkinPremium(SKIN));
    }
}
