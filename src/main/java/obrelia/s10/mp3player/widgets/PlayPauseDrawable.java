/*
 * Keeps one progress value between 0 and 1 and draws two four-point paths whose corners are
 * interpolated from a play triangle at 0 to two pause bars at 1. setPlaying and setPaused both go
 * through animateTo, which either jumps or animates progress from its current value. Each change
 * calls invalidateSelf so the host redraws.
 */
package obrelia.s10.mp3player.widgets;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.DecelerateInterpolator;

/**
 * A play / pause icon that morphs between the two shapes. setPlaying shows the pause bars (what a
 * tap does while playing), setPaused the play triangle; either one animates when asked to.
 */
public class PlayPauseDrawable extends Drawable {

    private static final long DURATION = 250;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path leftPath = new Path();
    private final Path rightPath = new Path();
    /** 0 shows the play triangle, 1 the pause bars. */
    private float progress;
    private ValueAnimator animator;

    public PlayPauseDrawable() {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFFFFF);
    }

    public void setPlaying(boolean animate) {
        animateTo(1f, animate);
    }

    public void setPaused(boolean animate) {
        animateTo(0f, animate);
    }

    public boolean isPlaying() {
        // Exact comparison: true only after an animation has finished or after a jump, not while
        // progress is still moving toward 1.
        return progress == 1f;
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidateSelf();
    }

    private void animateTo(float target, boolean animate) {
        if (animator != null) {
            // A cancelled animator leaves progress where it was and the new one starts from there,
            // so reversing mid-morph continues smoothly instead of jumping.
            animator.cancel();
            animator = null;
        }
        if (!animate) {
            progress = target;
            invalidateSelf();
            return;
        }
        animator = ValueAnimator.ofFloat(progress, target);
        animator.setDuration(DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(a -> {
            progress = (float) a.getAnimatedValue();
            invalidateSelf();
        });
        animator.start();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float size = Math.min(bounds.width(), bounds.height());
        if (size <= 0) {
            return;
        }
        // The icon is drawn in the largest square centred in the bounds.
        float left = bounds.exactCenterX() - size / 2f;
        float top = bounds.exactCenterY() - size / 2f;

        // Pause: two bars. Play: the same two halves of a triangle pointing right.
        float barWidth = size * 0.28f;
        // At progress 1 with size 100, the gap is 16 and the bars span x 14..42 and 58..86 at full
        // height; at progress 0 the gap is 0.
        float gap = size * 0.16f * progress;
        // The triangle (0.2,0) (0.9,0.5) (0.2,1) is cut at x = 0.55 into the two pieces that
        // become the bars.
        float leftX0 = lerp(size * 0.2f, size * 0.5f - gap / 2f - barWidth, progress);
        float leftX1 = lerp(size * 0.55f, size * 0.5f - gap / 2f, progress);
        float tipTop = lerp(size * 0.25f, 0f, progress);
        float tipBottom = lerp(size * 0.75f, size, progress);
        // rewind clears the path but keeps its storage, so the two fields are reused every frame
        // without new allocations.
        leftPath.rewind();
        leftPath.moveTo(left + leftX0, top);
        leftPath.lineTo(left + leftX1, top + tipTop);
        leftPath.lineTo(left + leftX1, top + tipBottom);
        leftPath.lineTo(left + leftX0, top + size);
        leftPath.close();

        float rightX0 = lerp(size * 0.55f, size * 0.5f + gap / 2f, progress);
        float rightX1 = lerp(size * 0.9f, size * 0.5f + gap / 2f + barWidth, progress);
        // At progress 0, endTop and endBottom are both 0.5, so the right piece's two outer corners
        // meet at the tip (0.9, 0.5) and it is really a triangle; at 1 it is a rectangle.
        float endTop = lerp(size * 0.5f, 0f, progress);
        float endBottom = lerp(size * 0.5f, size, progress);
        rightPath.rewind();
        rightPath.moveTo(left + rightX0, top + tipTop);
        rightPath.lineTo(left + rightX1, top + endTop);
        rightPath.lineTo(left + rightX1, top + endBottom);
        rightPath.lineTo(left + rightX0, top + tipBottom);
        rightPath.close();

        canvas.drawPath(leftPath, paint);
        canvas.drawPath(rightPath, paint);
    }

    private static float lerp(float from, float to, float t) {
        // t = 0 gives from and t = 1 gives to; for example lerp(20, 14, 0.5) = 17.
        return from + (to - from) * t;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the icon leaves the rest of its bounds uncovered.
        return PixelFormat.TRANSLUCENT;
    }
}
