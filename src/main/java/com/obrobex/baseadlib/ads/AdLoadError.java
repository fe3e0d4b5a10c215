/*
 * Carries the text of a failed load; toString wraps that text, and the wrapped form is what BaseAd
 * writes to the event log.
 */
package com.obrobex.baseadlib.ads;

/**
 * Why an ad could not be loaded, as reported by an adapter and passed on to the listener.
 */
public class AdLoadError {
    private final String message;

    public AdLoadError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "AdLoadError{" + message + "}";
    }
}
