// Stand-in for MPAndroidChart (com.github.mikephil.charting): what an axis of a LineChart shows,
// written from the app's calls.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

public abstract class AxisBase {
    private boolean enabled = true;
    private ValueFormatter valueFormatter;
    private float granularity;
    private boolean drawLabels = true;
    private boolean drawAxisLine = true;
    private boolean drawGridLines = true;

    /** A disabled axis draws nothing: no labels, axis line or grid lines. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    /** Smallest step between two labels; the step is then a whole multiple of it. */
    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }

    public void setDrawLabels(boolean enabled) {
        this.drawLabels = enabled;
    }

    public void setDrawAxisLine(boolean enabled) {
        this.drawAxisLine = enabled;
    }

    public void setDrawGridLines(boolean enabled) {
        this.drawGridLines = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** The formatter set, or null for the chart's default. */
    public ValueFormatter getValueFormatter() {
        // Null when no formatter is set, unlike MPAndroidChart, which then creates and returns a
        // default formatter.
        return valueFormatter;
    }

    public float getGranularity() {
        return granularity;
    }

    public boolean isDrawLabelsEnabled() {
        return enabled && drawLabels;
    }

    public boolean isDrawAxisLineEnabled() {
        return enabled && drawAxisLine;
    }

    public boolean isDrawGridLinesEnabled() {
        return enabled && drawGridLines;
    }
}
