/*
 * Robolectric tests that drive the personal-data form, the address form and the DataDiri summary
 * through their views, as a user would. Each test checks both what the screens show and what the
 * backend Member record stores. Helpers type into fields, pick dropdown items through their popup
 * list, tap the toolbar back arrow, work the Material date picker and feed digits to the PIN
 * screen, then hand its result back to the screen that started it. Screens are chained with
 * next(), so each step relies on the previous screen having started the following one.
 */
package com.norletia.tnsgadai.acts;

import static com.norletia.tnsgadai.acts.VerifikasiTest.confirm;
import static com.norletia.tnsgadai.acts.VerifikasiTest.member;
import static com.norletia.tnsgadai.acts.VerifikasiTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.datepicker.MaterialDatePicker;
import com.norletia.tnsgadai.AppTestBase;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.app.AppController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;

import backend.Member;

/** Personal data (DataDiri, DataDiriForm) and the addresses (DataAlamat) behind the PIN. */
public class DataDiriTest extends AppTestBase {

    /**
     * Sets the text directly, without key events, so only text watchers react; no dropdown opens
     * and no keyboard is involved.
     */
    static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    /** Picks an item of a dropdown as the user does: types it, then taps it in the list. */
    static void pick(Activity a, int id, String item) {
        AutoCompleteTextView v = a.findViewById(id);
        // Waits for the adapter before typing. The second wait covers the adapter's filter, which
        // fills the list after setText rather than at once.
        waitFor(() -> v.getAdapter() != null);
        v.setText(item);
        waitFor(() -> v.getAdapter().getCount() > 0);
        v.showDropDown();
        // Taps the first row of the filtered popup, so the typed text must filter the wanted item
        // to the top; the assert checks that the tap put exactly that item in the field.
        shadowOf(AppController.getInstance()).getLatestListPopupWindow().performItemClick(0);
        assertEquals(item, v.getText().toString());
    }

    /** The toolbar's back arrow. */
    static void back(Activity a) {
        Toolbar t = a.findViewById(R.id.toolbar);
        // The navigation arrow has no id to look it up by, so it is found by its type among the
        // toolbar's children.
        for (int i = 0; i < t.getChildCount(); i++) if (t.getChildAt(i) instanceof ImageButton) t.getChildAt(i).performClick();
    }

    /** Opens the date picker of the birth date, taps day 1 of the month it shows and OK. */
    static void pickFirstOfMonth(DataDiriForm form) {
        ((com.google.android.material.textfield.TextInputLayout) form.findViewById(R.id.lbTglLahir))
                .findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        // Runs pending main-thread work so the picker's fragment transaction has committed before
        // the fragments are searched.
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDatePicker<?> picker = null;
        // If no picker is found, picker stays null and the next line throws, which fails the test.
        for (Fragment f : form.getSupportFragmentManager().getFragments()) if (f instanceof MaterialDatePicker) picker = (MaterialDatePicker<?>) f;
        View root = picker.requireDialog().getWindow().getDecorView();
        ArrayList<View> days = new ArrayList<>();
        // Text search matches any view whose text contains "1" (for example 10, 21 or 31), so the
        // loop keeps only an exact "1" whose parent is the month's day grid.
        root.findViewsWithText(days, "1", View.FIND_VIEWS_WITH_TEXT);
        for (View d : days) {
            if (d.getParent() instanceof GridView && ((TextView) d).getText().toString().equals("1")) {
                GridView g = (GridView) d.getParent();
                // Selecting through the grid's item click sets the picker's selection; break stops
                // at the first grid found, so only one day is chosen.
                g.performItemClick(d, g.getPositionForView(d), 0);
                break;
            }
        }
        root.findViewById(com.google.android.material.R.id.confirm_button).performClick();
        // Idling after OK lets the picked date reach the birth-date field before the caller reads
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sex, marital status and religion go through dropdowns. A null tgl uses the date picker,
     * which gives the first of the current month; any other value is typed as is, so badly
     * formatted dates can be tried.
     */
    static void fill(DataDiriForm form, String nama, String tgl) {
        type(form, R.id.txNama, nama);
        pick(form, R.id.txSex, "Perempuan");
        type(form, R.id.txTmpLahir, "Bandung");
        if (tgl == null) pickFirstOfMonth(form); else type(form, R.id.txTglLahir, tgl);
        pick(form, R.id.txStatus, "Menikah");
        pick(form, R.id.txAgama, "Islam");
    }

    /**
     * The reply dialog is left open; callers confirm it themselves, since confirming it closes the
     * form.
     */
    static void save(DataDiriForm form, String reply) {
        form.findViewById(R.id.btnDirisave).performClick();
        assertTrue(dialogText(), dialogText().contains("Apakah data sudah benar ?"));
        confirm();
        waitFor(() -> dialogText().contains(reply));
    }

    @Test
    public void personalDataEditedAndShownAgain() throws Exception {
        Member m = member("081222220001");
        DataDiri diri = start(DataDiri.class, null);
        assertEquals("081222220001", text(diri, R.id.akunHp));
        diri.findViewById(R.id.editDataDiri).performClick();
        DataDiriForm form = (DataDiriForm) next(diri);
        fill(form, "Siti Rahmawati", null);
        // The picker chose day 1 of the month it shows, so the expected value is today's date with
        // the day set to 1 in ISO form, yyyy-MM-01.
        String tgl = LocalDate.now().withDayOfMonth(1).toString();
        assertEquals(tgl, text(form, R.id.txTglLahir));
        save(form, "Data diri berhasil disimpan");
        // The six stored fields are joined by spaces in one assert, so a failure shows all of them
        // at once.
        assertEquals("Siti Rahmawati Perempuan Bandung " + tgl + " Menikah Islam", m.datadiri.getString("nama_lengkap") + " "
                + m.datadiri.getString("jk") + " " + m.datadiri.getString("tmp_lahir") + " " + m.datadiri.getString("tgl_lahir")
                + " " + m.datadiri.getString("merital") + " " + m.datadiri.getString("agama"));
        // Confirming the success dialog is what finishes the form.
        confirm();
        waitFor(form::isFinishing);

        // Waits until the cached profile holds the new name, so the reopened DataDiri reads the
        // saved values.
        waitFor(() -> AppController.getProfile().contains("Siti Rahmawati"));
        diri = start(DataDiri.class, null);
        assertEquals("Siti Rahmawati Perempuan Bandung " + tgl + " Menikah Islam", text(diri, R.id.akunNama) + " "
                + text(diri, R.id.akunKelamin) + " " + text(diri, R.id.akunTmpLahir) + " " + text(diri, R.id.akunTglLahir)
                + " " + text(diri, R.id.akunStatus) + " " + text(diri, R.id.akunAgama));
        diri.findViewById(R.id.editDataDiri).performClick();
        // The form opens prefilled with the stored name.
        assertEquals("Siti Rahmawati", text(next(diri), R.id.txNama));
    }

    @Test
    public void editDataAndAddressOpenWithoutACachedProfile() {
        // Only logs in, with no member() call and no profile load, and checks that both edit
        // buttons still start their screens.
        loggedIn("081222220006", "123456");
        DataDiri diri = start(DataDiri.class, null);
        diri.findViewById(R.id.editDataDiri).performClick();
        assertTrue(next(diri) instanceof DataDiriForm);
        diri.findViewById(R.id.editAlamat).performClick();
        assertTrue(next(diri) instanceof DataAlamat);
    }

    /** Taps the home tile with this title (the grid acts on the touch, not on a click). */
    static void tap(HomeActivity home, String title) {
        RecyclerView grid = home.findViewById(R.id.rvCats);
        ArrayList<View> found = new ArrayList<>();
        waitFor(() -> {
            grid.findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
            return !found.isEmpty();
        });
        View tile = grid.findContainingItemView(found.get(0));
        // Tile left and top are relative to the RecyclerView, which is the coordinate space
        // dispatchTouchEvent on the grid expects; x and y are the tile's centre.
        float x = tile.getLeft() + tile.getWidth() / 2f, y = tile.getTop() + tile.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // UP at the same point 50 ms after DOWN is a tap, not a drag or a long press.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void fromTheHomeGateItGoesOnToKtpAndBank() {
        member("081222220002");
        HomeActivity home = start(HomeActivity.class, null);
        tap(home, "Gadai Emas");
        assertTrue(dialogText(), dialogText().contains("Silahkan verifikasi Akun anda dahulu dimenu Profile"));
        confirm();
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        // Keeps the gate's intent so the form can be started again later with the same extras.
        Intent gate = shadowOf(home).peekNextStartedActivity();
        DataDiriForm form = (DataDiriForm) next(home);
        // This date is a real leap day, so the form accepts it.
        fill(form, "Budi Santoso", "1988-02-29");
        save(form, "Data diri berhasil disimpan");
        confirm();
        Activity ktp = next(form);
        // After saving, a form opened from the gate goes on to the KTP screen with reqverified
        // set; backing out of that screen leads to the bank form.
        assertTrue(ktp instanceof VeriAkunKtp && ktp.getIntent().getBooleanExtra("reqverified", false));
        back(ktp);
        assertTrue(next(ktp) instanceof VeriAkunRek);

        // leaving the form by its back arrow keeps the chain too
        form = start(DataDiriForm.class, gate);
        back(form);
        ktp = next(form);
        assertTrue(ktp instanceof VeriAkunKtp && ktp.getIntent().getBooleanExtra("reqverified", false));
        back(ktp);
        assertTrue(next(ktp) instanceof VeriAkunRek);
    }

    @Test
    public void personalDataRefusedWhenWrongOrIncomplete() throws Exception {
        Member m = member("081222220003");
        DataDiriForm form = start(DataDiriForm.class, null);
        // Day-first order is refused with the date error.
        fill(form, "Budi Santoso", "29-02-1988");
        save(form, "Tanggal lahir tidak valid");
        type(form, R.id.txTglLahir, "1988-02-29");
        // With the date now valid, the cleared religion field is the error reported next.
        type(form, R.id.txAgama, "");
        save(form, "Pilih agama");
        // Nothing was stored, so the name field is still the empty string.
        assertEquals("", m.datadiri.getString("nama_lengkap"));
        assertTrue(!form.isFinishing());
    }

    /** Hands the started PinTransaksi to the user, who taps the digits. */
    static void pin(Activity screen, String digits) {
        // getNextStartedActivity consumes the intent, so each call handles exactly one started PIN
        // screen, which the test then starts itself.
        Intent i = shadowOf(screen).getNextStartedActivity();
        PinTransaksi p = start(PinTransaksi.class, i);
        for (char c : digits.toCharArray()) {
            ArrayList<View> keys = new ArrayList<>();
            // Text search matches by containment, so keeping only Buttons avoids clicking other
            // views that show the digit.
            p.findViewById(R.id.pinLockView).findViewsWithText(keys, String.valueOf(c), View.FIND_VIEWS_WITH_TEXT);
            for (View k : keys) if (k instanceof Button) k.performClick();
        }
        // Delivers the PIN screen's result to the screen that asked, as if it had returned.
        shadowOf(screen).receiveResult(i, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
    }

    static void saveAddress(DataAlamat alamat, String pin) {
        alamat.findViewById(R.id.btnSaveAddr).performClick();
        // This confirmation has no space before the question mark, unlike the personal-data one.
        assertTrue(dialogText(), dialogText().contains("Apakah data sudah benar?"));
        confirm();
        pin(alamat, pin);
    }

    /**
     * Each pick waits for its own dropdown's adapter, so a list that loads only after the field
     * above it is picked still gets its item.
     */
    static void home(DataAlamat alamat, String kodepos) {
        pick(alamat, R.id.txHomeProp, "Jawa Barat");
        pick(alamat, R.id.txHomeKabkota, "Kota Bandung");
        pick(alamat, R.id.txHomeCamat, "Coblong");
        type(alamat, R.id.txHomeKodepos, kodepos);
        type(alamat, R.id.txHomeAddr, "Jl. Dago No. 12 RT 02/RW 05");
    }

    @Test
    public void addressesSavedAfterThePinAndShownOnDataDiri() throws Exception {
        Member m = member("081222220004");
        DataDiri diri = start(DataDiri.class, null);
        diri.findViewById(R.id.editAlamat).performClick();
        // Peeked, not consumed, so the same intent can carry DataAlamat's result back to DataDiri
        // later.
        Intent open = shadowOf(diri).peekNextStartedActivity();
        DataAlamat alamat = (DataAlamat) next(diri);
        home(alamat, "40132");
        pick(alamat, R.id.txMailProp, "DKI Jakarta");
        pick(alamat, R.id.txMailKabkota, "Kota Jakarta Pusat");
        pick(alamat, R.id.txMailCamat, "Menteng");
        type(alamat, R.id.txMailKodepos, "10310");
        type(alamat, R.id.txMailAddr, "Jl. Cikini Raya No. 5");
        saveAddress(alamat, "123456");
        waitFor(() -> dialogText().contains("Data alamat berhasil disimpan"));
        assertEquals("318 Coblong Kota Bandung 40132", m.alamat.getString("subdistrict_id") + " " + m.alamat.getString("kecamatan")
                + " " + m.alamat.getString("kabkota") + " " + m.alamat.getString("kodepos"));
        assertEquals("2096 Menteng Kota Jakarta Pusat", m.korespondensi.getString("subdistrict_id") + " "
                + m.korespondensi.getString("kecamatan") + " " + m.korespondensi.getString("kabkota"));
        confirm();
        waitFor(alamat::isFinishing);
        // Hands DataAlamat's result to DataDiri, as if it had returned.
        shadowOf(diri).receiveResult(open, shadowOf(alamat).getResultCode(), shadowOf(alamat).getResultIntent());
        waitFor(() -> AppController.getProfile().contains("Menteng"));
        // Advances the main looper by three seconds, so delayed updates to the shown addresses
        // have run before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Each address is shown as street, district, city, province and postcode, joined by
        // commas.
        assertEquals("Jl. Dago No. 12 RT 02/RW 05, Coblong, Kota Bandung, Jawa Barat, 40132", text(diri, R.id.akunAddrHome));
        assertEquals("Jl. Cikini Raya No. 5, Menteng, Kota Jakarta Pusat, DKI Jakarta, 10310", text(diri, R.id.akunAddrMail));
    }

    @Test
    public void addressNeedsTheRightPinAndAValidPostcode() throws Exception {
        Member m = member("081222220005");
        DataAlamat alamat = start(DataAlamat.class, null);
        // A four-digit postcode, to be refused by the server after the PIN passes.
        home(alamat, "4013");
        ((android.widget.CheckBox) alamat.findViewById(R.id.cekIdem)).performClick();
        // Ticking "same as home" copies the home city into the mail field at once.
        assertEquals("Kota Bandung", text(alamat, R.id.txMailKabkota));
        saveAddress(alamat, "654321");
        // The wrong PIN is reported straight away, without waiting, and nothing is saved.
        assertTrue(dialogText(), dialogText().contains("PIN Salah!"));
        saveAddress(alamat, "123456");
        waitFor(() -> dialogText().contains("Alamat rumah: kode pos harus 5 angka"));
        // The postcode error left the backend's home address empty.
        assertEquals(0, m.alamat.length());
        confirm();
        type(alamat, R.id.txHomeKodepos, "40132");
        // Only the next setalamat call gets this non-JSON body, so the save after it reaches the
        // normal handler.
        backend.replyOnce("member/setalamat", "<html>502 Bad Gateway</html>");
        saveAddress(alamat, "123456");
        waitFor(() -> dialogText().contains("Parse Error!"));
        confirm();
        saveAddress(alamat, "123456");
        waitFor(() -> dialogText().contains("Data alamat berhasil disimpan"));
        // With "same as home" ticked, the mail address stored equals the home address.
        assertEquals(m.alamat.toString(), m.korespondensi.toString());
    }

    @Test
    public void savedAddressLoadsItsListsAndCopiesToMail() throws Exception {
        Member m = member("081222220007");
        m.alamat.put("propinsi", "Jawa Barat").put("kabkota", "Kota Bandung").put("kecamatan", "Coblong")
                .put("subdistrict_id", "318").put("kodepos", "40132").put("alamat", "Jl. Dago No. 12");
        // Reloads the profile so the form opens with the saved address, and waits for the cache to
        // show it.
        AppController.reloadProfile();
        waitFor(() -> AppController.getProfile().contains("Coblong"));
        // Only create() has run, so the form's lists are still loading when the box is ticked.
        ActivityController<DataAlamat> screen = Robolectric.buildActivity(DataAlamat.class).create();
        // the user ticks "same as home" while the lists are still loading
        ((android.widget.CheckBox) screen.get().findViewById(R.id.cekIdem)).performClick();
        DataAlamat alamat = screen.start().resume().visible().get();
        for (int id : new int[]{R.id.txHomeKabkota, R.id.txHomeCamat, R.id.txMailKabkota, R.id.txMailCamat}) {
            waitFor(() -> ((AutoCompleteTextView) alamat.findViewById(id)).getAdapter() != null);
        }
        // The mail district is still copied from home, although the box was ticked before the
        // lists had loaded.
        assertEquals("Coblong", text(alamat, R.id.txMailCamat));
    }
}
