/*
 * Draws the round spin button at the centre of the wheel. init builds the paints once, and
 * onSizeChanged computes the centre, the radii and the vertical gradient from the current size.
 * onDraw then paints a white ring, a primary-coloured band, the gradient disc and the spin label
 * on top, in that order.
 */
package com.selnenia.vivabahrain.feature.engagementfw.spintowin.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;

public class SpinButtonView extends View {

    private Paint borderPaint, centerBandPaint, centerGradientPaint, centerTextPaint;
    private float centerX, centerY;
    private float buttonCenterRadius, buttonBandRadius;

    public SpinButtonView(Context context) {
        super(context);
        init();
    }

    public SpinButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SpinButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorwhite));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(getResources().getDimension(R.dimen.generic_4));

        centerBandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerBandPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));

        centerGradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        centerTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        centerTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorwhite));
        centerTextPaint.setTextSize(50f);
        centerTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        centerTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        centerX = w / 2f;
        centerY = h / 2f;

        // The radii scale with the smaller side, less a 20 px margin. A 400 by 400 view gives a
        // radius of 180, a band radius of 45 and a centre radius of 30.6.
        float radius = Math.min(w, h) / 2f - 20;
        buttonBandRadius = radius * 0.25f;
        buttonCenterRadius = radius * 0.17f;

        // The gradient runs from the top to the bottom of the centre disc. It is rebuilt on every
        // size change because it uses absolute coordinates.
        LinearGradient gradient = new LinearGradient(centerX, centerY - buttonCenterRadius, centerX, centerY + buttonCenterRadius,
                new int[]{Color.parseColor("#FF375E"), Color.parseColor("#A123F7")},
                null, Shader.TileMode.CLAMP);
        centerGradientPaint.setShader(gradient);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawCenterSpinButton(canvas);
    }

    private void drawCenterSpinButton(Canvas canvas) {
        canvas.drawCircle(centerX, centerY, buttonBandRadius, borderPaint);
        // Drawn 4 px inside the ring so the white stroke stays visible around the band.
        canvas.drawCircle(centerX, centerY, buttonBandRadius - 4, centerBandPaint);
        canvas.drawCircle(centerX, centerY, buttonCenterRadius, centerGradientPaint);
        // Shifting the baseline down by a third of the text size roughly centres the label
        // vertically on the disc.
        canvas.drawText(getContext().getString(R.string.spintowin_spin), centerX, centerY + centerTextPaint.getTextSize() / 3f, centerTextPaint);
    }
}
