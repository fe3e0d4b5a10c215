/*
 * Reorders RecyclerView rows by dragging, tracked with state that lives across touch events and
 * drawing. On ACTION_DOWN over a visible handle, onInterceptTouchEvent captures the row as a
 * bitmap and records the dragged position, and RecyclerView then sends the rest of the gesture to
 * onTouchEvent. Each move updates the finger position, scrolls near the list's ends and redraws;
 * onDrawOver hides the original row and paints the copy. On release, finishDrag resets all state
 * and reports the positions, and the listener has to move the adapter data itself.
 */
package obrelia.s10.mp3player.widgets;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

/**
 * Drag-to-reorder for a RecyclerView. A drag starts when a row is touched on its handle (the view
 * with the drag handle id); the row follows the finger as a floating copy, the list scrolls when
 * the finger nears its top or bottom, and on release the listener hears the row's old and new
 * adapter positions. Add it to the RecyclerView as item decoration, item touch listener and (its
 * getScrollListener) scroll listener.
 */
public class DragReorderCallback extends RecyclerView.ItemDecoration implements RecyclerView.OnItemTouchListener {

    /**
     * Called only on a real drop whose target differs from the start position; both values are
     * adapter positions.
     */
    public interface OnItemMovedListener {
        void onItemMoved(int fromPosition, int toPosition);
    }

    /** Part of the list height, at either end, where a drag scrolls the list. */
    private static final float AUTO_SCROLL_ZONE = 0.1f;
    /**
     * Pixels scrolled for each move event inside the scroll zone.
     */
    private static final int AUTO_SCROLL_STEP = 16;

    /**
     * NO_ID makes the whole row act as the handle.
     */
    private int dragHandleId = View.NO_ID;
    private OnItemMovedListener onItemMovedListener;

    private RecyclerView recyclerView;
    /**
     * NO_POSITION means no drag is running; every other field only matters while this holds a
     * position.
     */
    private int draggedPosition = RecyclerView.NO_POSITION;
    private Bitmap floatingBitmap;
    private int floatingLeft;
    /**
     * The distance from the row's top to the first touch, so the copy stays under the same grab
     * point. Example: row top 200, touch at 230 gives an offset of 30, and a finger at 400 draws
     * the copy at 370.
     */
    private int fingerOffset;
    private int fingerY;
    /**
     * The child currently made transparent; it is tracked so its alpha can be restored when
     * another view takes the dragged position.
     */
    private View hiddenView;
    private final Paint floatingPaint = new Paint();

    /**
     * Scrolling moves rows without any touch event, so a redraw is forced to hide the right child
     * and keep the copy in place.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (isDragging()) {
                recyclerView.invalidate();
            }
        }
    };

    public DragReorderCallback() {
        // The floating copy is drawn slightly translucent.
        floatingPaint.setAlpha(0xDD);
    }

    public void setDragHandleId(int dragHandleId) {
        this.dragHandleId = dragHandleId;
    }

    public void setOnItemMovedListener(OnItemMovedListener listener) {
        this.onItemMovedListener = listener;
    }

    public RecyclerView.OnScrollListener getScrollListener() {
        return scrollListener;
    }

    private boolean isDragging() {
        return draggedPosition != RecyclerView.NO_POSITION;
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        // Once a drag is running, every event is intercepted so that the rest of the gesture goes
        // to onTouchEvent; other events never start a drag.
        if (e.getActionMasked() != MotionEvent.ACTION_DOWN || isDragging()) {
            return isDragging();
        }
        View row = rv.findChildViewUnder(e.getX(), e.getY());
        if (row == null) {
            return false;
        }
        View handle = dragHandleId == View.NO_ID ? row : row.findViewById(dragHandleId);
        // The touch has to land inside the visible handle itself, not just anywhere on its row.
        if (handle == null || handle.getVisibility() != View.VISIBLE || !isTouchOn(rv, handle, e)) {
            return false;
        }
        int position = rv.getChildAdapterPosition(row);
        // A zero-sized row cannot be turned into a bitmap, because createBitmap rejects a width or
        // height of zero.
        if (position == RecyclerView.NO_POSITION || row.getWidth() == 0 || row.getHeight() == 0) {
            return false;
        }
        startDrag(rv, row, position, (int) e.getY());
        return true;
    }

    /**
     * The handle's drawing rectangle is moved into RecyclerView coordinates, which are the
     * coordinates the event's x and y use.
     */
    private boolean isTouchOn(RecyclerView rv, View view, MotionEvent e) {
        Rect rect = new Rect();
        view.getDrawingRect(rect);
        rv.offsetDescendantRectToMyCoords(view, rect);
        return rect.contains((int) e.getX(), (int) e.getY());
    }

    private void startDrag(RecyclerView rv, View row, int position, int y) {
        recyclerView = rv;
        draggedPosition = position;
        // The snapshot is taken now, so rebinding that view later does not change the floating
        // copy.
        floatingBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(floatingBitmap));
        floatingLeft = row.getLeft();
        fingerOffset = y - row.getTop();
        fingerY = y;
        // Keeps enclosing scrolling parents from taking over the gesture while the row is dragged.
        rv.getParent().requestDisallowInterceptTouchEvent(true);
        rv.invalidate();
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        if (!isDragging()) {
            return;
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                fingerY = (int) e.getY();
                autoScroll(rv);
                rv.invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // The release point decides the drop target.
                fingerY = (int) e.getY();
                finishDrag(rv, true);
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture drops nothing and the listener is not called.
                finishDrag(rv, false);
                break;
            default:
        }
    }

    private void autoScroll(RecyclerView rv) {
        // Example: a list 1000 pixels high has a 100-pixel zone, so a finger above 100 scrolls up
        // and one below 900 scrolls down, 16 pixels per move.
        int zone = (int) (rv.getHeight() * AUTO_SCROLL_ZONE);
        if (fingerY < zone) {
            rv.scrollBy(0, -AUTO_SCROLL_STEP);
        } else if (fingerY > rv.getHeight() - zone) {
            rv.scrollBy(0, AUTO_SCROLL_STEP);
        }
    }

    /** Adapter position under the middle of the floating row. */
    private int targetPosition(RecyclerView rv) {
        // Example: finger 400, offset 30, bitmap height 120 gives 370 + 60 = 430.
        int middle = fingerY - fingerOffset + floatingBitmap.getHeight() / 2;
        View under = rv.findChildViewUnder(rv.getWidth() / 2f, middle);
        // No row sits under the middle point: it lies above the first child, below the last child,
        // or in a gap between rows.
        if (under == null) {
            // Above the first or below the last row
            int count = rv.getAdapter() != null ? rv.getAdapter().getItemCount() : 0;
            View first = rv.getChildCount() > 0 ? rv.getChildAt(0) : null;
            if (first != null && middle < first.getTop()) {
                return rv.getChildAdapterPosition(first);
            }
            View last = rv.getChildCount() > 0 ? rv.getChildAt(rv.getChildCount() - 1) : null;
            if (last != null && middle > last.getBottom()) {
                int position = rv.getChildAdapterPosition(last);
                // With an empty adapter, count - 1 is -1, the same value as NO_POSITION, so
                // finishDrag reports nothing.
                return position == RecyclerView.NO_POSITION ? count - 1 : position;
            }
            // In a gap between rows the row stays where it started.
            return draggedPosition;
        }
        int position = rv.getChildAdapterPosition(under);
        return position == RecyclerView.NO_POSITION ? draggedPosition : position;
    }

    private void finishDrag(RecyclerView rv, boolean drop) {
        int from = draggedPosition;
        // The target has to be computed before draggedPosition is cleared, because targetPosition
        // falls back to that value.
        int to = drop ? targetPosition(rv) : from;
        draggedPosition = RecyclerView.NO_POSITION;
        if (floatingBitmap != null) {
            floatingBitmap.recycle();
            floatingBitmap = null;
        }
        // Every child is made opaque again, because the view that was hidden may have been rebound
        // to another position.
        for (int i = 0; i < rv.getChildCount(); i++) {
            rv.getChildAt(i).setAlpha(1f);
        }
        if (hiddenView != null) {
            hiddenView.setAlpha(1f);
            hiddenView = null;
        }
        rv.invalidate();
        // The adapter is not touched here; the listener must move the item itself, or the list
        // shows the old order.
        if (drop && to != RecyclerView.NO_POSITION && to != from && onItemMovedListener != null) {
            onItemMovedListener.onItemMoved(from, to);
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Drawing is skipped for any other RecyclerView this decoration is attached to.
        if (!isDragging() || parent != recyclerView || floatingBitmap == null) {
            return;
        }
        // The row being dragged is hidden in the list while its copy floats; recycled rows show
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            boolean hide = parent.getChildAdapterPosition(child) == draggedPosition;
            // When a recycled view now holds the dragged position, the previously hidden view is
            // shown again before this one is hidden.
            if (hide && hiddenView != child) {
                if (hiddenView != null) {
                    hiddenView.setAlpha(1f);
                }
                hiddenView = child;
            }
            // Zero alpha hides the row but keeps its space in the layout.
            child.setAlpha(hide ? 0f : 1f);
        }
        // The copy keeps the row's left edge, so it only moves vertically with the finger.
        c.drawBitmap(floatingBitmap, floatingLeft, fingerY - fingerOffset, floatingPaint);
    }
}
