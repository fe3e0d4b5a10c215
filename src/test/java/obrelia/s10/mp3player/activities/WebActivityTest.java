/*
 * Follows the subscription screen's detail link into WebActivity, checking that its web view loads
 * the URL passed under "Extra_URL" and that the URL uses https. A second WebActivity started with
 * no URL extra must finish at once.
 */
package obrelia.s10.mp3player.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import obrelia.mp3player.R;
import obrelia.mp3player.utils.AppPreferences;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

    @Test
    public void subscriptionDetailOpensThePageAndNoUrlClosesIt() {
        // Points AppPreferences at this run's application before the subscription screen reads it.
        new AppPreferences(RuntimeEnvironment.getApplication());
        Intent from = new Intent(RuntimeEnvironment.getApplication(), SubscriptionActivity.class)
                .putExtra("extra_from", 0);
        SubscriptionActivity subscription = Robolectric.buildActivity(SubscriptionActivity.class, from).setup().get();
        subscription.findViewById(R.id.subscription_detail).performClick();
        // The click only records an intent; WebActivity is built from it below.
        Intent open = shadowOf(subscription).getNextStartedActivity();

        WebActivity web = Robolectric.buildActivity(WebActivity.class, open).setup().get();
        WebView page = web.findViewById(R.id.web_view);
        // Robolectric's WebView does not fetch pages; the test only compares the URL handed to it.
        assertEquals(open.getStringExtra("Extra_URL"), shadowOf(page).getLastLoadedUrl());
        assertTrue(open.getStringExtra("Extra_URL").startsWith("https://"));

        WebActivity noUrl = Robolectric.buildActivity(WebActivity.class,
                new Intent(subscription, WebActivity.class)).setup().get();
        // Nothing can be shown without a URL, so the activity is expected to finish during setup.
        assertTrue(noUrl.isFinishing());
    }
}
