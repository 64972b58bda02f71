/*
 * Drives the gold-pawn screens end to end against the test backend: the form, the confirmation
 * screen, PIN entry, the pawn records list, a record's detail and its instalments. Each test first
 * makes a logged-in member with a set gold and rupiah balance through member(), opens the form
 * through form() or a detail through detail(), and then checks both the screens and the member's
 * balances and records. PIN entry is never typed on a live screen: pin() builds the PinTransaksi
 * the activity asked for, taps its digits and hands its result back. Tests that change the default
 * locale or BASE_URL rely on restore() to put them back.
 */
package com.norletia.tnsgadai.acts.goldie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.norletia.tnsgadai.AppTestBase;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.acts.ChatAct;
import com.norletia.tnsgadai.acts.PinTransaksi;
import com.norletia.tnsgadai.app.AppConfig;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.Util;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import backend.Member;

/** Pawning gold (gadai): the form, the confirmation with the PIN, the records and instalments. */
public class GadaiTest extends AppTestBase {
    /**
     * Captured when the test instance is built, so restore() can undo the Indonesian locale some
     * tests set.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restore() {
        // Later tests format numbers with the default locale, so leaving id-ID in place would
        // change the strings they compare.
        Locale.setDefault(locale);
        // Undoes the unreachable address set in pawnConfirmWithoutNetworkThenWithAWrongPin even
        // when that test fails before it restores it itself.
        AppConfig.BASE_URL = backend.baseUrl();
    }

    @Test
    public void pawnByAmountConfirmedWithThePin() throws Exception {
        // The id-ID locale gives the dot thousands separators the expected strings use, such as
        // 641.250.
        Locale.setDefault(Locale.forLanguageTag("id-ID"));
        Member m = member("081211110001", 3, 0);
        GadaiAct a = form();
        assertEquals("3.0 gram", text(a, R.id.gadaiEmasq));
        assertEquals("Rp950.000", text(a, R.id.gadaiBeliq));
        // 641250 rupiah gives 0.7500 gram, so one gram is valued at 641250 / 0.75 = 855000.
        type(a, R.id.gadaiAmount, "641250");
        assertEquals("641.250", text(a, R.id.gadaiAmount));
        assertEquals("0.7500", text(a, R.id.gadaiGram));
        a.findViewById(R.id.gadaiAgree).performClick();
        a.findViewById(R.id.gadaiLanjut).performClick();
        // The confirmation is a new activity, so the test waits until the form has started one.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Activity n = next(a);
        String shown = texts(n.getWindow().getDecorView());
        // the fees are not rounded before the sum that is paid out
        for (String s : new String[]{"0.75gr", "30 Hari", "Nilai taksiran Rp641.250", "Sewa Modal (1.5%)", "Rp9.619",
                "Biaya Admin (1.0%)", "Rp6.412", "Rp625.219"}) {
            assertTrue(s + " in " + shown, shown.contains(s));
        }
        n.findViewById(R.id.btnGadai).performClick();
        yes();
        pin(n, "123456");
        waitFor(() -> shadowOf(n).peekNextStartedActivity() != null);
        String res = texts(next(n).getWindow().getDecorView());
        assertTrue(res, res.contains("Gadai Berhasil!") && res.contains("Dana Rp625.219 telah masuk"));
        // 3 − 0.75 gram stays in the balance, and the payout is the member's whole rupiah balance,
        // since it started at zero.
        assertEquals(2.25, m.gold, 1e-9);
        assertEquals(625219, m.rupiah);
        assertEquals(1, m.records("gadai").length());
    }

    @Test
    public void pawnFormRefusalsShowTheStandInsMessage() throws Exception {
        Locale.setDefault(Locale.forLanguageTag("id-ID"));
        Member m = member("081211110002", 3, 0);
        GadaiAct a = form();
        type(a, R.id.gadaiGram, "5");
        // The typed 5 gram is clamped to the 3 gram held, and the amount follows at 3 × 855000 =
        // 2.565.000.
        assertEquals("3.0000", text(a, R.id.gadaiGram));
        assertEquals("2.565.000", text(a, R.id.gadaiAmount));
        type(a, R.id.gadaiGram, "0.1");
        // 0.1 gram × 855000 = 85.500, which is below the minimum, so the next step is refused.
        assertEquals("85.500", text(a, R.id.gadaiAmount));
        a.findViewById(R.id.gadaiAgree).performClick();
        a.findViewById(R.id.gadaiLanjut).performClick();
        waitFor(() -> dialogText().contains("Minimal gadai emas 0.5 gram"));
        // the gold moved elsewhere after the form read the balance
        m.moveGold(-2, 1900000, "Jual emas");
        type(a, R.id.gadaiGram, "1.5");
        a.findViewById(R.id.gadaiLanjut).performClick();
        waitFor(() -> dialogText().contains("Saldo emas anda tidak mencukupi (1.0 gram)"));
        // A refusal keeps the form open for another try, and no pawn record is written.
        assertFalse(a.isFinishing());
        assertEquals(0, m.records("gadai").length());
    }

    @Test
    public void nextTappedBeforeTheSettingsArriveDoesNothingUntilThen() throws Exception {
        member("081211110006", 3, 0);
        GadaiAct a;
        // Holding the backend's monitor, as form() does, makes both taps happen before any
        // settings reply arrives.
        synchronized (backend) {
            a = start(GadaiAct.class, null);
            a.findViewById(R.id.gadaiAgree).performClick();
            a.findViewById(R.id.gadaiLanjut).performClick();
        }
        // A tap on Lanjut before the settings arrive must not open the confirmation.
        assertTrue(shadowOf(a).peekNextStartedActivity() == null);
        // Text in gadaiSkb shows that the settings have arrived, after which the same tap works.
        waitFor(() -> a.<TextView>findViewById(R.id.gadaiSkb).length() > 0);
        type(a, R.id.gadaiGram, "1");
        a.findViewById(R.id.gadaiLanjut).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
    }

    @Test
    public void pawnConfirmWithoutNetworkThenWithAWrongPin() throws Exception {
        Member m = member("081211110003", 3, 0);
        GadaiAct a = form();
        type(a, R.id.gadaiGram, "1");
        a.findViewById(R.id.gadaiAgree).performClick();
        a.findViewById(R.id.gadaiLanjut).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Activity n = next(a);
        // Port 9 on the local host refuses the connection, so the request fails at the network
        // level rather than with a backend reply.
        AppConfig.BASE_URL = "http://127.0.0.1:9/";
        n.findViewById(R.id.btnGadai).performClick();
        yes();
        pin(n, "123456");
        // A network failure keeps the confirmation screen open so the user can try again.
        waitFor(() -> texts(n.getWindow().getDecorView()).contains("Tidak ada koneksi internet"));
        assertFalse(n.isFinishing());
        AppConfig.BASE_URL = backend.baseUrl();
        n.findViewById(R.id.btnGadai).performClick();
        yes();
        pin(n, "654321");
        waitFor(() -> shadowOf(n).peekNextStartedActivity() != null);
        String res = texts(next(n).getWindow().getDecorView());
        // A wrong PIN opens the result screen with the failure, and the gold balance stays
        // untouched.
        assertTrue(res, res.contains("Gadai Gagal!") && res.contains("PIN transaksi salah"));
        assertEquals(3.0, m.gold, 1e-9);
    }

    @Test
    public void recordsDetailHelpAndAnInstalment() throws Exception {
        Member m = member("081211110004", 3, 0);
        // The two pawns are made through the backend's endpoints, so the form only has to read
        // them.
        String late = pawn("1"), id2 = pawn("0.5");
        // Record 0 is the 1 gram pawn made first; an expiry in the past makes it overdue.
        m.records("gadai").getJSONObject(0).put("expiry", "2020-01-01 10:00:00");
        GadaiAct a = form();
        TextView badge = a.findViewById(R.id.hotlist_hot);
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("2", badge.getText().toString());
        ((View) badge.getParent()).performClick();
        Activity d = next(a);
        RecyclerView rv = d.findViewById(R.id.recView);
        waitFor(() -> rv.getChildCount() == 2);
        // Rows list the newest pawn first: 0.5 gram × 855000 = 427.500, still running.
        assertEquals("Gadai 0.5 gram\nRp427.500\nOn Going", rowText(rv, 0));
        assertEquals("Gadai 1.0 gram\nRp855.000\nJatuh Tempo", rowText(rv, 1));
        tap(rv, rv.getChildAt(1));
        Activity g = next(d);
        TextView screen = g.findViewById(R.id.txScreen);
        waitFor(() -> screen.length() > 0);
        String s = screen.getText().toString();
        // The late fee 17100 is 2% of the 855000 loan, and the amount left is 855000 + 17100 =
        // 872100.
        assertTrue(s, s.contains("DENDA KTRLMBATAN: Rp17.100") && s.contains("JATUH TEMPO     : 2020-01-01")
                && s.contains("SISA TAGIHAN    : Rp872.100"));
        ForegroundColorSpan[] red = ((Spanned) screen.getText()).getSpans(0, screen.length(), ForegroundColorSpan.class);
        // The first colour span on the detail text is the one the overdue part uses.
        assertEquals(0xFF990000, red[0].getForegroundColor());

        g.findViewById(R.id.btnBantuan).performClick();
        Intent chat = shadowOf(g).getNextStartedActivity();
        assertEquals(ChatAct.class.getName(), chat.getComponent().getClassName());
        // The help chat is started with a prefilled text naming the pawn's id, its grams and its
        // term.
        assertEquals("GadaiID " + late + " 1.0gram 30 hari", chat.getStringExtra("text"));

        long rupiah = m.rupiah;
        g.findViewById(R.id.btnCicil).performClick();
        EditText amount = ShadowDialog.getLatestDialog().findViewById(R.id.txAmount);
        amount.setText("300000");
        ShadowDialog.getLatestDialog().findViewById(R.id.btnBayar).performClick();
        assertTrue(dialogText().contains("Bayar cicilan gadai Anda sejumlah Rp300.000"));
        yes();
        pin(g, "123456");
        // After the instalment, 872100 − 300000 = 572100 is left to pay.
        waitFor(() -> dialogText().contains("Sisa tagihan Rp572.100"));
        assertEquals(rupiah - 300000, m.rupiah);
        assertEquals(300000, m.records("gadai").getJSONObject(0).getLong("bayar"));
    }

    @Test
    public void instalmentRefusalsThenPaidOffFromANotification() throws Exception {
        Member m = member("081211110005", 2, 0);
        String id = pawn("1");
        // Pawning 1 gram pays out 855000 − 12825 (1.5%) − 8550 (1%) = 833625.
        assertEquals(833625, m.rupiah);
        // more than is due is cut to what is due; the balance is short of it
        assertEquals("855000", pay(id, "900000", "123456", "Saldo rupiah anda tidak mencukupi"));
        // An empty amount is refused before any money moves, and the field stays empty.
        assertEquals("", pay(id, "", "123456", "Jumlah bayar tidak valid"));
        // This brings the balance to 863625, enough for the 855000 due.
        m.moveRupiah(30000, "Top up");
        pay(id, "855000", "111111", "PIN transaksi salah");
        // The wrong PIN leaves the balance where the top-up put it.
        assertEquals(863625, m.rupiah);
        pay(id, "855000", "123456", "Gadai lunas, emas 1.0 gram kembali ke saldo emas anda");
        // Paying 855000 of 863625 leaves 8625, and the pawned gram goes back to the gold balance.
        assertEquals(8625, m.rupiah);
        assertEquals(2.0, m.gold, 1e-9);
        Activity g = detail(id);
        assertTrue(texts(g.getWindow().getDecorView()).contains("SISA TAGIHAN    : Rp0"));
        // A paid-off pawn shows nothing left to pay and no instalment button.
        assertEquals(View.GONE, g.findViewById(R.id.btnCicil).getVisibility());
    }

    /** Opens the detail as a notification does, types the amount, pays with the PIN; gives the amount paid. */
    private static String pay(String id, String amount, String pin, String expect) {
        // Each call builds a fresh detail screen, so earlier dialogs and amounts do not carry
        // over.
        Activity g = detail(id);
        g.findViewById(R.id.btnCicil).performClick();
        EditText field = ShadowDialog.getLatestDialog().findViewById(R.id.txAmount);
        field.setText(amount);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnBayar).performClick();
        yes();
        pin(g, pin);
        waitFor(() -> dialogText().contains(expect));
        // The field is read after the reply, so an amount the app cut to what is due comes back
        // cut.
        return field.getText().toString();
    }

    private static Activity detail(String id) {
        // Only the refid extra is passed, the way a notification opens a record.
        Activity g = start(GadaiDetailAct.class, new Intent().putExtra("refid", id));
        waitFor(() -> g.<TextView>findViewById(R.id.txScreen).length() > 0);
        return g;
    }

    private static Member member(String phone, double gold, long rupiah) throws Exception {
        Member m = loggedIn(phone, "123456");
        // Balances are set directly on the backend's member, so no top-up records are made.
        m.gold = gold;
        m.rupiah = rupiah;
        // The client's gold rate is loaded from the backend's own data, so the form's conversions
        // match the backend.
        AppController.setEmasRate(backend.data.getJSONObject("gold"));
        AppController.reloadProfile();
        // The profile must be the new member's: a profile left from an earlier test would have
        // another phone number.
        waitFor(() -> AppController.getDataProfile() != null && AppController.getDataProfile().getNohp().equals(phone));
        return m;
    }

    private static GadaiAct form() {
        GadaiAct a;
        // the stand-in answers once the screen (and its menu) is drawn, as over a real network
        synchronized (backend) {
            a = start(GadaiAct.class, null);
        }
        // gadaiSkb is filled from the settings reply, so text there means the form is ready to
        // use.
        waitFor(() -> a.<TextView>findViewById(R.id.gadaiSkb).length() > 0);
        return a;
    }

    /** A pawn made through the stand-in's endpoints; gives its id. */
    private static String pawn(String gram) throws Exception {
        // pregadai hands out the refid that dogadai needs, so the two calls must run in this
        // order.
        JSONObject q = post("gadai/pregadai", new JSONObject().put("setid", "1").put("gram", gram).put("convertby", "gram"));
        JSONObject r = post("gadai/dogadai", new JSONObject().put("setid", "1").put("gram", Double.parseDouble(gram))
                .put("refid", q.getJSONObject("data").getString("refid")).put("epin", "123456"));
        assertEquals(r.toString(), "00", r.getString("status"));
        // The id is taken from the "(ID …)" part of the message; without a match, replaceAll
        // returns the whole message unchanged.
        return r.getString("msg").replaceAll("(?s).*\\(ID (\\w+)\\).*", "$1");
    }

    private static JSONObject post(String path, JSONObject prm) throws Exception {
        // A one-element array lets the callback lambda store the reply, since it cannot assign to
        // a local variable.
        String[] reply = new String[1];
        Util.doPost(path, prm, r -> reply[0] = r, null, "t");
        waitFor(() -> reply[0] != null);
        return new JSONObject(reply[0]);
    }

    private static String text(Activity a, int id) {
        return a.<TextView>findViewById(id).getText().toString();
    }

    /** Types into a field key by key, as the user does, after clearing it. */
    private static void type(Activity a, int id, String s) {
        EditText e = a.findViewById(id);
        e.requestFocus();
        e.setText("");
        // append adds one character at a time so the field's text watchers see each keystroke,
        // including the reformatting between them.
        for (char c : s.toCharArray()) e.append(String.valueOf(c));
        waitFor(() -> true);
    }

    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    /** Enters the PIN on the PinTransaksi screen the activity started, and hands its result back. */
    private static void pin(Activity from, String pin) {
        // This takes the PIN request from the for-result queue.
        ShadowActivity.IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
        // Robolectric also records a for-result start among plain started activities, so that copy
        // is removed to keep later peekNextStartedActivity checks for the next screen only.
        shadowOf(from).getNextStartedActivity();
        // PinTransaksi is built with the very intent the activity sent, so it gets the same
        // extras.
        PinTransaksi p = start(PinTransaksi.class, r.intent);
        for (char c : pin.toCharArray()) button(p.getWindow().getDecorView(), String.valueOf(c)).performClick();
        // The result goes back through the original request, which calls the activity's
        // onActivityResult with the request code it used.
        shadowOf(from).receiveResult(r.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
    }

    private static View button(View v, String label) {
        // Any TextView whose text equals the label matches, not only buttons; the search is depth
        // first and takes the first match.
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = button(((ViewGroup) v).getChildAt(i), label);
            if (f != null) return f;
        }
        return null;
    }

    private static String rowText(RecyclerView rv, int i) {
        String t = texts(rv.getChildAt(i)).trim();
        // The row's first line is dropped; with no newline, indexOf gives −1 and the whole text is
        // kept.
        return t.substring(t.indexOf('\n') + 1);
    }

    private static void tap(RecyclerView rv, View row) {
        // The tap lands at the middle of the row, in the RecyclerView's coordinates.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap that the list's touch handling
        // turns into an item click.
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
