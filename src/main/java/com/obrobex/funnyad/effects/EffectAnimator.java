package com.obrobex.funnyad.effects;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.obrobex.funnyad.effects.factory.ItemFactory;
import com.obrobex.funnyad.effects.item.EffectItem;

/**
 * Drives one particle effect: the factory's items move with the animated fraction and are drawn
 * by ParticlesView.
 */
public class EffectAnimator extends ValueAnimator {

    private final Paint paint;
    private final EffectItem[] items;

    public EffectAnimator(ItemFactory factory, Rect area, Paint paint) {
        this.paint = paint;
        this.items = factory.createBubbles(area);
        setFloatValues(0f, 1f);
        setDuration(4000);
        addUpdateListener(animation -> {
            float fraction = animation.getAnimatedFraction();
            for (EffectItem item : items) {
                item.update(fraction);
            }
        });
    }

    public void draw(Canvas canvas) {
        for (EffectItem item : items) {
            item.draw(canvas, paint);
        }
    }
}
