/*
 * Draws the text with a moving gradient shader. startHighlight builds a dim–bright–dim gradient
 * one view-width wide and runs an animator whose value shifts it. onDraw translates the gradient
 * by that value, and stopHighlight removes the shader. Only one sweep runs at a time, because
 * every start first stops the previous one, and detaching from the window stops it too.
 */
package obrelia.s10.mp3player.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * A text view whose text a band of light sweeps across once per startHighlight, from the given
 * side to the other ("slide to unlock"). The listener hears when a sweep has ended.
 */
public class HighLightTextView extends AppCompatTextView {

    public enum Side {
        LEFT, RIGHT
    }

    public interface SlideListener {
        void onSlideEnd();
    }

    private static final long SWEEP_DURATION = 1500;

    private final Matrix matrix = new Matrix();
    private LinearGradient gradient;
    private ValueAnimator animator;
    private float offset;

    public HighLightTextView(Context context) {
        this(context, null);
    }

    public HighLightTextView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public HighLightTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Sweeps the light once across the text, starting at side. */
    public void startHighlight(Side side, final SlideListener listener) {
        // Cancelling here means the previous sweep's listener never hears onSlideEnd.
        stopHighlight();
        int width = getWidth();
        if (width == 0) {
            // Not laid out yet: try once the size is known
            post(() -> {
                // If the width is still zero when the posted retry runs, the sweep is dropped
                // without calling the listener.
                if (getWidth() > 0) {
                    startHighlight(side, listener);
                }
            });
            return;
        }
        int base = getCurrentTextColor();
        // dim keeps the text colour's RGB with alpha 0x66 and bright forces full alpha, so the
        // band shows the text colour at full strength against a faded rest.
        int dim = (base & 0x00FFFFFF) | 0x66000000;
        int bright = base | 0xFF000000;
        gradient = new LinearGradient(-width, 0, 0, 0,
                new int[]{dim, bright, dim}, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
        getPaint().setShader(gradient);

        // The gradient starts at -width..0 and the offset runs over 0..2*width, so the bright
        // centre moves from -width/2 to 1.5*width. For width 300 it passes from -150 to 450, fully
        // crossing the 0..300 text. With CLAMP, text outside the band keeps the dim end colour.
        float from = side == Side.LEFT ? 0 : 2 * width;
        float to = side == Side.LEFT ? 2 * width : 0;
        animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(SWEEP_DURATION);
        animator.addUpdateListener(a -> {
            offset = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            // cancel also triggers onAnimationEnd, so this flag keeps a stopped sweep from
            // reporting an end.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled && listener != null) {
                    listener.onSlideEnd();
                }
            }
        });
        animator.start();
    }

    public void stopHighlight() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        gradient = null;
        getPaint().setShader(null);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (gradient != null) {
            // The shader is repositioned each frame through its local matrix rather than rebuilt.
            matrix.setTranslate(offset, 0);
            gradient.setLocalMatrix(matrix);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopHighlight();
        super.onDetachedFromWindow();
    }
}
