/*
 * Checks that tapping "remove_ads" in settings opens the subscription screen and logs one
 * select_content event. It then checks that after the user opts out through the privacy policy
 * dialog, the same tap still opens the screen but logs nothing. The settings screen is built from
 * the intent that NavigationHelper.openSettings starts, and its preference fragment is found in
 * R.id.fragment_container.
 */
package obrelia.mp3player.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import obrelia.mp3player.R;
import obrelia.s10.mp3player.activities.SettingsActivity;
import obrelia.s10.mp3player.activities.SubscriptionActivity;

@RunWith(RobolectricTestRunner.class)
public class Analytics2Test {

    @Test
    public void eventsAreRecordedUntilTheUserOptsOut() {
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NavigationHelper.openSettings(host);
        // The host activity only starts the intent, so the settings screen is built from that
        // intent by hand.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                settings.getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        // Counting first means events logged during startup don't affect the checks, and the new
        // event is expected at index before.
        int before = analytics.getLoggedEvents().size();
        fragment.findPreference("remove_ads").performClick();
        Intent opened = shadowOf(settings).getNextStartedActivity();
        assertEquals(SubscriptionActivity.class.getName(), opened.getComponent().getClassName());
        List<FirebaseAnalytics.LoggedEvent> events = analytics.getLoggedEvents();
        assertEquals(before + 1, events.size());
        FirebaseAnalytics.LoggedEvent event = events.get(before);
        assertEquals("select_content", event.name);
        assertEquals("付费订阅", event.params.getString("content_type"));
        // Both params are compared with fixed strings exactly as written.
        assertEquals("入口/设置", event.params.getString("item_id"));

        // "Opt out" in the privacy policy stops the events.
        fragment.findPreference("privacy_policy").performClick();
        // Idling the main looper runs the click's posted work, so the dialog exists before
        // getLatestDialog is read.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        fragment.findPreference("remove_ads").performClick();
        assertEquals(SubscriptionActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // The count is still before + 1, so the second tap logged nothing.
        assertEquals(before + 1, analytics.getLoggedEvents().size());
    }
}
