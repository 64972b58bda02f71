/*
 * Exercises the gold-print flow through its screens: product list, delivery choice, address
 * picker, review, PIN entry, result screen, and the order history. Each test funds a member with
 * member() before any screen opens, then walks the flow with helpers that chain in order. chosen()
 * picks a product and taps Next, and pickup() continues through the office option to the review.
 * dago() swaps in a new address via an activity result, and confirm() runs the PIN screen and
 * returns what the review starts next. Assertions compare on-screen text with the member's gold,
 * rupiah and stored cetak records. Some steps post to endpoints directly or change the static
 * session token and AppConfig.BASE_URL to reach failure paths.
 */
package com.norletia.tnsgadai.acts.goldie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.norletia.tnsgadai.AppTestBase;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.acts.PinTransaksi;
import com.android.volley.Response;
import com.norletia.tnsgadai.app.AppConfig;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.PrefManager;
import com.norletia.tnsgadai.others.Util;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.CetakApi;
import backend.Member;

/** Issue 12: gold print orders, sent by courier or picked up at an office, and their history. */
public class CetakEmasTest extends AppTestBase {
    /**
     * Given to every member() here and typed by confirm(); the refusal test types a different PIN
     * to get the PIN error.
     */
    static final String PIN = "246810";

    @Test
    public void printSentByCourierToAnotherAddress() throws Exception {
        // 12 grams, Rp500.000 and a saved mailing address, so the courier option has a destination
        // from the start.
        Member m = member("081200120001", 12, 500000, "Jl. Cikini Raya 5");
        CetakEmas list = start(CetakEmas.class, null);
        RecyclerView rv = list.findViewById(R.id.rvCetak);
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 4);
        assertTrue(texts(rv).contains("Emas Batangan 5 gram\nLogam mulia 24 karat 999.9, bersertifikat\nBiaya Cetak Rp120.000"));
        // Row 2 is the 5-gram bar with its Rp120.000 print fee, which makes up most of the final
        // total.
        tapRow(rv, 2);
        list.findViewById(R.id.btnNext).performClick();

        CetakEmasExp exp = (CetakEmasExp) next(list);
        AutoCompleteTextView kurir = exp.findViewById(R.id.txKurir);
        // Three delivery methods are expected once the method list has loaded.
        waitFor(() -> kurir.getAdapter() != null && kurir.getAdapter().getCount() == 3);
        pick(kurir, "JNE");
        RecyclerView ongkir = exp.findViewById(R.id.recOngkir);
        waitFor(() -> ongkir.getAdapter() != null && ongkir.getAdapter().getItemCount() == 2);
        assertTrue(texts(exp.findViewById(R.id.txAddr)).contains("Jl. Cikini Raya 5, Menteng"));
        // Rates for the saved address come first: REG Rp20.000 and YES Rp30.000.
        assertTrue(texts(ongkir).contains("REG (Rp20.000)\nEstimasi 2-3 Hari\nYES (Rp30.000)"));

        dago(exp);

        // The new address triggers a fresh rate request; YES then costs Rp36.000.
        waitFor(() -> texts(ongkir).contains("YES (Rp36.000)"));
        assertTrue(texts(exp.findViewById(R.id.txAddr)).contains("Jl. Dago 77, Coblong, Bandung, Jawa Barat, 40111"));
        tapRow(ongkir, 1);
        // 120000 print fee + 36000 YES shipping = 156000.
        assertEquals("Total Biaya Rp156.000", ((TextView) exp.findViewById(R.id.txBottom)).getText().toString());
        exp.findViewById(R.id.btnNext).performClick();

        CetakEmasProses proses = (CetakEmasProses) next(exp);
        String shown = texts(proses.getWindow().getDecorView());
        assertTrue(shown, shown.contains("jne - YES (Rp36.000)\nEstimasi 1 Hari") && shown.contains("Total Rp156.000"));
        Activity res = confirm(proses, PIN);
        assertTrue(texts(res.findViewById(R.id.resTitle)).contains("Transaksi Berhasil!"));
        assertTrue(texts(res.findViewById(R.id.resDesk)).contains("Emas akan dikirim via JNE YES"));
        // Gold 12 − 5 = 7 grams and rupiah 500000 − 156000 = 344000. The bar's weight comes out of
        // gold, while the fee and shipping come out of rupiah.
        assertEquals(7.0, m.gold, 1e-9);
        assertEquals(344000, m.rupiah);
        JSONObject order = m.records("cetak").getJSONObject(0);
        assertEquals("jne YES 36000", order.getString("kurir") + " " + order.getString("service") + " " + order.getLong("ongkir"));
        assertTrue(order.getString("alamat").contains("Jl. Dago 77, Coblong"));
    }

    @Test
    public void ratesScreenAsksAgainForANewAddress() throws Exception {
        member("081200120006", 12, 500000, "Jl. Cikini Raya 5");
        CetakEmas list = chosen(2);
        // The intent Next started is redirected to CetakEmasOngkir, so that screen is tested with
        // the same extras CetakEmasExp would receive.
        CetakEmasOngkir scr = start(CetakEmasOngkir.class, shadowOf(list).getNextStartedActivity().setClass(list, CetakEmasOngkir.class));
        AutoCompleteTextView kurir = scr.findViewById(R.id.txKurir);
        waitFor(() -> kurir.getAdapter() != null);
        pick(kurir, "JNE");
        RecyclerView ongkir = scr.findViewById(R.id.recOngkir);
        waitFor(() -> texts(ongkir).contains("YES (Rp30.000)"));
        tapRow(ongkir, 1);
        dago(scr);
        waitFor(() -> texts(ongkir).contains("YES (Rp36.000)"));
        tapRow(ongkir, 1);
        assertEquals("Total Biaya Rp156.000", ((TextView) scr.findViewById(R.id.txBottom)).getText().toString());
        // then another province with no subdistrict: the old rates and choice are dropped
        scr.findViewById(R.id.lblPilih).performClick();
        // Peeking leaves the intent queued for next(scr) and keeps it to deliver the address
        // result to.
        Intent toAddr = shadowOf(scr).peekNextStartedActivityForResult().intent;
        CetakEmasAddrAct addr = (CetakEmasAddrAct) next(scr);
        waitFor(() -> ((AutoCompleteTextView) addr.findViewById(R.id.txProp)).getAdapter() != null);
        pick(addr.findViewById(R.id.txProp), "DKI Jakarta");
        addr.findViewById(R.id.btnSet).performClick();
        yes();
        shadowOf(scr).receiveResult(toAddr, Activity.RESULT_OK, shadowOf(addr).getResultIntent());
        // A province with no city or subdistrict is accepted by the picker but refused here: a
        // toast, an emptied rate list, and Next starts nothing.
        assertEquals("Pilih kota tujuan terlebih dahulu", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ongkir.getAdapter().getItemCount());
        scr.findViewById(R.id.btnNext).performClick();
        assertNull(shadowOf(scr).getNextStartedActivity());
    }

    @Test
    public void printPickedUpAtTheOffice() throws Exception {
        // 3 grams, Rp100.000 and no mailing address, which pickup does not need.
        Member m = member("081200120002", 3, 100000, null);
        CetakEmasProses proses = pickup(0);
        String shown = texts(proses.getWindow().getDecorView());
        assertTrue(shown, shown.contains("Alamat pengambilan\nJl. Kebon Sirih No. 12, Gambir, Jakarta Pusat")
                && shown.contains("Diambil ke kantor\nTotal Rp75.000"));
        Activity res = confirm(proses, PIN);
        assertTrue(texts(res.findViewById(R.id.resTitle)).contains("Transaksi Berhasil!"));
        assertTrue(texts(res.findViewById(R.id.resDesk)).contains("Emas dapat diambil di KCP Jakarta Pusat"));
        // Row 0 is 1 gram, so 3 − 1 = 2 grams remain. Pickup costs only the Rp75.000 fee: 100000 −
        // 75000 = 25000.
        assertEquals(2.0, m.gold, 1e-9);
        assertEquals(25000, m.rupiah);
        JSONObject order = m.records("cetak").getJSONObject(0);
        // Office orders are stored with kurir "cod", the office name as service, and zero
        // shipping.
        assertEquals("cod KCP Jakarta Pusat 0", order.getString("kurir") + " " + order.getString("service") + " " + order.getLong("ongkir"));
    }

    @Test
    public void historyShowsStatusAndTrackingNumber() throws Exception {
        Member m = member("081200120003", 5, 500000, null);
        // Queries the rate for the same subdistrict ID member() stores; its reply is not checked.
        post("area/getOngkir", new JSONObject().put("destination", "2096").put("weight", 2.0).put("courier", "2"));
        JSONObject order = new JSONObject().put("tipe", "exp").put("gram", 2.0).put("admin", 90000).put("ongkir", 14000)
                .put("kurir", "jne").put("service", "REG").put("alamat", "Jl. Cikini Raya 5").put("epin", PIN);
        assertTrue(post("transaction/cetakgold", order).contains("\"00\""));
        // The same JSON object is reused, and put overwrites fields, so this second order is a
        // 1-gram office pickup with no courier.
        order.put("tipe", "ktr").put("gram", 1.0).put("kurir", "").put("ongkir", 0).put("service", "KCP Bandung");
        assertTrue(post("transaction/cetakgold", order).contains("\"00\""));
        order.put("service", "KCP Jakarta Pusat");
        assertTrue(post("transaction/cetakgold", order).contains("\"00\""));
        // kirim on order 0 returns the tracking number the history must show; order 1 is processed
        // too and later reads as collected.
        String resi = CetakApi.kirim(backend, m, 0);
        CetakApi.kirim(backend, m, 1);

        CetakEmas list = start(CetakEmas.class, null);
        shadowOf(list).clickMenuItem(R.id.ic_history);
        CetakEmasHist hist = (CetakEmasHist) next(list);
        RecyclerView rv = hist.findViewById(R.id.recView);
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 3);
        String shown = texts(rv);
        // Rows are expected newest first: the unprocessed office order, the collected one, then
        // the courier order with its tracking number. Each row begins with a four-digit year.
        assertTrue(shown, shown.matches("(?s)\\d{4}-.*\nEmas Batangan 1 gram\nDiambil di kantor\n.*"
                + "\nEmas Batangan 1 gram\nSudah diambil di kantor\n.*"
                + "\nEmas Batangan 2 gram\nPengiriman via JNE REG\nNo Resi: " + resi + "\n"));
    }

    @Test
    public void refusedWhenGoldPinOrRupiahFall() throws Exception {
        Member m = member("081200120004", 3, 100000, null);
        // Row 2 needs 5 grams against a 3-gram balance, so the list shows a dialog and starts no
        // screen.
        CetakEmas list = chosen(2);
        assertTrue(dialogText().contains("Saldo emas anda tidak mencukupi!"));
        assertNull(shadowOf(list).peekNextStartedActivity());

        // A wrong PIN gives the "Transaksi Diproses!" title with the PIN error as description.
        Activity res = confirm(pickup(0), "111111");
        assertTrue(texts(res.findViewById(R.id.resTitle)).contains("Transaksi Diproses!"));
        assertTrue(texts(res.findViewById(R.id.resDesk)).contains("PIN transaksi salah"));

        // 100000 − 50000 leaves 50000, below the Rp75.000 fee, so the next attempt is refused for
        // rupiah.
        m.moveRupiah(-50000, "Tarik saldo");
        res = confirm(pickup(0), PIN);
        assertTrue(texts(res.findViewById(R.id.resDesk)).contains("Saldo rupiah anda tidak mencukupi untuk biaya cetak dan ongkos kirim Rp75.000"));
        // After both refusals, balances are untouched and no cetak record exists.
        assertEquals(3.0, m.gold, 1e-9);
        assertEquals(50000, m.rupiah);
        assertEquals(0, m.records("cetak").length());
    }

    @Test
    @Config(qualifiers = "h600dp")
    public void deliveryChoiceWithoutSubdistrictOrCouriers() throws Exception {
        member("081200120005", 3, 100000, "Jl. Cikini Raya 5");
        CetakEmas list = chosen(0);
        // Peeking keeps the intent, so the same extras can reopen CetakEmasExp three more times
        // below.
        Intent toExp = shadowOf(list).peekNextStartedActivity();
        CetakEmasExp exp = (CetakEmasExp) next(list);
        AutoCompleteTextView kurir = exp.findViewById(R.id.txKurir);
        waitFor(() -> kurir.getAdapter() != null && kurir.getAdapter().getCount() == 3);
        pick(kurir, "JNE");
        waitFor(() -> ((RecyclerView) exp.findViewById(R.id.recOngkir)).getAdapter() != null
                && ((RecyclerView) exp.findViewById(R.id.recOngkir)).getAdapter().getItemCount() == 2);
        // on a taller screen too, every service of the list is shown, not just the rows that fit below the page's fields
        assertTrue(texts(exp.findViewById(R.id.recOngkir)).contains("YES (Rp22.000)"));
        // a reply that is no list of services (the session ended) empties the list and says so
        String token = AppController.getInstance().getToken();
        // An unknown token makes the rate reply something other than a list of services.
        AppController.setToken("ended");
        pick(kurir, "JNE");
        waitFor(() -> "Pastikan alamat kirim sudah benar".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, ((RecyclerView) exp.findViewById(R.id.recOngkir)).getAdapter().getItemCount());
        // The real token is put back before the address picker, so its lists load normally.
        AppController.setToken(token);
        exp.findViewById(R.id.lblPilih).performClick();
        Intent toAddr = shadowOf(exp).peekNextStartedActivityForResult().intent;
        CetakEmasAddrAct addr = (CetakEmasAddrAct) next(exp);
        AutoCompleteTextView kota = addr.findViewById(R.id.txKabkota);
        waitFor(() -> ((AutoCompleteTextView) addr.findViewById(R.id.txProp)).getAdapter() != null);
        pick(addr.findViewById(R.id.txProp), "Jawa Barat");
        waitFor(() -> kota.getAdapter() != null);
        pick(kota, "Bandung");
        // a subdistrict picked, then another province: the old subdistrict is not sent with it
        AutoCompleteTextView camat = addr.findViewById(R.id.txCamat);
        waitFor(() -> camat.getAdapter() != null);
        pick(camat, "Coblong");
        pick(addr.findViewById(R.id.txProp), "DKI Jakarta");
        addr.findViewById(R.id.btnSet).performClick();
        yes();
        shadowOf(exp).receiveResult(toAddr, Activity.RESULT_OK, shadowOf(addr).getResultIntent());
        assertEquals("Pastikan alamat yang diisikan sudah benar!", ShadowToast.getTextOfLatestToast());
        // No Processing dialog may be left open after the address is refused.
        assertFalse(dialogText().contains("Processing"));

        // A first visit (nothing cached) after the session ended: the refused office list is not
        // kept, and the method list stays the first one, "PTPOS" and "Ambil di Kantor".
        PrefManager pref = new PrefManager(exp);
        // Clearing both cached lists makes the next visit behave as a first one.
        pref.setKantor("");
        pref.setExpedisi("");
        AppController.setToken("ended");
        CetakEmasExp refused = start(CetakEmasExp.class, toExp);
        settle();
        // The office list refused for the ended session is not written to the cache.
        assertEquals("", pref.getKantor());
        AutoCompleteTextView first = refused.findViewById(R.id.txKurir);
        // The method list keeps its initial entries, with "Ambil di Kantor" at index 1.
        assertEquals("Ambil di Kantor", first.getAdapter().getItem(1));
        ShadowToast.reset();
        pick(first, "PTPOS");
        assertEquals("Pastikan alamat yang diisikan sudah benar!", ShadowToast.getTextOfLatestToast());
        assertFalse(dialogText().contains("Processing"));

        // The same visit with no network: pickup and a courier find no lists, and the screen stays.
        AppConfig.BASE_URL = "http://127.0.0.1:9/";
        CetakEmasExp offline = start(CetakEmasExp.class, toExp);
        settle();
        AppConfig.BASE_URL = backend.baseUrl();
        pick(offline.findViewById(R.id.txKurir), "Ambil di Kantor");
        // Even with no office list, choosing pickup still switches the label to the pickup
        // address.
        assertEquals("Alamat pengambilan", ((TextView) offline.findViewById(R.id.lblKirim)).getText().toString());
        ShadowToast.reset();
        pick(offline.findViewById(R.id.txKurir), "PTPOS");
        assertEquals("Pastikan alamat yang diisikan sudah benar!", ShadowToast.getTextOfLatestToast());

        // Offices kept from a visit in session, couriers not: pickup goes on to the review.
        AppController.setToken(token);
        start(CetakEmasExp.class, toExp);
        // A visit with a valid token fills both caches; the courier cache is then emptied so only
        // offices remain.
        waitFor(() -> pref.getKantor().length() > 0 && pref.getExpedisi().length() > 0);
        pref.setExpedisi("");
        AppController.setToken("ended");
        CetakEmasExp cached = start(CetakEmasExp.class, toExp);
        settle();
        pick(cached.findViewById(R.id.txKurir), "Ambil di Kantor");
        cached.findViewById(R.id.btnNext).performClick();
        // With cached offices, pickup reaches the review with the Rp75.000 total although the
        // session has ended.
        assertTrue(texts(next(cached).getWindow().getDecorView()).contains("Diambil ke kantor\nTotal Rp75.000"));
    }

    // ---- helpers ---------------------------------------------------------------------------------

    /** A logged-in member with gold, rupiah and (unless street is null) a mailing address in Menteng. */
    private static Member member(String phone, double gram, long rupiah, String street) throws Exception {
        Member m = loggedIn(phone, PIN);
        // Credits gold and rupiah through the member's movement records, so balances start from
        // exactly these amounts.
        m.moveGold(gram, 0, "Beli emas");
        m.moveRupiah(rupiah, "Top up");
        m.datadiri.put("nama_lengkap", "Sari Dewi");
        // The address includes subdistrict_id 2096, the destination the history test queries rates
        // for.
        if (street != null) m.korespondensi.put("propinsi", "DKI Jakarta").put("kabkota", "Jakarta Pusat").put("kecamatan", "Menteng")
                .put("subdistrict_id", "2096").put("kodepos", "10310").put("alamat", street);
        AppController.reloadProfile();
        // Waiting until the reloaded profile shows this phone keeps screens opened next from
        // reading a previous test's member, balances or address.
        waitFor(() -> AppController.getDataProfile() != null && phone.equals(AppController.getDataProfile().getNohp()));
        return m;
    }

    /** The product list with this row picked and Next tapped. */
    private static CetakEmas chosen(int row) {
        CetakEmas list = start(CetakEmas.class, null);
        RecyclerView rv = list.findViewById(R.id.rvCetak);
        // Four products are expected, so row indexes 0 to 3 are valid.
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 4);
        tapRow(rv, row);
        list.findViewById(R.id.btnNext).performClick();
        return list;
    }

    /** From the product list through "Ambil di Kantor" to the order's review. */
    private static CetakEmasProses pickup(int row) {
        CetakEmas list = chosen(row);
        CetakEmasExp exp = (CetakEmasExp) next(list);
        AutoCompleteTextView kurir = exp.findViewById(R.id.txKurir);
        // Three methods, a cached office list and loaded terms must all be present before the
        // pick, because the terms text is checked right after.
        waitFor(() -> kurir.getAdapter() != null && kurir.getAdapter().getCount() == 3 && new PrefManager(exp).getKantor().length() > 0
                && termsLoaded(exp));
        pick(kurir, "Ambil di Kantor");
        assertTrue(texts(exp.findViewById(R.id.txSkb)).contains("KTP asli"));
        exp.findViewById(R.id.btnNext).performClick();
        return (CetakEmasProses) next(exp);
    }

    /** Posts to the stand-in as the app does and gives its reply. */
    private static String post(String path, JSONObject prm) {
        // A one-slot array lets the anonymous listener hand back the reply. No error listener is
        // given, so only a successful reply ends the wait.
        String[] reply = new String[1];
        Util.doPost(path, prm, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                reply[0] = s;
            }
        }, null, "test");
        waitFor(() -> reply[0] != null);
        return reply[0];
    }

    /** Lets replies that change nothing one can wait for arrive. */
    private static void settle() throws InterruptedException {
        // 25 rounds of a 40 ms sleep plus a main-looper idle, about one second, let background
        // replies land and their callbacks run.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Whether the screen has the print terms (categories/get_setcetak) a user reads before picking. */
    private static boolean termsLoaded(CetakEmasExp exp) {
        try {
            // Reads the private skb_ktr field by reflection, and non-null means the terms are
            // stored. Renaming that field makes this throw, wrapped as RuntimeException.
            java.lang.reflect.Field f = CetakEmasExp.class.getDeclaredField("skb_ktr");
            f.setAccessible(true);
            return f.get(exp) != null;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Picks the dropdown entry with this text, as a tap on it does: the text is set, the listener told. */
    private static void pick(AutoCompleteTextView v, String text) {
        ListAdapter a = v.getAdapter();
        // Items are matched with equals, so the text must equal a string item exactly. Otherwise
        // the loop ends and fail() is reached.
        for (int i = 0; i < a.getCount(); i++) {
            if (text.equals(a.getItem(i))) {
                ListView list = new ListView(v.getContext());
                list.setAdapter(a);
                // Passing false keeps setText from refiltering the dropdown. The throwaway
                // ListView then carries the adapter to the listener, which receives i as both
                // position and id.
                v.setText(text, false);
                v.getOnItemClickListener().onItemClick(list, null, i, i);
                // Runs work the listener posted, such as starting a request or updating views,
                // before the caller's next check.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no " + text + " to pick");
    }

    /** From this screen's "pilih" to a new address, Jl. Dago 77 in Coblong, Bandung, handed back to it. */
    private static void dago(Activity from) {
        from.findViewById(R.id.lblPilih).performClick();
        Intent toAddr = shadowOf(from).peekNextStartedActivityForResult().intent;
        CetakEmasAddrAct addr = (CetakEmasAddrAct) next(from);
        AutoCompleteTextView kota = addr.findViewById(R.id.txKabkota), camat = addr.findViewById(R.id.txCamat);
        waitFor(() -> ((AutoCompleteTextView) addr.findViewById(R.id.txProp)).getAdapter() != null);
        pick(addr.findViewById(R.id.txProp), "Jawa Barat");
        waitFor(() -> kota.getAdapter() != null);
        pick(kota, "Bandung");
        waitFor(() -> camat.getAdapter() != null);
        pick(camat, "Coblong");
        // Choosing the subdistrict fills the postcode on its own.
        assertEquals("40111", ((TextView) addr.findViewById(R.id.txKodepos)).getText().toString());
        ((TextView) addr.findViewById(R.id.txAddr)).setText("Jl. Dago 77");
        addr.findViewById(R.id.btnSet).performClick();
        yes();
        // The picker's result intent is handed to the screen that launched it, as the system would
        // on return.
        shadowOf(from).receiveResult(toAddr, Activity.RESULT_OK, shadowOf(addr).getResultIntent());
    }

    private static void yes() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the positive button posted before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps Next, says yes, types the PIN on PinTransaksi and gives the result screen that follows. */
    private static Activity confirm(CetakEmasProses proses, String pin) {
        proses.findViewById(R.id.btnNext).performClick();
        yes();
        ShadowActivity sp = shadowOf(proses);
        // The PIN request is taken and the queue cleared, so next(proses) later returns only the
        // result screen.
        ShadowActivity.IntentForResult ask = sp.getNextStartedActivityForResult();
        sp.clearNextStartedActivities();
        PinTransaksi p = start(PinTransaksi.class, ask.intent);
        // Each PIN digit is tapped on the lock view in order.
        for (char c : pin.toCharArray()) tap(p.findViewById(R.id.pinLockView), String.valueOf(c));
        // PinTransaksi's result goes back to the review, which then sends the order and starts the
        // result screen awaited next.
        sp.receiveResult(ask.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        waitFor(() -> sp.peekNextStartedActivity() != null);
        return next(proses);
    }
}
