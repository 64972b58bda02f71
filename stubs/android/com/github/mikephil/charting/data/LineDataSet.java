// Stand-in for MPAndroidChart (com.github.mikephil.charting): the points of one line with its label,
// colour, width and value formatter, written from the app's calls.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet implements ILineDataSet {
    private final List<Entry> entries;
    private final String label;
    private int color = Color.rgb(140, 234, 255);
    /**
     * Line width starts at 1 here, while MPAndroidChart starts a LineDataSet at 2.5.
     */
    private float lineWidth = 1f;
    private ValueFormatter valueFormatter;

    public LineDataSet(List<Entry> entries, String label) {
        // Entries are copied here; MPAndroidChart keeps the given list.
        this.entries = entries == null ? new ArrayList<Entry>() : new ArrayList<>(entries);
        this.label = label;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setLineWidth(float width) {
        this.lineWidth = width;
    }

    public void setValueFormatter(ValueFormatter formatter) {
        this.valueFormatter = formatter;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public int getEntryCount() {
        return entries.size();
    }

    @Override
    public Entry getEntryForIndex(int index) {
        return entries.get(index);
    }

    @Override
    public int getColor() {
        return color;
    }

    @Override
    public float getLineWidth() {
        return lineWidth;
    }

    @Override
    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }
}
