// Stand-in for MPAndroidChart (com.github.mikephil.charting): a vertical axis of a LineChart (left or
// right), written from the app's calls.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    private boolean drawZeroLine;

    /** Draws a line at value 0 when 0 is inside the shown range. */
    public void setDrawZeroLine(boolean enabled) {
        this.drawZeroLine = enabled;
    }

    public boolean isDrawZeroLineEnabled() {
        // MPAndroidChart ignores isEnabled here.
        return isEnabled() && drawZeroLine;
    }
}
