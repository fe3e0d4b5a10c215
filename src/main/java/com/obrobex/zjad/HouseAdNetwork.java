/*
 * Class names of the two house-ad adapters, as strings for request lists.
 */
package com.obrobex.zjad;

/**
 * Adapter names of the maker's own (house) ads, as used in ad request lists.
 */
public class HouseAdNetwork {
    public static final String BANNER = HouseAd.class.getName();
    public static final String NATIVE = HouseAd.Native.class.getName();
}
