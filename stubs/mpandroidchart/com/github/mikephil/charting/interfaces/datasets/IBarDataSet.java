// Small stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves.
// Written from the calls the app makes; only those members, doing plain work.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.BarEntry;

/**
 * A data set a bar chart draws.
 */
public interface IBarDataSet extends IDataSet<BarEntry> {

    /** Legend labels for the set's colours, or null. */
    String[] getStackLabels();
}
