// Stand-in for MPAndroidChart (com.github.mikephil.charting): writes large values short, with k, m,
// b or t for thousands, millions, billions, trillions (1250000 -> "1.25m"), written from the app's
// calls.
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

public class LargeValueFormatter extends ValueFormatter {
    private static final String[] SUFFIX = {"", "k", "m", "b", "t"};

    @Override
    public String getFormattedValue(float value) {
        double v = value;
        int i = 0;
        while (Math.abs(v) >= 1000 && i < SUFFIX.length - 1) {
            v /= 1000;
            i++;
        }
        return new DecimalFormat("0.##").format(v) + SUFFIX[i];
    }
}
