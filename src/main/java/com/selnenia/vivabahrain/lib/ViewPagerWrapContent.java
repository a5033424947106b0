package com.selnenia.vivabahrain.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

/**
 * ViewPager whose height, under wrap_content, is that of its tallest page.
 */
public class ViewPagerWrapContent extends ViewPager {

    /**
     * How much lower a page beside the current one is drawn after setShrink.
     */
    private static final float SHRINK = 0.15f;

    public ViewPagerWrapContent(Context context) {
        super(context);
    }

    public ViewPagerWrapContent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int height = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height = Math.max(height, child.getMeasuredHeight());
            }
            if (height > 0)
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height + getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Every page change then takes duration ms. The pager's scroller is private, so it is
     * replaced through reflection; if that fails the pager keeps its own speed.
     */
    public void setScrollDuration(int duration) {
        try {
            Field scroller = ViewPager.class.getDeclaredField("mScroller");
            scroller.setAccessible(true);
            scroller.set(this, new CustomSpeedScroller(getContext(), new DecelerateInterpolator(), duration));
        } catch (Exception ignored) {
        }
    }

    /**
     * Draws the pages beside the current one lower (down to 85%), so that with side padding they
     * show at the edges as smaller cards. The current page is the one at the left padding.
     */
    public void setShrink() {
        setPageTransformer(false, (page, position) -> {
            int clientWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
            float offset = clientWidth > 0 ? (float) getPaddingLeft() / clientWidth : 0f;
            page.setScaleY(1f - SHRINK * Math.min(1f, Math.abs(position - offset)));
        });
    }
}
