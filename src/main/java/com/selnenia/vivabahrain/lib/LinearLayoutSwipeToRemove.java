/*
 * Lets child views be dragged with a ViewDragHelper, and when a child is released far enough
 * sideways, slides it off screen and hides this layout. Touch events reach the helper through
 * onInterceptTouchEvent and onTouchEvent. The helper calls back into callback to capture, clamp
 * and release a child, and computeScroll steps the settle animation. A quick tap becomes
 * performClick instead of a drag. The slide-away paths report the start of a slide at once and its
 * end 300 ms later.
 */
package com.selnenia.vivabahrain.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import java.util.Date;

public class LinearLayoutSwipeToRemove extends LinearLayout {
    /**
     * onMovingOutOfScreen fires right after a slide-away starts, and onOutOfScreen fires once the
     * view has been hidden.
     */
    public interface ISlideAway {
        void onOutOfScreen();
        void onMovingOutOfScreen();
    }

    private ISlideAway slideAwayListener = null;
    /**
     * Reference left edge for the release thresholds, and the value restored after hiding; init
     * reads it once.
     */
    private int initialLeft = 0;
    private boolean draggable = true;

    public LinearLayoutSwipeToRemove(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    private ViewDragHelper dragHelper;
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Lets the helper take the gesture away from child views once it detects a drag; until
        // then the children still get the events.
        return dragHelper.shouldInterceptTouchEvent(ev);
    }

    long downActionTimeMs = 0;
    float lastX = 0;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        long now = new Date().getTime();
        float x = event.getX();
        // An up event no more than 100 ms after the last down, and within 50 px of it
        // horizontally, counts as a tap. For a down at x=200, an up at x=230 clicks and an up at
        // x=260 goes to the helper. A tap's up event is never given to the helper.
        if(event.getAction() == MotionEvent.ACTION_UP && (now-downActionTimeMs)<=100) {
            if(x < (lastX+50) && x > (lastX-50)) {
                performClick();
            }else {
                //path was long, so it is not a click
                dragHelper.processTouchEvent(event);
            }
        }else {
            dragHelper.processTouchEvent(event);
        }

        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            downActionTimeMs = now;
            lastX = x;
        }

        return true;
    }


    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public void computeScroll() {
        // continueSettling advances the running smooth slide one step and returns true while it is
        // still moving, so a new frame is requested until the slide ends.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    public void setOnSlideAwayListener(ISlideAway listener) {
        slideAwayListener = listener;
    }

    public void slideAndDisappear() {
        // Slides this view to a left position of minus its width. Nothing happens, and no listener
        // is called, when no movement is needed or getHandler returns null.
        if(dragHelper.smoothSlideViewTo(this, -getWidth(), 0)) {
            ViewCompat.postInvalidateOnAnimation(this);
            if(getHandler() != null) {
                getHandler().postDelayed(() -> {
                    setVisibility(GONE);
                    setLeft(initialLeft);
                    if(slideAwayListener != null) {
                        slideAwayListener.onOutOfScreen();
                    }
                }, 300);

                if(slideAwayListener != null) {
                    slideAwayListener.onMovingOutOfScreen();
                }
            }
        }
    }

    private void init() {
        // callback is a field initializer, and those run before the constructor body calls init,
        // so it is already set here.
        dragHelper = ViewDragHelper.create(this, callback);
        dragHelper.setEdgeTrackingEnabled(
                ViewDragHelper.EDGE_BOTTOM |
                        ViewDragHelper.EDGE_TOP |
                        ViewDragHelper.EDGE_LEFT |
                        ViewDragHelper.EDGE_RIGHT
        );
        initialLeft = getLeft();
    }


    private final ViewDragHelper.Callback callback = new ViewDragHelper.Callback() {

        @Override
        public void onViewDragStateChanged(int state) {

        }

        @Override
        public void onViewCaptured(View capturedChild, int activePointerId) {

        }

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            return draggable;
        }

        @Override
        public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy) {

        }

        @Override
        public int clampViewPositionVertical(@NonNull View child, int top, int dy) {
            // Keeps a dragged child between the top padding and the point where its bottom lines
            // up with this layout's bottom.
            return Math.min(Math.max(top, getPaddingTop()), getHeight() - child.getHeight());
        }

        @Override
        public int clampViewPositionHorizontal(@NonNull View child, int left, int dx) {
            return left;
        }

        @Override
        public void onViewReleased(@NonNull View releasedChild, float xvel, float yvel) {
            // A child released more than a third of the layout width away from initialLeft slides
            // off on that side; otherwise it returns. With width 300 and initialLeft 0 the cut is
            // 100: left -120 slides left, -50 slides back, and 100 slides right.
            if(releasedChild.getLeft() < initialLeft) {
                // user is swiping left the card
                if(releasedChild.getLeft() < (initialLeft - (getWidth()/3))) {
                    slideLeftAndDisappear(releasedChild);
                }else {
                    slideBackToPosition(releasedChild);
                }
            } else{
                // user is swiping right the card
                if(releasedChild.getLeft() >= (initialLeft + (getWidth()/3))) {
                    slideRightAndDisappear(releasedChild);
                }else {
                    slideBackToPosition(releasedChild);
                }
            }
        }

        @Override
        public void onEdgeTouched(int edgeFlags, int pointerId) {

        }

        @Override
        public void onEdgeDragStarted(int edgeFlags, int pointerId) {

        }

        @Override
        public boolean onEdgeLock(int edgeFlags) {
            return false;
        }

        @Override
        public int getOrderedChildIndex(int index) {
            return index;
        }

        @Override
        public int getViewHorizontalDragRange(@NonNull View child) {
            return getMeasuredWidth() - child.getMeasuredWidth();
        }

        @Override
        public int getViewVerticalDragRange(@NonNull View child) {
            return getMeasuredHeight() - child.getMeasuredHeight();
        }
    };


    private void slideBackToPosition(View releasedChild) {
        if (dragHelper.smoothSlideViewTo(
                releasedChild,
                getPaddingLeft(),
                getHeight() - releasedChild.getHeight())) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    private void slideLeftAndDisappear(View releasedChild) {
        // Moves the child fully past the left edge, then follows the same hide-and-notify steps as
        // slideAndDisappear.
        if (dragHelper.smoothSlideViewTo(
                releasedChild,
                -releasedChild.getWidth(),
                getHeight() - releasedChild.getHeight())) {
            ViewCompat.postInvalidateOnAnimation(this);
            getHandler().postDelayed(() -> {
                setVisibility(GONE);
                setLeft(initialLeft);
                if(slideAwayListener != null) {
                    slideAwayListener.onOutOfScreen();
                }
            }, 300);
            if(slideAwayListener != null) {
                slideAwayListener.onMovingOutOfScreen();
            }

        }
    }

    private void slideRightAndDisappear(View releasedChild) {
        if (dragHelper.smoothSlideViewTo(
                releasedChild,
                releasedChild.getWidth(),
                getHeight() - releasedChild.getHeight())) {
            ViewCompat.postInvalidateOnAnimation(this);
            getHandler().postDelayed(() -> {
                setVisibility(GONE);
                setLeft(initialLeft);
                if(slideAwayListener != null) {
                    slideAwayListener.onOutOfScreen();
                }
            }, 300);
            if(slideAwayListener != null) {
                slideAwayListener.onMovingOutOfScreen();
            }

        }
    }

    public void disableDrag() {
        draggable = false;
    }
}
