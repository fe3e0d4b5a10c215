package com.obrobex.funnyad.effects;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws particle effects over whatever lies beneath it.
 */
public class ParticlesView extends View {

    private volatile List<EffectAnimator> effects = new ArrayList<>();
    private final ValueAnimator.AnimatorUpdateListener redraw = animation -> invalidate();

    public ParticlesView(Context context) {
        super(context);
    }

    public ParticlesView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** May be called from any thread; start() then runs them on the view's thread. */
    public void setEffects(List<EffectAnimator> effects) {
        this.effects = effects == null ? new ArrayList<>() : effects;
    }

    public void start() {
        for (EffectAnimator effect : effects) {
            effect.addUpdateListener(redraw);
            effect.start();
        }
    }

    public void stop() {
        for (EffectAnimator effect : effects) {
            effect.removeUpdateListener(redraw);
            effect.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (EffectAnimator effect : effects) {
            effect.draw(canvas);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }
}
