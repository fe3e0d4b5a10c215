package com.obrobex.funnyad.effects.factory;

import android.graphics.Rect;

import com.obrobex.funnyad.effects.item.EffectItem;

/**
 * Makes the particles of an effect for the area they move in.
 */
public interface ItemFactory {
    EffectItem[] createBubbles(Rect containerRect);
}
