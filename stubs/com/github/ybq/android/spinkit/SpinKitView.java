// Stand-in for SpinKit's loading view (com.github.ybq:Android-SpinKit, not served here): an
// indeterminate ProgressBar drawing the Wave animation.
package com.github.ybq.android.spinkit;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.github.ybq.android.spinkit.sprite.Sprite;
import com.github.ybq.android.spinkit.style.Wave;

public class SpinKitView extends ProgressBar {

    private Sprite sprite;

    public SpinKitView(Context context) {
        this(context, null);
    }

    public SpinKitView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Always draws Wave; unlike the library, the SpinKit style and color attributes in attrs are
     * never read.
     */
    public SpinKitView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setIndeterminate(true);
        setIndeterminateDrawable(new Wave());
    }

    public void setIndeterminateDrawable(Sprite d) {
        super.setIndeterminateDrawable(d);
        sprite = d;
        if (getVisibility() == VISIBLE) {
            sprite.start();
        }
    }

    public Sprite getIndeterminateDrawable() {
        return sprite;
    }

    public void setColor(int color) {
        if (sprite != null) {
            sprite.setColor(color);
        }
    }
}
