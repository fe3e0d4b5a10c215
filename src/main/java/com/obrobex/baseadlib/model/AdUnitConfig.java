/*
 * Holds a unit id and one Bundle of extras. getExtras returns that same Bundle every time, so
 * callers add layout ids and other settings by writing into it.
 */
package com.obrobex.baseadlib.model;

import android.os.Bundle;

/**
 * One ad unit of a network: its unit id plus the extras an adapter reads (layout ids, icon size,
 * ad-choices position, backup ids).
 */
public class AdUnitConfig {
    private final String adId;
    private final Bundle extras = new Bundle();

    public AdUnitConfig(String adId) {
        this.adId = adId;
    }

    public String getAdId() {
        return adId;
    }

    public Bundle getExtras() {
        return extras;
    }
}
