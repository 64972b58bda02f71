/*
 * Drives the send-money screens the way a user does and checks both what the screens show and the
 * balances held on the backend's Member objects. The helpers chain together: checkAccount fills in
 * the bank and account number on KirimUang, and toConfirm follows the next screen with an amount
 * and a note until it reaches KirimUangKonfirm. Each test then presses the process button and
 * enters a PIN. Several tests point AppConfig.BASE_URL elsewhere or make the backend answer one
 * call with non-JSON text, so the After hook puts the URL back for the next test.
 */
package com.norletia.tnsgadai.acts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.norletia.tnsgadai.AppTestBase;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.app.AppConfig;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import backend.Member;

/** Issue 15: send money, its history and receipt, balance transfer, printing. */
public class KirimUangTest extends AppTestBase {

    /**
     * BASE_URL is a static shared by every test in the run, so a test that left it at a dead
     * address would break the tests that follow.
     */
    @After
    public void restore() {
        AppConfig.BASE_URL = backend.baseUrl();
    }

    /**
     * Waits until the given activity has started another one, then returns that started activity
     * through next.
     */
    private static Activity opened(Activity from) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from);
    }

    private static KirimUang checkAccount(String bank, String accno) {
        KirimUang k = start(KirimUang.class, null);
        AutoCompleteTextView txBank = k.findViewById(R.id.txBank);
        // The bank list fills asynchronously, so picking before the adapter has items would make
        // the item click below refer to nothing.
        waitFor(() -> txBank.getAdapter() != null && txBank.getAdapter().getCount() > 0);
        txBank.setText(bank);
        // Calls the item-click listener directly with position 0, the first entry left after the
        // text filter, as a tap on the dropdown would.
        txBank.getOnItemClickListener().onItemClick(null, null, 0, 0);
        ((EditText) k.findViewById(R.id.txRekno)).setText(accno);
        // The account check runs on this press, and it ends either in a field error on lyNorek or
        // in a newly started screen.
        k.findViewById(R.id.btnNext).performClick();
        return k;
    }

    /** The bank at this place of the whole list picked, then the field typed to this text. */
    private static KirimUang pickedThenTyped(String bank, int pos, String typed) {
        KirimUang k = start(KirimUang.class, null);
        AutoCompleteTextView txBank = k.findViewById(R.id.txBank);
        // A count of 4 means the unfiltered list is shown, and setText with false below keeps it
        // unfiltered, so pos indexes the whole list.
        waitFor(() -> txBank.getAdapter() != null && txBank.getAdapter().getCount() == 4);
        txBank.setText(bank, false);
        txBank.getOnItemClickListener().onItemClick(null, null, pos, pos);
        // Typing again filters the list, and waiting for a single entry makes the later check run
        // against the filtered state.
        txBank.setText(typed);
        waitFor(() -> txBank.getAdapter().getCount() == 1);
        return k;
    }

    /** From the account check to the confirmation screen, with this amount. */
    private static KirimUangKonfirm toConfirm(String bank, String accno, String amount) {
        // Only an accepted account gets past this, since opened waits for a started screen.
        Activity next = opened(checkAccount(bank, accno));
        ((EditText) next.findViewById(R.id.txAmount)).setText(amount);
        ((EditText) next.findViewById(R.id.txNote)).setText("arisan");
        next.findViewById(R.id.btnNext).performClick();
        return (KirimUangKonfirm) opened(next);
    }

    @Test
    public void sendMoneyToABankAccountGivesTheReceipt() {
        Member m = loggedIn("081500000001", "123456");
        m.rupiah = 500000;
        KirimUangKonfirm konfirm = toConfirm("BCA", "1234567890", "150000");
        assertTrue(texts(konfirm.getWindow().getDecorView()).contains("BUDI SANTOSO"));
        // The total is the amount plus charges: sending 150000 shows Rp156.500, so 6.500 is added
        // on top.
        assertEquals("Rp156.500", ((TextView) konfirm.findViewById(R.id.txTotal)).getText().toString());

        konfirm.findViewById(R.id.btnProses).performClick();
        enterPin(konfirm, "123456");
        Activity det = opened(konfirm);
        assertTrue(det instanceof KirimUangDet);
        assertTrue(texts(det.getWindow().getDecorView()).contains("BUDI SANTOSO"));
        // The balance falls by the whole total, not just the amount: 500000 − 156500 = 343500.
        assertEquals(343500, m.rupiah);
    }

    @Test
    public void unknownAccountTooLittleBalanceAndWrongPinAreRefused() {
        Member m = loggedIn("081500000002", "123456");
        m.rupiah = 100000;
        KirimUang k = checkAccount("BCA", "9999999999");
        TextInputLayout ly = k.findViewById(R.id.lyNorek);
        // The lookup answers asynchronously, so the test waits for the error before reading it.
        waitFor(() -> ly.getError() != null);
        assertEquals("Rekening tidak ditemukan", ly.getError().toString());

        // The balance is 100000 while 150000 plus charges is asked, so the result screen reports
        // the shortfall.
        KirimUangKonfirm konfirm = toConfirm("BCA", "5550001112", "150000");
        konfirm.findViewById(R.id.btnProses).performClick();
        enterPin(konfirm, "123456");
        Activity hasil = opened(konfirm);
        assertTrue(texts(hasil.getWindow().getDecorView()).contains("Saldo tidak mencukupi"));

        konfirm = toConfirm("BCA", "5550001112", "50000");
        konfirm.findViewById(R.id.btnProses).performClick();
        // 654321 differs from the member's PIN 123456, and the assertion after it shows that
        // neither refused attempt moved money.
        enterPin(konfirm, "654321");
        assertTrue(texts(opened(konfirm).getWindow().getDecorView()).contains("PIN salah"));
        assertEquals(100000, m.rupiah);
    }

    @Test
    public void historyFromTheMenuOpensTheReceiptAndPrintsIt() {
        Member m = loggedIn("081500000003", "123456");
        m.rupiah = 500000;
        KirimUangKonfirm konfirm = toConfirm("Bank Mandiri", "1300012345678", "20000");
        konfirm.findViewById(R.id.btnProses).performClick();
        enterPin(konfirm, "123456");
        // Only waits for the result screen to be started, without opening it, so that the transfer
        // exists before the history is read.
        waitFor(() -> shadowOf(konfirm).peekNextStartedActivity() != null);

        KirimUang k = start(KirimUang.class, null);
        shadowOf(k).clickMenuItem(R.id.ic_history);
        Activity hist = opened(k);
        RecyclerView rv = hist.findViewById(R.id.recView);
        // Waits for a laid-out child as well as for the adapter count, because tapRow needs a row
        // view to tap.
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 1 && rv.getChildCount() == 1);
        assertTrue(texts(rv).contains("ANDI WIJAYA"));
        tapRow(rv, 0);
        KirimUangDet det = (KirimUangDet) opened(hist);

        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        // The print button needs an enabled adapter with a paired device to offer, and one bonded
        // device gives one row in the device list.
        shadowOf(bt).setEnabled(true);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("Printer58");
        shadowOf(bt).setBondedDevices(Collections.singleton(printer));
        det.findViewById(R.id.btnPrint).performClick();
        // The print press starts device picking for a result, and the same intent is then used to
        // start BluetoothDevices by hand.
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(det).getNextStartedActivityForResult();
        Activity devices = start(BluetoothDevices.class, pick.intent);
        android.widget.ListView paired = devices.findViewById(R.id.paired_devices);
        // Idles the main looper so the paired list is filled before its first row is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(paired).performItemClick(0);
        // Hands the picker's result code and intent back to the receipt screen, as the framework
        // would on return.
        shadowOf(det).receiveResult(pick.intent, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());
        // The stored printer is the device name and address joined by " | ".
        assertTrue(com.norletia.tnsgadai.app.AppController.getInstance().getPrinter().equals("Printer58 | 00:11:22:33:44:55"));
    }

    @Test
    public void transferBalanceToAMemberOrCancelIt() {
        Member m = loggedIn("081500000004", "123456");
        m.rupiah = 200000;
        Member friend = backend.addMember("081500000005", "rahasia123", "111111");
        TransferSaldoAct act = start(TransferSaldoAct.class, null);
        ((EditText) act.findViewById(R.id.txtMitra)).setText(friend.phone);
        ((EditText) act.findViewById(R.id.txtAmount)).setText("75000");
        act.findViewById(R.id.btnNext).performClick();
        Activity pay = opened(act);
        // The payment screen shows the recipient's agent id even though the phone number was
        // typed.
        assertTrue(texts(pay.getWindow().getDecorView()).contains(friend.agenid));
        pay.findViewById(R.id.btnProses).performClick();
        confirmDialog();
        enterPin(pay, "123456");
        assertTrue(texts(opened(pay).getWindow().getDecorView()).contains("berhasil"));
        // The sender loses and the friend gains the same 75000: 200000 − 75000 = 125000.
        assertEquals(125000, m.rupiah);
        assertEquals(75000, friend.rupiah);

        act = start(TransferSaldoAct.class, null);
        ((EditText) act.findViewById(R.id.txtMitra)).setText(friend.agenid);
        ((EditText) act.findViewById(R.id.txtAmount)).setText("25000");
        act.findViewById(R.id.btnNext).performClick();
        pay = opened(act);
        // Backing out asks for confirmation, and confirming cancels, so the balance stays at
        // 125000.
        pay.onBackPressed();
        confirmDialog();
        waitFor(() -> dialogText().contains("Transfer dibatalkan"));
        assertEquals(125000, m.rupiah);
    }

    @Test
    public void theBankCheckedIsTheOneTheFieldShows() {
        loggedIn("081500000006", "123456");
        // picked from the whole list, then typed once more: the list filters, the pick holds
        KirimUang k = pickedThenTyped("BRI", 3, "BRI");
        ((EditText) k.findViewById(R.id.txRekno)).setText("002101000123567");
        k.findViewById(R.id.btnNext).performClick();
        assertTrue(texts(opened(k).getWindow().getDecorView()).contains("RUDI HARTONO"));

        // picked, then changed to another name that is not chosen from the list
        KirimUang k2 = pickedThenTyped("BCA", 0, "BNI");
        ((EditText) k2.findViewById(R.id.txRekno)).setText("0223344556");
        k2.findViewById(R.id.btnNext).performClick();
        assertEquals("Pilih bank dari list yang tersedia", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void amountsOfTenDigitsAreGrouped() {
        loggedIn("081500000007", "123456");
        EditText amount = opened(checkAccount("BNI", "0223344556")).findViewById(R.id.txAmount);
        // 2500000000 is above Integer.MAX_VALUE (2147483647), so the field must group amounts past
        // the int range, with a dot marking each thousand.
        amount.setText("2500000000");
        assertEquals("2.500.000.000", amount.getText().toString());

        EditText saldo = start(TransferSaldoAct.class, null).findViewById(R.id.txtAmount);
        saldo.requestFocus();
        saldo.setText("3000000000");
        assertEquals("3.000.000.000", saldo.getText().toString());
    }

    @Test
    public void aNetworkErrorOrABrokenReplyIsTold() {
        Member m = loggedIn("081500000008", "123456");
        m.rupiah = 200000;
        Member friend = backend.addMember("081500000009", "rahasia123", "111111");
        // Points the app at an address the test expects to fail to connect, and opening KirimUang
        // alone already reports no internet connection.
        AppConfig.BASE_URL = "http://127.0.0.1:9/";
        start(KirimUang.class, null);
        waitFor(() -> dialogText().contains("Tidak ada koneksi internet"));
        TransferSaldoAct act = start(TransferSaldoAct.class, null);
        ((EditText) act.findViewById(R.id.txtMitra)).setText(friend.phone);
        ((EditText) act.findViewById(R.id.txtAmount)).setText("50000");
        act.findViewById(R.id.btnNext).performClick();
        waitFor(() -> dialogText().contains("Tidak ada koneksi internet"));
        // With the URL restored, pressing next again works on the same screen, so a failed check
        // leaves the form usable.
        AppConfig.BASE_URL = backend.baseUrl();
        act.findViewById(R.id.btnNext).performClick();
        Activity pay = opened(act);

        // The connection is cut only for the transfer itself, after the payment screen has loaded.
        AppConfig.BASE_URL = "http://127.0.0.1:9/";
        pay.findViewById(R.id.btnProses).performClick();
        confirmDialog();
        enterPin(pay, "123456");
        waitFor(() -> dialogText().contains("Tidak ada koneksi internet"));
        AppConfig.BASE_URL = backend.baseUrl();
        // The next call to this path answers with plain text instead of JSON, and that text is
        // shown as it came.
        backend.replyOnce("transaction/exec_transfer", "Bad Gateway");
        pay.findViewById(R.id.btnProses).performClick();
        confirmDialog();
        enterPin(pay, "123456");
        waitFor(() -> dialogText().contains("Bad Gateway"));
        // Neither the connection failure nor the broken reply moved money, so the balance is still
        // 200000.
        assertEquals(200000, m.rupiah);
        // a transfer made whose receipt can't be read: the failure is told on the screen still open
        KirimUangKonfirm konfirm = toConfirm("BCA", "1234567890", "20000");
        // The transfer call itself is answered normally, and only the receipt lookup after it gets
        // the non-JSON reply.
        backend.replyOnce("moneye/get_transferbyid", "Bad Gateway");
        konfirm.findViewById(R.id.btnProses).performClick();
        enterPin(konfirm, "123456");
        waitFor(() -> dialogText().contains("Bad Gateway"));
        // The confirmation screen stays open rather than finishing, so the error is told where the
        // user is.
        assertFalse(konfirm.isFinishing());
    }
}
