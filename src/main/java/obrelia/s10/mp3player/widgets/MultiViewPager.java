/*
 * Turns a ViewPager into a carousel. Side padding sized from the width narrows each page, and
 * turning off clipping lets the neighbouring pages draw inside that padding.
 */
package obrelia.s10.mp3player.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager that shows the neighbouring pages at its sides: each page takes the middle part of
 * the pager and the pages left and right of it peek in.
 */
public class MultiViewPager extends ViewPager {

    /**
     * Share of the pager's width left free on each side of the current page.
     */
    private static final float SIDE_FRACTION = 0.15f;

    public MultiViewPager(Context context) {
        super(context);
        init();
    }

    public MultiViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setClipToPadding(false);
        setClipChildren(false);
        // Keeping two pages on each side means the peeking neighbours are already created.
        setOffscreenPageLimit(2);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // For w = 1000 the padding is 150 on each side and the page margin 37. Both are set before
        // super, so its size handling sees the new values.
        int side = (int) (w * SIDE_FRACTION);
        setPadding(side, getPaddingTop(), side, getPaddingBottom());
        setPageMargin(side / 4);
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
