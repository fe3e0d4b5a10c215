// Stand-in for the rating-dialog library (com.rateus.lib) the app was built with; no registry
// serves it. A dialog with five stars: 4-5 stars open the app's store page, fewer stars thank the
// user; "No, thanks" and "Later" close it. The listener hears which.
package com.rateus.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Toast;

public class RateDialog {

    static final int GOOD_RATING = 4;

    private AlertDialog dialog;

    public void show(final Activity activity, final RateListener listener) {
        final RatingBar ratingBar = new RatingBar(activity);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1f);
        LinearLayout layout = new LinearLayout(activity);
        layout.setGravity(Gravity.CENTER);
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, 0);
        layout.addView(ratingBar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        final boolean[] answered = {false};
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Rate us")
                .setMessage("Enjoying the app? Tap the stars to rate it.")
                .setView(layout)
                .setPositiveButton("Rate", (d, which) -> {
                    answered[0] = true;
                    if (ratingBar.getRating() >= GOOD_RATING) {
                        openStore(activity);
                        listener.onRatedGood();
                    } else {
                        Toast.makeText(activity, "Thank you for your rating", Toast.LENGTH_SHORT).show();
                        listener.onRatedBad();
                    }
                })
                .setNeutralButton("No, thanks", (d, which) -> {
                    answered[0] = true;
                    listener.onNever();
                })
                .setNegativeButton("Later", (d, which) -> {
                    answered[0] = true;
                    listener.onLater();
                })
                .setOnDismissListener(d -> {
                    if (!answered[0])
                        listener.onLater();
                })
                .create();
        dialog.show();
    }

    static void openStore(Activity activity) {
        String pkg = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + pkg)));
        }
    }
}
