/*
 * Extending ArrayList makes the list order the try order. The listener is fixed at construction
 * and may be null, which BaseAd checks before every call.
 */
package com.obrobex.baseadlib.ads;

import com.obrobex.baseadlib.ads.listener.AdListener;
import com.obrobex.baseadlib.model.AdRequest;

import java.util.ArrayList;

/**
 * The ordered candidates for one ad slot together with the listener that hears the outcome. The
 * ad objects try the entries from first to last until one loads.
 */
public class AdRequestList extends ArrayList<AdRequest> {

    private final AdListener listener;

    public AdRequestList(AdListener listener) {
        this.listener = listener;
    }

    public AdListener getListener() {
        return listener;
    }
}
