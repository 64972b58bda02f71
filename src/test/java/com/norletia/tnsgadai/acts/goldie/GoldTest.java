/*
 * Drives the gold screens from the app's launch: buying and selling with the PIN, the price chart
 * and the paged gold history, checking both the screens and the member's balances on the test
 * backend. Each test makes a member with member(), reaches the home screen through home() as the
 * launcher would, and opens a screen from a menu tile with open(). Buy and sell go through
 * confirmWithPin(), which answers the confirmation dialog, builds PinTransaksi and returns either
 * the result screen or null when a dialog showed instead. Main-looper idling after each step keeps
 * dialogs and started activities in order for the next check.
 */
package com.norletia.tnsgadai.acts.goldie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.norletia.tnsgadai.AppTestBase;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.acts.GrafikEmasAct;
import com.norletia.tnsgadai.acts.PinTransaksi;
import com.norletia.tnsgadai.acts.UserCheck;
import com.norletia.tnsgadai.app.AppController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import backend.Member;

/** Buying and selling gold, the price chart and the gold history, from the home screen on. */
public class GoldTest extends AppTestBase {

    @Test
    public void buyByTypedAmountWithCashbackThenByGramTile() throws Exception {
        // The member starts with 2000000 rupiah and a 60000 cashback balance.
        Member m = member("081210000001", 2000000, 0);
        m.cashback = 60000;
        Activity home = home();
        BeliEmasAct beli = (BeliEmasAct) open(home, "Beli Emas");
        type(beli, R.id.emasAmout, "500000");
        assertEquals("500.000", text(beli, R.id.emasAmout));
        assertEquals("0.5000", text(beli, R.id.emasGram));
        // Switching this on spends the cashback on the purchase; the balance check below shows it
        // coming back.
        beli.findViewById(R.id.emasSwitch).performClick();
        Activity res = confirmWithPin(beli, "Beli emas senilai Rp500.000", "123456");
        assertTrue(texts(res.getWindow().getDecorView()).contains("Pembelian emas 0.5 gram senilai Rp500.000 berhasil (cashback Rp60.000)"));
        // 2000000 − 500000 + 60000 = 1560000, and the cashback balance is used up.
        assertEquals(1560000, m.rupiah);
        assertEquals(0, m.cashback);

        beli = (BeliEmasAct) open(home, "Beli Emas");
        assertEquals("0.5000 gram (Rp500.000)", text(beli, R.id.emasSaldogram) + text(beli, R.id.emasSaldorp));
        // The 0.5 gram tile fills in the amount at 1000000 rupiah a gram, unformatted.
        tap(beli.findViewById(R.id.recGram), "0.5gr");
        assertEquals("500000", text(beli, R.id.emasAmout));
        res = confirmWithPin(beli, "Beli emas senilai Rp500.000", "123456");
        assertTrue(texts(res.getWindow().getDecorView()).contains("Saldo emas anda 1 gram"));
        // The second 500000 leaves 1060000, and the two half grams make 1 gram.
        assertEquals(1060000, m.rupiah);
        assertEquals(1, m.gold, 0);
        // The client's cached balances are updated from the reply as well as the backend's.
        assertEquals(1f, AppController.getSaldoemas(), 0);
        assertEquals("1060000", AppController.getBalance());
    }

    @Test
    public void buyRefusesAnEmptyAmountAnAmountAboveTheBalanceAndAWrongPin() throws Exception {
        Member m = member("081210000002", 100000, 0);
        Activity home = home();
        BeliEmasAct beli = (BeliEmasAct) open(home, "Beli Emas");
        View sheet = beli.findViewById(R.id.bottom_beli_emas);
        tap(beli.findViewById(R.id.recDenom), "250.000");
        // With 100000 held, tapping the 250.000 tile leaves the amount empty.
        assertEquals("", text(beli, R.id.emasAmout));
        type(beli, R.id.emasAmout, "5");
        type(beli, R.id.emasAmout, "");
        // Clearing the amount hides the buy sheet again.
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, BottomSheetBehavior.from(sheet).getState());

        type(beli, R.id.emasAmout, "500000");
        confirmWithPin(beli, "Beli emas senilai Rp500.000", "123456");
        // 500000 is more than the 100000 held, yet the confirmation still appears: the balance is
        // refused by the backend.
        assertTrue(dialogText().contains("Saldo rupiah anda tidak mencukupi"));

        beli = (BeliEmasAct) open(home, "Beli Emas");
        tap(beli.findViewById(R.id.recDenom), "50.000");
        confirmWithPin(beli, "Beli emas senilai Rp50.000", "654321");
        assertTrue(dialogText().contains("PIN transaksi salah"));

        // a lone decimal point, then amounts above the int range, typed and derived from grams
        beli = (BeliEmasAct) open(home, "Beli Emas");
        type(beli, R.id.emasGram, ".");
        // A lone decimal point is read as zero grams rather than failing to parse.
        assertEquals("0", text(beli, R.id.emasAmout));
        // 3000000000 is above Integer.MAX_VALUE (2147483647), so the amount must be handled as a
        // long to be formatted.
        type(beli, R.id.emasAmout, "3000000000");
        assertEquals("3.000.000.000", text(beli, R.id.emasAmout));
        type(beli, R.id.emasGram, "2500");
        confirmWithPin(beli, "Beli emas senilai Rp2.500.000.000", "123456");
        assertTrue(dialogText().contains("Saldo rupiah anda tidak mencukupi"));

        // a reply that is no JSON is told, not dropped
        beli = (BeliEmasAct) open(home, "Beli Emas");
        tap(beli.findViewById(R.id.recDenom), "50.000");
        // Only the next buy request gets this non-JSON body.
        backend.replyOnce("transaction/buygold", "<html>502 Bad Gateway</html>");
        confirmWithPin(beli, "Beli emas senilai Rp50.000", "123456");
        assertTrue(dialogText().contains("Kesalahan sistem"));
        // After all the refusals nothing has moved on either balance.
        assertEquals(100000, m.rupiah);
        assertEquals(0, m.gold, 0);
    }

    @Test
    public void sellGramsToTheRupiahBalance() throws Exception {
        Member m = member("081210000003", 0, 2);
        JualEmas jual = (JualEmas) open(home(), "Jual Emas");
        assertEquals("2.0000 gram", text(jual, R.id.emasSaldogram));
        type(jual, R.id.emasGram, "0.5");
        // The selling rate is 950000 a gram, so 0.5 gram gives 475.000.
        assertEquals("475.000", text(jual, R.id.emasJualAmount));
        confirmWithPin(jual, "Jual emas sebesar 0.5 gram dan hasil penjualan masuk ke saldo rupiah", "123456");
        assertTrue(dialogText().contains("Penjualan emas 0.5 gram berhasil, Rp475.000 masuk ke saldo rupiah"));
        assertEquals(475000, m.rupiah);
        // The sale takes gold off both the backend's balance and the cached one.
        assertEquals(1.5, m.gold, 0);
        assertEquals(1.5f, AppController.getSaldoemas(), 0);
    }

    @Test
    public void sellRefusesMoreThanHeldAndPaysAllByBankTransfer() throws Exception {
        Member m = member("081210000004", 0, 2);
        JualEmas jual = (JualEmas) open(home(), "Jual Emas");
        // A lone decimal point again gives an amount of 0.
        type(jual, R.id.emasGram, ".");
        assertEquals("0", text(jual, R.id.emasJualAmount));
        type(jual, R.id.emasJualAmount, "3000000000");
        assertEquals("3.000.000.000", text(jual, R.id.emasJualAmount));
        type(jual, R.id.emasJualAmount, "5000000");
        // 5000000 / 950000 = 5.26315…, shown to four places as 5.2632.
        assertEquals("5.2632", text(jual, R.id.emasGram));
        // The 5.2632 gram asked for is above the 2 gram held, and the client says so before any
        // confirmation.
        jual.findViewById(R.id.emasBuybtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogText().contains("Saldo emas anda tidak mencukupi"));
        type(jual, R.id.emasGram, "3");
        // Typing 3 gram is clamped to the 2 gram held.
        assertEquals("2.0000", text(jual, R.id.emasGram));
        type(jual, R.id.emasJualAmount, "1900000");
        // 1900000 / 950000 is exactly the 2 gram held, so it stays as it is.
        assertEquals("2.0000", text(jual, R.id.emasGram));

        ((AutoCompleteTextView) jual.findViewById(R.id.txHasil)).setText("Transfer Rekening", false);
        // Only the first sell request gets the non-JSON body, so the repeat goes through.
        backend.replyOnce("transaction/sellgold", "<html>502 Bad Gateway</html>");
        confirmWithPin(jual, "masuk ke rekening", "123456");
        assertTrue(dialogText().contains("Kesalahan sistem"));
        confirmWithPin(jual, "masuk ke rekening", "123456");
        assertTrue(dialogText().contains("Rp1.900.000 masuk ke rekening BCA 1234567890"));
        assertEquals(0, m.gold, 0);
        assertEquals(0, m.rupiah);
        // The backend records the transfer amount, and the rupiah balance stays at 0.
        assertEquals(1900000, m.records("transfer_bank").getJSONObject(0).getLong("amount"));
        assertEquals(0f, AppController.getSaldoemas(), 0);
    }

    @Test
    public void pointsInfoIsNotShownOnceTheResultScreenIsLeft() {
        member("081210000007", 0, 0);
        // The respon extra is a buy reply with a points message.
        Intent i = new Intent().putExtra("respon", "{\"status\":\"00\",\"msg\":\"Pembelian emas berhasil\",\"msgPoin\":\"Anda mendapat 10 poin\"}");
        Activity res = start(BeliEmasResAct.class, i);
        res.onBackPressed();
        // The clock moves 3.5 seconds so any delayed task the result screen posted gets its turn.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        // The points message must not appear once the result screen has been left.
        assertFalse(dialogText().contains("Anda mendapat 10 poin"));
    }

    @Test
    public void priceChartShowsAWeekAMonthAndThreeMonths() {
        member("081210000005", 0, 0);
        Activity home = home();
        home.findViewById(R.id.imgGrafik).performClick();
        GrafikEmasAct grafik = (GrafikEmasAct) next(home);
        LineChart chart = grafik.findViewById(R.id.chartLine);
        // The chart's data arrives from the backend after the screen opens.
        waitFor(() -> chart.getData() != null);
        List<ILineDataSet> sets = chart.getData().getDataSets();
        assertEquals("Harga Jual", sets.get(0).getLabel());
        assertEquals("Harga Beli", sets.get(1).getLabel());
        // The default range is a week: 7 points in each data set.
        assertEquals(7, sets.get(0).getEntryCount());
        // The newest point of each set carries the current rates: 1000000 on Harga Jual and 950000
        // on Harga Beli.
        assertEquals(1000000f, sets.get(0).getEntryForIndex(6).getY(), 0);
        assertEquals(950000f, sets.get(1).getEntryForIndex(6).getY(), 0);
        XAxis x = chart.getXAxis();
        for (int i = 0; i < 7; i++) {
            // each point is labelled with its own day, the stand-in's 6 to 12 December
            assertEquals(String.format("%02d-Dec", 6 + i), x.getValueFormatter().getAxisLabel(sets.get(0).getEntryForIndex(i).getX(), x));
        }
        grafik.findViewById(R.id.btnAmonth).performClick();
        // The month button gives 25 points and the three-month button gives 75.
        assertEquals(25, chart.getData().getDataSets().get(1).getEntryCount());
        grafik.findViewById(R.id.btnTrimonth).performClick();
        assertEquals(75, chart.getData().getDataSets().get(0).getEntryCount());
    }

    @Test
    public void goldHistoryIsPagedAndRefreshed() throws Exception {
        Member m = member("081210000006", 0, 0);
        // The 25 purchases of 0.1 gram make a 2.5 gram balance, so the newest entry's balance is
        // 2.5.
        for (int i = 1; i <= 25; i++) m.moveGold(0.1, 100000, "Beli emas " + i);
        Activity home = home();
        ((BottomNavigationView) home.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.mnuHistory);
        shadowOf(Looper.getMainLooper()).idle();
        ((TabLayout) home.findViewById(R.id.tabRiwayat)).getTabAt(1).select();
        // Gives the tab switch and the list's first load time to run.
        settle();
        RecyclerView rv = home.findViewById(R.id.rvEmas);
        // The first page holds 20 entries, newest first.
        waitFor(() -> rv.getAdapter().getItemCount() == 20);
        String first = texts(rv.getLayoutManager().findViewByPosition(0));
        assertTrue(first, first.contains("Beli emas 25\n0.1\nSaldo \n2.5"));

        // Scrolling to the end of the first page makes the list fetch the next one, which brings
        // it to all 25.
        rv.smoothScrollToPosition(19);
        settle();
        waitFor(() -> rv.getAdapter().getItemCount() == 25);
        rv.scrollToPosition(24);
        settle();
        // The oldest entry shows the 0.1 gram balance it left.
        assertTrue(texts(rv.getLayoutManager().findViewByPosition(24)).contains("Beli emas 1\n0.1\nSaldo \n0.1"));

        // The sale brings the balance to 2.0 after the list has loaded.
        m.moveGold(-0.5, 475000, "Jual emas");
        rv.scrollToPosition(0);
        settle();
        pullToRefresh(home.findViewById(R.id.swipeRefresh));
        // A refresh reloads from the first page, so the list drops back to 20 with the sale on
        // top.
        waitFor(() -> rv.getAdapter().getItemCount() == 20 && rv.getLayoutManager().findViewByPosition(0) != null);
        assertTrue(texts(rv.getLayoutManager().findViewByPosition(0)).contains("Jual emas\n-0.5\nSaldo \n2.0"));
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** A logged-in member with PIN 123456, a rupiah and a gold balance, verified KTP and bank. */
    private static Member member(String phone, long rupiah, double gold) {
        Member m = loggedIn(phone, "123456");
        try {
            if (rupiah > 0) m.moveRupiah(rupiah, "Top up saldo");
            if (gold > 0) m.moveGold(gold, 0, "Saldo awal");
            // A status of 2 on the KTP and on the bank account is what the checks treat as
            // verified; the bank data fills the transfer target.
            m.ktp.put("status", 2);
            m.bank.put("sts", 2).put("bank", "BCA").put("norek", "1234567890").put("nama", "Budi");
        } catch (Exception e) {
            // The checked JSONException from put is wrapped so that callers need no throws clause.
            throw new RuntimeException(e);
        }
        return m;
    }

    /** The app started as the launcher does: the session check leads to the home screen. */
    private static Activity home() {
        // UserCheck decides, from the session, which screen comes next.
        Activity check = start(UserCheck.class, null);
        waitFor(() -> shadowOf(check).peekNextStartedActivity() != null);
        Activity home = next(check);
        // Both the gold rate and the profile must have loaded before menu tiles or amounts are
        // used.
        waitFor(() -> AppController.getEmasSell() == 1000000f && AppController.getDataProfile() != null);
        return home;
    }

    /** Taps the home menu tile with this title and builds the screen it opens. */
    private static Activity open(Activity home, String title) {
        RecyclerView cats = home.findViewById(R.id.rvCats);
        // The tiles arrive after the first layout, so more than two items means the menu is
        // filled.
        waitFor(() -> cats.getAdapter().getItemCount() > 2);
        tap(cats, title);
        return next(home);
    }

    private static void tap(RecyclerView rv, String label) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < rv.getChildCount(); i++) {
            View c = rv.getChildAt(i);
            // A tile's text starts with its title on the first line; the newline keeps one title
            // from matching a longer one that starts the same way.
            if (texts(c).startsWith(label + "\n")) {
                float x = c.getLeft() + c.getWidth() / 2f, y = c.getTop() + c.getHeight() / 2f;
                long t = SystemClock.uptimeMillis();
                rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                // A down and an up at the tile's middle 50 ms apart make the tap the menu's touch
                // handling turns into a click.
                rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // No visible tile starts with the title.
        throw new AssertionError("no tile " + label);
    }

    /**
     * A pull on the list ends in its OnRefreshListener once the spinner's view animation ends,
     * which Robolectric does not run: the listener the pull would reach is called instead.
     */
    private static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
    }

    private static void settle() {
        // One second of looper time covers the smooth scroll and the list's paging work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    private static void type(Activity a, int id, String s) {
        EditText e = a.findViewById(id);
        e.requestFocus();
        // The whole text is set at once, unlike the key-by-key typing in the pawn tests.
        e.setText(s);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Taps the screen's buy/sell button, answers "Ya" to the confirmation that must show this text,
     * types the PIN on PinTransaksi and waits for the stand-in's reply: gives the result screen it
     * opened, or null when it showed a dialog instead.
     */
    private static Activity confirmWithPin(Activity a, String confirm, String pin) {
        // The buy and sell screens share this button id.
        a.findViewById(R.id.emasBuybtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogText(), dialogText().contains(confirm));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(PinTransaksi.class.getName(), started.intent.getComponent().getClassName());
        // Clears the started-activity record of the PIN request, so the check below sees only a
        // result screen.
        shadowOf(a).clearNextStartedActivities();
        // PinTransaksi is built with the intent the screen sent, so it gets the same extras.
        PinTransaksi p = Robolectric.buildActivity(PinTransaksi.class, started.intent).setup().get();
        for (char c : pin.toCharArray()) button(p.getWindow().getDecorView(), String.valueOf(c)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent data = shadowOf(p).getResultIntent();
        // The result goes back through the original request, which calls the screen's
        // onActivityResult.
        shadowOf(a).receiveResult(started.intent, shadowOf(p).getResultCode(), data);
        // The wait ends on a started result screen or on a dialog other than the progress one.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null
                || !dialogText().isEmpty() && !dialogText().contains("Processing"));
        // null means a dialog showed instead of a result screen.
        return shadowOf(a).peekNextStartedActivity() == null ? null : next(a);
    }

    private static Button button(View v, String label) {
        // Only Button views with exactly this text match, searched depth first.
        if (v instanceof Button && ((Button) v).getText().toString().equals(label)) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = button(((ViewGroup) v).getChildAt(i), label);
                if (b != null) return b;
            }
        }
        return null;
    }
}
