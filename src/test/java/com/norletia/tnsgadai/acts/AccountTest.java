package com.norletia.tnsgadai.acts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.norletia.tnsgadai.AppTestBase;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.app.AppConfig;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.Util;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import backend.Member;

/** Registration, forgotten password, setting the transaction PIN and the PIN pad (issue 6). */
public class AccountTest extends AppTestBase {

    @Test
    public void newMemberRegistersWithResentOtpAndLandsAtHome() {
        String hp = "081311110001";
        Activity login = start(LoginActivity.class, null);
        type(login, R.id.txtUsername, hp);
        click(login, R.id.btnLogin);
        // An unknown number leads from login into registration.
        Activity reg1 = nextWhenStarted(login);
        tap(reg1.getWindow().getDecorView(), "WhatsApp");
        click(reg1, R.id.btnRegHP);
        Activity reg2 = nextWhenStarted(reg1);
        assertTrue(texts(reg2.getWindow().getDecorView()).contains(hp));

        // Moves the main looper's clock 90 s ahead so the resend button can be used.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        // Nothing answers on port 9. The failed resend must re-enable the button and text nothing.
        AppConfig.BASE_URL = "http://127.0.0.1:9/";
        click(reg2, R.id.btnOtpResend);
        waitFor(() -> reg2.findViewById(R.id.btnOtpResend).isEnabled());
        AppConfig.BASE_URL = backend.baseUrl();
        click(reg2, R.id.btnOtpResend);
        waitFor(() -> "Kode verifikasi telah dikirim ulang".equals(ShadowToast.getTextOfLatestToast()));
        // Two texts: the first code and the one resend that reached the backend.
        assertEquals(2, backend.textsTo(hp));
        type(reg2, R.id.regOTP, backend.lastCode(hp));
        click(reg2, R.id.btnRegOTP);
        Activity reg3 = nextWhenStarted(reg2);

        type(reg3, R.id.regNama, "Sari Wulandari");
        type(reg3, R.id.regEmail, "sari@contoh.id");
        click(reg3, R.id.btnReg3);
        Activity reg4 = next(reg3);
        type(reg4, R.id.txtPassword, "rahasia88");
        type(reg4, R.id.txtKPassword, "rahasia88");
        click(reg4, R.id.btnProses);
        waitFor(() -> dialogText().contains("Password berhasil disimpan"));
        ok();
        // The pad is asked twice: first "Buat PIN", then "Konfirmasi PIN".
        Activity pad = enterPin(reg4, "246810");
        assertTrue(texts(pad.getWindow().getDecorView()).contains("Buat PIN"));
        pad = enterPin(reg4, "246810");
        assertTrue(texts(pad.getWindow().getDecorView()).contains("Konfirmasi PIN"));
        waitFor(() -> dialogText().contains("Registrasi berhasil"));
        ok();

        Activity check = next(reg4);
        waitFor(() -> shadowOf(check).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(check).getNextStartedActivity().getComponent().getClassName());
        Member m = backend.member(hp);
        // The backend holds the PIN as typed. The app keeps its SHA1 (see the next test).
        assertEquals("246810", m.pin);
        assertEquals("Sari Wulandari", m.datadiri.optString("nama_lengkap"));
        assertEquals("sari@contoh.id", m.email);
        assertTrue(logsIn(hp, "rahasia88"));
    }

    @Test
    public void registrationRefusesAWrongOtpEmptyOrBadFieldsAndMismatches() {
        String hp = "081311110002";
        Activity reg1 = start(Reg1Activity.class, new Intent().putExtra("nohp", hp));
        click(reg1, R.id.btnRegHP);
        Activity reg2 = nextWhenStarted(reg1);
        type(reg2, R.id.regOTP, wrong(backend.lastCode(hp)));
        click(reg2, R.id.btnRegOTP);
        waitFor(() -> "Kode verifikasi salah".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(reg2.isFinishing());
        type(reg2, R.id.regOTP, backend.lastCode(hp));
        click(reg2, R.id.btnRegOTP);
        Activity reg3 = nextWhenStarted(reg2);

        // Empty name is reported first, then a bad email format.
        click(reg3, R.id.btnReg3);
        assertEquals("Nama lengkap harus diisi", ShadowToast.getTextOfLatestToast());
        type(reg3, R.id.regNama, "Budi");
        type(reg3, R.id.regEmail, "budi.contoh.id");
        click(reg3, R.id.btnReg3);
        assertEquals("Format email tidak valid", ShadowToast.getTextOfLatestToast());
        type(reg3, R.id.regEmail, "budi@contoh.id");
        click(reg3, R.id.btnReg3);

        Activity reg4 = next(reg3);
        type(reg4, R.id.txtPassword, "pendek");
        click(reg4, R.id.btnProses);
        assertEquals("Password minimal 8 karakter", ShadowToast.getTextOfLatestToast());
        type(reg4, R.id.txtPassword, "rahasia88");
        type(reg4, R.id.txtKPassword, "rahasia89");
        click(reg4, R.id.btnProses);
        assertEquals("Password tidak sama", ShadowToast.getTextOfLatestToast());
        // A mismatched confirmation stores no password.
        assertNull(backend.member(hp).password);

        type(reg4, R.id.txtKPassword, "rahasia88");
        click(reg4, R.id.btnProses);
        waitFor(() -> dialogText().contains("Password berhasil disimpan"));
        ok();
        // After "111111", three mismatching confirms each show a dialog. The fourth closes the
        // screen with no PIN stored.
        enterPin(reg4, "111111");
        for (int i = 1; i <= 3; i++) {
            enterPin(reg4, "222222");
            assertTrue(dialogText().contains("PIN Tidak Cocok!"));
            ok();
        }
        enterPin(reg4, "222222");
        assertTrue(reg4.isFinishing());
        assertNull(backend.member(hp).pin);
    }

    @Test
    public void forgottenPasswordIsReplacedAfterPinAndOtp() {
        String hp = "081311110003";
        backend.addMember(hp, "passwordLama", "135790");
        Activity login = start(LoginActivity.class, null);
        click(login, R.id.btnLupa);
        Activity forget = next(login);
        type(forget, R.id.txtUsername, hp);
        type(forget, R.id.txtPin, "135790");
        click(forget, R.id.btnLogin);
        Activity setup = nextWhenStarted(forget);
        type(setup, R.id.otpConf, backend.lastCode(hp));
        type(setup, R.id.pinNew, "passwordBaru");
        type(setup, R.id.pinConf, "passwordBaru");
        click(setup, R.id.btnProses);
        // Nothing is sent until the confirm dialog's "Ya" is tapped.
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Ya");
        waitFor(() -> dialogText().contains("Password berhasil diganti"));
        ok();
        assertTrue(setup.isFinishing());
        assertFalse(logsIn(hp, "passwordLama"));
        assertTrue(logsIn(hp, "passwordBaru"));
    }

    @Test
    public void forgottenPasswordRefusesAWrongPinWrongOtpAndBadNewPasswords() {
        String hp = "081311110004";
        backend.addMember(hp, "passwordLama", "135790");
        Activity forget = start(PasswForget.class, null);
        type(forget, R.id.txtUsername, hp);
        type(forget, R.id.txtPin, "135791");
        click(forget, R.id.btnLogin);
        waitFor(() -> dialogText().contains("Nomor HP atau PIN salah"));
        type(forget, R.id.txtPin, "135790");
        click(forget, R.id.btnLogin);
        Activity setup = nextWhenStarted(forget);

        // "pendek" is 6 characters, under the minimum of 8.
        type(setup, R.id.pinNew, "pendek");
        click(setup, R.id.btnProses);
        assertTrue(dialogText().contains("Password minimal 8 digit"));
        // The two differ only in the first letter's case, so the comparison is case-sensitive.
        type(setup, R.id.pinNew, "PasswordBaru");
        type(setup, R.id.pinConf, "passwordbaru");
        click(setup, R.id.btnProses);
        assertTrue(dialogText().contains("Konfirmasi Password tidak sesuai"));
        type(setup, R.id.pinConf, "PasswordBaru");
        // The new passwords are valid here, so only the OTP is wrong and the old password stays.
        type(setup, R.id.otpConf, wrong(backend.lastCode(hp)));
        click(setup, R.id.btnProses);
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Ya");
        waitFor(() -> dialogText().contains("Kode OTP salah"));
        assertFalse(setup.isFinishing());
        assertEquals("passwordLama", backend.member(hp).password);
    }

    @Test
    public void memberWithoutPinSetsItWithOtpAndThenOpensHome() throws Exception {
        String hp = "081311110005";
        Member m = loggedIn(hp, null);
        Activity check = next(start(WelcomeActivity.class, null));
        Activity setpin = nextWhenStarted(check);
        click(setpin, R.id.btnWa);
        click(setpin, R.id.btnSetpin);
        enterPin(setpin, "112233");
        enterPin(setpin, "112233");
        Activity otp = nextWhenStarted(setpin);
        // The 12-digit number is masked to nine x's and its last 3 digits.
        assertTrue(texts(otp.getWindow().getDecorView()).contains("xxxxxxxxx005"));
        type(otp, R.id.regOTP, backend.lastCode(hp));
        click(otp, R.id.btnRegOTP);
        waitFor(() -> dialogText().contains("PIN Anda berhasil dibuat"));
        // The success dialog must still be there after 500 ms, so it does not close by itself.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialogText().contains("PIN Anda berhasil dibuat"));
        assertEquals("112233", m.pin);
        // The app keeps the SHA1 of the PIN and marks it "ready".
        assertEquals(Util.SHA1("112233"), AppController.getPin());
        assertEquals("ready", AppController.getStspin());

        ok();
        // Two screens open after the dialog before the routing check.
        Activity check2 = next(next(otp));
        waitFor(() -> shadowOf(check2).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(check2).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void settingThePinRefusesAMismatchAndAWrongOtp() {
        String hp = "081311110006";
        Member m = loggedIn(hp, null);
        // SetpinAct is started directly here, so the profile is given the member's hp by hand.
        AppController.setProfile("{\"status\":\"00\",\"data\":{\"hp\":\"" + hp + "\"}}");
        Activity setpin = start(SetpinAct.class, null);
        click(setpin, R.id.btnSetpin);
        enterPin(setpin, "445566");
        enterPin(setpin, "445567");
        assertTrue(dialogText().contains("PIN Tidak Cocok!"));
        ok();
        enterPin(setpin, "445566");
        Activity otp = nextWhenStarted(setpin);
        type(otp, R.id.regOTP, wrong(backend.lastCode(hp)));
        // No button press: typing the code alone brings the check.
        waitFor(() -> dialogText().contains("Kode OTP salah"));
        assertNull(m.pin);
    }

    @Test
    public void pinPadReturnsTheTypedPinWithCorrectionsAndBackSendsNothing() {
        loggedIn("081311110007", null);
        Activity setpin = start(SetpinAct.class, null);
        click(setpin, R.id.btnSetpin);
        // Robolectric doesn't launch the requested pad, so it is started by hand with the same
        // Intent.
        Intent asked = shadowOf(setpin).getNextStartedActivityForResult().intent;
        Activity pad = start(PinTransaksi.class, asked);
        assertTrue(texts(pad.getWindow().getDecorView()).contains("Buat PIN"));
        // "<" deletes the last digit: 1,2,3,<,4,5,6 leaves 12456, five digits, so the pad stays
        // open.
        for (String k : new String[]{"1", "2", "3", "<", "4", "5", "6"}) tap(pad.getWindow().getDecorView(), k);
        assertFalse(pad.isFinishing());
        tap(pad.getWindow().getDecorView(), "7");
        assertEquals(Activity.RESULT_OK, shadowOf(pad).getResultCode());
        assertEquals("124567", shadowOf(pad).getResultIntent().getStringExtra("pin"));

        shadowOf(setpin).receiveResult(asked, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        asked = shadowOf(setpin).getNextStartedActivityForResult().intent;
        // Cleared so the check below sees only what follows the back press.
        shadowOf(setpin).clearNextStartedActivities();
        pad = start(PinTransaksi.class, asked);
        // Going back must leave SetpinAct starting nothing and texting no OTP.
        pad.onBackPressed();
        shadowOf(setpin).receiveResult(asked, shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(setpin).peekNextStartedActivity());
        assertEquals(0, backend.textsTo("081311110007"));
    }

    /** Logs in through the screens: true when the OTP step is reached, false when refused. */
    private static boolean logsIn(String hp, String password) {
        Activity login = start(LoginActivity.class, null);
        shadowOf(login).clearNextStartedActivities();
        type(login, R.id.txtUsername, hp);
        click(login, R.id.btnLogin);
        Activity pass = nextWhenStarted(login);
        type(pass, R.id.txtPassword, password);
        click(pass, R.id.btnLogin);
        // Either a next screen or the "Password salah" dialog ends the wait.
        waitFor(() -> shadowOf(pass).peekNextStartedActivity() != null || dialogText().contains("Password salah"));
        return shadowOf(pass).peekNextStartedActivity() != null;
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Idles so work posted by the click runs before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Activity nextWhenStarted(Activity a) {
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        return next(a);
    }

    /** Taps the confirm button of the latest dialog. */
    private static void ok() {
        // The button id comes from the SweetAlert library's R.
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A code that differs from the one sent in its first digit. */
    private static String wrong(String code) {
        // Replaces the first digit with '9', or with '0' when it already is '9': "4821" becomes
        // "9821", "9821" becomes "0821". An empty code throws.
        return (code.charAt(0) == '9' ? "0" : "9") + code.substring(1);
    }
}
