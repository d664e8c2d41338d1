package com.telvavan.infoviewsims.chart.piechart;

/**
 * One slice of the payment-history pie: its size (a whole amount or count, measured against the
 * total given to PieChart.setData) and its colour.
 */
public class PieDetailsItem {
    public int count;
    public int color;
}
