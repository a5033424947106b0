/*
 * A ShapeableImageView whose measured height comes from its measured width and a ratio; the ratio
 * defaults to 1, which gives a square.
 */
package com.selnenia.vivabahrain.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.google.android.material.imageview.ShapeableImageView;

public class ShapeableImageViewXRatio extends ShapeableImageView {
    private float widthToHeightRatio = 1.0f;

    public ShapeableImageViewXRatio(Context context) {
        super(context);
    }

    public ShapeableImageViewXRatio(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShapeableImageViewXRatio(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Height is width times the ratio, so a width of 400 with a ratio of 0.5 gives 200; the
        // cast truncates any fraction.
        int newHeight = (int) (getMeasuredWidth() * this.widthToHeightRatio);
        setMeasuredDimension(getMeasuredWidth(), newHeight);
    }

    public void setWidthToHeightRatio(float widthToHeightRatio) {
        // Takes effect at the next measure pass.
        this.widthToHeightRatio = widthToHeightRatio;
    }
}
