// Small stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves.
// Written from the calls the app makes; only those members, doing plain work.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws each entry as a bar from 0 to its value, in its data set's colours, with the value as
 * text above (or inside the top of) the bar. Several data sets can be set side by side in groups
 * with groupBars. A tap on a bar is reported to the value-selected listener.
 */
public class BarChart extends BarLineChartBase<BarData> {

    private boolean fitBars = false;
    private boolean drawBarShadow = false;
    private boolean drawValueAboveBar = true;
    private boolean grouped = false;
    private float groupFromX, groupWidth;
    private int groupCount;
    private OnChartValueSelectedListener mSelectionListener;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setData(BarData data) {
        grouped = false;
        super.setData(data);
    }

    @Override
    public void clear() {
        grouped = false;
        super.clear();
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }

    /** Makes the x range end exactly at the outer edges of the first and last bar. */
    public void setFitBars(boolean enabled) {
        this.fitBars = enabled;
        invalidate();
    }

    /** Draws a light grey column behind every bar, over the whole height. */
    public void setDrawBarShadow(boolean enabled) {
        this.drawBarShadow = enabled;
        invalidate();
    }

    /** Values are written above the bars (true) or just inside their tops (false). */
    public void setDrawValueAboveBar(boolean enabled) {
        this.drawValueAboveBar = enabled;
        invalidate();
    }

    /**
     * Sets the bars of all data sets side by side: the n-th entries of every set form group n,
     * groups following one another from fromX. Each bar is the data's bar width wide, with
     * barSpace around it and groupSpace between groups, and the entries' x values are moved to
     * their places. The data must be set first.
     */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        if (mData == null) {
            throw new IllegalStateException("groupBars needs the chart's data to be set first");
        }
        List<IBarDataSet> sets = new ArrayList<>(mData.getDataSets());
        float barWidth = mData.getBarWidth();
        groupWidth = sets.size() * (barWidth + barSpace) + groupSpace;
        groupFromX = fromX;
        groupCount = 0;
        for (IBarDataSet set : sets) {
            groupCount = Math.max(groupCount, set.getEntryCount());
        }
        for (int group = 0; group < groupCount; group++) {
            float start = fromX + group * groupWidth + groupSpace / 2f;
            for (int s = 0; s < sets.size(); s++) {
                IBarDataSet set = sets.get(s);
                if (group < set.getEntryCount()) {
                    float x = start + barSpace / 2f + s * (barWidth + barSpace) + barWidth / 2f;
                    set.getEntryForIndex(group).setX(x);
                }
            }
        }
        mData.notifyDataChanged();
        grouped = true;
        invalidate();
    }

    @Override
    protected boolean includeZeroInYRange() {
        return true;
    }

    @Override
    protected float[] getDataXRange() {
        float pad = fitBars ? mData.getBarWidth() / 2f : 0.5f;
        return new float[]{mData.getXMin() - pad, mData.getXMax() + pad};
    }

    @Override
    protected List<Float> getXLabelPositions(float min, float max) {
        if (!grouped || !mXAxis.isCenterAxisLabelsEnabled()) {
            return super.getXLabelPositions(min, max);
        }
        // Centred labels of grouped bars sit under the middle of each group.
        List<Float> positions = new ArrayList<>();
        for (int group = 0; group < groupCount; group++) {
            float centre = groupFromX + group * groupWidth + groupWidth / 2f;
            if (centre >= min && centre <= max) {
                positions.add(centre);
            }
        }
        return positions;
    }

    /** The bar of entry e, in pixels. */
    private RectF barRect(BarEntry e) {
        float half = mData.getBarWidth() / 2f;
        float base = Math.max(mYMin, Math.min(mYMax, 0f));
        float top = yToPixel(e.getY());
        float bottom = yToPixel(base);
        return new RectF(xToPixel(e.getX() - half), Math.min(top, bottom),
                xToPixel(e.getX() + half), Math.max(top, bottom));
    }

    @Override
    protected void drawData(Canvas canvas) {
        mPaint.setStyle(Paint.Style.FILL);
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            IBarDataSet set = mData.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                RectF bar = barRect(set.getEntryForIndex(i));
                if (drawBarShadow) {
                    mPaint.setColor(0xFFE6E6E6);
                    canvas.drawRect(bar.left, mContentRect.top, bar.right, mContentRect.bottom, mPaint);
                }
                mPaint.setColor(set.getColor(i));
                canvas.drawRect(bar, mPaint);
            }
        }
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            IBarDataSet set = mData.getDataSetByIndex(s);
            if (!set.isDrawValuesEnabled()) {
                continue;
            }
            float textSize = dp(set.getValueTextSize());
            mTextPaint.setTextSize(textSize);
            mTextPaint.setColor(set.getValueTextColor());
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            IValueFormatter formatter = set.getValueFormatter();
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getEntryForIndex(i);
                String text = formatter != null
                        ? formatter.getFormattedValue(e.getY(), e, s, mViewPortHandler)
                        : formatNumber(e.getY());
                if (text == null) {
                    continue;
                }
                RectF bar = barRect(e);
                float y = drawValueAboveBar ? bar.top - dp(3f) : bar.top + textSize + dp(2f);
                canvas.drawText(text, bar.centerX(), y, mTextPaint);
            }
        }
    }

    @Override
    protected void collectLegendEntries(List<String> labels, List<Integer> colors) {
        for (IBarDataSet set : mData.getDataSets()) {
            String[] stackLabels = set.getStackLabels();
            if (stackLabels != null) {
                for (int i = 0; i < stackLabels.length; i++) {
                    labels.add(stackLabels[i]);
                    colors.add(set.getColor(i));
                }
            } else if (set.getLabel() != null && set.getLabel().length() > 0) {
                labels.add(set.getLabel());
                colors.add(set.getColor(0));
            }
        }
    }

    /** A tap on a bar's column reports that bar; a tap elsewhere reports nothing selected. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mSelectionListener == null || mData == null) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            performClick();
            for (int s = 0; s < mData.getDataSetCount(); s++) {
                IBarDataSet set = mData.getDataSetByIndex(s);
                for (int i = 0; i < set.getEntryCount(); i++) {
                    BarEntry e = set.getEntryForIndex(i);
                    RectF bar = barRect(e);
                    if (event.getX() >= bar.left && event.getX() <= bar.right
                            && event.getY() >= mContentRect.top && event.getY() <= mContentRect.bottom) {
                        mSelectionListener.onValueSelected(e, new Highlight(e.getX(), e.getY(), s));
                        return true;
                    }
                }
            }
            mSelectionListener.onNothingSelected();
        }
        return true;
    }
}
