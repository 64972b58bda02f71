/*
 * Robolectric tests of the home screen's tabs and the account flows reached from them, driven
 * through views and finger touches and checked both on screen and in the backend Member records. A
 * request listener set up before each test records the path of every queued and finished request.
 * The helpers wait on those lists, so assertions run only after the home tab's or profile tab's
 * data calls have returned. Home is always reached through the UserCheck session screen, and the
 * PIN lock is brought up by backdating the stored last-interaction time.
 */
package com.norletia.tnsgadai.acts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.RequestQueue;
import com.google.android.material.tabs.TabLayout;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.norletia.tnsgadai.AppTestBase;
import com.norletia.tnsgadai.GantiPwd;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.acts.goldie.GadaiAct;
import com.norletia.tnsgadai.app.AppConfig;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.fragment.RiwayatEmas;
import com.norletia.tnsgadai.fragment.RiwayatKirwang;
import com.norletia.tnsgadai.fragment.RiwayatTopup;
import com.norletia.tnsgadai.others.Util;
import com.norletia.tnsgadai.topup.TopupDep;
import com.synnapps.carouselview.CarouselView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.Member;

/** Home, history and profile tabs, PIN and password change, the PIN lock, sharing and invites. */
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class HomeActivityTest extends AppTestBase {
    /**
     * Written by the request listener and read inside waitFor conditions; a copy-on-write list
     * lets adding and reading overlap without a ConcurrentModificationException.
     */
    private final List<String> posted = new CopyOnWriteArrayList<>(), answered = new CopyOnWriteArrayList<>();

    @Before
    public void watchRequests() {
        AppController.getInstance().getRequestQueue().addRequestEventListener((req, event) -> {
            // Strips BASE_URL so entries look like "member/countLevel"; this assumes every request
            // URL starts with BASE_URL.
            String path = req.getUrl().substring(AppConfig.BASE_URL.length());
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) posted.add(path);
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) answered.add(path);
        });
    }

    @Test
    public void homeTabShowsBannersGoldPriceAndGridWhoseTilesOpenTheirScreensOrTheKtpForm() {
        loggedIn("081277770001", "123456");
        HomeActivity h = home();
        String shown = texts(h.getWindow().getDecorView());
        // The trailing newline makes each price match a whole text, not a fragment of a longer
        // number.
        assertTrue(shown, shown.contains("1.000.000\n") && shown.contains("950.000\n") && shown.contains("2026-12-12 09:00:00"));
        // Sell price shows the up indicator and buyback the down one.
        assertEquals(R.drawable.ic_indicator_up_24, shadowOf(((ImageView) h.findViewById(R.id.indiJual)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_indicator_down_24, shadowOf(((ImageView) h.findViewById(R.id.indiBuyb)).getDrawable()).getCreatedFromResId());
        CarouselView slider = h.findViewById(R.id.mySlider);
        // Three banners are loaded into the carousel's pager.
        assertEquals(3, ((ViewPager) slider.getChildAt(0)).getAdapter().getCount());
        assertTrue(slider.isAutoPlay());
        assertTrue(shown, shown.contains("Beli Emas\nJual Emas\nCetak Emas\nGadai Emas\nKirim Uang\nPPOB\nPDAM\nBPJS Kesehatan"));
        // the banner and each tile show the picture the stand-in names, each in its own colour
        RecyclerView grid = h.findViewById(R.id.rvCats);
        int banner = picture((ImageView) ((ViewPager) slider.getChildAt(0)).getChildAt(0));
        int first = picture(grid.getChildAt(0).findViewById(R.id.catIcon)), second = picture(grid.getChildAt(1).findViewById(R.id.catIcon));
        // Three different centre colours show that the banner and both tiles each loaded a picture
        // of their own, not a shared placeholder.
        assertTrue(banner != first && first != second && second != banner);

        tile(h, "Kirim Uang");
        // Kirim Uang opens directly, with no verification gate.
        assertEquals(KirimUang.class.getName(), shadowOf(h).getNextStartedActivity().getComponent().getClassName());
        tile(h, "Gadai Emas");
        assertTrue(dialogText().contains("Silahkan verifikasi Akun anda dahulu dimenu Profile"));
        // The gated tile starts nothing until its dialog is answered.
        assertNull(shadowOf(h).peekNextStartedActivity());
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Ok");
        waitFor(() -> shadowOf(h).peekNextStartedActivity() != null);
        Intent form = shadowOf(h).getNextStartedActivity();
        assertEquals(DataDiriForm.class.getName(), form.getComponent().getClassName());
        // The form is opened with reqverified set, which the form uses to continue on to KTP and
        // bank.
        assertTrue(form.getBooleanExtra("reqverified", false));
    }

    @Test
    public void gateSendsToTheBankFormUntilTheAccountIsVerifiedThenTilesOpenTheirServices() throws Exception {
        Member m = loggedIn("081277770002", "123456");
        // With this KTP status, the gate goes to the bank form instead of the personal-data form.
        m.ktp.put("status", 2);
        HomeActivity h = home();
        tile(h, "Jual Emas");
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Ok");
        waitFor(() -> shadowOf(h).peekNextStartedActivity() != null);
        assertEquals(VeriAkunRek.class.getName(), shadowOf(h).getNextStartedActivity().getComponent().getClassName());

        m.bank.put("sts", 2);
        AppController.reloadProfile();
        // Waits until the reloaded profile carries the bank status, so the tiles see the verified
        // account.
        waitFor(() -> AppController.getDataProfile().getBank().getStatus() == 2);
        // Classes are matched by name suffix, so routes in other packages need no class import.
        String[][] routes = {{"Gadai Emas", GadaiAct.class.getName()}, {"PDAM", "ppob.Pdam"},
                {"PPOB", "ppob.PpobMainAct"}, {"BPJS Kesehatan", "ppob.PpobInqAct"}, {"Beli Emas", "goldie.BeliEmasAct"}};
        for (String[] r : routes) {
            tile(h, r[0]);
            Intent i = shadowOf(h).getNextStartedActivity();
            assertTrue(r[0], i != null && i.getComponent().getClassName().endsWith(r[1]));
        }
    }

    @Test
    public void historyTabHostsThePurchaseGoldAndTransferListsEachAskingTheStandIn() {
        loggedIn("081277770003", "123456");
        HomeActivity h = home();
        h.findViewById(R.id.mnuHistory).performClick();
        waitFor(() -> h.findViewById(R.id.tabRiwayat) != null);
        TabLayout tabs = h.findViewById(R.id.tabRiwayat);
        String[] titles = {"Pembelian", "Emas", "Kirim Uang"}, paths = {"history/getpurchase", "history/mutasi_emas", "moneye/list_transfer"};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
            tabs.getTabAt(i).view.performClick();
            // Copied to a local so the lambda captures a fixed value per tab.
            String path = paths[i];
            waitFor(() -> posted.contains(path));
        }
        List<String> hosted = new ArrayList<>();
        // The lists are child fragments of the fragment in the container, so they are looked up in
        // its child manager.
        for (Fragment f : h.getSupportFragmentManager().findFragmentById(R.id.container).getChildFragmentManager().getFragments()) {
            hosted.add(f.getClass().getSimpleName());
        }
        assertTrue(hosted.toString(), hosted.containsAll(List.of(RiwayatTopup.class.getSimpleName(),
                RiwayatEmas.class.getSimpleName(), RiwayatKirwang.class.getSimpleName())));
    }

    @Test
    public void profileTabShowsBalancesLevelsOfReferredMembersAndTheReferralQr() throws Exception {
        Member a = loggedIn("081277770004", "123456");
        a.rupiah = 250000;
        a.gold = 1.5;
        a.cashback = 60000;
        a.poin = 120;
        Member b = backend.addMember("081277770005", "rahasia123", null);
        b.upline = a;
        backend.addMember("081277770006", "rahasia123", null).upline = a;
        backend.addMember("081277770007", "rahasia123", null).upline = b;
        HomeActivity h = profileTab(home());
        String shown = texts(h.getWindow().getDecorView());
        for (String s : new String[]{"Rp250.000", "1.5G", "120", "Rp60.000", "Rp1.425.000", "ID: " + a.agenid, a.reffcode}) {
            assertTrue(s + " in " + shown, shown.contains(s + "\n"));
        }
        h.findViewById(R.id.profileTree).performClick();
        // a referred b and one more member directly, giving 2 at level 1; b referred one, giving 1
        // at level 2; deeper levels are 0.
        assertTrue(dialogText(), dialogText().contains("Level-1 : 2 ") && dialogText().contains("Level-2 : 1 ")
                && dialogText().contains("Level-3 : 0 ") && dialogText().contains("Level-5 : 0 "));

        h.findViewById(R.id.akunRefcode).performClick();
        ImageView qr = ShadowDialog.getLatestDialog().findViewById(R.id.imgqr);
        Bitmap bmp = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] px = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        // Reads the QR image's pixels and decodes them with ZXing; the result must be a's referral
        // code.
        assertEquals(a.reffcode, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), px)))).getText());

        h.findViewById(R.id.btnProfileHistDepo).performClick();
        assertEquals(HistoryDeposit.class.getName(), shadowOf(h).getNextStartedActivity().getComponent().getClassName());
        h.findViewById(R.id.btnProfileTopup).performClick();
        assertEquals(TopupDep.class.getName(), shadowOf(h).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aNewProfilePhotoIsUploadedStoredAndServedBackAtTheUrlTheAppLoads() throws Exception {
        Member a = loggedIn("081277770008", "123456");
        HomeActivity h = profileTab(home());
        File jpg = File.createTempFile("foto", ".jpg");
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            // A 40 by 30 JPEG, whose size is checked again once the server has stored it.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        h.findViewById(R.id.profileImg).performClick();
        Intent pick = shadowOf(h).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Returns the file as if chosen in the picker; the app then asks for confirmation,
        // answered "Ya" below.
        shadowOf(h).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Ya");
        // Waits until the backend has a photo URL and the cached profile has the same one.
        waitFor(() -> a.foto.length() > 0 && a.foto.equals(AppController.getDataProfile().getFoto()));
        assertTrue(texts(h.getWindow().getDecorView()).contains("Foto profil berhasil disimpan"));
        assertTrue(a.foto, a.foto.startsWith(backend.baseUrl() + "photos/member/"));
        byte[] served;
        try (InputStream in = new URL(a.foto).openStream()) {
            served = in.readAllBytes();
        }
        Bitmap back = BitmapFactory.decodeByteArray(served, 0, served.length);
        // The image served back decodes at the uploaded 40 by 30, so the app sent a picture of
        // that size.
        assertEquals(40, back.getWidth());
        assertEquals(30, back.getHeight());
    }

    @Test
    public void changingThePinNeedsTheOldOneAndTheNewOneThenUnlocks() throws Exception {
        Member m = loggedIn("081277770009", "123456");
        HomeActivity h = profileTab(home());
        h.findViewById(R.id.akunGantiPIN).performClick();
        Activity gp = next(h);
        assertEquals(GantiPin.class, gp.getClass());
        // Each row is old PIN, new PIN, confirmation and expected message: a five-digit new PIN, a
        // mismatched confirmation, then a wrong old PIN.
        String[][] tries = {{"123456", "65432", "65432", "PIN harus 6 digit"},
                {"123456", "654321", "654320", "Konfirmasi PIN tidak sesuai"}, {"111111", "654321", "654321", "PIN lama salah"}};
        for (String[] t : tries) {
            changePin(gp, t[0], t[1], t[2]);
            assertTrue(dialogText(), dialogText().contains(t[3]));
            // None of the refused tries changed the stored PIN.
            assertEquals("123456", m.pin);
        }
        changePin(gp, "123456", "654321", "654321");
        assertTrue(dialogText(), dialogText().contains("PIN Anda berhasil diupdate"));
        assertEquals("654321", m.pin);
        // The app keeps the SHA-1 of the new PIN, not the PIN itself.
        assertEquals(Util.SHA1("654321"), AppController.getPin());
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Ok");
        assertTrue(gp.isFinishing());

        Activity lock = start(PinTransaksi.class, new Intent().putExtra("gboleh", true));
        pin(lock, "654321");
        waitFor(() -> lock.isFinishing());
        // The unlocked pad returns the entered PIN in its result.
        assertEquals("654321", shadowOf(lock).getResultIntent().getStringExtra("pin"));
    }

    @Test
    public void changingThePasswordNeedsTheCurrentOneAndTheNewOneLogsIn() {
        Member m = loggedIn("081277770010", "123456");
        HomeActivity h = profileTab(home());
        h.findViewById(R.id.akunGantiPass).performClick();
        Activity gp = next(h);
        assertEquals(GantiPwd.class, gp.getClass());
        // "pendek" has six characters, under the eight-character minimum.
        changePassword(gp, "rahasia123", "pendek", "pendek");
        assertTrue(dialogText().contains("Password minimal 8 karakter"));
        changePassword(gp, "salah12345", "rahasiaBaru9", "rahasiaBaru9");
        waitFor(() -> dialogText().contains("Password lama salah"));
        assertEquals("rahasia123", m.password);
        changePassword(gp, "rahasia123", "rahasiaBaru9", "rahasiaBaru9");
        waitFor(() -> dialogText().contains("Password berhasil diganti"));
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Ok");
        assertTrue(gp.isFinishing());

        Activity login = start(LoginPassonly.class, new Intent().putExtra("nohp", m.phone));
        ((TextView) login.findViewById(R.id.txtPassword)).setText("rahasiaBaru9");
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        // Logging in with the new password goes on to the OTP step.
        assertEquals(LoginOtpAct.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void afterBeingAwayThePinLockRefusesAWrongPinAndTakesTheRightOne() {
        loggedIn("081277770011", "123456");
        away();
        HomeActivity h = home();
        // Being away makes home ask for the PIN screen for a result.
        Intent asked = shadowOf(h).getNextStartedActivityForResult().intent;
        Activity lock = start(PinTransaksi.class, asked);
        assertTrue(texts(lock.getWindow().getDecorView()).contains("Lupa PIN?\nKeluar\n"));
        pin(lock, "999999");
        waitFor(() -> "PIN Salah!".equals(ShadowToast.getTextOfLatestToast()));
        // After the wrong PIN the lock stays open for another try.
        assertFalse(lock.isFinishing());
        pin(lock, "123456");
        waitFor(() -> lock.isFinishing());
        // Taken before the result is handed back, so the check proves that delivering the result
        // updated the last-interaction time.
        long before = System.currentTimeMillis();
        shadowOf(h).receiveResult(asked, shadowOf(lock).getResultCode(), shadowOf(lock).getResultIntent());
        assertTrue(AppController.getLastInteraction() >= before);
    }

    @Test
    public void aForgottenPinIsResetByTextAndTheNewOneUnlocksWhileExitLeaves() {
        Member m = loggedIn("081277770012", "123456");
        away();
        HomeActivity h = home();
        Intent asked = shadowOf(h).getNextStartedActivityForResult().intent;
        Activity lock = start(PinTransaksi.class, asked);
        tap(lock.getWindow().getDecorView(), "Lupa PIN?");
        Activity lupa = next(lock);
        resetPin(lupa, m.phone, "salahsekali");
        waitFor(() -> dialogText().contains("Nomor HP atau password salah"));
        assertEquals("123456", m.pin);
        resetPin(lupa, m.phone, "rahasia123");
        waitFor(() -> dialogText().contains("PIN Baru telah dikirimkan ke handphone Anda!"));
        String sent = backend.lastCode(m.phone);
        // The code texted to the phone is the new PIN the backend now holds.
        assertEquals(m.pin, sent);
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Ok");
        assertTrue(lupa.isFinishing());
        // The first lock is still open, so the new PIN is entered on it.
        pin(lock, sent);
        waitFor(() -> lock.isFinishing());
        assertEquals(sent, shadowOf(lock).getResultIntent().getStringExtra("pin"));

        Activity again = start(PinTransaksi.class, asked);
        tap(again.getWindow().getDecorView(), "Keluar");
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Ok");
        shadowOf(h).receiveResult(asked, shadowOf(again).getResultCode(), shadowOf(again).getResultIntent());
        // Leaving from the lock through Keluar, confirmed with Ok, finishes home as well.
        assertTrue(h.isFinishing());
    }

    @Test
    public void referralTextIsSharedFromFabAjakAndProfileAndAnInvitedPhoneGetsATextAndCounts() throws Exception {
        // no session check: no share text from the stand-in, and at first no stored profile
        Member a = loggedIn("081277770013", "123456");
        HomeActivity h = start(HomeActivity.class, null);
        h.findViewById(R.id.fab).performClick();
        // Before any profile is loaded, the code after "pendaftaran:" is empty.
        assertTrue(shadowOf(h).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains("pendaftaran:  \n"));
        AppController.reloadProfile();
        waitFor(() -> AppController.getDataProfile() != null);
        // The FAB and the invite row both share the same text with the referral code.
        for (int id : new int[]{R.id.fab, R.id.layAjak}) {
            h.findViewById(id).performClick();
            Intent share = shadowOf(h).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, share.getAction());
            assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("pendaftaran: " + a.reffcode));
        }
        profileTab(h).findViewById(R.id.akunKoderef).performClick();
        assertTrue(shadowOf(h).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains(a.reffcode));

        // A long press on the FAB opens the invite sheet.
        h.findViewById(R.id.fab).performLongClick();
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        invite(sheet, "");
        waitFor(() -> "Nomor HP tidak valid".equals(ShadowToast.getTextOfLatestToast()));
        // Entered without the leading 0, the number is shown with it; since it is a's own
        // registered number, the sheet stays open.
        invite(sheet, "81277770013");
        waitFor(() -> "Nomor 081277770013 sudah terdaftar".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        invite(sheet, "81277779999");
        waitFor(() -> "Undangan telah dikirim ke 081277779999".equals(ShadowToast.getTextOfLatestToast()));
        // A valid new number closes the sheet after sending the invite.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, backend.textsTo("081277779999"));
        // Registering the invited number later links it to a as upline.
        assertEquals(a, backend.addMember("081277779999", "rahasia123", null).upline);
    }

    @Test
    public void termsPageAndWhatsAppSupportOpenFromTheProfileAndChatTab() {
        Member a = loggedIn("081277770014", "123456");
        HomeActivity h = profileTab(home());
        h.findViewById(R.id.layoutTerms).performClick();
        Activity terms = next(h);
        assertTrue(texts(terms.getWindow().getDecorView()).contains("Syarat dan Ketentuan"));
        assertEquals("https://api.pawnshop.example/TermsNConditions", shadowOf((WebView) terms.findViewById(R.id.termsWeb)).getLastLoadedUrl());

        h.findViewById(R.id.layoutWa).performClick();
        // The WhatsApp links are started through the application context, so they are read from
        // its shadow, not the activity's.
        Intent wa = shadowOf(AppController.getInstance()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, wa.getAction());
        assertEquals("https://api.whatsapp.com/send?phone=6281100000000&text=hello", wa.getDataString());
        h.findViewById(R.id.mnuChat).performClick();
        wa = shadowOf(AppController.getInstance()).getNextStartedActivity();
        // The chat tab's message carries the member's agent ID.
        assertEquals("https://api.whatsapp.com/send?phone=6281100000000&text=Halo, saya dgn ID " + a.agenid, wa.getDataString());
    }

    /** Home after the session check, its home tab loaded from the stand-in. */
    private HomeActivity home() {
        // Starts at the session check, as a launch does, and takes whatever screen it starts as
        // Home.
        Activity check = start(UserCheck.class, null);
        waitFor(() -> shadowOf(check).peekNextStartedActivity() != null);
        HomeActivity h = (HomeActivity) next(check);
        // Returns only after all three home-tab requests have finished.
        waitFor(() -> answered.containsAll(List.of("categories/getallcat/0", "member/get_emasrate", "banner/get_banner")));
        return h;
    }

    /** Waits for Glide to put a picture into the view and gives its centre pixel's colour. */
    private static int picture(ImageView v) {
        // Waits until the image is a bitmap not built from the ic_poin resource, so a placeholder
        // is not measured.
        waitFor(() -> v.getDrawable() instanceof BitmapDrawable && shadowOf(v.getDrawable()).getCreatedFromResId() != R.mipmap.ic_poin);
        Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
        int c = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        // c >>> 24 is the alpha byte; 0xFF requires an opaque pixel, so an empty or clear image
        // fails.
        assertEquals(0xFF, c >>> 24);
        return c;
    }

    private HomeActivity profileTab(HomeActivity h) {
        h.findViewById(R.id.mnuProfile).performClick();
        // The level-count request is the profile tab's marker that its data has loaded.
        waitFor(() -> answered.contains("member/countLevel"));
        return h;
    }

    /** Taps the grid tile with this title, as a finger does. */
    private static void tile(Activity a, String title) {
        RecyclerView grid = a.findViewById(R.id.rvCats);
        View t = null;
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Only laid-out children are searched, and the text must equal the title exactly, so a
            // tile whose text merely contains it is skipped; if several match, the last one wins.
            if (texts(grid.getChildAt(i)).equals(title + "\n")) t = grid.getChildAt(i);
        }
        assertTrue("no tile " + title, t != null);
        float x = t.getLeft() + t.getWidth() / 2f, y = t.getTop() + t.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the main-thread work the touch posted, so the started activity or dialog exists
        // when the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pin(Activity pad, String pin) {
        // Each digit is tapped by its label on the pad.
        for (char c : pin.toCharArray()) tap(pad.findViewById(R.id.pinLockView), String.valueOf(c));
    }

    /** The member was last seen six minutes ago. */
    private static void away() {
        // 6 × 60 × 1000 = 360000 ms, so the last interaction is six minutes back; commit writes
        // synchronously, before home starts.
        AppController.getInstance().getSharedPreferences("TNS Gold", 0).edit()
                .putLong("last_interation", System.currentTimeMillis() - 6 * 60 * 1000).commit();
    }

    private static void changePin(Activity a, String old, String pin, String again) {
        fill(a, new int[]{R.id.pinOld, R.id.pinNew, R.id.pinConf}, old, pin, again);
        a.findViewById(R.id.btnProses).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The confirmation only appears when the local checks pass. The wait below ends only once
        // a dialog with a whole "Ganti PIN" line appears; the "Ganti PIN?" prompt itself does not
        // match.
        if (dialogText().contains("Ganti PIN?")) {
            tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Ya");
            waitFor(() -> dialogText().contains("Ganti PIN\n"));
        }
    }

    private static void changePassword(Activity a, String old, String pass, String again) {
        fill(a, new int[]{R.id.pwdOld, R.id.pwdNew, R.id.pwdConf}, old, pass, again);
        a.findViewById(R.id.btnProses).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void resetPin(Activity a, String phone, String password) {
        fill(a, new int[]{R.id.txtUsername, R.id.txtPassword}, phone, password);
        a.findViewById(R.id.btnLogin).performClick();
    }

    private static void invite(View sheet, String hp) {
        ((TextView) sheet.findViewById(R.id.inviteHp)).setText(hp);
        sheet.findViewById(R.id.btnInvite).performClick();
    }

    private static void fill(Activity a, int[] ids, String... texts) {
        // Fields and texts are paired by index, so texts must hold at least as many entries as
        // ids.
        for (int i = 0; i < ids.length; i++) ((TextView) a.findViewById(ids[i])).setText(texts[i]);
    }
}
