/*
 * Animates a view's RelativeLayout top margin between startMargin + topMargin and startMargin. UP
 * moves toward startMargin, and DOWN moves away from it.
 */
package com.selnenia.vivabahrain.lib;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

public class ExpandAnimation extends Animation {
    public enum DIRECTION {UP, DOWN};

    private View view = null;
    private DIRECTION direction = DIRECTION.UP;
    private int topMargin = 0;
    private int startMargin = 0;

    /**
     * The view must use RelativeLayout.LayoutParams, or applyTransformation throws a
     * ClassCastException.
     */
    public ExpandAnimation(View view, DIRECTION direction, int topMargin, int startMargin) {
        this.view = view;
        this.direction = direction;
        this.topMargin = topMargin;
        this.startMargin = startMargin;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();

        /* going up: start at topMargin and shrink towards zero */
        if(direction == DIRECTION.UP) {
            // With topMargin 100, startMargin 20 and interpolatedTime 0.5, UP gives 100 - 50 + 20
            // = 70. DOWN also gives 0 + 50 + 20 = 70.
            lp.topMargin = (int) ((topMargin - Math.abs(topMargin) * interpolatedTime) + startMargin);
            view.setLayoutParams(lp);
        } else {
            /* going down: grow from zero towards topMargin */
            lp.topMargin = (int) ((0 + Math.abs(topMargin) * interpolatedTime) + startMargin);
            view.setLayoutParams(lp);
        }
    }

    /**
     * Returning true reports that the animation changes the view's layout bounds.
     */
    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
