/*
 * Checks how the app routes a user from the welcome screen through the phone check, login with OTP
 * and logout, using the backend's members and sessions. routed waits for a screen to start another
 * and returns the new one. Two hops are needed where the welcome screen first opens a checking
 * screen that then decides where to go. The tests read sent codes and text counts from the backend
 * and check PrefManager's login flag, which outlives any single screen.
 */
package com.norletia.tnsgadai.acts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.norletia.tnsgadai.AppTestBase;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.app.AppConfig;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.PrefManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import backend.Member;

/** Issue 5: the start, the phone check, login with OTP and logout. */
public class LoginTest extends AppTestBase {

    /**
     * Waits for the given activity to start another, then returns the started one.
     */
    private static Activity routed(Activity from) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return next(from);
    }

    @Test
    public void startRoutesByLoginSessionAndPin() {
        // With no session, the welcome screen goes straight to login in a single hop.
        assertTrue(routed(start(WelcomeActivity.class, null)) instanceof LoginActivity);

        loggedIn("081200000001", "123456");
        // A session with a PIN takes two hops: from welcome to the checking screen, then to home.
        assertTrue(routed(routed(start(WelcomeActivity.class, null))) instanceof HomeActivity);

        loggedIn("081200000002", null);
        // A null PIN leaves the member without one, so the checking screen sends them to set a
        // PIN.
        assertTrue(routed(routed(start(WelcomeActivity.class, null))) instanceof SetpinAct);

        // a profile refused after a valid session closes the check screen
        loggedIn("081200000003", "123456");
        // The profile call answers status 99 once, and the checking screen then finishes instead
        // of routing.
        backend.replyOnce("member/profile", "{\"status\":\"99\",\"msg\":\"Gagal\"}");
        Activity check = routed(start(WelcomeActivity.class, null));
        waitFor(check::isFinishing);

        // A token the backend does not know makes the check fail, and the saved login flag is
        // cleared as well.
        AppController.setToken("ended-session");
        assertTrue(routed(routed(start(WelcomeActivity.class, null))) instanceof LoginActivity);
        assertFalse(new PrefManager(AppController.getInstance()).isLogin());
    }

    @Test
    public void phoneCheckOpensRegistrationOrPassword() {
        backend.addMember("081200000010", "rahasia123", "123456");
        LoginActivity login = start(LoginActivity.class, null);
        EditText nohp = login.findViewById(R.id.txtUsername);

        nohp.setText("081200001");
        login.findViewById(R.id.btnLogin).performClick();
        // Nine digits are refused: after a second of idling, no screen has started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(login).peekNextStartedActivity());

        nohp.setText("081200000011");
        login.findViewById(R.id.btnLogin).performClick();
        // An unknown number is sent to registration.
        Activity reg = routed(login);
        assertTrue(reg instanceof Reg1Activity);

        login = start(LoginActivity.class, null);
        ((EditText) login.findViewById(R.id.txtUsername)).setText("081200000010");
        login.findViewById(R.id.btnLogin).performClick();
        Activity pass = routed(login);
        assertTrue(pass instanceof LoginPassonly);
        // The checked number travels to the password screen in the nohp extra.
        assertEquals("081200000010", pass.getIntent().getStringExtra("nohp"));
    }

    @Test
    public void loginWithPasswordAndOtp() {
        Member m = backend.addMember("081200000020", "rahasia123", "123456");
        Intent i = new Intent().putExtra("nohp", m.phone);
        LoginPassonly pass = start(LoginPassonly.class, i);
        EditText pw = pass.findViewById(R.id.txtPassword);

        pw.setText("salah-salah");
        pass.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> dialogText().contains("Password salah"));

        pw.setText("rahasia123");
        // The btnWa choice is made before login is pressed.
        pass.findViewById(R.id.btnWa).performClick();
        pass.findViewById(R.id.btnLogin).performClick();
        Activity otp = routed(pass);
        assertTrue(otp instanceof LoginOtpAct);
        String first = backend.lastCode(m.phone);

        EditText code = otp.findViewById(R.id.regOTP);
        // Picks whichever of two codes differs from the one sent, so the entry is surely wrong.
        code.setText(first.equals("000000") ? "111111" : "000000");
        waitFor(() -> dialogText().contains("Kode OTP salah"));

        // After 91 seconds of idle time, the resend button must be enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91));
        assertTrue(otp.findViewById(R.id.btnOtpResend).isEnabled());
        AppConfig.BASE_URL = "http://127.0.0.1:9/";
        otp.findViewById(R.id.btnOtpResend).performClick();
        // A resend that fails to connect still re-enables the button, so the user can try again.
        waitFor(() -> otp.findViewById(R.id.btnOtpResend).isEnabled());
        AppConfig.BASE_URL = backend.baseUrl();
        otp.findViewById(R.id.btnOtpResend).performClick();
        // There are two texts in total, the first code and the successful resend, because the
        // failed resend sent none.
        waitFor(() -> backend.textsTo(m.phone) == 2 && otp.findViewById(R.id.btnRegOTP).isEnabled());

        // Entering the latest code logs in without any button press and opens UserCheck.
        code.setText(backend.lastCode(m.phone));
        assertTrue(routed(otp) instanceof UserCheck);
        assertTrue(backend.loggedIn(m));
        assertTrue(new PrefManager(otp).isLogin());
    }

    @Test
    public void logoutFromProfileEndsTheSession() {
        Member m = loggedIn("081200000030", "123456");
        AppController.reloadProfile();
        HomeActivity home = start(HomeActivity.class, null);
        ((BottomNavigationView) home.findViewById(R.id.bottomNavigationView)).setSelectedItemId(R.id.mnuProfile);
        // Idles so the profile tab is shown before its logout view is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.profileKeluar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The logout answer is shown in a dialog that must be confirmed before routing goes on.
        waitFor(() -> dialogText().contains("bye-bye"));
        confirmDialog();

        assertFalse(backend.loggedIn(m));
        // Two hops from home end at the login screen.
        assertTrue(routed(routed(home)) instanceof LoginActivity);
    }
}
