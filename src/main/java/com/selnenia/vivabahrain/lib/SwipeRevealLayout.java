/*
 * Touches pass through onInterceptTouchEvent and onTouchEvent to a ViewDragHelper. Its
 * DragCallback lets only the last child move, and only sideways, between its closed place at the
 * left padding and its open place one secondary-view width toward dragFromEdge. The callback
 * records that distance in offset and settles the row when it is released. computeScroll steps the
 * settle animation frame by frame. onLayout pins the secondary view to its edge and applies offset
 * again, so a row that was opened stays open after a relayout.
 */
package com.selnenia.vivabahrain.lib;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import com.selnenia.vivabahrain.R;

/**
 * Row that is dragged sideways to reveal a view behind it, such as a delete button. The first
 * child is the view behind, at the edge named by "dragFromEdge" (right unless "left"); the last
 * child is the row itself. A released row opens fully when dragged over half the way, else it
 * closes. dragLock keeps it from being dragged.
 */
public class SwipeRevealLayout extends FrameLayout {

    /**
     * These match the int values of the dragFromEdge attribute read in the constructor.
     */
    private static final int EDGE_LEFT = 0;
    private static final int EDGE_RIGHT = 1;

    private final ViewDragHelper dragHelper;
    private int dragEdge = EDGE_RIGHT;
    private boolean locked = false;
    /**
     * How far the row is moved from its closed place, kept across layouts.
     */
    private int offset = 0;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (attrs != null) {
            // The attribute is read only when the layout is inflated from XML, so a layout built
            // in code drags from the right.
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipeRevealLayout);
            try {
                dragEdge = a.getInt(R.styleable.SwipeRevealLayout_dragFromEdge, EDGE_RIGHT);
            } finally {
                a.recycle();
            }
        }

        // A sensitivity of 1f keeps the helper's normal touch slop.
        dragHelper = ViewDragHelper.create(this, 1f, new DragCallback());
    }

    public void dragLock(boolean lock) {
        this.locked = lock;
    }

    /**
     * Moves the row back over the view behind it, sliding when animate is set.
     */
    public void close(boolean animate) {
        View main = getMainView();
        if (main == null) {
            // There is no row to move, so only the stored offset is reset.
            offset = 0;
            return;
        }

        if (animate) {
            // Slides the row to the left padding. computeScroll carries the slide forward, and
            // onViewPositionChanged keeps offset current.
            if (dragHelper.smoothSlideViewTo(main, getPaddingLeft(), main.getTop()))
                ViewCompat.postInvalidateOnAnimation(this);
        } else {
            // abort ends any running slide first, so offset holds the row's actual place before
            // the row is moved back by -offset.
            dragHelper.abort();
            main.offsetLeftAndRight(-offset);
            offset = 0;
        }
    }

    private View getMainView() {
        // The last child is drawn on top in a FrameLayout.
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    private View getSecondaryView() {
        // Needs two children. With only one there is nothing to reveal, and drags are refused.
        return getChildCount() > 1 ? getChildAt(0) : null;
    }

    private int getRevealWidth() {
        View secondary = getSecondaryView();
        return secondary == null ? 0 : secondary.getWidth();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        View secondary = getSecondaryView();
        if (secondary != null) {
            int width = secondary.getMeasuredWidth();
            // Example: in a 1080 px wide layout with no padding and the right edge, a 200 px view
            // spans 880 to 1080.
            int secondaryLeft = dragEdge == EDGE_LEFT ? getPaddingLeft() : (right - left) - getPaddingRight() - width;
            secondary.layout(secondaryLeft, secondary.getTop(), secondaryLeft + width, secondary.getBottom());
        }

        View main = getMainView();
        // super.onLayout puts the row back at its closed place, so the kept offset is applied
        // again.
        if (main != null && offset != 0)
            main.offsetLeftAndRight(offset);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (locked || getMainView() == null)
            return super.onInterceptTouchEvent(ev);

        // Hands the gesture to the helper, which takes it once a horizontal drag passes the slop
        // and leaves taps to the children.
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (locked || getMainView() == null)
            return super.onTouchEvent(event);

        dragHelper.processTouchEvent(event);
        // Returning true keeps move and up events coming to the helper.
        return true;
    }

    @Override
    public void computeScroll() {
        // Runs on each frame while the helper settles, and asks for the next frame until the slide
        // ends.
        if (dragHelper.continueSettling(true))
            ViewCompat.postInvalidateOnAnimation(this);
    }

    private class DragCallback extends ViewDragHelper.Callback {

        @Override
        public boolean tryCaptureView(@NonNull View child, int pointerId) {
            // Only the row itself is dragged, and only when there is a view behind it to reveal.
            return !locked && child == getMainView() && getSecondaryView() != null;
        }

        @Override
        public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
            int closed = getPaddingLeft();
            // Example for the right edge with padding 0 and a reveal width of 200: a left of -300
            // becomes -200, and +50 becomes 0.
            if (dragEdge == EDGE_LEFT)
                return Math.max(closed, Math.min(left, closed + getRevealWidth()));

            return Math.max(closed - getRevealWidth(), Math.min(left, closed));
        }

        @Override
        public int clampViewPositionVertical(@NonNull View child, int top, int dy) {
            return child.getTop();
        }

        /**
         * A range above zero lets the helper treat horizontal moves as drags on this view.
         */
        @Override
        public int getViewHorizontalDragRange(@NonNull View child) {
            return getRevealWidth();
        }

        @Override
        public void onViewDragStateChanged(int state) {
            // Once a drag starts, the parent, such as a scrolling list, stops taking the gesture
            // away.
            if (state == ViewDragHelper.STATE_DRAGGING && getParent() != null)
                getParent().requestDisallowInterceptTouchEvent(true);
        }

        @Override
        public void onViewPositionChanged(@NonNull View changedView, int left, int top, int dx, int dy) {
            offset = left - getPaddingLeft();
        }

        @Override
        public void onViewReleased(@NonNull View releasedChild, float xvel, float yvel) {
            int closed = getPaddingLeft();
            int open = dragEdge == EDGE_LEFT ? closed + getRevealWidth() : closed - getRevealWidth();
            // Uses integer half. With a reveal width of 200, an offset of -120 gives 120 > 100 and
            // the row opens, while -100 closes it. Release velocity plays no part.
            boolean toOpen = Math.abs(offset) > getRevealWidth() / 2;

            if (dragHelper.settleCapturedViewAt(toOpen ? open : closed, releasedChild.getTop()))
                ViewCompat.postInvalidateOnAnimation(SwipeRevealLayout.this);
        }
    }
}
