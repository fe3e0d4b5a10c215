/*
 * Singleton front for the remote on/off switch; every call reads the stored value again, so a
 * newly stored value is seen on the next call.
 */
package com.obrobex.baseadlib.config;

import android.content.Context;

import com.obrobex.baseadlib.util.AdConfigUtil;

/**
 * Whether the ad library is switched on by the remote configuration.
 */
public class AdConfig {

    private static final AdConfig instance = new AdConfig();

    private AdConfig() {
    }

    public static AdConfig getInstance() {
        return instance;
    }

    public boolean isEnabled(Context context) {
        return AdConfigUtil.isAdEnabled(context);
    }
}
