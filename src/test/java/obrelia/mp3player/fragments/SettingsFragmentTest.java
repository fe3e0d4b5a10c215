/*
 * Opens settings as the app does: NavigationHelper.openSettings runs on a plain activity, and the
 * intent it records is captured. Three preferences are then checked. Choosing a language restarts
 * settings in that locale. Feedback starts a chooser wrapping a mail intent that carries the
 * version and device details. The rating dialog records an answer for its neutral button but not
 * for its negative one. Each test constructs AppPreferences on the application first, and
 * fragmentOf reads the settings fragment from fragment_container.
 */
package obrelia.mp3player.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.Preference;
import android.support.v7.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import obrelia.mp3player.R;
import obrelia.mp3player.utils.AppPreferences;
import obrelia.mp3player.utils.NavigationHelper;
import obrelia.s10.mp3player.activities.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private static SettingsFragment fragmentOf(SettingsActivity activity) {
        // Returns null when the container holds no fragment. It throws a ClassCastException when
        // the fragment there is of another type.
        return (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void choosingALanguageRestartsSettingsInIt() {
        new AppPreferences(RuntimeEnvironment.getApplication());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NavigationHelper.openSettings(host);
        // The intent that openSettings recorded on host is built into a real SettingsActivity.
        Intent intent = shadowOf(host).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();

        fragmentOf(settings).findPreference("setting_language").performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.getRecyclerView();
        // Scrolling to position 6 and idling binds that row's view holder, so the next line finds
        // it.
        list.scrollToPosition(6);
        ShadowLooper.idleMainLooper();
        list.findViewHolderForAdapterPosition(6).itemView.performClick();  // "Deutsch"
        ShadowLooper.idleMainLooper();
        // The choice must finish settings, and the restart is the next activity it started.
        assertTrue(settings.isFinishing());

        Intent restart = shadowOf(settings).getNextStartedActivity();
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, restart).setup().get();
        // The rebuilt activity's resources carry the "de" locale, and the language preference's
        // summary and title are then read in it.
        assertEquals("de", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
        Preference language = fragmentOf(again).findPreference("setting_language");
        assertEquals("Deutsch", language.getSummary());
        assertEquals("Sprache", language.getTitle().toString());
    }

    @Test
    public void feedbackOpensAMailToTheAppsAddressWithVersionAndDevice() {
        new AppPreferences(RuntimeEnvironment.getApplication());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NavigationHelper.openSettings(host);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        // Compared with a fixed "1.0", which the mail subject below also carries.
        assertEquals("1.0", fragmentOf(settings).findPreference("version").getSummary());

        // The user taps "Feedback".
        fragmentOf(settings).findPreference("feedback").performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        // The mail intent is wrapped in a chooser. The action and title are read from the outer
        // intent, and the mail from its EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send feedback", chooser.getStringExtra(Intent.EXTRA_TITLE));

        // The chooser offers a mail to the feedback address, naming the app, its version and the device.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The data is a bare mailto: URI, so the recipient is taken from EXTRA_EMAIL.
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{"feedback@app.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Feedback on MP3 Player 1.0", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is three newlines and then a device line. That line is built from Build fields
        // at run time, so it matches whatever the test environment reports.
        assertEquals("\n\n\n" + Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE + "\n",
                mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateUsOpensTheRatingDialogAndKeepsWhetherTheUserAnswered() {
        AppPreferences preferences = new AppPreferences(RuntimeEnvironment.getApplication());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        NavigationHelper.openSettings(host);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();

        // "Later" leaves the user as not having rated; "No, thanks" counts as an answer.
        fragmentOf(settings).findPreference("rateUs").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets the dialog's click handling finish before the flag is read.
        ShadowLooper.idleMainLooper();
        assertFalse(preferences.hasRatedUs());
        fragmentOf(settings).findPreference("rateUs").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        // Read through the preferences object made at the start, after the neutral button.
        assertTrue(preferences.hasRatedUs());
    }
}
