/*
 * Abstract fast-scroller state for touch handling. Public fields hold the enabled and dragging
 * flags, the thumb and track views, touch slop, thumb height and offset, and the down, last and
 * drag-start positions. Subclasses supply the drawing bounds, the hit test, the dragging switch
 * and scrolling.
 */
package app.scroll;

import android.graphics.Rect;
import android.view.View;

/**
 * The copied fast scroller's touch state (me.zhanghai.android.fastscroll's FastScroller, whose
 * members are private), with what CameraCallbacks.onTouchEvent reads and calls.
 */
public abstract class FileSelectionHandler {
    public boolean enabled;
    public boolean dragging;
    public View thumb;
    public View track;
    public int touchSlop;
    public int thumbHeight;
    public int thumbOffset;
    public float downX;
    public float downY;
    public float lastY;
    public float dragStartY;
    public int dragStartOffset;

    /** The area the scroller draws in. */
    public abstract Rect getBounds();

    /** Whether (x, y) lies on view. */
    public abstract boolean contains(View view, float x, float y);

    public abstract void setDragging(boolean dragging);

    /** Moves the thumb to offset and scrolls the list with it. */
    public abstract void scrollTo(int offset);
}
