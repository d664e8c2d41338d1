/*
 * Formats the value labels drawn on MPAndroidChart pie slices.
 */
package com.telvavan.infoviewsims.chart.piechart;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;

/**
 * Shows chart values as whole numbers, e.g. 12.0 as "12" and 1250.6 as "1,251".
 */
public class NoDecimalFormatter implements IValueFormatter {

    /**
     * DecimalFormat rounds half-even by default, so 2.5 shows as "2" and 3.5 as "4".
     */
    private final DecimalFormat format = new DecimalFormat("#,##0");

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
        // Entry, data set index and view port are ignored, so every data set gets the same format.
        return format.format(value);
    }
}
