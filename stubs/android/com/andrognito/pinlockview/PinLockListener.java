// Stand-in for PinLockView (com.andrognito.pinlockview): what a PinLockView tells the screen as the
// PIN is typed, written from the app's calls.
package com.andrognito.pinlockview;

public interface PinLockListener {
    /** The PIN has reached the set length. */
    void onComplete(String pin);

    /** The last digit was deleted. */
    void onEmpty();

    /** A digit was added or deleted. */
    void onPinChange(int pinLength, String intermediatePin);
}
