// Stand-in for MPAndroidChart (com.github.mikephil.charting): a view that keeps its LineData and draws
// the lines, their point values, the axes with their labels and a legend on its Canvas, written from
// the app's calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * No touch handling is done here, so the chart can't be dragged, zoomed or have a point
 * highlighted, unlike MPAndroidChart's LineChart, where touch is on by default.
 */
public class LineChart extends View {
    private static final int LABEL_COUNT = 6;
    private static final String NO_DATA = "Tidak ada data grafik";

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final ValueFormatter defaultFormatter = new ValueFormatter() {
    };
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp;
    private LineData data;

    // drawing area and scale of the last onDraw
    private float left, bottom;
    private double xMin, yMin, xScale, yScale;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        dp = dm.density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeJoin(Paint.Join.ROUND);
        pointPaint.setStyle(Paint.Style.FILL);
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(dp / 2);
        gridPaint.setColor(Color.LTGRAY);
        axisPaint.setStyle(Paint.Style.STROKE);
        axisPaint.setStrokeWidth(dp);
        axisPaint.setColor(Color.GRAY);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, dm));
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public void setData(LineData data) {
        this.data = data;
        invalidate();
    }

    public LineData getData() {
        return data;
    }

    /** Drops the data: the chart shows its "no data" text until setData. */
    public void clear() {
        this.data = null;
        invalidate();
    }

    /** The app passes null, for no description; this chart draws none. */
    public void setDescription(Description description) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        List<ILineDataSet> sets = data == null ? new ArrayList<ILineDataSet>() : data.getDataSets();
        double x0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, y0 = Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
        int points = 0;
        for (ILineDataSet set : sets) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                x0 = Math.min(x0, e.getX());
                x1 = Math.max(x1, e.getX());
                y0 = Math.min(y0, e.getY());
                y1 = Math.max(y1, e.getY());
                points++;
            }
        }
        if (points == 0) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            // The no-data text is fixed in this stub, unlike MPAndroidChart, where setNoDataText
            // replaces it.
            canvas.drawText(NO_DATA, getWidth() / 2f, getHeight() / 2f, textPaint);
            return;
        }
        if (x0 == x1) {
            double d = Math.max(xAxis.getGranularity(), 1f);
            x0 -= d;
            x1 += d;
        }
        if (y0 == y1) {
            double d = Math.max(Math.abs(y0) * 0.1, 1);
            y0 -= d;
            y1 += d;
        }
        double space = (y1 - y0) * 0.1;
        y0 -= space;
        y1 += space;

        float pad = 4 * dp;
        float textH = textPaint.getFontSpacing();
        float top = getPaddingTop() + pad + textH / 2;
        float right = getWidth() - getPaddingRight() - pad;
        left = getPaddingLeft() + pad;
        bottom = getHeight() - getPaddingBottom() - pad;

        // legend under everything else
        float legendTop = bottom - textH;
        bottom = legendTop - pad;

        double[] yTicks = ticks(y0, y1, axisLeft.getGranularity());
        String[] leftLabels = labels(axisLeft, yTicks);
        String[] rightLabels = labels(axisRight, yTicks);
        if (axisLeft.isDrawLabelsEnabled()) left += widest(leftLabels) + pad;
        if (axisRight.isDrawLabelsEnabled()) right -= widest(rightLabels) + pad;

        double[] xTicks = ticks(x0, x1, xAxis.getGranularity());
        String[] xLabels = labels(xAxis, xTicks);
        float angle = xAxis.getLabelRotationAngle();
        double rad = Math.toRadians(angle);
        float xLabelH = (float) (Math.abs(widest(xLabels) * Math.sin(rad)) + Math.abs(textH * Math.cos(rad)));
        boolean xAtBottom = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        // room at both ends for half a value text or half an x label
        float edge = widestValue(sets) / 2;
        if (xAxis.isDrawLabelsEnabled()) {
            if (xAtBottom) bottom -= xLabelH + pad;
            else top += xLabelH + pad;
            edge = Math.max(edge, (float) (Math.abs(widest(xLabels) * Math.cos(rad)) + Math.abs(textH * Math.sin(rad))) / 2);
        }
        left += edge;
        right -= edge;
        if (right <= left || bottom <= top) return;
        xMin = x0;
        yMin = y0;
        xScale = (right - left) / (x1 - x0);
        yScale = (bottom - top) / (y1 - y0);

        // grid, zero line and axis lines
        if (axisLeft.isDrawGridLinesEnabled() || axisRight.isDrawGridLinesEnabled()) {
            for (double v : yTicks) canvas.drawLine(left, py(v), right, py(v), gridPaint);
        }
        if (xAxis.isDrawGridLinesEnabled()) {
            for (double v : xTicks) canvas.drawLine(px(v), top, px(v), bottom, gridPaint);
        }
        if ((axisLeft.isDrawZeroLineEnabled() || axisRight.isDrawZeroLineEnabled()) && y0 < 0 && y1 > 0) {
            canvas.drawLine(left, py(0), right, py(0), axisPaint);
        }
        if (axisLeft.isDrawAxisLineEnabled()) canvas.drawLine(left, top, left, bottom, axisPaint);
        if (axisRight.isDrawAxisLineEnabled()) canvas.drawLine(right, top, right, bottom, axisPaint);
        if (xAxis.isDrawAxisLineEnabled()) {
            float y = xAtBottom ? bottom : top;
            canvas.drawLine(left, y, right, y, axisPaint);
        }

        // axis labels
        float centre = -(textPaint.ascent() + textPaint.descent()) / 2;
        if (axisLeft.isDrawLabelsEnabled()) {
            textPaint.setTextAlign(Paint.Align.RIGHT);
            for (int i = 0; i < yTicks.length; i++) canvas.drawText(leftLabels[i], left - pad, py(yTicks[i]) + centre, textPaint);
        }
        if (axisRight.isDrawLabelsEnabled()) {
            textPaint.setTextAlign(Paint.Align.LEFT);
            for (int i = 0; i < yTicks.length; i++) canvas.drawText(rightLabels[i], right + pad, py(yTicks[i]) + centre, textPaint);
        }
        if (xAxis.isDrawLabelsEnabled()) {
            textPaint.setTextAlign(Paint.Align.CENTER);
            float cy = xAtBottom ? bottom + pad + xLabelH / 2 : top - pad - xLabelH / 2;
            for (int i = 0; i < xTicks.length; i++) {
                float cx = px(xTicks[i]);
                canvas.save();
                canvas.rotate(angle, cx, cy);
                canvas.drawText(xLabels[i], cx, cy + centre, textPaint);
                canvas.restore();
            }
        }

        // the lines and their points
        for (ILineDataSet set : sets) {
            linePaint.setColor(set.getColor());
            linePaint.setStrokeWidth(set.getLineWidth() * dp);
            pointPaint.setColor(set.getColor());
            float radius = Math.max(2 * dp, set.getLineWidth() * dp);
            Path path = new Path();
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                float x = px(e.getX()), y = py(e.getY());
                if (i == 0) path.moveTo(x, y);
                else path.lineTo(x, y);
                canvas.drawCircle(x, y, radius, pointPaint);
            }
            canvas.drawPath(path, linePaint);
        }

        // point values, each set with its own formatter; a value that would overlap the one
        // before it is left out
        textPaint.setTextAlign(Paint.Align.CENTER);
        for (ILineDataSet set : sets) {
            ValueFormatter f = valueFormatter(set);
            float lastRight = -Float.MAX_VALUE;
            for (int i = 0; i < set.getEntryCount(); i++) {
                Entry e = set.getEntryForIndex(i);
                String s = f.getFormattedValue(e.getY());
                float w = textPaint.measureText(s);
                float x = px(e.getX());
                if (x - w / 2 < lastRight + dp) continue;
                canvas.drawText(s, x, py(e.getY()) - pad - dp, textPaint);
                lastRight = x + w / 2;
            }
        }

        // legend: a box in each line's colour with its label
        textPaint.setTextAlign(Paint.Align.LEFT);
        float lx = getPaddingLeft() + pad;
        float box = textH * 0.6f;
        for (ILineDataSet set : sets) {
            pointPaint.setColor(set.getColor());
            float by = legendTop + (textH - box) / 2;
            canvas.drawRect(lx, by, lx + box, by + box, pointPaint);
            lx += box + pad;
            String label = set.getLabel() == null ? "" : set.getLabel();
            canvas.drawText(label, lx, legendTop - textPaint.ascent(), textPaint);
            lx += textPaint.measureText(label) + 3 * pad;
        }
    }

    private float px(double x) {
        return (float) (left + (x - xMin) * xScale);
    }

    private float py(double y) {
        return (float) (bottom - (y - yMin) * yScale);
    }

    /**
     * About LABEL_COUNT label values from min to max: with a granularity the step is its smallest
     * whole multiple that fits, otherwise a round number.
     */
    private static double[] ticks(double min, double max, float granularity) {
        double step = (max - min) / (LABEL_COUNT - 1);
        if (granularity > 0) {
            step = Math.ceil(step / granularity) * granularity;
        } else {
            double magnitude = Math.pow(10, Math.floor(Math.log10(step)));
            step = Math.ceil(step / magnitude) * magnitude;
        }
        double first = Math.ceil(min / step) * step;
        int n = first > max ? 0 : (int) Math.floor((max - first) / step) + 1;
        double[] out = new double[n];
        for (int i = 0; i < n; i++) out[i] = first + i * step;
        return out;
    }

    private String[] labels(AxisBase axis, double[] values) {
        ValueFormatter f = axis.getValueFormatter() != null ? axis.getValueFormatter() : defaultFormatter;
        String[] out = new String[values.length];
        for (int i = 0; i < values.length; i++) out[i] = f.getAxisLabel((float) values[i], axis);
        return out;
    }

    private ValueFormatter valueFormatter(ILineDataSet set) {
        return set.getValueFormatter() != null ? set.getValueFormatter() : defaultFormatter;
    }

    private float widestValue(List<ILineDataSet> sets) {
        float w = 0;
        for (ILineDataSet set : sets) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                w = Math.max(w, textPaint.measureText(valueFormatter(set).getFormattedValue(set.getEntryForIndex(i).getY())));
            }
        }
        return w;
    }

    private float widest(String[] texts) {
        float w = 0;
        for (String s : texts) w = Math.max(w, textPaint.measureText(s));
        return w;
    }
}
