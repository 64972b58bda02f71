// Stand-in for PinLockView (com.andrognito.pinlockview): a keypad of buttons "1".."9", "0" and "<"
// (delete) that builds a PIN, shows its length on the attached IndicatorDots and reports it to its
// PinLockListener, written from the app's calls.
package com.andrognito.pinlockview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class PinLockView extends LinearLayout {
    private static final String DELETE = "<";
    private static final String[] KEYS = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", DELETE};

    private int pinLength = 4;
    private String pin = "";
    private PinLockListener listener;
    private IndicatorDots indicatorDots;

    public PinLockView(Context context) {
        this(context, null);
    }

    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int size = (int) (72 * getResources().getDisplayMetrics().density);
        LinearLayout row = null;
        for (int i = 0; i < KEYS.length; i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                row.setOrientation(HORIZONTAL);
                addView(row);
            }
            final String key = KEYS[i];
            if (key.isEmpty()) {
                row.addView(new View(context), new LayoutParams(size, size));
                continue;
            }
            Button button = new Button(context);
            button.setText(key);
            button.setTextSize(22);
            if (DELETE.equals(key)) button.setContentDescription("Hapus");
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onKey(key);
                }
            });
            row.addView(button, new LayoutParams(size, size));
        }
    }

    public void attachIndicatorDots(IndicatorDots dots) {
        indicatorDots = dots;
        updateDots();
    }

    public void setPinLockListener(PinLockListener listener) {
        this.listener = listener;
    }

    /** Number of digits after which onComplete is called; clears what was typed. */
    public void setPinLength(int length) {
        pinLength = length;
        pin = "";
        updateDots();
    }

    /** Clears what was typed, so the user can start again. */
    public void resetPinLockView() {
        pin = "";
        updateDots();
    }

    /**
     * A digit is added (a digit typed after a complete PIN starts a new one); delete removes the
     * last digit. The listener hears of each change, then of a complete or an empty PIN.
     */
    private void onKey(String key) {
        if (DELETE.equals(key)) {
            // Delete on an empty PIN is silent here; PinLockView still calls onEmpty.
            if (pin.isEmpty()) return;
            pin = pin.substring(0, pin.length() - 1);
        } else {
            if (pin.length() >= pinLength) pin = "";
            pin += key;
        }
        updateDots();
        if (listener == null) return;
        // A complete or emptied PIN also gets onPinChange here; PinLockView sends only onComplete
        // or onEmpty then.
        listener.onPinChange(pin.length(), pin);
        if (pin.isEmpty()) listener.onEmpty();
        else if (pin.length() == pinLength) listener.onComplete(pin);
    }

    private void updateDots() {
        if (indicatorDots != null) indicatorDots.show(pin.length(), pinLength);
    }
}
