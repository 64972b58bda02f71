/*
 * Covers balance top-ups end to end: picking a bank on the TopupDep hub, the transfer amount
 * screen and its ticket, virtual account details, and the deposit and balance-movement history
 * lists. The backend's DepositApi reports transfers and payments as a bank would, and the tests
 * read the credited balance from the Member that loggedIn returns. History lists page ten rows at
 * a time and load more when dragged to their end with real touch events dispatched by tap() and
 * dragToEnd(). TopupDetAct is opened from a refid extra, whether it comes from a ticket, a history
 * row or a notification.
 */
package com.norletia.tnsgadai.topup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.norletia.tnsgadai.AppTestBase;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.acts.HistoryDeposit;
import com.norletia.tnsgadai.app.AppController;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.DepositApi;
import backend.Member;

public class DepositTest extends AppTestBase {

    /** TopupDep, once the bank list has come, and the list screen of one of its two cards. */
    private static Activity hubThen(int card) {
        TopupDep hub = start(TopupDep.class, null);
        // The hub's progress bar is hidden once its bank list request has ended.
        waitFor(() -> hub.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        hub.findViewById(card).performClick();
        return next(hub);
    }

    private static RecyclerView list(Activity a, int id, int rows) {
        RecyclerView rv = a.findViewById(id);
        waitFor(() -> rv.getChildCount() >= rows);
        return rv;
    }

    private static String screenOf(Activity det) {
        TextView tx = det.findViewById(R.id.txScreen);
        waitFor(() -> tx.getText().length() > 0);
        return tx.getText().toString();
    }

    private static void touch(View v, int action, float x, float y, long t) {
        // Each event is recycled right after dispatch.
        MotionEvent e = MotionEvent.obtain(0, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger tap on a row of the list. */
    private static void tap(RecyclerView rv, int row) {
        View v = rv.getChildAt(row);
        // getLeft and getTop are relative to the list, so this is the row's centre in the list's
        // own coordinates.
        float x = v.getLeft() + v.getWidth() / 2f, y = v.getTop() + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        touch(rv, MotionEvent.ACTION_DOWN, x, y, t);
        // Down and up at the same point, 50 ms apart, so the list handles a tap rather than a
        // drag.
        touch(rv, MotionEvent.ACTION_UP, x, y, t + 50);
    }

    /** A finger drag up the list to its end, then held still and lifted. */
    private static void dragToEnd(RecyclerView rv) {
        float x = rv.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        // Starts 10 px above the list's bottom edge.
        touch(rv, MotionEvent.ACTION_DOWN, x, rv.getHeight() - 10, t);
        // Twenty moves of 200 px each, 10 ms apart, carry the finger 4000 px up.
        for (int i = 1; i <= 20; i++) touch(rv, MotionEvent.ACTION_MOVE, x, rv.getHeight() - 10 - i * 200, t + i * 10);
        // The lift comes 2000 ms later at the last move's point, height - 10 - 4000, so the finger
        // was still and the list does not fling.
        touch(rv, MotionEvent.ACTION_UP, x, rv.getHeight() - 4010, t + 2000);
    }

    @Test
    public void topUpByTransferGivesATicketThatOnlyItsExactSumPays() throws Exception {
        Member m = loggedIn("081211110001", "123456");
        Activity banks = hubThen(R.id.vwTrf);
        RecyclerView rv = list(banks, R.id.recviewBank, 4);
        assertTrue(texts(rv).contains("BCA\nBANK MANDIRI\nBNI\nBRI"));
        // Picks the second bank in the list.
        rv.getChildAt(1).findViewById(R.id.bankCard).performClick();

        Activity nom = next(banks);
        assertTrue(texts(nom.getWindow().getDecorView()).contains("BANK MANDIRI\nNo. Rekening\n1310012345678\nAtas Nama\nPT TNS Gold Indonesia"));
        ((EditText) nom.findViewById(R.id.txNominal)).setText("250000");
        nom.findViewById(R.id.btnTopup).performClick();
        waitFor(() -> shadowOf(nom).peekNextStartedActivity() != null);
        // Kept so the same ticket can be reopened after it is paid.
        Intent ticket = shadowOf(nom).peekNextStartedActivity();
        String s = screenOf(next(nom));
        assertTrue(s, s.contains("NO REKENING   : 1310012345678") && s.contains("STATUS        : MENUNGGU PEMBAYARAN"));
        // The ticket adds a three-digit code to the thousands of the amount.
        Matcher nominal = Pattern.compile("NOMINAL       : Rp250\\.(\\d{3})").matcher(s);
        assertTrue(s, nominal.find());
        // For example, "Rp250.123" gives 250000 + 123 = 250123.
        long sum = 250000 + Long.parseLong(nominal.group(1));
        assertTrue(sum > 250000);

        // the bank reports transfers: the amount without its code, then the exact sum
        assertNull(DepositApi.transfer(backend, "MANDIRI", 250000));
        assertEquals(0, m.rupiah);
        // The exact sum returns the ticket's refid and credits the whole sum, code included.
        assertEquals(ticket.getStringExtra("refid"), DepositApi.transfer(backend, "MANDIRI", sum));
        assertEquals(sum, m.rupiah);
        assertTrue(screenOf(start(TopupDetAct.class, ticket)).contains("STATUS        : VALID"));
        // The same sum sent again matches nothing, because the ticket is already paid.
        assertNull("paid only once", DepositApi.transfer(backend, "MANDIRI", sum));
    }

    @Test
    public void topUpByVirtualAccountShowsCopiesAndExplainsTheNumberThatPaymentsCredit() throws Exception {
        Member m = loggedIn("081211110002", "123456");
        Activity banks = hubThen(R.id.vwVa);
        RecyclerView rv = list(banks, R.id.recviewBank, 3);
        // Only some banks show an admin fee under their name.
        assertEquals("BCA VIRTUAL ACCOUNT\nMANDIRI VIRTUAL ACCOUNT\nAdmin Bank Rp. 2500\nBNI VIRTUAL ACCOUNT\nAdmin Bank Rp. 2000\n", texts(rv));
        rv.getChildAt(1).findViewById(R.id.bankCard).performClick();

        Activity va = next(banks);
        // The account number is shown in groups of four digits.
        assertEquals("8860 8812 1111 0002", ((TextView) va.findViewById(R.id.vaNumber)).getText().toString());
        va.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        ClipboardManager cb = (ClipboardManager) va.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copy icon puts the digits on the clipboard without the spaces.
        assertEquals("8860881211110002", cb.getPrimaryClip().getItemAt(0).getText().toString());
        TextView info = va.findViewById(R.id.vaInfo);
        waitFor(() -> info.getText().length() > 0);
        assertTrue(info.getText().toString(), info.getText().toString().contains("Masukkan kode perusahaan 88608, lalu nomor Virtual Account 8860881211110002"));
        assertTrue(info.getText().toString().contains("dipotong biaya admin Rp2.500"));

        assertNotNull(DepositApi.payVa(backend, "8860881211110002", 100000));
        // 100000 - 2500 admin = 97500 credited.
        assertEquals(97500, m.rupiah);
    }

    @Test
    public void depositHistoryOpensEachDetailWhichAsksHelpOnWhatsApp() throws Exception {
        Member m = loggedIn("081211110003", "123456");
        String paid = DepositApi.payVa(backend, "3935881211110003", 50000);
        // One paid account plus eleven pending tickets of 75000 + i makes twelve entries.
        for (int i = 0; i < 11; i++) DepositApi.ticket(backend, m, "BCA", 75000 + i);

        HistoryDeposit hist = start(HistoryDeposit.class, null);
        RecyclerView rv = list(hist, R.id.rvListdep, 1);
        // The first page holds ten entries, newest first, so the pending tickets come first.
        waitFor(() -> rv.getAdapter().getItemCount() == 10);
        assertTrue(texts(rv).contains("\nPending\nBCA\nRp7"));
        // Dragging to the end loads the second page, bringing the count to twelve.
        dragToEnd(rv);
        waitFor(() -> rv.getAdapter().getItemCount() == 12);
        // A second drag shows the last row, the oldest entry, which is the paid account.
        dragToEnd(rv);
        waitFor(() -> texts(rv).endsWith("\nValid\nBCA Virtual Account\nRp50.000\n"));

        tap(rv, rv.getChildCount() - 1);
        Intent detail = shadowOf(hist).getNextStartedActivity();
        assertEquals(paid, detail.getStringExtra("refid"));
        TopupDetAct det = (TopupDetAct) start(TopupDetAct.class, detail);
        String s = screenOf(det);
        assertTrue(s, s.startsWith("BANK          : BCA Virtual Account\nNO REKENING   : 3935881211110003\n"));
        assertTrue(s, s.contains("NOMINAL       : Rp50.000\n\nSTATUS        : VALID"));
        det.findViewById(R.id.btnBantuan).performClick();
        // The help button starts its intent through the application context.
        Intent wa = shadowOf(AppController.getInstance()).getNextStartedActivity();
        assertTrue(wa.getDataString(), wa.getDataString().startsWith("https://api.whatsapp.com/send?phone=6281100000000&text=BANK"));
        assertTrue(wa.getDataString().contains("3935881211110003"));

        // the notification the payment booked opens the same detail (MyService, tipe "deposit")
        assertEquals(paid, m.records("notif").getJSONObject(0).getString("refid"));
        Intent notif = new Intent(AppController.getInstance(), TopupDetAct.class).putExtra("refid", paid);
        assertTrue(screenOf(start(TopupDetAct.class, notif)).contains("VALID"));
    }

    @Test
    public void rupiahHistoryListsEveryMovementNewestFirstPaged() throws Exception {
        Member m = loggedIn("081211110004", "123456");
        DepositApi.payVa(backend, "3935881211110004", 100000);
        m.moveRupiah(-30000, "Beli Emas 0.0300 gr");
        // 100000 - 30000 - 10 x 1000 = 60000, the balance after the newest movement.
        for (int i = 1; i <= 10; i++) m.moveRupiah(-1000, "Biaya admin " + i);

        HistoryMutasi hist = start(HistoryMutasi.class, null);
        RecyclerView rv = list(hist, R.id.rvListdep, 1);
        waitFor(() -> rv.getAdapter().getItemCount() == 10);
        TextView amount = rv.getChildAt(0).findViewById(R.id.trxgGram);
        assertTrue(texts(rv.getChildAt(0)), texts(rv.getChildAt(0)).endsWith("Biaya admin 10\n-1.000\nSaldo \n60.000\n"));
        // Debits are shown in the danger colour.
        assertEquals(hist.getResources().getColor(R.color.lteDanger), amount.getCurrentTextColor());
        dragToEnd(rv);
        waitFor(() -> rv.getAdapter().getItemCount() == 12);
        // the list stays where the reader was, it does not jump back to the top
        assertTrue(texts(rv).contains("Biaya admin 1\n") && !texts(rv).contains("Biaya admin 10\n"));
        dragToEnd(rv);
        waitFor(() -> texts(rv).contains("Beli Emas 0.0300 gr\n-30.000\nSaldo \n70.000\n"));
        View first = rv.getChildAt(rv.getChildCount() - 1);
        // The oldest movement is the credit, and its balance equals its amount.
        assertTrue(texts(first), texts(first).endsWith("Topup BCA Virtual Account 3935881211110004\n100.000\nSaldo \n100.000\n"));
        TextView credit = first.findViewById(R.id.trxgGram);
        assertEquals(hist.getResources().getColor(R.color.lteSuccess), credit.getCurrentTextColor());
    }

    @Test
    public void amountScreenRefusesAnEmptyOrSmallAmountAndAnUnknownBank() throws Exception {
        Member m = loggedIn("081211110005", "123456");
        // Built by hand with the extras a bank card would pass.
        Intent i = new Intent(AppController.getInstance(), TopupDepTrfNom.class).putExtra("kode", "BCA")
                .putExtra("bank", "BCA").putExtra("norek", "8730123456").putExtra("owner", "PT TNS Gold Indonesia");
        TopupDepTrfNom nom = start(TopupDepTrfNom.class, i);
        // An empty amount is refused with a dialog.
        nom.findViewById(R.id.btnTopup).performClick();
        assertTrue(dialogText().contains("Nominal harus diisi"));
        ((EditText) nom.findViewById(R.id.txNominal)).setText("9999");
        nom.findViewById(R.id.btnTopup).performClick();
        assertTrue(dialogText().contains("Nominal minimal Rp10.000"));

        // Same extras with a bank code the backend does not know.
        TopupDepTrfNom gone = start(TopupDepTrfNom.class, new Intent(i).putExtra("kode", "BTN"));
        ((EditText) gone.findViewById(R.id.txNominal)).setText("50000");
        gone.findViewById(R.id.btnTopup).performClick();
        waitFor(() -> dialogText().contains("Bank tidak dikenal"));
        assertNull(shadowOf(gone).peekNextStartedActivity());
        // The refused request neither starts a ticket screen nor stores a deposit.
        assertEquals(0, m.records("deposit").length());
    }

    @Test
    public void unknownDepositClosesTheDetailAndNoSessionLeavesNoBanks() {
        loggedIn("081211110006", "123456");
        // A refid that matches no deposit makes the detail screen finish.
        TopupDetAct det = start(TopupDetAct.class,
                new Intent(AppController.getInstance(), TopupDetAct.class).putExtra("refid", "DEP0"));
        waitFor(det::isFinishing);

        // With an ended session the hub gets no banks, so tapping a card only shows a toast.
        AppController.setToken("ended");
        TopupDep hub = start(TopupDep.class, null);
        waitFor(() -> hub.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        hub.findViewById(R.id.vwVa).performClick();
        assertEquals("Data Bank belum tersedia", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(hub).peekNextStartedActivity());
    }
}
