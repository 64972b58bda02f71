/*
 * Covers trading points for gold and cashback for wallet balance, and the histories of both.
 * Points and cashback are put on a member through RedeemApi before a screen opens. The test then
 * types an amount, confirms, enters a PIN, and checks the dialog or result screen along with the
 * member's fields. The cashback screens read the member's amount from the loaded profile, so those
 * tests call loadProfile first, and the SweetAlertDialog type tells success from error.
 */
package com.norletia.tnsgadai.acts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.norletia.tnsgadai.AppTestBase;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.acts.goldie.RedeemPoinAct;
import com.norletia.tnsgadai.acts.goldie.RedeemPoinHist;
import com.norletia.tnsgadai.acts.goldie.RedeemPoinNextAct;
import com.norletia.tnsgadai.app.AppController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import backend.Member;
import backend.RedeemApi;

public class PoinCashbackTest extends AppTestBase {

    /** Answers "Ya" on the confirmation dialog. */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the button posts, so the next step appears before the caller goes
        // on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String shown(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    private static int dialogType() {
        // Returns the alert type of the latest dialog, which must be a SweetAlertDialog or the
        // cast fails.
        return ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlertType();
    }

    /** Redeems points the way the user does, from the amount to the PIN. */
    private static Activity redeem(String poin, String pin) {
        RedeemPoinAct a = start(RedeemPoinAct.class, null);
        ((EditText) a.findViewById(R.id.poinQty)).setText(poin);
        a.findViewById(R.id.btnTuker).performClick();
        // Waits for the quote screen to be started, since the amount check answers asynchronously.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Activity next = next(a);
        assertTrue(next instanceof RedeemPoinNextAct);
        next.findViewById(R.id.btnTukar).performClick();
        confirm();
        enterPin(next, pin);
        // The result screen is started for both success and failure, so callers can check either
        // one.
        waitFor(() -> shadowOf(next).peekNextStartedActivity() != null);
        return next(next);
    }

    private static void loadProfile() {
        AppController.reloadProfile();
        // The profile loads asynchronously, and an empty profile string means it has not arrived
        // yet.
        waitFor(() -> AppController.getProfile().length() > 0);
    }

    @Test
    public void pointsAreRedeemedForGold() throws Exception {
        Member m = loggedIn("081310000001", "123456");
        RedeemApi.movePoin(m, 120000, "Poin pembelian emas");
        RedeemPoinAct a = start(RedeemPoinAct.class, null);
        ((EditText) a.findViewById(R.id.poinQty)).setText("100000");
        a.findViewById(R.id.btnTuker).performClick();
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Activity quote = next(a);
        // Replaces non-breaking spaces with plain ones so the padded labels below can be matched
        // with ordinary spaces.
        String offer = shown(quote).replace('\u00a0', ' ');
        // 100000 points at Rp 25 each are worth Rp 2.500.000, shown as 2.5000 gram, and 120000 −
        // 100000 leaves 20.000.
        assertTrue(offer, offer.contains("Poin ditukar  : 100.000") && offer.contains("Rp 25 / poin")
                && offer.contains("Emas diterima : 2.5000 gram") && offer.contains("Sisa poin     : 20.000"));
        quote.findViewById(R.id.btnTukar).performClick();
        assertTrue(dialogText().contains("Tukar poin sekarang ?"));
        confirm();
        enterPin(quote, "123456");
        waitFor(() -> shadowOf(quote).peekNextStartedActivity() != null);
        Activity res = next(quote);
        assertTrue(shown(res).contains("Tukar Poin Berhasil!"));
        assertTrue(shown(res).contains("Saldo emas anda bertambah 2.5000 gram, sisa poin 20.000."));
        // Points drop by the amount traded: 120000 − 100000 = 20000.
        assertEquals(20000, m.poin);
        assertEquals(2.5, m.gold, 0);
        // The newest gold movement records the rupiah value, 100000 × 25 = 2500000.
        assertEquals(2500000, m.records("mutasi_emas").getJSONObject(0).getLong("rupiah"));
        waitFor(() -> AppController.getProfile().length() > 0);
        // The reloaded profile reports the remaining 20000 points.
        assertEquals("20000", AppController.getDataProfile().getSaldoPoin());
    }

    @Test
    public void pointHistoryOpensFromTheRedeemScreensIcon() throws Exception {
        Member m = loggedIn("081310000002", "123456");
        RedeemApi.movePoin(m, 30000, "Poin beli pulsa");
        RedeemApi.movePoin(m, 2500, "Poin bayar PLN");
        RedeemPoinAct a = start(RedeemPoinAct.class, null);
        Toolbar bar = a.findViewById(R.id.toolbar);
        // The history icon sits in the toolbar's ActionMenuView, and the loop finds it among the
        // toolbar's children and clicks its first item.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ActionMenuView) ((ActionMenuView) bar.getChildAt(i)).getChildAt(0).performClick();
        }
        Activity hist = next(a);
        assertTrue(hist instanceof RedeemPoinHist);
        waitFor(() -> shown(hist).contains("Poin beli pulsa"));
        String seen = shown(hist);
        // The newest move is listed first with its running balance, 30000 + 2500 = 32.500, while
        // the older move shows 30.000.
        assertTrue(seen, seen.indexOf("Poin bayar PLN\n+2.500\nSaldo \n32.500") >= 0
                && seen.indexOf("Poin bayar PLN") < seen.indexOf("Poin beli pulsa\n+30.000\nSaldo \n30.000"));
    }

    @Test
    public void redeemRefusals() throws Exception {
        Member m = loggedIn("081310000003", "123456");
        RedeemApi.movePoin(m, 5000, "Poin beli pulsa");
        // more points than held: the form stays with the stand-in's reason
        RedeemPoinAct a = start(RedeemPoinAct.class, null);
        ((EditText) a.findViewById(R.id.poinQty)).setText("6000");
        a.findViewById(R.id.btnTuker).performClick();
        // Asking 6000 against 5000 held is refused in a dialog, and no quote screen starts.
        waitFor(() -> dialogText().contains("Poin anda tidak mencukupi, poin anda 5.000"));
        assertNull(shadowOf(a).peekNextStartedActivity());
        // below the minimum of the rate table
        ((EditText) a.findViewById(R.id.poinQty)).setText("999");
        a.findViewById(R.id.btnTuker).performClick();
        // 999 is one below the 1000 minimum.
        waitFor(() -> dialogText().contains("Minimal penukaran 1.000 poin"));
        // a wrong PIN ends on the failure result, nothing moved
        Activity res = redeem("5000", "654321");
        assertTrue(shown(res).contains("TukarPoin Gagal!"));
        assertTrue(shown(res).contains("PIN transaksi salah"));
        // With the wrong PIN nothing moves: points stay at 5000 and gold stays at 0.
        assertEquals(5000, m.poin);
        assertEquals(0, m.gold, 0);
    }

    @Test
    public void cashbackIsRedeemedIntoTheBalance() throws Exception {
        Member m = loggedIn("081310000004", "123456");
        RedeemApi.moveCashback(m, 75000, "Cashback beli pulsa");
        loadProfile();
        TukarCashback a = start(TukarCashback.class, null);
        EditText amount = a.findViewById(R.id.cashbackAmt);
        // After loadProfile, the amount field starts with the member's whole cashback, ungrouped.
        assertEquals("75000", amount.getText().toString());
        amount.requestFocus();
        amount.setText("60000");
        // Once the field is focused, typed amounts are grouped with dots.
        assertEquals("60.000", amount.getText().toString());
        a.findViewById(R.id.btnTuker).performClick();
        assertTrue(dialogText().contains("penukaran cashback sebesar Rp60.000 ?"));
        confirm();
        enterPin(a, "123456");
        waitFor(() -> dialogText().contains("Penukaran cashback Rp 60.000 ke saldo dompet berhasil"));
        assertEquals(SweetAlertDialog.SUCCESS_TYPE, dialogType());
        // 75000 − 60000 leaves 15000 of cashback, and the 60000 goes to the wallet balance.
        assertEquals(15000, m.cashback);
        assertEquals(60000, m.rupiah);
        assertEquals("Tukar cashback", m.records("mutasi_rp").getJSONObject(0).getString("keterangan"));
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        // Dismissing the success dialog closes the screen.
        assertTrue(a.isFinishing());
    }

    @Test
    public void cashbackRefusals() throws Exception {
        Member m = loggedIn("081310000005", "123456");
        RedeemApi.moveCashback(m, 80000, "Cashback beli pulsa");
        loadProfile();
        TukarCashback a = start(TukarCashback.class, null);
        EditText amount = a.findViewById(R.id.cashbackAmt);
        // below the minimum: refused on the screen as an error
        amount.setText("49999");
        a.findViewById(R.id.btnTuker).performClick();
        // The minimum is checked before any confirmation, since no confirm call comes before this
        // error dialog.
        assertTrue(dialogText().contains("Minimum penukaran adalah 50.000"));
        assertEquals(SweetAlertDialog.ERROR_TYPE, dialogType());
        // a wrong PIN: the stand-in refuses, nothing moves
        amount.setText("50000");
        a.findViewById(R.id.btnTuker).performClick();
        confirm();
        // 111111 is not the member's PIN 123456, so the redeem is refused and both amounts stay.
        enterPin(a, "111111");
        waitFor(() -> dialogText().contains("PIN transaksi salah"));
        assertEquals(SweetAlertDialog.ERROR_TYPE, dialogType());
        assertEquals(80000, m.cashback);
        assertEquals(0, m.rupiah);
    }

    @Test
    public void cashbackTakesALongAmountAndShowsAReplyThatIsNotJson() throws Exception {
        Member m = loggedIn("081319990001", "123456");
        RedeemApi.moveCashback(m, 80000, "Cashback beli pulsa");
        loadProfile();
        TukarCashback a = start(TukarCashback.class, null);
        EditText amount = a.findViewById(R.id.cashbackAmt);
        amount.requestFocus();
        amount.setText("10000000000");
        // 10000000000 is far past Integer.MAX_VALUE and is still grouped, and the amount is then
        // set back to a valid 50000.
        assertEquals("10.000.000.000", amount.getText().toString());
        amount.setText("50000");
        // The redeem call answers once with plain text instead of JSON, and that text is shown as
        // an error.
        backend.replyOnce("redeem/tukarCB", "Bad Gateway");
        a.findViewById(R.id.btnTuker).performClick();
        confirm();
        enterPin(a, "123456");
        waitFor(() -> dialogText().contains("Bad Gateway"));
        assertEquals(SweetAlertDialog.ERROR_TYPE, dialogType());
    }

    @Test
    public void cashbackHistoryShowsEachMove() throws Exception {
        Member m = loggedIn("081310000006", "123456");
        RedeemApi.moveCashback(m, 70000, "Cashback beli pulsa");
        RedeemApi.moveCashback(m, 12500, "Cashback bayar PLN");
        Activity hist = start(CashbackHist.class, null);
        waitFor(() -> shown(hist).contains("Cashback beli pulsa"));
        String seen = shown(hist);
        // As with points, the newest move comes first with its running balance: 70000 + 12500 =
        // 82.500.
        assertTrue(seen, seen.indexOf("Cashback bayar PLN\n+12.500\nSaldo \n82.500") >= 0
                && seen.indexOf("Cashback bayar PLN") < seen.indexOf("Cashback beli pulsa\n+70.000\nSaldo \n70.000"));
    }
}
