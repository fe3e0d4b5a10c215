package com.obrobex.funnyad.effects.item;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * One particle: it moves with the animation fraction and draws itself.
 */
public abstract class EffectItem {

    /** fraction runs from 0 to 1 over one animation cycle. */
    public abstract void update(float fraction);

    public abstract void draw(Canvas canvas, Paint paint);
}
