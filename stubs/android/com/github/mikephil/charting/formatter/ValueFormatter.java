// Stand-in for MPAndroidChart (com.github.mikephil.charting): turns values into the texts of axis
// labels and point values, written from the app's calls.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

import java.text.DecimalFormat;

public abstract class ValueFormatter {

    /** Text of a point value, and by default of an axis label. */
    public String getFormattedValue(float value) {
        // MPAndroidChart returns String.valueOf(value) here.
        return new DecimalFormat("#,##0.##").format(value);
    }

    /** Text of the label at value on the axis. */
    public String getAxisLabel(float value, AxisBase axis) {
        return getFormattedValue(value);
    }
}
