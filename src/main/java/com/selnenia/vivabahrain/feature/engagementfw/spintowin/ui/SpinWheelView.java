/*
 * Draws a fixed eight-slice prize wheel with alternating colored wedges, white outlines and radial
 * separators, a light ring just outside, and a wrapped label rotated into the middle of each
 * slice. Labels are loaded from a string-array resource in every constructor and can be swapped
 * with setSegmentsLabels, which triggers a redraw. onSizeChanged must run before onDraw, because
 * it sets the center, wheel radius, bounds and inner band radius that every drawing step reads.
 */
package com.selnenia.vivabahrain.feature.engagementfw.spintowin.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.selnenia.vivabahrain.R;

import java.util.ArrayList;
import java.util.List;

public class SpinWheelView extends View {
    private Paint segmentPaint;
    private Paint strokePaint;
    private Paint borderPaint;
    private Paint textPaint;
    private RectF wheelBounds;
    private float centerX, centerY;
    /**
     * Holds 45 degrees per slice, but uses a literal 8 rather than NUM_SEGMENTS, so changing the
     * slice count means changing both.
     */
    private final float sweepAngle = 360f / 8;
    private static final int NUM_SEGMENTS = 8;
    /**
     * Inner radius, set to 30% of the wheel radius, that labels are kept outside of.
     */
    private float buttonBandRadius;
    /**
     * Even-indexed slices get the first color and odd-indexed slices the second; onDraw indexes
     * this by slice number, so it needs at least NUM_SEGMENTS entries.
     */
    private final int[] segmentColors = new int[]{
            Color.parseColor("#4F008C"),
            Color.parseColor("#FF375E"),
            Color.parseColor("#4F008C"),
            Color.parseColor("#FF375E"),
            Color.parseColor("#4F008C"),
            Color.parseColor("#FF375E"),
            Color.parseColor("#4F008C"),
            Color.parseColor("#FF375E")
    };
    /**
     * Public and replaceable; onDraw reads entries 0 to 7, so any array assigned here must hold at
     * least eight labels.
     */
    public String[] segmentLabels;
    private float wheelRadius;

    public SpinWheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        segmentLabels = getResources().getStringArray(R.array.spintowin_arr_text);
        init();
    }

    public SpinWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        segmentLabels = getResources().getStringArray(R.array.spintowin_arr_text);
        init();
    }

    public SpinWheelView(Context context) {
        super(context);
        segmentLabels = getResources().getStringArray(R.array.spintowin_arr_text);
        init();
    }

    private void init() {
        segmentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        segmentPaint.setStyle(Paint.Style.FILL);

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setColor(Color.parseColor("#E7E7EE"));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(getResources().getDimension(R.dimen.generic_4));

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorwhite));
        // Size is in pixels and is not scaled by density; the wrapped line height in
        // drawSegmentText is 1.2 times this value.
        textPaint.setTextSize(40f);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setTextAlign(Paint.Align.CENTER);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(getResources().getDimension(R.dimen.generic_4));
    }

    public void setSegmentsLabels(String[] segmentLabels) {
        this.segmentLabels = segmentLabels;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w / 2f;
        centerY = h / 2f;
        float margin = getResources().getDimension(R.dimen.generic_15);
        // make wheel radius based on smaller dimension so it fits fully inside view
        wheelRadius = Math.min(w, h) / 2f - margin;
        // For example, a 1000x800 view gives a radius of 400 minus the margin, and a square of
        // that radius centered on (500, 400).
        wheelBounds = new RectF(centerX - wheelRadius, centerY - wheelRadius, centerX + wheelRadius, centerY + wheelRadius);

        //always make the button band radius a fixed percent of wheel radius
        buttonBandRadius = wheelRadius * 0.30f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw circular border around wheel (outermost)
        float borderRadius = wheelRadius + getResources().getDimension(R.dimen.generic_4);
        // The ring is drawn first at wheelRadius plus generic_4 with a stroke of generic_4, so its
        // inner edge stays outside the wedges and they never cover it.
        canvas.drawCircle(centerX, centerY, borderRadius, borderPaint);

        for (int i = 0; i < NUM_SEGMENTS; i++) {
            // Canvas angles start at 3 o'clock and grow clockwise, so slice i spans i*45 to
            // (i+1)*45 degrees; slice 2, for example, runs from straight down toward the lower
            // left.
            float startAngle = i * sweepAngle;

            // Draw colored segment
            segmentPaint.setColor(segmentColors[i]);
            // useCenter true closes the arc through the center into a pie wedge; the same call
            // with strokePaint then outlines that wedge.
            canvas.drawArc(wheelBounds, startAngle, sweepAngle, true, segmentPaint);

            // Draw segment border
            canvas.drawArc(wheelBounds, startAngle, sweepAngle, true, strokePaint);

            // Draw separator line
            float lineX = (float) (centerX + Math.cos(Math.toRadians(startAngle)) * wheelRadius);
            // The separator ends on the rim at startAngle; at 90 degrees cos is 0 and sin is 1,
            // giving (centerX, centerY + wheelRadius).
            float lineY = (float) (centerY + Math.sin(Math.toRadians(startAngle)) * wheelRadius);
            canvas.drawLine(centerX, centerY, lineX, lineY, strokePaint);

            // Draw rotated text
            drawSegmentText(canvas, segmentLabels[i], startAngle);
        }
    }

    /**
     * Moves the origin to the wheel center and rotates so the positive x axis runs through the
     * middle of the slice, then draws up to three centered lines along that axis; save and restore
     * keep this transform from carrying over to the next slice.
     */
    private void drawSegmentText(Canvas canvas, String label, float startAngle) {
        canvas.save();
        canvas.translate(centerX, centerY);
        // Slice 0 gives 22.5 plus 360, which points the same way as 22.5 degrees, halfway across
        // the slice.
        float rotation = startAngle + sweepAngle / 2f + 360f;
        canvas.rotate(rotation);

        float lineHeight = textPaint.getTextSize() * 1.2f;
        // Text is kept between the inner band plus generic_5 and the rim minus generic_5.
        float startRadius = buttonBandRadius + getResources().getDimension(R.dimen.generic_5); // text no closer than button band outer radius + small offset
        float maxRadius = wheelRadius - getResources().getDimension(R.dimen.generic_5);     // avoid touching border
        float centerRadius = startRadius + (maxRadius - startRadius) / 2f;

        // Build wrapped lines of at most 10 characters, capped to 3 lines
        String[] words = label.split(" ");
        List<String> linesList = new ArrayList<>();
        StringBuilder line = new StringBuilder();
        boolean truncated = false;

        int index = 0;
        while (index < words.length) {
            String word = words[index];
            // A fourth line would be needed, so stop and mark truncation; the pending line is
            // always empty here, since lines are only added just before the reset and continue.
            if (linesList.size() == 3) {
                truncated = true;
                break;
            }
            if (line.length() == 0) line.append(word);
            else if (line.length() + 1 + word.length() > 10) {
                linesList.add(line.toString());
                line.setLength(0);
                // the same word is placed again on the new line
                continue;
            } else {
                line.append(" ").append(word);
            }
            index++;
        }
        if (line.length() > 0 && linesList.size() < 3) linesList.add(line.toString());
        if (truncated && linesList.size() == 3) {
            String last = linesList.get(linesList.size() - 1);
            // For example, "Free data" (9 chars) becomes "Free da..." and "bonus" becomes
            // "bonus...".
            if (last.length() > 7) last = last.substring(0, 7).trim() + "...";
            else last = last.trim() + "...";
            linesList.set(linesList.size() - 1, last);
        }


        int lines = linesList.size();

        // start y so vertical block is centered on 0 (we draw relative to canvas center)
        float y = -(lines * lineHeight / 2f) + textPaint.getTextSize();

        // Radial position: midway between start and max radius, shifted back by half a line
        float x = startRadius
                + (maxRadius - startRadius) / 2
                - lineHeight / 2f;

        // CENTER anchors each line's middle at x, so lines of different lengths stay centered on
        // the same radius; e.g. a start radius of 130 and a max of 390 put x at 260 - 24 = 236.
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (String l : linesList) {
            canvas.drawText(l, x, y, textPaint);
            y += lineHeight;
        }

        canvas.restore();
    }
}
