/*
 * HorizontalScrollView that reports its horizontal offset to a single listener so other views can
 * follow it. A flag turns reporting on and off, which lets callers scroll this view without the
 * listener being told.
 */
package com.selnenia.vivabahrain.feature.mainscreen.addons.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import androidx.annotation.Nullable;

public class SyncHorizontalScrollView extends HorizontalScrollView {

    public SyncHorizontalScrollView(Context context) {
        super(context);
    }

    public SyncHorizontalScrollView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SyncHorizontalScrollView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // Logic for Synchronizing Horizontal scrolls
    private IScrollXListener listenerScrollX;
    /**
     * Reporting starts off, and is turned on by setting a listener or by
     * enableScrollChangeReporting.
     */
    private boolean scrollChangeReporting = false;

    public interface IScrollXListener {
        void onScrolledX(int scrollX);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // onScrollChanged also fires on vertical changes; each call reports the current X offset.
        if(scrollChangeReporting) {
            if (listenerScrollX != null) {
                listenerScrollX.onScrolledX(getScrollX());
            }
        }
    }

    public void disableScrollChangeReporting() {
        scrollChangeReporting = false;
    }

    public void enableScrollChangeReporting() {
        scrollChangeReporting = true;
    }

    /**
     * Setting a listener also turns reporting back on, even after it was disabled. With a null
     * listener, no callback is made.
     */
    public void setScrollXListener(IScrollXListener scrollListener) {
        scrollChangeReporting = true;
        this.listenerScrollX = scrollListener;
    }

}
