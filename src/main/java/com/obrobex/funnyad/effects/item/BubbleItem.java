package com.obrobex.funnyad.effects.item;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.obrobex.funnyad.effects.BaseEffect;
import com.obrobex.funnyad.effects.DensityUtils;

import java.util.Random;

/**
 * A bubble that rises from below the area to above it once per cycle, swaying sideways.
 */
public class BubbleItem extends EffectItem {

    private static final Random random = new Random();

    private final Bitmap bitmap;
    private final Rect area;
    private final float size;
    private final float startX;
    private final float sway;
    private final float phase;
    private final RectF bounds = new RectF();

    private BubbleItem(Bitmap bitmap, Rect area, float size, float startX, float sway, float phase) {
        this.bitmap = bitmap;
        this.area = area;
        this.size = size;
        this.startX = startX;
        this.sway = sway;
        this.phase = phase;
    }

    public static BubbleItem create(Context context, BaseEffect effect, Rect area) {
        float size = DensityUtils.dpToPx(context, 20 + random.nextInt(40));
        float startX = area.left + random.nextFloat() * Math.max(1, area.width() - size);
        float sway = DensityUtils.dpToPx(context, 10 + random.nextInt(20));
        return new BubbleItem(effect.getRandomBitmap(), area, size, startX, sway, random.nextFloat());
    }

    @Override
    public void update(float fraction) {
        // Each bubble starts at its own phase, so they do not rise in one line.
        float progress = (fraction + phase) % 1f;
        float top = area.bottom - progress * (area.height() + size);
        float left = startX + (float) Math.sin(progress * Math.PI * 4) * sway;
        bounds.set(left, top, left + size, top + size);
    }

    @Override
    public void draw(Canvas canvas, Paint paint) {
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, bounds, paint);
        }
    }
}
