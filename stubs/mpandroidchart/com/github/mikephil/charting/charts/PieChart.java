// Small stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves.
// Written from the calls the app makes; only those members, doing plain work.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;

import java.util.List;

/**
 * Draws the entries as slices of a circle (clockwise from the top), each its share of the sum,
 * in the data set's colours, with the values (or their percentages) and optionally the entry
 * labels written on the slices, and an optional hole in the middle.
 */
public class PieChart extends Chart<PieData> {

    private boolean drawHole = true;
    private float holeRadiusPercent = 50f;
    private int holeColor = 0xFFFFFFFF;
    private float transparentCircleRadiusPercent = 55f;
    private boolean drawEntryLabels = true;
    private int entryLabelColor = 0xFFFFFFFF;
    private float entryLabelTextSize = 13f;
    private boolean usePercentValues = false;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDrawHoleEnabled(boolean enabled) {
        this.drawHole = enabled;
        invalidate();
    }

    /** The hole's radius in percent of the pie's radius. */
    public void setHoleRadius(float percent) {
        this.holeRadiusPercent = percent;
        invalidate();
    }

    public void setHoleColor(int color) {
        this.holeColor = color;
        invalidate();
    }

    /** A half-transparent ring around the hole, to this radius in percent of the pie's. */
    public void setTransparentCircleRadius(float percent) {
        this.transparentCircleRadiusPercent = percent;
        invalidate();
    }

    /** Writes each entry's label on its slice, below the value. */
    public void setDrawEntryLabels(boolean enabled) {
        this.drawEntryLabels = enabled;
        invalidate();
    }

    public void setEntryLabelColor(int color) {
        this.entryLabelColor = color;
        invalidate();
    }

    /** Entry label text size in dp. */
    public void setEntryLabelTextSize(float size) {
        this.entryLabelTextSize = size;
        invalidate();
    }

    /** Slices show their percentage of the sum instead of their value. */
    public void setUsePercentValues(boolean enabled) {
        this.usePercentValues = enabled;
        invalidate();
    }

    @Override
    protected void drawContent(Canvas canvas, RectF area) {
        PieDataSet set = mData.getDataSet();
        float total = mData.getYValueSum();
        if (total <= 0f) {
            return;
        }
        float radius = Math.min(area.width(), area.height()) / 2f - dp(set.getSelectionShift());
        if (radius <= 0f) {
            return;
        }
        float cx = area.centerX();
        float cy = area.centerY();
        RectF oval = new RectF(cx - radius, cy - radius, cx + radius, cy + radius);
        float gapDegrees = (float) Math.toDegrees(dp(set.getSliceSpace()) / radius);

        mPaint.setStyle(Paint.Style.FILL);
        float angle = 270f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            float sweep = 360f * set.getEntryForIndex(i).getValue() / total;
            if (sweep > 0f) {
                float gap = sweep > gapDegrees ? gapDegrees : 0f;
                mPaint.setColor(set.getColor(i));
                canvas.drawArc(oval, angle + gap / 2f, sweep - gap, true, mPaint);
            }
            angle += sweep;
        }

        float holeRadius = drawHole ? radius * holeRadiusPercent / 100f : 0f;
        if (drawHole) {
            float ringRadius = radius * transparentCircleRadiusPercent / 100f;
            if (ringRadius > holeRadius) {
                mPaint.setColor((holeColor & 0x00FFFFFF) | 0x64000000);
                canvas.drawCircle(cx, cy, ringRadius, mPaint);
            }
            mPaint.setColor(holeColor);
            canvas.drawCircle(cx, cy, holeRadius, mPaint);
        }

        // values and labels, midway along each slice
        float textRadius = drawHole ? (radius + holeRadius) / 2f : radius * 0.6f;
        float valueSize = dp(set.getValueTextSize());
        float labelSize = dp(entryLabelTextSize);
        IValueFormatter formatter = set.getValueFormatter();
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        angle = 270f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            PieEntry e = set.getEntryForIndex(i);
            float sweep = 360f * e.getValue() / total;
            double middle = Math.toRadians(angle + sweep / 2f);
            float x = cx + (float) (textRadius * Math.cos(middle));
            float y = cy + (float) (textRadius * Math.sin(middle));
            angle += sweep;
            boolean drawValue = set.isDrawValuesEnabled();
            if (drawValue) {
                float value = usePercentValues ? e.getValue() / total * 100f : e.getValue();
                String text = formatter != null
                        ? formatter.getFormattedValue(value, e, 0, mViewPortHandler)
                        : formatNumber(value) + (usePercentValues ? " %" : "");
                if (text != null) {
                    mTextPaint.setTextSize(valueSize);
                    mTextPaint.setColor(set.getValueTextColor());
                    canvas.drawText(text, x, y, mTextPaint);
                }
            }
            if (drawEntryLabels && e.getLabel() != null) {
                mTextPaint.setTextSize(labelSize);
                mTextPaint.setColor(entryLabelColor);
                canvas.drawText(e.getLabel(), x, drawValue ? y + labelSize * 1.2f : y, mTextPaint);
            }
        }
    }

    @Override
    protected void collectLegendEntries(List<String> labels, List<Integer> colors) {
        PieDataSet set = mData.getDataSet();
        for (int i = 0; i < set.getEntryCount(); i++) {
            labels.add(set.getEntryForIndex(i).getLabel());
            colors.add(set.getColor(i));
        }
    }
}
