package com.norletia.tnsgadai;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norletia.tnsgadai.acts.PinTransaksi;
import com.norletia.tnsgadai.app.AppConfig;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.PrefManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import backend.Backend;
import backend.Member;

/** Starts the backend stand-in once per test class and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static Backend backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        backend = new Backend(0);
        // Set before any activity is built, so every Util.doPost in the test class reaches this
        // backend.
        AppConfig.BASE_URL = backend.baseUrl();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    /** Drops the replies still on their way (a result screen's profile reload), so none lands in the next test. */
    @After
    public void dropPendingReplies() {
        AppController.getInstance().getRequestQueue().cancelAll(request -> true);
    }

    /** Idles the main looper until the condition holds (10 s at most). */
    protected static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before each round. Volley replies are delivered on the main
        // looper, and the 20 ms sleep lets the network threads run.
        while (!done.getAsBoolean()) {
            // Fails the test instead of looping forever on a condition that never holds.
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // A last idle runs whatever was posted as the condition became true, before the caller
        // checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A member logged in on the stand-in, its session token kept by the app as after login. */
    protected static Member loggedIn(String phone, String pin) {
        // Every member gets the same password; only the phone and PIN differ per test.
        Member m = backend.addMember(phone, "rahasia123", pin);
        // The login flag and token are set by hand, so screens open as if a login had just
        // happened.
        new PrefManager(AppController.getInstance()).setIsLogin(true);
        AppController.setToken(backend.login(m));
        return m;
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = intent == null ? Robolectric.buildActivity(cls) : Robolectric.buildActivity(cls, intent);
        // setup() takes the activity through create, start and resume and makes it visible.
        return c.setup().get();
    }

    /** The activity the given one started next, built and shown. */
    protected static Activity next(Activity from) {
        // Each call takes and removes the next started intent, so repeated calls walk through
        // successive starts.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started", i != null);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
            return start(cls, i);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** All texts of a view tree, joined by newlines. */
    protected static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // A hidden or gone view skips its whole subtree, so only what is on screen is collected.
        if (v.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out, so no blank lines appear.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** Taps a row of a list as a finger would (down and up at its centre). */
    protected static void tapRow(androidx.recyclerview.widget.RecyclerView rv, int pos) {
        // Idle first so the list has laid out its rows. pos must be a row on screen, or
        // findViewByPosition gives null.
        shadowOf(Looper.getMainLooper()).idle();
        View row = rv.getLayoutManager().findViewByPosition(pos);
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long t = android.os.SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up share a down time, with up 50 ms later: a short tap, not a long press.
        rv.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the confirm button of the latest SweetAlert dialog. */
    protected static void confirmDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the first visible view of the tree whose text is this (a key, a dialog button). */
    protected static void tap(View root, String text) {
        View v = find(root, text);
        assertTrue("nothing to tap: " + text, v != null);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares with any CharSequence, so styled text matches by its characters.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                // Depth-first in child order; the first match wins.
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Types the PIN on the PIN pad (PinTransaksi) the caller has just started for a result and
     * hands the pad's answer back to the caller; gives the pad.
     */
    protected static Activity enterPin(Activity caller, String pin) {
        Intent asked;
        // Each call to getNextStartedActivityForResult removes one entry, so the loop skips
        // everything up to the PIN pad.
        do {
            // the screens started before with startActivity are in this list too
            org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(caller).getNextStartedActivityForResult();
            assertTrue("no PIN pad started", r != null);
            asked = r.intent;
        } while (!PinTransaksi.class.getName().equals(asked.getComponent().getClassName()));
        // Clears what remains, so a later next() picks up neither the PIN pad nor an earlier
        // start.
        shadowOf(caller).clearNextStartedActivities();
        Activity pad = start(PinTransaksi.class, asked);
        // Each digit is tapped by the text of its key, so the pad must show exactly one visible
        // view with that digit.
        for (char c : pin.toCharArray()) tap(pad.getWindow().getDecorView(), String.valueOf(c));
        // The pad's result is fed back to the caller by hand, because the Robolectric runner does
        // not deliver it.
        shadowOf(caller).receiveResult(asked, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return pad;
    }

    /** The texts of the latest dialog shown, or "" when none is. */
    protected static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // With no dialog, or a dialog without a window, the result is "".
        return d == null || d.getWindow() == null ? "" : texts(d.getWindow().getDecorView());
    }
}
