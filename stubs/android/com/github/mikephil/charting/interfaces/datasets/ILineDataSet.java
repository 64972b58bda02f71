// Stand-in for MPAndroidChart (com.github.mikephil.charting): what LineChart reads of a line's data
// set, written from the app's calls.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;

public interface ILineDataSet {
    String getLabel();

    int getEntryCount();

    Entry getEntryForIndex(int index);

    int getColor();

    /** Width of the line in dp. */
    float getLineWidth();

    /** Formatter of the point values drawn above the line; null for the chart's default. */
    ValueFormatter getValueFormatter();
}
