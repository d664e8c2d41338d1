// Small stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves.
// Written from the calls the app makes; only those members, doing plain work.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A chart view: holds the data, the legend and the description, lays them out on every draw
 * and lets the subclass draw the data in the area that remains.
 * Animations are not played: the chart is drawn in its final state at once.
 */
public abstract class Chart<T extends ChartData<?>> extends View {

    private static final String NO_DATA_TEXT = "No chart data available.";

    protected T mData;
    protected final Description mDescription = new Description();
    protected final Legend mLegend = new Legend();
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final DecimalFormat numberFormat = new DecimalFormat("#,##0.##");

    public Chart(Context context) {
        super(context);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Chart(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setData(T data) {
        mData = data;
        if (data != null) {
            data.notifyDataChanged();
        }
        invalidate();
    }

    public T getData() {
        return mData;
    }

    /** Drops the data; the chart shows that it has none. */
    public void clear() {
        mData = null;
        invalidate();
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    /** Redraws the chart (the stand-in does not animate). */
    public void animateX(int durationMillis) {
        invalidate();
    }

    /** Redraws the chart (the stand-in does not animate). */
    public void animateY(int durationMillis, Easing.EasingOption easing) {
        invalidate();
    }

    /** Redraws the chart (the stand-in does not animate). */
    public void animateXY(int durationMillisX, int durationMillisY) {
        invalidate();
    }

    /** dp to pixels. */
    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /** A number as plain text: 12, 12.5, 1,250.75. */
    protected String formatNumber(float value) {
        return numberFormat.format(value);
    }

    /** Fills in the legend: one label and colour per item. */
    protected abstract void collectLegendEntries(List<String> labels, List<Integer> colors);

    /** Draws the data inside content (axes and labels included); content is in pixels. */
    protected abstract void drawContent(Canvas canvas, RectF content);

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        if (mData == null || mData.getEntryCount() == 0) {
            mTextPaint.setColor(Color.rgb(120, 120, 120));
            mTextPaint.setTextSize(dp(12f));
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(NO_DATA_TEXT, width / 2f, height / 2f, mTextPaint);
            return;
        }

        RectF content = new RectF(getPaddingLeft(), getPaddingTop(),
                width - getPaddingRight(), height - getPaddingBottom());

        List<String> labels = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        if (mLegend.isEnabled()) {
            collectLegendEntries(labels, colors);
        }
        if (!labels.isEmpty()) {
            float legendHeight = drawLegend(canvas, content, labels, colors);
            content.bottom -= legendHeight;
        }

        mViewPortHandler.setContentRect(content.left, content.top, content.right, content.bottom);
        drawContent(canvas, content);

        if (mDescription.isEnabled() && mDescription.getText() != null
                && mDescription.getText().length() > 0) {
            mTextPaint.setColor(Color.BLACK);
            mTextPaint.setTextSize(dp(mDescription.getTextSize()));
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription.getText(), content.right - dp(4f),
                    content.bottom - dp(4f), mTextPaint);
        }
    }

    /**
     * Draws the legend below the area, left-aligned, wrapping entries onto more lines if word wrap
     * is on and no higher than its maximum share of the view. Returns the height it takes.
     */
    private float drawLegend(Canvas canvas, RectF area, List<String> labels, List<Integer> colors) {
        float textSize = dp(mLegend.getTextSize());
        float formSize = textSize * 0.8f;
        float gap = dp(4f);
        float entrySpace = dp(10f);
        float lineHeight = textSize * 1.4f;
        float maxHeight = Math.max(lineHeight, getHeight() * mLegend.getMaxSizePercent());
        mTextPaint.setTextSize(textSize);
        mTextPaint.setTextAlign(Paint.Align.LEFT);

        // Lay the entries out in lines first, so the legend's height is known.
        List<List<Integer>> lines = new ArrayList<>();
        List<Integer> line = new ArrayList<>();
        float x = 0f;
        for (int i = 0; i < labels.size(); i++) {
            String label = labels.get(i) != null ? labels.get(i) : "";
            float entryWidth = formSize + gap + mTextPaint.measureText(label);
            if (!line.isEmpty() && mLegend.isWordWrapEnabled() && x + entryWidth > area.width()) {
                lines.add(line);
                line = new ArrayList<>();
                x = 0f;
            }
            line.add(i);
            x += entryWidth + entrySpace;
        }
        lines.add(line);
        int lineCount = Math.max(1, Math.min(lines.size(), (int) (maxHeight / lineHeight)));
        float height = lineCount * lineHeight + gap;

        float top = area.bottom - height + gap;
        for (int l = 0; l < lineCount; l++) {
            float left = area.left + gap;
            float baseline = top + l * lineHeight + textSize;
            for (int i : lines.get(l)) {
                String label = labels.get(i) != null ? labels.get(i) : "";
                mPaint.setStyle(Paint.Style.FILL);
                mPaint.setColor(colors.get(i));
                canvas.drawRect(left, baseline - formSize, left + formSize, baseline, mPaint);
                mTextPaint.setColor(Color.BLACK);
                canvas.drawText(label, left + formSize + gap, baseline, mTextPaint);
                left += formSize + gap + mTextPaint.measureText(label) + entrySpace;
            }
        }
        return height;
    }
}
