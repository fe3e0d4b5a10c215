/*
 * Maps one integer progress between 0 and max to an angle on a fixed arc. onDraw turns progress
 * into a sweep and a thumb position, and touches turn an angle around the view centre back into
 * progress. Both setProgress and touches go through updateProgress, which clamps the value,
 * notifies the listener and redraws.
 */
package obrelia.s10.mp3player.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round seek bar: a 270° track open at the bottom, the progress drawn over it from the lower
 * left, and a thumb at the progress end. Dragging around the centre sets the progress.
 */
public class SeekArc extends View {
    /**
     * Canvas angles count clockwise from 3 o'clock, so 135 is the lower left and the 270-degree
     * sweep ends at 45, the lower right, leaving a 90-degree gap at the bottom.
     */
    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    public interface OnSeekArcChangeListener {
        void onProgressChanged(SeekArc seekArc, int progress, boolean fromUser);

        void onStartTrackingTouch(SeekArc seekArc);

        void onStopTrackingTouch(SeekArc seekArc);
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private final Drawable thumb = new ShapeDrawable(new OvalShape());
    private int max = 100;
    private int progress;
    private OnSeekArcChangeListener listener;

    public SeekArc(Context context) {
        this(context, null);
    }

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(4 * density);
        trackPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(4 * density);
        progressPaint.setColor(Color.CYAN);
        ((ShapeDrawable) thumb).getPaint().setColor(Color.WHITE);
        int size = (int) (16 * density);
        thumb.setBounds(0, 0, size, size);
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        this.listener = listener;
    }

    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    public Drawable getThumb() {
        return thumb;
    }

    public void setMax(int max) {
        // max is kept at least 1 so the divisions in onDraw and updateFromTouch never divide by
        // zero. The current progress is then re-clamped to the new max, and the listener hears it
        // with fromUser false.
        this.max = Math.max(1, max);
        setProgress(progress);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    private void updateProgress(int value, boolean fromUser) {
        // The listener is called on every update, even when the clamped value equals the old one.
        progress = Math.max(0, Math.min(max, value));
        if (listener != null) {
            listener.onProgressChanged(this, progress, fromUser);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The arc is inset by one thumb width on each side so the thumb drawn on it stays inside
        // the view.
        float inset = thumb.getBounds().width();
        float side = Math.min(getWidth(), getHeight()) - 2 * inset;
        float left = (getWidth() - side) / 2f;
        float top = (getHeight() - side) / 2f;
        arcRect.set(left, top, left + side, top + side);
        // For a 200x200 view at density 2, the thumb is 32, side 136 and left 32. Progress 50 of
        // 100 gives sweep 135 and angle 270, so the thumb is centred at (100, 32), the top of the
        // arc.
        float sweep = SWEEP_ANGLE * progress / max;
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE, false, trackPaint);
        canvas.drawArc(arcRect, START_ANGLE, sweep, false, progressPaint);
        double angle = Math.toRadians(START_ANGLE + sweep);
        float x = arcRect.centerX() + (float) (side / 2 * Math.cos(angle));
        float y = arcRect.centerY() + (float) (side / 2 * Math.sin(angle));
        canvas.save();
        // Thumb bounds start at 0,0, so the canvas is moved to put the thumb's centre on the arc
        // point.
        canvas.translate(x - thumb.getBounds().width() / 2f, y - thumb.getBounds().height() / 2f);
        thumb.draw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) listener.onStartTrackingTouch(this);
                updateFromTouch(event);
                // Returning true on down is what makes the view receive the following move and up
                // events.
                return true;
            case MotionEvent.ACTION_MOVE:
                updateFromTouch(event);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) listener.onStopTrackingTouch(this);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void updateFromTouch(MotionEvent event) {
        double degrees = Math.toDegrees(Math.atan2(event.getY() - getHeight() / 2f, event.getX() - getWidth() / 2f));
        // atan2 gives -180..180 degrees, and adding 720 before the modulo keeps the result in
        // 0..360. A touch straight above the centre gives -90, so fromStart is 135 and progress 50
        // of 100.
        double fromStart = (degrees - START_ANGLE + 720) % 360;
        // Straight below the centre, fromStart is 315, which is 45 past the end; 45 is not less
        // than 45, so it maps to 0. Down and slightly right of centre gives 305, which maps to the
        // full sweep.
        if (fromStart > SWEEP_ANGLE) {
            // In the gap at the bottom: the nearer end wins.
            fromStart = fromStart - SWEEP_ANGLE < (360 - SWEEP_ANGLE) / 2 ? SWEEP_ANGLE : 0;
        }
        // Rounding, not truncation, so a touch just short of a step lands on the nearer value.
        updateProgress((int) Math.round(fromStart / SWEEP_ANGLE * max), true);
    }
}
