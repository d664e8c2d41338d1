// Small stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves.
// Written from the calls the app makes; only those members, doing plain work.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * A chart on x and y axes (bars or lines): works out the visible ranges, the axis labels and
 * the room they need, draws grid, axes and labels, and maps values to pixels for the subclass.
 * The stand-in neither zooms nor scrolls: it always shows the whole range.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>>
        extends Chart<T> {

    protected final XAxis mXAxis = new XAxis();
    protected final YAxis mAxisLeft = new YAxis();
    protected final YAxis mAxisRight = new YAxis();
    private boolean drawGridBackground = true;
    private int gridBackgroundColor = 0xFFF0F0F0;

    /** The ranges and the data area of the current draw. */
    protected float mXMin, mXMax, mYMin, mYMax;
    protected final RectF mContentRect = new RectF();

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    /** Fills the data area with the grid background colour first. */
    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
        invalidate();
    }

    public void setGridBackgroundColor(int color) {
        this.gridBackgroundColor = color;
        invalidate();
    }

    /** Zooming is not offered by the stand-in; the whole range is always shown. */
    public void setPinchZoom(boolean enabled) {
    }

    /** Scrolling is not offered by the stand-in; the whole range is always shown. */
    public void enableScroll() {
    }

    /** Shows the whole range again (the stand-in always does); redraws. */
    public void fitScreen() {
        invalidate();
    }

    /** Redraws after the data changed (ranges are worked out on every draw). */
    public void notifyDataSetChanged() {
        if (mData != null) {
            mData.notifyDataChanged();
        }
        invalidate();
    }

    /** The x range the data needs, before a fixed axis minimum or maximum applies. */
    protected float[] getDataXRange() {
        return new float[]{mData.getXMin(), mData.getXMax()};
    }

    /** Whether the y range must reach down (or up) to 0, as bars start there. */
    protected boolean includeZeroInYRange() {
        return false;
    }

    /** Draws the data sets in mContentRect, using xToPixel and yToPixel. */
    protected abstract void drawData(Canvas canvas);

    protected float xToPixel(float x) {
        return mContentRect.left + (x - mXMin) / (mXMax - mXMin) * mContentRect.width();
    }

    protected float yToPixel(float y) {
        return mContentRect.bottom - (y - mYMin) / (mYMax - mYMin) * mContentRect.height();
    }

    /** Where x labels go: on the steps, or midway between them when labels are centred. */
    protected List<Float> getXLabelPositions(float min, float max) {
        return axisSteps(min, max, mXAxis.getLabelCount(), mXAxis.getGranularity(),
                mXAxis.isCenterAxisLabelsEnabled());
    }

    @Override
    protected void drawContent(Canvas canvas, RectF area) {
        // x range
        float[] xRange = getDataXRange();
        mXMin = mXAxis.hasCustomMinimum() ? mXAxis.getAxisMinimum() : xRange[0];
        mXMax = mXAxis.hasCustomMaximum() ? mXAxis.getAxisMaximum() : xRange[1];
        if (mXMax <= mXMin) {
            mXMin -= 0.5f;
            mXMax = mXMin + 1f;
        }

        // y range, shared by both axes; the left axis' settings come first
        float dataMin = mData.getYMin();
        float dataMax = mData.getYMax();
        if (includeZeroInYRange()) {
            dataMin = Math.min(dataMin, 0f);
            dataMax = Math.max(dataMax, 0f);
        }
        float range = dataMax - dataMin;
        if (range == 0f) {
            range = Math.abs(dataMax) > 0f ? Math.abs(dataMax) : 1f;
        }
        YAxis rangeAxis = mAxisLeft.isEnabled() || !mAxisRight.isEnabled() ? mAxisLeft : mAxisRight;
        if (mAxisLeft.hasCustomMinimum()) {
            mYMin = mAxisLeft.getAxisMinimum();
        } else if (mAxisRight.hasCustomMinimum()) {
            mYMin = mAxisRight.getAxisMinimum();
        } else {
            mYMin = dataMin == 0f && includeZeroInYRange() ? 0f : dataMin - range * 0.1f;
        }
        if (mAxisLeft.hasCustomMaximum()) {
            mYMax = mAxisLeft.getAxisMaximum();
        } else if (mAxisRight.hasCustomMaximum()) {
            mYMax = mAxisRight.getAxisMaximum();
        } else {
            mYMax = dataMax + range * rangeAxis.getSpaceTop() / 100f;
        }
        if (mYMax <= mYMin) {
            mYMax = mYMin + 1f;
        }

        // labels, and the room they take around the data area
        List<Float> yPositions = axisSteps(mYMin, mYMax, rangeAxis.getLabelCount(),
                rangeAxis.getGranularity(), false);
        List<String> leftLabels = yLabels(mAxisLeft, yPositions);
        List<String> rightLabels = yLabels(mAxisRight, yPositions);
        List<Float> xPositions = new ArrayList<>();
        List<String> xLabels = new ArrayList<>();
        if (mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled()) {
            IAxisValueFormatter formatter = mXAxis.getValueFormatter();
            for (float position : getXLabelPositions(mXMin, mXMax)) {
                String text = formatter != null ? formatter.getFormattedValue(position, mXAxis)
                        : formatNumber(position);
                if (text != null) {
                    xPositions.add(position);
                    xLabels.add(text);
                }
            }
        }

        float leftOffset = labelsWidth(mAxisLeft, leftLabels) + dp(4f);
        float rightOffset = labelsWidth(mAxisRight, rightLabels) + dp(4f);
        float bottomOffset = dp(4f);
        float angle = mXAxis.getLabelRotationAngle();
        float xTextSize = dp(mXAxis.getTextSize());
        if (!xLabels.isEmpty()) {
            mTextPaint.setTextSize(xTextSize);
            float widest = 0f;
            for (String text : xLabels) {
                widest = Math.max(widest, mTextPaint.measureText(text));
            }
            double radians = Math.toRadians(angle);
            float labelHeight = (float) (Math.abs(widest * Math.sin(radians))
                    + Math.abs(xTextSize * Math.cos(radians)));
            bottomOffset += Math.min(labelHeight, area.height() * 0.45f) + dp(4f);
        }
        mContentRect.set(area.left + leftOffset, area.top + dp(10f),
                area.right - rightOffset, area.bottom - bottomOffset);
        if (mContentRect.width() <= 0f || mContentRect.height() <= 0f) {
            return;
        }

        // background and grid
        if (drawGridBackground) {
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(gridBackgroundColor);
            canvas.drawRect(mContentRect, mPaint);
        }
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(dp(0.75f));
        for (YAxis axis : new YAxis[]{mAxisLeft, mAxisRight}) {
            if (axis.isEnabled() && axis.isDrawGridLinesEnabled()) {
                mPaint.setColor(axis.getGridColor());
                for (float y : yPositions) {
                    float py = yToPixel(y);
                    canvas.drawLine(mContentRect.left, py, mContentRect.right, py, mPaint);
                }
            }
        }
        if (mXAxis.isEnabled() && mXAxis.isDrawGridLinesEnabled()) {
            mPaint.setColor(mXAxis.getGridColor());
            for (float x : getXLabelPositions(mXMin, mXMax)) {
                float px = xToPixel(x);
                canvas.drawLine(px, mContentRect.top, px, mContentRect.bottom, mPaint);
            }
        }

        canvas.save();
        canvas.clipRect(mContentRect.left, area.top, mContentRect.right, mContentRect.bottom);
        drawData(canvas);
        canvas.restore();

        // axis lines
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(dp(1f));
        mPaint.setColor(0xFF808080);
        if (mXAxis.isEnabled() && mXAxis.isDrawAxisLineEnabled()) {
            canvas.drawLine(mContentRect.left, mContentRect.bottom, mContentRect.right,
                    mContentRect.bottom, mPaint);
        }
        if (mAxisLeft.isEnabled() && mAxisLeft.isDrawAxisLineEnabled()) {
            canvas.drawLine(mContentRect.left, mContentRect.top, mContentRect.left,
                    mContentRect.bottom, mPaint);
        }
        if (mAxisRight.isEnabled() && mAxisRight.isDrawAxisLineEnabled()) {
            canvas.drawLine(mContentRect.right, mContentRect.top, mContentRect.right,
                    mContentRect.bottom, mPaint);
        }

        // axis labels
        mTextPaint.setColor(0xFF000000);
        drawYLabels(canvas, mAxisLeft, yPositions, leftLabels, true);
        drawYLabels(canvas, mAxisRight, yPositions, rightLabels, false);
        mTextPaint.setTextSize(xTextSize);
        for (int i = 0; i < xLabels.size(); i++) {
            String text = xLabels.get(i);
            float px = xToPixel(xPositions.get(i));
            float top = mContentRect.bottom + dp(4f);
            if (angle == 0f) {
                float half = mTextPaint.measureText(text) / 2f;
                if (mXAxis.isAvoidFirstLastClippingEnabled()) {
                    px = Math.max(px, half);
                    px = Math.min(px, getWidth() - half);
                }
                mTextPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(text, px, top + xTextSize, mTextPaint);
            } else {
                // Turned labels start at their position and run away from the axis.
                canvas.save();
                canvas.translate(px, top);
                canvas.rotate(angle);
                mTextPaint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(text, 0f, xTextSize * 0.35f, mTextPaint);
                canvas.restore();
            }
        }
    }

    /** The text of each y label of axis, or none if the axis shows no labels. */
    private List<String> yLabels(YAxis axis, List<Float> positions) {
        List<String> labels = new ArrayList<>();
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) {
            return labels;
        }
        IAxisValueFormatter formatter = axis.getValueFormatter();
        for (float position : positions) {
            String text = formatter != null ? formatter.getFormattedValue(position, axis)
                    : formatNumber(position);
            labels.add(text != null ? text : "");
        }
        return labels;
    }

    private float labelsWidth(YAxis axis, List<String> labels) {
        mTextPaint.setTextSize(dp(axis.getTextSize()));
        float widest = 0f;
        for (String text : labels) {
            widest = Math.max(widest, mTextPaint.measureText(text));
        }
        return labels.isEmpty() ? 0f : widest + dp(6f);
    }

    private void drawYLabels(Canvas canvas, YAxis axis, List<Float> positions, List<String> labels,
                             boolean left) {
        if (labels.isEmpty()) {
            return;
        }
        float textSize = dp(axis.getTextSize());
        mTextPaint.setTextSize(textSize);
        mTextPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float x = left ? mContentRect.left - dp(4f) : mContentRect.right + dp(4f);
        for (int i = 0; i < labels.size(); i++) {
            canvas.drawText(labels.get(i), x, yToPixel(positions.get(i)) + textSize * 0.35f,
                    mTextPaint);
        }
    }

    /**
     * Evenly spaced positions from min to max: at most about count + 1 of them, at a round step
     * (1, 2 or 5 times a power of ten) no smaller than granularity; with center, midway between
     * the steps.
     */
    protected static List<Float> axisSteps(float min, float max, int count, float granularity,
                                           boolean center) {
        List<Float> positions = new ArrayList<>();
        float range = max - min;
        if (range <= 0f) {
            return positions;
        }
        double raw = range / (Math.max(1, count) + 1);
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double ratio = raw / magnitude;
        double step = (ratio <= 1 ? 1 : ratio <= 2 ? 2 : ratio <= 5 ? 5 : 10) * magnitude;
        if (granularity > 0f && step < granularity) {
            step = granularity;
        }
        double epsilon = step * 1e-4;
        double first = Math.floor(min / step) * step;
        for (int i = 0; i < 1000; i++) {
            double value = first + i * step + (center ? step / 2 : 0);
            if (value > max + epsilon) {
                break;
            }
            if (value >= min - epsilon) {
                positions.add((float) value);
            }
        }
        return positions;
    }
}
