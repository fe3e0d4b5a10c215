/*
 * Keeps the user's opt-out choice for usage events in a private preferences file and shows the
 * dialog where that choice is made. isOptedOut reads the choice, and only the dialog's buttons
 * write it.
 */
package com.obrobex.baseadlib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.Button;

import obrelia.mp3player.R;

/**
 * The user's choice about usage events, made in the privacy policy dialog. Until the user opts
 * out, events are recorded.
 */
public class AdPrivacy {

    private static final String PREFS_NAME = "ad_privacy";
    private static final String KEY_OPTED_OUT = "opted_out";

    /**
     * This is false until a choice has been stored, so a user who never answered counts as not
     * opted out.
     */
    public static boolean isOptedOut(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(KEY_OPTED_OUT, false);
    }

    private static void setOptedOut(Context context, boolean optedOut) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean(KEY_OPTED_OUT, optedOut).apply();
    }

    /**
     * Shows the policy with the contact address; "Agree" keeps or turns usage events on, "Opt
     * out" turns them off. The buttons take the accent colour.
     */
    public static void showPrivacyPolicy(final Activity activity, String title, int accentColor, String email) {
        // Nothing is shown and nothing is stored for a missing or finishing activity.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // The button handlers write through the application context; dismissing the dialog without
        // pressing a button leaves the stored choice unchanged.
        final Context appContext = activity.getApplicationContext();
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(activity.getString(R.string.ad_privacy_message, email))
                .setPositiveButton(R.string.ad_privacy_agree, (d, which) -> setOptedOut(appContext, false))
                .setNegativeButton(R.string.ad_privacy_opt_out, (d, which) -> setOptedOut(appContext, true))
                .create();
        // The buttons exist only once the dialog is showing, so their colour is set in the show
        // listener, and each is still checked for null.
        dialog.setOnShowListener(d -> {
            Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (positive != null) {
                positive.setTextColor(accentColor);
            }
            if (negative != null) {
                negative.setTextColor(accentColor);
            }
        });
        dialog.show();
    }
}
