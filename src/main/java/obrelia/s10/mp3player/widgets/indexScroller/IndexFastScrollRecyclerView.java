/*
 * Keeps a cached array of sections from the adapter, refreshed whenever the adapter is set or
 * reports changes, and draws the bar, and while indexing the preview box, on top of the list.
 * Touches that start on the bar are intercepted from the children. From then on, onTouchEvent maps
 * each y to a section with sectionAt and scrollToSection moves the list there, until up or cancel
 * clears the indexing state. Everything is sized from the static density, so changing it affects
 * every instance at its next size change or draw.
 */
package obrelia.s10.mp3player.widgets.indexScroller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SectionIndexer;

import obrelia.s10.mp3player.widgets.SectionIndexer2;

/**
 * RecyclerView with an index bar along its right edge. The bar lists the sections of an adapter
 * that is a {@link SectionIndexer}; touching or dragging on a letter scrolls to the first row of
 * that section, and a preview box shows the letter (or the row's section name from a
 * {@link SectionIndexer2}) while the finger is down.
 */
public class IndexFastScrollRecyclerView extends RecyclerView {

    /**
     * Size unit of the bar in pixels (MainFragment sets it to 2dp). All bar sizes are multiples
     * of it.
     */
    public static float density = 2f;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint previewPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint previewTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF barRect = new RectF();

    /**
     * Null or empty turns the whole index off: nothing extra is drawn and touches go to the list.
     */
    private Object[] sections;
    /**
     * -1 means no section is chosen; scrollToSection sets it, and it is reset when the finger
     * lifts.
     */
    private int currentSection = -1;
    /**
     * True from a down on the bar until up or cancel; only then are moves treated as index drags
     * and the preview drawn.
     */
    private boolean indexing = false;

    public IndexFastScrollRecyclerView(Context context) {
        super(context);
        init();
    }

    public IndexFastScrollRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IndexFastScrollRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        barPaint.setColor(Color.argb(40, 0, 0, 0));
        previewPaint.setColor(Color.argb(160, 0, 0, 0));
        previewTextPaint.setColor(Color.WHITE);
        textPaint.setColor(Color.GRAY);
    }

    /**
     * Any structural change re-reads the sections, so the bar follows inserts, removals, moves and
     * full refreshes.
     */
    private final AdapterDataObserver sectionObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            refreshSections();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            refreshSections();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            refreshSections();
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            refreshSections();
        }
    };

    @Override
    public void setAdapter(Adapter adapter) {
        Adapter old = getAdapter();
        // Unregistering keeps a replaced adapter from refreshing this view's sections.
        if (old != null) {
            old.unregisterAdapterDataObserver(sectionObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(sectionObserver);
        }
        // Also runs for a null adapter, which clears the sections.
        refreshSections();
    }

    private void refreshSections() {
        Adapter adapter = getAdapter();
        // An adapter that is not a SectionIndexer yields null, turning the bar off.
        sections = adapter instanceof SectionIndexer ? ((SectionIndexer) adapter).getSections() : null;
        invalidate();
    }

    private boolean hasSections() {
        return sections != null && sections.length > 0;
    }

    private float barWidth() {
        return 10 * density;
    }

    private float barMargin() {
        return 4 * density;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The bar hugs the right edge with a margin all round. With density 2 on a 1080-pixel-wide
        // view it spans x 1052..1072 and y 8..h-8.
        barRect.set(w - barMargin() - barWidth(), barMargin(), w - barMargin(), h - barMargin());
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawing after super puts the bar and preview above the list's children.
        super.draw(canvas);
        if (!hasSections() || barRect.height() <= 0) {
            return;
        }
        canvas.drawRoundRect(barRect, 5 * density, 5 * density, barPaint);

        // Each section gets an equal slice of the bar. The text is 80% of a slice but never more
        // than 6 units, and paddingTop centres the text's ascent-to-descent height in its slice.
        float sectionHeight = barRect.height() / sections.length;
        textPaint.setTextSize(Math.min(sectionHeight * 0.8f, 6 * density));
        float paddingTop = (sectionHeight - (textPaint.descent() - textPaint.ascent())) / 2;
        for (int i = 0; i < sections.length; i++) {
            String text = String.valueOf(sections[i]);
            float x = barRect.left + (barWidth() - textPaint.measureText(text)) / 2;
            // ascent is negative, so subtracting it moves from the top of the text down to its
            // baseline; x centres each label in the bar width.
            float y = barRect.top + sectionHeight * i + paddingTop - textPaint.ascent();
            canvas.drawText(text, x, y, textPaint);
        }

        // The range check covers a held index that no longer fits after the sections were
        // refreshed.
        if (indexing && currentSection >= 0 && currentSection < sections.length) {
            String preview = previewText();
            previewTextPaint.setTextSize(25 * density);
            // A 40-unit square, 80 pixels at density 2, centred in the whole view.
            float size = 40 * density;
            float left = (getWidth() - size) / 2;
            float top = (getHeight() - size) / 2;
            RectF box = new RectF(left, top, left + size, top + size);
            canvas.drawRoundRect(box, 5 * density, 5 * density, previewPaint);
            float textWidth = previewTextPaint.measureText(preview);
            canvas.drawText(preview, left + (size - textWidth) / 2,
                    top + (size - (previewTextPaint.descent() - previewTextPaint.ascent())) / 2
                            - previewTextPaint.ascent(), previewTextPaint);
        }
    }

    /**
     * The adapter's own name for the first row of the section, if it has one, else the letter.
     */
    private String previewText() {
        Adapter adapter = getAdapter();
        if (adapter instanceof SectionIndexer2 && adapter instanceof SectionIndexer) {
            int position = ((SectionIndexer) adapter).getPositionForSection(currentSection);
            // The row is checked against the item count before asking for a name, so an
            // out-of-range position falls back to the letter.
            if (position >= 0 && position < adapter.getItemCount()) {
                String name = ((SectionIndexer2) adapter).getSectionName(position);
                if (name != null && name.length() > 0) {
                    return name;
                }
            }
        }
        return String.valueOf(sections[currentSection]);
    }

    /**
     * The section under the given y on the bar, clamped to the first and last one.
     */
    public int sectionAt(float y) {
        if (!hasSections()) {
            return -1;
        }
        // Above the bar gives the first section and at or below its bottom the last, so a drag
        // that leaves the bar keeps scrolling to the ends.
        if (y < barRect.top) {
            return 0;
        }
        if (y >= barRect.bottom) {
            return sections.length - 1;
        }
        // Example: bar top 8, height 780 and 26 sections make 30 pixels each, so y 100 gives 92 /
        // 30 = 3.07, which is section 3.
        return (int) ((y - barRect.top) / (barRect.height() / sections.length));
    }

    private boolean onBar(float x, float y) {
        // The hit area reaches one margin left of the bar and has no right limit, so the edge
        // margin strip also counts; vertically it matches the bar.
        return x >= barRect.left - barMargin() && y >= barRect.top && y <= barRect.bottom;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Claiming the down here keeps a child row from taking the touch, so the touch arrives in
        // this view's onTouchEvent.
        if (hasSections() && e.getActionMasked() == MotionEvent.ACTION_DOWN && onBar(e.getX(), e.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (!hasSections()) {
            return super.onTouchEvent(e);
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (onBar(e.getX(), e.getY())) {
                    // Set before scrolling, so the redraw from scrollToSection shows the preview.
                    indexing = true;
                    scrollToSection(sectionAt(e.getY()));
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Once indexing has started, moves are followed anywhere, since sectionAt clamps
                // y.
                if (indexing) {
                    scrollToSection(sectionAt(e.getY()));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (indexing) {
                    indexing = false;
                    // Clearing the section and redrawing removes the preview.
                    currentSection = -1;
                    invalidate();
                    return true;
                }
                break;
        }
        // Touches that did not start on the bar fall through to normal list scrolling.
        return super.onTouchEvent(e);
    }

    /**
     * Puts the first row of the section at the top of the list.
     */
    public void scrollToSection(int section) {
        Adapter adapter = getAdapter();
        // The -1 that sectionAt returns without sections is ignored here.
        if (section < 0 || !(adapter instanceof SectionIndexer)) {
            return;
        }
        // The section is stored even when it has no valid row, so the preview still shows its
        // letter.
        currentSection = section;
        int position = ((SectionIndexer) adapter).getPositionForSection(section);
        if (position >= 0) {
            LayoutManager layoutManager = getLayoutManager();
            // LinearLayoutManager with offset 0 puts the row at the very top; other layout
            // managers get plain scrollToPosition, which need not place it at the top.
            if (layoutManager instanceof LinearLayoutManager) {
                ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
            } else if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
        invalidate();
    }
}
