/*
 * Immutable entry of an AdRequestList. BaseAd creates the adapter from adapterName by reflection
 * and passes the whole entry to that adapter's loadAd.
 */
package com.obrobex.baseadlib.model;

/**
 * One candidate in an ad request list: the adapter that loads it (a class name given by the
 * network classes), a type tag ("h", "r" or "n") used by the ordering rules, and the unit to load.
 */
public class AdRequest {
    private final String adapterName;
    private final String type;
    private final AdUnitConfig adUnitConfig;

    public AdRequest(String adapterName, String type, AdUnitConfig adUnitConfig) {
        this.adapterName = adapterName;
        this.type = type;
        this.adUnitConfig = adUnitConfig;
    }

    public String getAdapterName() {
        return adapterName;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the unit config; adapters read its id and extras through this accessor.
     */
    public AdUnitConfig getAdPlacement() {
        return adUnitConfig;
    }
}
