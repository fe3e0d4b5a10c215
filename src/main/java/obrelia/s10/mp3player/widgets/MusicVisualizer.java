/*
 * Runs a self-repeating Runnable that gives each of three bars a random height fraction every 150
 * ms and redraws; onDraw scales those fractions to the content height. Attaching and visibility
 * changes restart or stop the loop through updateAnimation, and detaching cancels it.
 */
package obrelia.s10.mp3player.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * The small bouncing bars shown beside the song that is playing. The bars move only while the
 * view is visible.
 */
public class MusicVisualizer extends View {

    private static final int BARS = 3;
    private static final long FRAME_DELAY = 150;

    private final Random random = new Random();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] heights = new float[BARS];

    private final Runnable animateBars = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < BARS; i++) {
                // Heights stay within 0.2..1.0 of the content height, so a bar never vanishes.
                heights[i] = 0.2f + random.nextFloat() * 0.8f;
            }
            invalidate();
            // Reposts itself, so the loop runs until removeCallbacks in updateAnimation or
            // onDetachedFromWindow.
            postDelayed(this, FRAME_DELAY);
        }
    };

    public MusicVisualizer(Context context) {
        this(context, null);
    }

    public MusicVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        for (int i = 0; i < BARS; i++) {
            heights[i] = 0.5f;
        }
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(animateBars);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        updateAnimation();
    }

    private void updateAnimation() {
        // Removing first keeps a second post from starting a parallel loop that would double the
        // frame rate.
        removeCallbacks(animateBars);
        // isShown needs this view and every ancestor to be visible, so the loop also stops when a
        // parent is hidden.
        if (isShown()) {
            post(animateBars);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0) {
            return;
        }
        // Bars and gaps share the width: three bars with two half-width gaps
        float barWidth = width / (BARS + (BARS - 1) * 0.5f);
        float bottom = getPaddingTop() + height;
        for (int i = 0; i < BARS; i++) {
            // For a content width of 40 the bar width is 40 / 4 = 10 and the step 15, so the bars
            // sit at 0..10, 15..25 and 30..40.
            float left = getPaddingLeft() + i * barWidth * 1.5f;
            // Bars grow upward from the content bottom.
            canvas.drawRect(left, bottom - height * heights[i], left + barWidth, bottom, paint);
        }
    }
}
