/*
 * Hosts a PlayPauseDrawable as a view. The drawable is centred in a square of the content area and
 * drawn in onDraw, and its redraw requests reach this view through the callback. The played flag
 * is stored apart from the drawable, so the icon changes only when startAnimation is called after
 * setPlayed.
 */
package obrelia.s10.mp3player.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * The now-playing play / pause button. setPlayed records the state; startAnimation morphs the icon
 * to it (pause bars while played, the play triangle otherwise).
 */
public class PlayPauseButton extends View {

    private final PlayPauseDrawable drawable = new PlayPauseDrawable();
    private boolean played;

    public PlayPauseButton(Context context) {
        this(context, null);
    }

    public PlayPauseButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayPauseButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Without this callback, the drawable's invalidateSelf during its animation would not
        // redraw the view.
        drawable.setCallback(this);
    }

    public boolean isPlayed() {
        // Returns the stored flag, which may differ from the drawn icon until startAnimation runs.
        return played;
    }

    public void setPlayed(boolean played) {
        this.played = played;
    }

    public void setColor(int color) {
        drawable.setColor(color);
    }

    /** Animates the icon to the state set with setPlayed. */
    public void startAnimation() {
        if (played) {
            drawable.setPlaying(true);
        } else {
            drawable.setPaused(true);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The drawable gets the largest centred square; for a 100x60 view without padding it is 60
        // pixels at left 20, top 0.
        int size = Math.min(w - getPaddingLeft() - getPaddingRight(), h - getPaddingTop() - getPaddingBottom());
        int left = getPaddingLeft() + (w - getPaddingLeft() - getPaddingRight() - size) / 2;
        int top = getPaddingTop() + (h - getPaddingTop() - getPaddingBottom() - size) / 2;
        drawable.setBounds(left, top, left + size, top + size);
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        // Accepting the own drawable lets its invalidations reach this view.
        return who == drawable || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawable.draw(canvas);
    }
}
