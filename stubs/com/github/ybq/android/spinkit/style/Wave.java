// Stand-in for SpinKit's Wave style (not served here): five bars stretching in turn.
package com.github.ybq.android.spinkit.style;

import android.graphics.Canvas;
import android.graphics.Rect;

import com.github.ybq.android.spinkit.sprite.Sprite;

public class Wave extends Sprite {

    private static final int BARS = 5;

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float barWidth = b.width() / (BARS * 2f - 1f);
        float p = phase(1200);
        for (int i = 0; i < BARS; i++) {
            float local = (p + 1f - i * 0.1f) % 1f;
            float scale = local < 0.2f ? 0.4f + 3f * local : (local < 0.4f ? 1f - 3f * (local - 0.2f) : 0.4f);
            float h = b.height() * scale;
            float left = b.left + i * 2 * barWidth;
            float top = b.exactCenterY() - h / 2f;
            canvas.drawRect(left, top, left + barWidth, top + h, paint);
        }
    }
}
