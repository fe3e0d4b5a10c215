/*
 * Helpers for ad tests. configure() writes the remote ad settings into the ad_remote_config
 * preferences. buyNoAds() runs a purchase through the subscription screen. promo() searches a view
 * tree for the house promotion's title.
 */
package obrelia.testing;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import obrelia.mp3player.R;
import obrelia.mp3player.utils.AppPreferences;
import obrelia.s10.mp3player.activities.SubscriptionActivity;

/** The remote ad configuration, the "no ads" purchase and the house ad for ad tests. */
public final class Ads {
    /** Title of the house promotion that configure() stores. */
    public static final String PROMO = "House promo";

    private Ads() {
    }

    /** Stores one house promotion and the order for a placement ("banner_sequence_AD_HOME_BANNER"). */
    public static void configure(String sequenceKey, String sequence) {
        // commit is used instead of apply so the values are stored before the code under test
        // reads them; a later call replaces both keys.
        RuntimeEnvironment.getApplication().getSharedPreferences("ad_remote_config", Context.MODE_PRIVATE).edit()
                .putString("house_ads", "[{\"title\":\"" + PROMO + "\",\"package\":\"com.example.promo\",\"url\":\"https://promo.example/\"}]")
                .putString(sequenceKey, sequence).commit();
    }

    /** Buys "no ads" on the purchase screen, the store stand-in taking the payment. */
    public static void buyNoAds() {
        Application app = RuntimeEnvironment.getApplication();
        // Switched on only around the click and idle below, and switched off again before the
        // assertion.
        BillingClient.setStandInPaying(true);
        SubscriptionActivity screen = Robolectric.buildActivity(SubscriptionActivity.class,
                new Intent(app, SubscriptionActivity.class).putExtra("extra_from", 0)).setup().get();
        screen.findViewById(R.id.btn_subscribe).performClick();
        // Idling the main looper lets the purchase's posted callbacks run before the ad-free state
        // is checked.
        ShadowLooper.idleMainLooper();
        BillingClient.setStandInPaying(false);
        assertTrue(AppPreferences.getInstance(app).isAdFreeOrVip());
    }

    /** The house promotion's title under root, null when none is shown. */
    public static View promo(View root) {
        // isShown is false when any ancestor is hidden, so titles inside hidden containers never
        // match, even though the search still walks into them.
        if (root.isShown() && root instanceof TextView && PROMO.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = promo(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
