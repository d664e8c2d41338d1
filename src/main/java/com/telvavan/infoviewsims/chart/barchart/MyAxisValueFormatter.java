package com.telvavan.infoviewsims.chart.barchart;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;

/**
 * Labels the y axes of the report bar charts (amounts and counts): thousands separated, at most
 * two decimals, e.g. 1500 as "1,500" and 12.5 as "12.5".
 */
public class MyAxisValueFormatter implements IAxisValueFormatter {

    private final DecimalFormat format = new DecimalFormat("#,##0.##");

    @Override
    public String getFormattedValue(float value, AxisBase axis) {
        return format.format(value);
    }
}
