/*
 * Animates a view's bottom margin from startBottomMargin to endBottomMargin with a decelerating
 * curve, writing the new margin into the view's RelativeLayout parameters on every frame. Both
 * branches of the update work out to the same linear blend, so direction only changes which
 * formula runs and what getDirection returns.
 */
package com.selnenia.vivabahrain.lib;

import android.graphics.Rect;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

/**
 * Animates a view's bottom margin between two values.
 */
public class AnimationSlideFromBottom extends Animation {

    public enum DIRECTION {
        UP, DOWN
    }

    ;

    /**
     * The animated view; its layout parameters must be RelativeLayout.LayoutParams, or the cast in
     * applyTransformation throws ClassCastException.
     */
    private View view = null;
    private DIRECTION direction = DIRECTION.UP;
    private int startBottomMargin;
    private int endBottomMargin;
    private ScrollView scView;

    public AnimationSlideFromBottom(ScrollView scView, View view, DIRECTION direction, int startBottomMargin, int endBottomMargin) {
        this.view = view;
        this.direction = direction;
        this.startBottomMargin = startBottomMargin;
        this.endBottomMargin = endBottomMargin;
        this.scView = scView;
        
        setInterpolator(new DecelerateInterpolator());
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // interpolatedTime runs from 0 to 1 after deceleration; for example start 0, end 200 and
        // time 0.5 give a margin of 100, truncated toward zero by the int cast.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        if (this.direction == DIRECTION.DOWN)
            params.bottomMargin = (int) ((startBottomMargin - ((startBottomMargin - endBottomMargin) * interpolatedTime)));
        else
            params.bottomMargin = (int) (startBottomMargin + ((endBottomMargin - startBottomMargin) * interpolatedTime));

        view.setLayoutParams(params);
    }

    public DIRECTION getDirection() {
        return this.direction;
    }

    /**
     * Returns true when the bottom edge of the view lies above the bottom of the scroll view's
     * visible drawing rectangle, and always true when no scroll view was given.
     */
    private boolean isViewVisible(View view) {
        if (scView != null) {
            Rect scrollBounds = new Rect();
            scView.getDrawingRect(scrollBounds);

            float top = view.getY() + view.getHeight();

            if (scrollBounds.bottom > top) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    public boolean willChangeBounds() {
        // Returning true tells the framework the animation alters layout bounds, since a margin
        // change moves the view.
        return true;
    }
}
