/*
 * Sends Firebase Analytics events whose parameters are strings or longs, gated by a remote
 * analytics switch and an optional filter. The switch is read once from AdConfigUtil's JSON config
 * on the first event and cached in a static field. A non-null EventFilter can veto each event.
 * Failures while building or sending are printed, not thrown.
 */
package com.obrobex.firebase_analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obrobex.baseadlib.util.AdConfigUtil;

import org.json.JSONObject;

public class FirebaseEventLogger {

    private static EventFilter filter;
    private static Boolean analyticsEnabled;


    public static void logSelectContent(final Context context, final String contentType, final String itemId) {
        logEvent2(context, FirebaseAnalytics.Event.SELECT_CONTENT
                , new String[]{FirebaseAnalytics.Param.CONTENT_TYPE, FirebaseAnalytics.Param.ITEM_ID}
                , new String[]{contentType, itemId});
    }


    /**
     * Once cached, analyticsEnabled is not re-read, so a later change to the config takes effect
     * only in a new process.
     */
    public static void logEvent2(Context context, String event, String[] paramNames, Object[] value) {
        if (context == null) {
            return;
        }
        if (analyticsEnabled == null) {
            analyticsEnabled = isAnalyticsEnabled(context);
        }
        if (!analyticsEnabled) {
            return;
        }
        if (filter != null && !filter.isAllowed()) {
            return;
        }

        try {
            Bundle bundle = new Bundle();

            //add param
            if (paramNames != null && value != null) {
                // paramNames and value are parallel arrays; if value is shorter, the index error
                // is caught below and the whole event is dropped. Any value other than String or
                // Long, such as an Integer 5, is skipped without notice.
                for (int i = 0; i < paramNames.length; i++) {
                    if (value[i] instanceof String) {
                        bundle.putString(paramNames[i], (String) value[i]);
                    } else if (value[i] instanceof Long) {
                        bundle.putLong(paramNames[i], (Long) value[i]);
                    }
                }
            }

            FirebaseAnalytics.getInstance(context).logEvent(event, bundle);
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }


    /**
     * Returns true unless the config holds enable_FBA with a value other than 1. For example,
     * {"enable_FBA":0} gives false, while a null context, an empty config, a missing key or
     * unparsable JSON all give true.
     */
    public static boolean isAnalyticsEnabled(Context context) {
        if (context == null) {
            return true;
        }
        String config = AdConfigUtil.getAnalyticsConfig(context);
        if (!config.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(config);
                if (jsonObject.has("enable_FBA")) {
                    return jsonObject.getInt("enable_FBA") == 1;
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        return true;
    }

    public interface EventFilter {
        boolean isAllowed();
    }
}
