/*
 * Drives the payment-point screens end to end under Robolectric, tapping grid tiles, list rows and
 * dialog buttons the way a user would, then checks screen text and the balance held by the Member
 * that loggedIn returns. A request listener added before each test records every finished request
 * path in `answered`, and tests wait on its growth or contents to know that a screen's load has
 * ended. The helpers build on each other: home() waits for the main menu, ppob() opens the payment
 * grid from it, tile() taps a tile and returns the screen it started, and buy() and payWithPin()
 * go through the confirm dialog and PIN entry. Each test sets a starting balance, so the asserted
 * balance minus that start is the price charged.
 */
package com.norletia.tnsgadai.acts.ppob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.RequestQueue;
import com.google.android.material.textfield.TextInputLayout;
import com.norletia.tnsgadai.AppTestBase;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.acts.BeliPulsaActivity;
import com.norletia.tnsgadai.acts.BluetoothDevices;
import com.norletia.tnsgadai.acts.HomeActivity;
import com.norletia.tnsgadai.app.AppConfig;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.DataCategory;
import com.norletia.tnsgadai.others.Util;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.Member;

/** PPOB tree, bills, pulsa, purchase history with receipts, Tapcash and PDAM. */
public class PpobTest extends AppTestBase {
    /**
     * Request paths relative to the base URL, in the order they finished. It is a copy-on-write
     * list because the listener appends to it while waitFor lambdas search or stream over it.
     */
    private final List<String> answered = new CopyOnWriteArrayList<>();

    @Before
    public void watchRequests() {
        // Registered on the app's shared Volley queue, so every request a screen sends is recorded
        // once it finishes, whether it succeeded or failed.
        AppController.getInstance().getRequestQueue().addRequestEventListener((req, event) -> {
            // Cutting off the base URL leaves entries such as "categories/getProduk", which the
            // tests compare by equality.
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) answered.add(req.getUrl().substring(AppConfig.BASE_URL.length()));
        });
    }

    @Test
    public void ppobTreeDrillsDownAndBackRestoresTheTitle() {
        loggedIn("081600000001", "123456");
        Activity ppob = tile(home(), "PPOB");
        waitFor(() -> grid(ppob).contains("Tapcash"));
        assertEquals("PPOB", title(ppob));
        assertEquals("Pulsa & Data\nListrik PLN\nTelkom\nTapcash\nInternet & TV\n", grid(ppob));
        // a sub-menu the stand-in refuses (the session ended), or answers with a success short of
        // its rows, leaves the tiles shown working
        String token = AppController.getInstance().getToken();
        // Count taken before the tap, so the wait below ends only once this refused sub-menu
        // request has finished.
        int n = answered.size();
        // A token the backend does not know makes the sub-menu request fail.
        AppController.setToken("ended");
        tile(ppob, "Internet & TV");
        waitFor(() -> answered.size() > n);
        // The token is restored before tapping again, so the grid already shown must still open
        // the bill screen from its own tiles.
        AppController.setToken(token);
        assertTrue(tile(ppob, "Telkom") instanceof PpobInqAct);
        // The next reply for this sub-menu is a success whose data holds no rows.
        backend.replyOnce("categories/getallcat/65", "{\"status\":\"00\",\"data\":{}}");
        int m = answered.size();
        tile(ppob, "Internet & TV");
        waitFor(() -> answered.size() > m);
        assertTrue(tile(ppob, "Telkom") instanceof PpobInqAct);
        // The third try gets a normal reply, and the grid is replaced by the sub-menu's single
        // tile.
        tile(ppob, "Internet & TV");
        waitFor(() -> grid(ppob).equals("Indihome\n"));
        assertEquals("Internet & TV", title(ppob));
        // Back from a sub-menu shows the top grid again and restores its title, and a second back
        // finishes the screen.
        ppob.onBackPressed();
        waitFor(() -> grid(ppob).contains("Tapcash"));
        assertEquals("PPOB", title(ppob));
        ppob.onBackPressed();
        assertTrue(ppob.isFinishing());
        // the home grid, shown from the stored menu, keeps working when the menu comes back short of its rows
        backend.replyOnce("categories/getallcat/0", "{\"status\":\"00\",\"data\":{}}");
        Activity again = start(HomeActivity.class, null);
        // Two finished main-menu requests: the one from the first home screen and the one from
        // this new screen.
        waitFor(() -> answered.stream().filter("categories/getallcat/0"::equals).count() == 2);
        assertTrue(tile(again, "PPOB") instanceof PpobMainAct);
    }

    @Test
    public void billFromTheHomeGridIsPaidWithThePinAndShowsItsReceipt() {
        Member m = loggedIn("081600000002", "123456");
        // Starting balance; 500000 - 152500 = 347500 is the balance checked after the payment.
        m.rupiah = 500000;
        Activity inq = tile(home(), "BPJS Kesehatan");
        ((EditText) inq.findViewById(R.id.txtNopel)).setText("8888801234567890");
        inq.findViewById(R.id.btnCek).performClick();
        // opened() waits until the inquiry has started the payment screen, then builds that
        // screen.
        Activity pay = opened(inq);
        String bill = texts(pay.findViewById(R.id.lblScreen));
        assertTrue(bill, bill.contains("SITI AMINAH") && bill.contains("Total Bayar : Rp152.500"));
        pay.findViewById(R.id.btnBayar).performClick();
        // The confirmation repeats the product, the customer number, the name and the total before
        // anything is charged.
        assertTrue(dialogText().contains("Tagihan BPJS Kesehatan 8888801234567890 an SITI AMINAH sebesar Rp152.500"));
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Ya");
        // The charge happens only after the PIN is entered on the payment screen.
        enterPin(pay, "123456");
        Activity res = opened(pay);
        assertTrue(texts(res.findViewById(android.R.id.content)).contains("Pembayaran Berhasil"));
        assertEquals(347500, m.rupiah);
        res.findViewById(R.id.resDet).performClick();
        Activity det = next(res);
        // A progress dialog is up while the receipt is loading.
        assertEquals(SweetAlertDialog.PROGRESS_TYPE, ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlertType());
        String struk = receipt(det);
        // Receipt lines use fixed-width labels; receipt() turns non-breaking spaces into plain
        // spaces so these substrings match.
        assertTrue(struk, struk.contains("PRODUK      : BPJS Kesehatan") && struk.contains("N A M A     : SITI AMINAH")
                && struk.contains("TTL. BAYAR  : Rp152.500"));
        // a success reply without its rows leaves the receipt screen up
        backend.replyOnce("history/trxbyid", "{\"status\":\"00\",\"msg\":\"OK\"}");
        // Reopened with the same intent, so it asks for the same transaction; after the progress
        // dialog hides, the screen must still be open.
        Activity bare = start(PpobDetailAct.class, det.getIntent());
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(bare.isFinishing());
    }

    @Test
    public void billInquiryNeedsAProductAndAKnownNumberAndCanBeCancelled() {
        Member m = loggedIn("081600000003", "123456");
        m.rupiah = 1000000;
        Activity inq = tile(ppob(), "Listrik PLN");
        // The screen asks for its product list first, so the test waits for that request to finish
        // before typing.
        waitFor(() -> answered.contains("categories/getProduk"));
        TextInputLayout lbl = inq.findViewById(R.id.lblNohp);
        EditText nopel = inq.findViewById(R.id.txtNopel);
        // A four-digit number is refused before any request, so no progress dialog appears.
        nopel.setText("5312");
        inq.findViewById(R.id.btnCek).performClick();
        assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        nopel.setText("531234567890");
        // A valid-length number without a chosen product is refused with a message on the number
        // field.
        assertEquals("Silahkan pilih produk yang tersedia", inquire(inq));
        // the second of two products picked, then its name edited: no product is asked
        android.widget.AutoCompleteTextView p = inq.findViewById(R.id.txProduk);
        p.requestFocus();
        p.setText("PLN");
        // Typing three letters offers exactly two products in the drop-down.
        waitFor(() -> p.getAdapter() != null && p.getAdapter().getCount() == 2);
        p.showDropDown();
        ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 1, 1);
        // Editing the picked name narrows the list to one suggestion, and the inquiry must still
        // see no product chosen.
        p.setText("PLN Non Tagli");
        waitFor(() -> p.getAdapter().getCount() == 1);
        assertEquals("Silahkan pilih produk yang tersedia", inquire(inq));
        pick(inq, "PLN Pascabayar");
        nopel.setText("539999999999");
        // A number the backend does not know is reported on the field, and no payment screen
        // opens.
        assertEquals("Nomor pelanggan 539999999999 tidak ditemukan", inquire(inq));
        nopel.setText("531234567890");
        inq.findViewById(R.id.btnCek).performClick();
        Activity pay = opened(inq);
        assertTrue(texts(pay.findViewById(R.id.lblScreen)).contains("DEWI LESTARI"));
        pay.findViewById(R.id.btnBayar).performClick();
        // Declining the confirmation closes the payment screen, and the balance stays at its
        // starting 1000000.
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Tidak");
        waitFor(pay::isFinishing);
        assertEquals(1000000, m.rupiah);
    }

    @Test
    public void billPaymentRefusesAWrongPinAndASecondPaymentOfThePaidBill() {
        Member m = loggedIn("081600000004", "123456");
        // 1000000 - 612500 = 387500 is the bill total charged once below.
        m.rupiah = 1000000;
        Activity inq = tile(ppob(), "Telkom");
        ((EditText) inq.findViewById(R.id.txtNopel)).setText("0215551234");
        inq.findViewById(R.id.btnCek).performClick();
        Activity first = opened(inq);
        // A second payment screen for the same bill is opened before either one pays.
        inq.findViewById(R.id.btnCek).performClick();
        Activity second = opened(inq);
        // The next payment reply is an HTML error page; its text is shown in the error dialog and
        // nothing is charged.
        backend.replyOnce("transaction/ppob_pay", "<html><body>502 Bad Gateway</body></html>");
        payWithPin(first, "123456");
        waitFor(() -> dialogText().contains("502 Bad Gateway"));
        assertEquals(1000000, m.rupiah);
        // A wrong PIN is refused with its own message and leaves the balance unchanged.
        payWithPin(first, "654321");
        waitFor(() -> dialogText().contains("PIN tidak sesuai"));
        assertEquals(1000000, m.rupiah);
        payWithPin(first, "123456");
        assertTrue(texts(opened(first).findViewById(android.R.id.content)).contains("Pembayaran Berhasil"));
        assertEquals(612500, m.rupiah);
        // The second screen still holds the already-paid bill, so its payment fails and the
        // balance stays at 612500.
        payWithPin(second, "123456");
        String res = texts(opened(second).findViewById(android.R.id.content));
        assertTrue(res, res.contains("Pembayaran Gagal") && res.contains("Tagihan 0215551234 sudah dibayar"));
        assertEquals(612500, m.rupiah);
        // A new inquiry for the same number now reports the bill as settled.
        assertEquals("Tagihan 0215551234 sudah lunas", inquire(inq));
    }

    @Test
    public void pulsaIsBoughtWithThePinAndShowsItsReceipt() {
        Member m = loggedIn("081600000005", "123456");
        // 50000 - 39250 = 10750, the total printed on the receipt.
        m.rupiah = 50000;
        Activity beli = tile(ppob(), "Pulsa & Data");
        ((EditText) beli.findViewById(R.id.txtNohp)).setText("081234567890");
        buy(beli, "Telkomsel 10.000", "123456");
        Activity det = opened(beli);
        String struk = receipt(det);
        assertTrue(struk, struk.contains("PRODUK      : Telkomsel 10.000") && struk.contains("ID PELANGGAN: 081234567890")
                && struk.contains("TTL. BAYAR  : Rp10.750"));
        assertEquals(39250, m.rupiah);
    }

    @Test
    public void pulsaRefusesAWrongPinAnotherOperatorsNumberAndTooLittleBalance() {
        Member m = loggedIn("081600000006", "123456");
        // 20000 is enough for the 10.000 product and too little for the 25.000 product bought
        // later.
        m.rupiah = 20000;
        Activity ppob = ppob();
        Activity beli = tile(ppob, "Pulsa & Data");
        RecyclerView rv = beli.findViewById(R.id.rvProdukPulsa);
        waitFor(() -> rv.getChildCount() > 0);
        // Twenty steps of 100 px each, idling the main looper after every step so newly bound rows
        // are laid out; each visible row is checked at every step.
        for (int n = 0; n < 20; n++, rv.scrollBy(0, 100), shadowOf(Looper.getMainLooper()).idle()) {
            for (int i = 0; i < rv.getChildCount(); i++) {
                View r = rv.getChildAt(i);
                // Only rows showing that one data product have their card disabled, and every
                // other row shown is enabled.
                assertEquals(texts(r), !texts(r).contains("Telkomsel Data 2GB"), r.findViewById(R.id.proCard).isEnabled());
            }
        }
        // The end icon of the number field starts a pick intent for a result.
        beli.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        assertEquals(Intent.ACTION_PICK, shadowOf(beli).getNextStartedActivityForResult().intent.getAction());
        // Cleared so that opened() below does not mistake the pick intent for the result screen.
        shadowOf(beli).clearNextStartedActivities();

        ((EditText) beli.findViewById(R.id.txtNohp)).setText("081234567890");
        // A wrong PIN gives an error-type dialog, and the screen stays open.
        buy(beli, "Telkomsel 10.000", "111111");
        waitFor(() -> dialogText().contains("Member PIN tidak sesuai"));
        assertEquals(SweetAlertDialog.ERROR_TYPE, ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlertType());
        // A product from a different operator than the number's prefix reaches the result screen
        // as a failure that names both the number and the product.
        buy(beli, "XL 10.000", "123456");
        String res = texts(opened(beli).findViewById(android.R.id.content));
        assertTrue(res, res.contains("Transaksi Gagal") && res.contains("Nomor 081234567890 tidak sesuai untuk XL 10.000"));

        // Opened again from the same grid, because the last purchase left a result screen.
        beli = tile(ppob, "Pulsa & Data");
        ((EditText) beli.findViewById(R.id.txtNohp)).setText("081234567890");
        buy(beli, "Telkomsel 25.000", "123456");
        res = texts(opened(beli).findViewById(android.R.id.content));
        assertTrue(res, res.contains("Transaksi Gagal") && res.contains("Saldo tidak mencukupi") && res.contains("081234567890"));
        // Both failed purchases left the balance untouched.
        assertEquals(20000, m.rupiah);
    }

    @Test
    public void reloadListsTheProductsOfTheNumbersOperatorAndShowsAReplyThatIsNotJson() {
        loggedIn("081699990001", "123456");
        // The category is built by hand with the "reload" action instead of coming from the grid.
        DataCategory pulsa = new DataCategory();
        pulsa.setCid(61);
        pulsa.setTitel("Pulsa");
        pulsa.setAction("reload");
        Activity beli = start(BeliPulsaActivity.class, new Intent().putExtra("item", pulsa));
        RecyclerView rv = beli.findViewById(R.id.rvProdukPulsa);
        EditText nohp = beli.findViewById(R.id.txtNohp);
        nohp.setText("081234567890");
        // The product list follows the number typed: one prefix lists one operator's products, and
        // changing the number switches the list.
        waitFor(() -> texts(rv).startsWith("Telkomsel 10.000\n"));
        nohp.setText("085712345678");
        waitFor(() -> texts(rv).startsWith("Indosat 10.000\n"));
        // A plain-text reply that is not JSON must still reach the error dialog.
        backend.replyOnce("transaction/topup", "Bad Gateway");
        buy(beli, "Indosat 10.000", "123456");
        waitFor(() -> dialogText().contains("Bad Gateway"));
        assertEquals(SweetAlertDialog.ERROR_TYPE, ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getAlertType());
    }

    @Test
    public void purchaseHistoryIsPagedAndItsReceiptIsSharedAndPrinted() throws Exception {
        Member m = loggedIn("081600000008", "123456");
        // 200000 covers all eleven earlier purchases.
        m.rupiah = 200000;
        for (int i = 0; i < 11; i++) {  // earlier purchases, made as the pulsa screen makes them
            Util.doPost("transaction/topup", new JSONObject().put("epin", "123456").put("mapcode", "ISAT10")
                    .put("msisdn", "0815000000" + (10 + i)), r -> { }, e -> { }, "test");
        }
        // All eleven must have finished before the history screen loads, or the paging counts
        // below would shift.
        waitFor(() -> answered.stream().filter("transaction/topup"::equals).count() == 11);
        Activity h = start(HomeActivity.class, null);
        h.findViewById(R.id.mnuHistory).performClick();
        // The list belongs to a view shown only after the menu tap, so the test waits for it to
        // exist.
        waitFor(() -> h.findViewById(R.id.rvTrans) != null);
        RecyclerView rv = h.findViewById(R.id.rvTrans);
        // The first page holds ten rows.
        waitFor(() -> rv.getAdapter().getItemCount() == 10 && rv.getChildCount() > 0);
        String first = texts(rv.getChildAt(0));
        // Newest first: the last purchase made, i = 10, has number "0815000000" + 20.
        assertTrue(first, first.contains("Beli Indosat 10.000\n081500000020\nRp10.900\nBERHASIL"));
        // Scrolling to the last row of the first page, then idling three seconds, lets the smooth
        // scroll finish and the next page load.
        rv.smoothScrollToPosition(9);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        waitFor(() -> rv.getAdapter().getItemCount() == 11);
        // The eleventh row is the oldest purchase, i = 0.
        assertTrue(texts(rv).contains("081500000010"));

        rv.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        tapRow(rv, 0);
        Activity det = next(h);
        assertTrue(receipt(det).contains("ID PELANGGAN: 081500000020"));
        // Permissions are granted up front, so sharing and printing go on without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.BLUETOOTH_CONNECT);
        det.findViewById(R.id.btnShare).performClick();
        Intent share = shadowOf(det).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", send.getType());
        // The shared image is passed as a media-store content URI inside the chooser's wrapped
        // intent.
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().startsWith("content://media/external/images/media/"));

        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bt).setEnabled(true);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(printer).setName("Printer58");
        // The adapter is enabled with a single bonded device, which becomes the first row of the
        // picker.
        shadowOf(bt).setBondedDevices(java.util.Collections.singleton(printer));
        det.findViewById(R.id.btnPrint).performClick();
        // Printing first starts the device picker for a result.
        Intent pick = shadowOf(det).getNextStartedActivityForResult().intent;
        Activity devices = start(BluetoothDevices.class, pick);
        shadowOf((ListView) devices.findViewById(R.id.paired_devices)).performItemClick(0);
        // The picker's result is passed back to the detail screen, which then prints to the chosen
        // device.
        shadowOf(det).receiveResult(pick, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());
        // The shadow socket for this service UUID collects the bytes the app wrote to it.
        java.io.InputStream paper = shadowOf(printer.createRfcommSocketToServiceRecord(
                java.util.UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink();
        // An IOException while checking counts as no data yet.
        waitFor(() -> { try { return paper.available() > 0; } catch (java.io.IOException e) { return false; } });
        byte[] buf = new byte[paper.available()];
        paper.read(buf);
        String printed = new String(buf);
        assertTrue(printed, printed.contains("PRODUK      : Indosat 10.000") && printed.contains("STATUS      : TRANSAKSI BERHASIL"));
    }

    @Test
    public void tapcashTopsUpA16DigitCardAndPdamOpensFromTheHomeGrid() {
        Member m = loggedIn("081600000007", "123456");
        // 100000 - 78500 = 21500, the price named in the confirmation.
        m.rupiah = 100000;
        Activity h = home();
        // This tile on the home grid opens its own inquiry screen, which loads its products.
        Activity pdam = tile(h, "PDAM");
        waitFor(() -> answered.contains("categories/getProduk"));
        assertEquals("PDAM", title(pdam));
        // Reuses the same home screen to reach the payment grid.
        Activity tap = tile(ppob(h), "Tapcash");
        RecyclerView rv = tap.findViewById(R.id.rvProduk);
        // This card is shown disabled in the list.
        assertFalse(row(rv, "Tapcash 100.000").findViewById(R.id.proCard).isEnabled());
        EditText kartu = tap.findViewById(R.id.txtKartu);
        // Eight digits are refused on the card field when a product is tapped.
        kartu.setText("60135000");
        tapRow(rv, rv.getChildAdapterPosition(row(rv, "Tapcash 20.000")));
        assertEquals("Nomor kartu Tapcash harus 16 digit", ((TextInputLayout) tap.findViewById(R.id.lblKartu)).getError().toString());
        kartu.setText("6013500012345678");
        tapRow(rv, rv.getChildAdapterPosition(row(rv, "Tapcash 20.000")));
        // A sixteen-digit card reaches the confirmation with the product, the card and the price.
        assertTrue(dialogText().contains("Isi Tapcash 20.000 ke kartu 6013500012345678 dengan harga Rp21.500 sekarang ?"));
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Ya");
        enterPin(tap, "123456");
        String struk = receipt(opened(tap));
        assertTrue(struk, struk.contains("PRODUK      : Tapcash 20.000") && struk.contains("ID PELANGGAN: 6013500012345678"));
        assertEquals(78500, m.rupiah);
    }

    // ---- helpers ---------------------------------------------------------------------------------

    private Activity ppob() {
        return ppob(home());
    }

    /** Opens PPOB from this home screen once its grid has loaded. */
    private static Activity ppob(Activity home) {
        Activity ppob = tile(home, "PPOB");
        waitFor(() -> grid(ppob).contains("Tapcash"));
        return ppob;
    }

    /** Taps "Cek" and gives the error the number field shows. */
    private static String inquire(Activity inq) {
        TextInputLayout lbl = inq.findViewById(R.id.lblNohp);
        inq.findViewById(R.id.btnCek).performClick();
        waitFor(() -> lbl.getError() != null);
        return lbl.getError().toString();
    }

    /** Types the start of the product's name and picks it from the drop-down. */
    private static void pick(Activity inq, String name) {
        android.widget.AutoCompleteTextView p = inq.findViewById(R.id.txProduk);
        p.requestFocus();
        // The first five characters of the name are typed, so the name must have at least five.
        p.setText(name.substring(0, 5));
        // The prefix must narrow the suggestions to exactly one, which is then picked as item 0.
        waitFor(() -> p.getAdapter() != null && p.getAdapter().getCount() == 1);
        p.showDropDown();
        ((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 0, 0);
        assertEquals(name, p.getText().toString());
    }

    /**
     * Taps pay, confirms with "Ya" and types the PIN; it does not wait for any result.
     */
    private static void payWithPin(Activity pay, String pin) {
        pay.findViewById(R.id.btnBayar).performClick();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Ya");
        enterPin(pay, pin);
    }

    /** Taps the product, "Beli", "Ya" and types the PIN. */
    private static void buy(Activity beli, String product, String pin) {
        RecyclerView rv = beli.findViewById(R.id.rvProdukPulsa);
        // row() returns a child fully inside the list, so the tap lands on that product.
        tapRow(rv, rv.getChildAdapterPosition(row(rv, product)));
        assertTrue(dialogText(), dialogText().contains(product));
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Beli");
        // The product dialog's "Beli" leads to a second dialog, whose "Ya" asks for the PIN.
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Ya");
        enterPin(beli, pin);
    }

    /** The row of the list showing this product, scrolled into view as a finger would. */
    private static View row(RecyclerView rv, String product) {
        waitFor(() -> rv.getChildCount() > 0);
        // The search always starts from the top, whatever the list's current scroll.
        rv.scrollToPosition(0);
        // At most 40 steps of 100 px, idling after each one so the rows scrolled in are bound.
        for (int n = 0; n < 40; n++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < rv.getChildCount(); i++) {
                View r = rv.getChildAt(i);
                // The name must open the row's text and the row's bottom must be inside the list,
                // so a partly hidden row is skipped.
                if (texts(r).startsWith(product + "\n") && r.getBottom() <= rv.getHeight()) return r;
            }
            rv.scrollBy(0, 100);
        }
        throw new AssertionError("no product " + product + " in " + texts(rv));
    }

    /** The receipt the detail screen shows once the stand-in answered. */
    private static String receipt(Activity det) {
        // The receipt counts as loaded once its STATUS line is shown.
        waitFor(() -> texts(det.findViewById(R.id.lblScreen)).contains("STATUS"));
        return texts(det.findViewById(R.id.lblScreen)).replace('\u00a0', ' ');
    }

    /**
     * Starts a new home screen and waits until the main-menu request has finished and the grid
     * shows the payment tile.
     */
    private Activity home() {
        Activity h = start(HomeActivity.class, null);
        waitFor(() -> answered.contains("categories/getallcat/0") && grid(h).contains("PPOB"));
        return h;
    }

    /** Taps the grid tile with this title and gives the screen it opened (or null if none). */
    private static Activity tile(Activity a, String title) {
        RecyclerView rv = a.findViewById(R.id.rvCats);
        // Only children already laid out are searched; the grid is never scrolled.
        for (int i = 0; i < rv.getChildCount(); i++) {
            if (texts(rv.getChildAt(i)).equals(title + "\n")) {
                tapRow(rv, rv.getChildAdapterPosition(rv.getChildAt(i)));
                // Returns null when the tap started no screen, as a sub-menu tile does.
                return shadowOf(a).peekNextStartedActivity() == null ? null : next(a);
            }
        }
        throw new AssertionError("no tile " + title + " in " + grid(a));
    }

    private static String grid(Activity a) {
        return texts(a.findViewById(R.id.rvCats));
    }

    private static String title(Activity a) {
        // String.valueOf turns a missing title into "null" rather than throwing.
        return String.valueOf(((Toolbar) a.findViewById(R.id.toolbar)).getTitle());
    }

    /** Waits for the screen this one starts and gives it, built. */
    private static Activity opened(Activity from) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from);
    }
}
