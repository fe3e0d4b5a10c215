package com.obrobex.config.model;

/**
 * The name of an ad slot, under which its remote settings (sequence, no-click area) are kept.
 */
public class AdPlacement {
    private final String name;

    public AdPlacement(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
