/*
 * Opens the subscription screen with two products registered on BillingClient, one "subs" and one
 * "inapp", and checks how their prices are shown. Clicking both buy buttons while purchases are
 * cancelled leaves AppPreferences untouched and the screen open. A paid premium purchase then sets
 * the VIP flag but not the no-ads flag and finishes the screen.
 */
package obrelia.s10.mp3player.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import obrelia.mp3player.R;
import obrelia.mp3player.utils.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionActivityTest {

    @Test
    public void listsBothProductsAndAnUnpaidUserStaysUnpaid() {
        Application app = RuntimeEnvironment.getApplication();
        // The prices reach the screen as strings; "1.49" with "EUR" becomes "1.49 EUR per month"
        // in the subscription text.
        BillingClient.addStandInProduct(new SkuDetails("obrelia.s10.mp3player.no_ads", "subs", "1.49", "EUR"));
        BillingClient.addStandInProduct(new SkuDetails("obrelia.s10.mp3player.premium", "inapp", "9.99", "EUR"));
        // Opened from the settings, as SettingsFragment opens it.
        SubscriptionActivity screen = Robolectric.buildActivity(SubscriptionActivity.class,
                new Intent(app, SubscriptionActivity.class).putExtra("extra_from", 0)).setup().get();
        // Billing replies are posted to the main looper; idling runs them before the price texts
        // are read.
        ShadowLooper.idleMainLooper();
        assertEquals("1.49 EUR per month", ((TextView) screen.findViewById(R.id.subscription_price)).getText().toString());
        assertEquals("One-time purchase 9.99 EUR", ((TextView) screen.findViewById(R.id.btn_premium)).getText().toString());

        // The store stand-in cancels both purchases: nothing changes.
        screen.findViewById(R.id.btn_subscribe).performClick();
        screen.findViewById(R.id.btn_premium).performClick();
        ShadowLooper.idleMainLooper();
        // Neither flag may be set by a cancelled purchase.
        assertFalse(AppPreferences.getInstance(app).isAdFreeOrVip());
        assertFalse(screen.isFinishing());

        // A paid premium makes the user VIP and closes the screen.
        BillingClient.setStandInPaying(true);
        screen.findViewById(R.id.btn_premium).performClick();
        ShadowLooper.idleMainLooper();
        BillingClient.setStandInPaying(false);
        assertTrue(AppPreferences.getInstance(app).isVipUser());
        // A premium purchase must not also set the no-ads flag.
        assertFalse(AppPreferences.getInstance(app).isNoAdUser());
        assertTrue(screen.isFinishing());
    }
}
