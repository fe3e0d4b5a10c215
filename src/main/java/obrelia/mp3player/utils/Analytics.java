/*
 * Static shortcuts that fetch the application context from AppContext on every call. Screens go
 * out as page views, and events go out as actions under the fixed category "Event".
 */
package obrelia.mp3player.utils;

/**
 * Analytics calls made where no context is at hand: they go through Analytics2 with the
 * application context.
 */
public class Analytics {

    public static void logScreen(String screenName) {
        Analytics2.trackPageView(AppContext.getInstance().getAppContext(), screenName);
    }

    public static void logEvent(String event) {
        Analytics2.trackAction(AppContext.getInstance().getAppContext(), "Event", event);
    }
}
