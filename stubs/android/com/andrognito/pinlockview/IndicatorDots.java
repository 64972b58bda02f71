// Stand-in for PinLockView (com.andrognito.pinlockview): a row of one dot per PIN digit, filled for
// each digit typed, written from the app's calls.
package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class IndicatorDots extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float diameter;
    private final float spacing;
    private int filled;
    private int length = 4;

    public IndicatorDots(Context context) {
        this(context, null);
    }

    public IndicatorDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        float dp = getResources().getDisplayMetrics().density;
        // Dot size and gap are fixed at 14 and 12 dp, and attrs is not read, unlike the library's
        // IndicatorDots, where dot diameter and spacing can be set as layout attributes.
        diameter = 14 * dp;
        spacing = 12 * dp;
        paint.setColor(0xFF424242);
        paint.setStrokeWidth(2 * dp);
        show(0, length);
    }

    /** Called by PinLockView: filled of length digits are typed. */
    void show(int filled, int length) {
        this.filled = filled;
        if (this.length != length) {
            this.length = length;
            requestLayout();
        }
        setContentDescription(filled + " dari " + length + " digit");
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = (int) (length * diameter + Math.max(0, length - 1) * spacing + paint.getStrokeWidth())
                + getPaddingLeft() + getPaddingRight();
        int h = (int) (diameter + paint.getStrokeWidth()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float r = diameter / 2;
        float total = length * diameter + Math.max(0, length - 1) * spacing;
        float x = (getWidth() - total) / 2 + r;
        float y = getHeight() / 2f;
        for (int i = 0; i < length; i++) {
            paint.setStyle(i < filled ? Paint.Style.FILL_AND_STROKE : Paint.Style.STROKE);
            canvas.drawCircle(x, y, r, paint);
            x += diameter + spacing;
        }
    }
}
