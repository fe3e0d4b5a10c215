// Stand-in for a slide-to-act widget (none served here fits the calls): a rounded track with a
// round thumb; dragging the thumb to the far end calls the finish listener once until reset().
package musicplayer.youtube.slidetoact;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SlideView extends View {

    public interface OnFinishListener {
        void onFinish();
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF track = new RectF();
    private OnFinishListener onFinishListener;
    private float offset;
    private float downX;
    private boolean dragging;
    private boolean finished;

    public SlideView(Context context) {
        this(context, null);
    }

    public SlideView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        trackPaint.setColor(0x55FFFFFF);
        thumbPaint.setColor(0xFFFFFFFF);
    }

    public void setOnFinishListener(OnFinishListener listener) {
        this.onFinishListener = listener;
    }

    /** Puts the thumb back at the start so the slide can be done again. */
    public void reset() {
        offset = 0f;
        dragging = false;
        finished = false;
        invalidate();
    }

    private float thumbSize() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    private float maxOffset() {
        return Math.max(0f, getWidth() - getPaddingLeft() - getPaddingRight() - thumbSize());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = thumbSize();
        track.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        canvas.drawRoundRect(track, size / 2f, size / 2f, trackPaint);
        float cx = getPaddingLeft() + offset + size / 2f;
        canvas.drawCircle(cx, getPaddingTop() + size / 2f, size / 2f, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || finished) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float thumbLeft = getPaddingLeft() + offset;
                dragging = event.getX() >= thumbLeft && event.getX() <= thumbLeft + thumbSize();
                downX = event.getX() - offset;
                return dragging;
            }
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    offset = Math.max(0f, Math.min(maxOffset(), event.getX() - downX));
                    invalidate();
                }
                return dragging;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging && maxOffset() > 0f && offset >= maxOffset()) {
                    finished = true;
                    dragging = false;
                    if (onFinishListener != null) {
                        onFinishListener.onFinish();
                    }
                } else {
                    dragging = false;
                    offset = 0f;
                    invalidate();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
