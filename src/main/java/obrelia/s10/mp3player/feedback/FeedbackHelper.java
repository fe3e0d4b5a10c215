/*
 * Builds a mail intent addressed to the feedback address, with the app label and version in the
 * subject and the device details in the body, then shows a chooser for it. When no app can take
 * it, a short toast appears instead.
 */
package obrelia.s10.mp3player.feedback;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import obrelia.mp3player.R;
import obrelia.mp3player.utils.MpUtils;

/**
 * Opens the user's mail app with a feedback e-mail to the app's address. The subject names the
 * app and its version, and the body starts with the device and Android version.
 */
public class FeedbackHelper {

    public static void sendFeedback(Activity activity) {
        String appName = activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
        // ACTION_SENDTO with a bare mailto uri lets only mail apps answer, while the recipient
        // goes in EXTRA_EMAIL.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{activity.getString(R.string.feedback_email)});
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.feedback_subject, appName,
                MpUtils.getVersionName(activity)));
        // Three blank lines come first so the user types above the device line.
        intent.putExtra(Intent.EXTRA_TEXT, "\n\n\n" + Build.MANUFACTURER + " " + Build.MODEL
                + ", Android " + Build.VERSION.RELEASE + "\n");
        try {
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.feedback_chooser)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.feedback_no_mail_app, Toast.LENGTH_SHORT).show();
        }
    }
}
