package com.telvavan.infoviewsims.chart.piechart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain pie view that the financial screens draw straight into a bitmap: the view is never laid
 * out, so its size comes from setGeometry. Each slice takes count / total of the circle, starting
 * at the top and going clockwise; slices that add up to less than the total leave the rest empty.
 */
public class PieChart extends View {

    private int width, height;
    private int gapLeft, gapRight, gapTop, gapBottom;
    private int backgroundColor;
    private List<PieDetailsItem> data = new ArrayList<>();
    private int total;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PieChart(Context context) {
        super(context);
    }

    /**
     * Size of the drawing in pixels and the space kept free on each side. overlayId names a
     * resource the callers pass along with the geometry; nothing is drawn from it.
     */
    public void setGeometry(int width, int height, int gapLeft, int gapRight, int gapTop,
                            int gapBottom, int overlayId) {
        this.width = width;
        this.height = height;
        this.gapLeft = gapLeft;
        this.gapRight = gapRight;
        this.gapTop = gapTop;
        this.gapBottom = gapBottom;
    }

    /** Colour the whole drawing is filled with before the slices. */
    public void setSkinparams(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /** The slices, and the amount the full circle stands for. */
    public void setData(List<PieDetailsItem> data, int total) {
        this.data = data;
        this.total = total;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(backgroundColor);
        canvas.drawRect(0, 0, width, height, paint);

        // Nothing to divide by: no slices are drawn.
        if (total <= 0 || data == null) {
            return;
        }
        float areaWidth = width - gapLeft - gapRight;
        float areaHeight = height - gapTop - gapBottom;
        float diameter = Math.min(areaWidth, areaHeight);
        float left = gapLeft + (areaWidth - diameter) / 2f;
        float top = gapTop + (areaHeight - diameter) / 2f;
        RectF oval = new RectF(left, top, left + diameter, top + diameter);

        float start = 270f;
        for (PieDetailsItem item : data) {
            float sweep = 360f * item.count / total;
            paint.setColor(item.color);
            canvas.drawArc(oval, start, sweep, true, paint);
            start += sweep;
        }
    }
}
