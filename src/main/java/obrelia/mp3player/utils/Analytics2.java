/*
 * Static helpers send analytics events to a Firebase event logger and errors to a shared event
 * tracker. Each helper runs the same context and opt-out check first. trackEvent hands off to
 * trackEventWithFlag. That method, like trackPageView, records a select-content event;
 * trackPageView uses the fixed category "PV" with the view name as the action.
 */
package obrelia.mp3player.utils;

import android.content.Context;

public class Analytics2 {
    private static Analytics2 instance = null;

    /**
     * Every tracking method here returns without sending when context is null or
     * com.obrobex.baseadlib.AdPrivacy.isOptedOut(context) returns true.
     */
    public static void trackPageView(Context context, String viewName) {
        if (context == null || com.obrobex.baseadlib.AdPrivacy.isOptedOut(context))
            return;

        com.obrobex.firebase_analytics.FirebaseEventLogger.logSelectContent(context, "PV", viewName);
    }

    public static void trackEvent(Context context, String category, String action) {
        Analytics2.trackEventWithFlag(context, category, action, false);
    }

    public static void trackEventWithFlag(Context context, String category, String action, boolean appsFlyer) {

        if (context == null || com.obrobex.baseadlib.AdPrivacy.isOptedOut(context)) {
            return;
        }

        com.obrobex.firebase_analytics.FirebaseEventLogger.logSelectContent(context, category, action);
    }

    public static void trackAction(Context context, String category, String action) {
        if (context == null || com.obrobex.baseadlib.AdPrivacy.isOptedOut(context)) {
            return;
        }

        // Logs an event named by the category with one parameter: the key "action" maps to the
        // action string, and the two arrays are paired by index.
        com.obrobex.firebase_analytics.FirebaseEventLogger.logEvent2(context, category, new String[]{"action"}, new String[]{action});
    }


    /**
     * 自定义异常
     */
    public static void logException(Context context, String exception, Throwable throwable, boolean fatal) {
        if (context == null || com.obrobex.baseadlib.AdPrivacy.isOptedOut(context)) {
            return;
        }

        // The tracker is reached through its singleton accessor and gets the context and the
        // throwable.
        com.obrobex.baseadlib.log.EventTracker.getInstance().logThrowable(context, throwable);
    }


}
