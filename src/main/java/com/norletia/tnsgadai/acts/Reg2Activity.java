/*
 * Second registration step, which checks the one-time code sent to the phone. The regid and nohp
 * from the first step are posted with the typed code to "auth/do_verify". On status "00", the
 * "data" object must hold a non-empty username and agenid, which are passed to Reg3Activity. A
 * 90-second countdown runs on the resend button and its label shows the time left. A resend posts
 * regid to "auth/resend_otp" and restarts the countdown when the server answers. The latest timer
 * is kept in a field so it can be cancelled when the screen is destroyed.
 */
package com.norletia.tnsgadai.acts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.others.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class Reg2Activity extends AppCompatActivity {
    /**
     * Countdown length in seconds; the timer runs durasi * 1000 = 90000 ms with one tick per
     * second.
     */
    static final int durasi = 90; // detik
    private static final String TAG = Reg2Activity.class.getSimpleName();
    private Button btnNext;
    Button btnResend;
    private LinearProgressIndicator indicator;
    /**
     * Counts ticks since the last reset; the label shows durasi minus this value.
     */
    int tickCount = 0;
    private String regid = "";
    private String nohp = "";
    /**
     * Holds the most recent timer so onDestroy can cancel it.
     */
    private CountDownTimer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg2);
        indicator = findViewById(R.id.indicator);
        Intent i = getIntent();
        regid = i.getStringExtra("regid");
        nohp = i.getStringExtra("nohp");
        TextView lblVerify = findViewById(R.id.lblVerify);
        lblVerify.setText(getResources().getString(R.string.regKodeVeriDesc) + " " + nohp);

        btnResend = findViewById(R.id.btnOtpResend);
        btnResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resend_otp();
            }
        });
        btnNext = findViewById(R.id.btnRegOTP);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The code is read when Next is tapped and sent as typed.
                TextInputEditText otp = findViewById(R.id.regOTP);
                verify_hp(otp.getText().toString());
            }
        });
        countDown();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops ticks and onFinish from touching the resend button after the screen is
        // gone.
        if (timer != null) timer.cancel();
        super.onDestroy();
    }

    /**
     * Only Next is disabled during a request; resend is managed by its own steps.
     */
    private void setProses(boolean proses) {
        btnNext.setEnabled(!proses);
        if (proses) indicator.setVisibility(View.VISIBLE);
        else indicator.setVisibility(View.INVISIBLE);
    }

    private void countDown() {
        timer = new CountDownTimer(durasi * 1000, 1000) {
            @Override
            public void onTick(long millisUntilDone) {
                tickCount++;
                // The time left is split into minutes and seconds. With tickCount 1, 89 seconds
                // remain, shown as "01:29"; with tickCount 30, 60 remain, shown as "01:00".
                int menit = (durasi - tickCount) / 60;
                int detik = (durasi - tickCount) % 60;
                btnResend.setText(String.format("%02d:%02d", menit, detik));
            }

            @Override
            public void onFinish() {
                // Enabled here after the full countdown; a resend that fails on the network also
                // enables it.
                btnResend.setText(getResources().getString(R.string.txtResend));
                btnResend.setEnabled(true);
            }
        };
        timer.start();
    }

    private void resend_otp() {
        // Disabled at once to stop repeat taps; the next countdown's onFinish, or a network error,
        // enables it again.
        btnResend.setEnabled(false);
        // Reset now so the countdown started on the reply counts down from the full 90 seconds
        // again.
        tickCount = 0;
        setProses(true);
        JSONObject param = new JSONObject();
        try {
            param.put("regid", regid);
        } catch (JSONException e) {

        } finally {
            Util.doPost("auth/resend_otp", param, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    setProses(false);
                    // A new countdown starts on any server reply, even a failure status; on a
                    // network error none starts and resend is enabled again at once.
                    countDown();
                    Log.e(TAG, "onResponse: " + response);
                    try {
                        JSONObject js = new JSONObject(response);
                        // A missing status becomes "99".
                        String sts = js.has("status") ? js.getString("status") : "99";
                        boolean status = sts.equalsIgnoreCase("00");
                        // The server's message is shown whatever the status. If "msg" is missing
                        // the exception is caught and nothing is shown.
                        snackShow(js.getString("msg"));
                    } catch (JSONException e) {

                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Next is enabled again, and resend is enabled at once because no new
                    // countdown was started.
                    setProses(false);
                    btnResend.setEnabled(true);
                }
            }, TAG);
        }
    }

    private void verify_hp(String otp) {
        // Disables Next until the verify reply or error arrives.
        setProses(true);
        JSONObject params = new JSONObject();
        try {
            params.put("nohp", nohp);
            params.put("regid", regid);
            params.put("code", otp);
        } catch (JSONException e) {

        } finally {
            Util.doPost("auth/do_verify",
                    params,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            setProses(false);
                            Log.e(TAG, "onResponse: " + response);
                            try {
                                JSONObject js = new JSONObject(response);
                                String sts = js.has("status") ? js.getString("status") : "99";
                                if (sts.equalsIgnoreCase("00")) {
                                    // A success reply without a "data" object throws and ends in
                                    // the empty catch, so nothing is shown.
                                    JSONObject dat = js.getJSONObject("data");
                                    String uname = dat.has("username") ? dat.getString("username") : "";
                                    String agnid = dat.has("agenid") ? dat.getString("agenid") : "";
                                    // Both values must be non-empty. An empty default for either
                                    // one shows the call-center message and keeps the user on this
                                    // step.
                                    if (uname.length() > 0 && agnid.length() > 0) {
                                        Intent i = new Intent(Reg2Activity.this, Reg3Activity.class);
                                        i.putExtra("username", uname);
                                        i.putExtra("agenid", agnid);
                                        startActivity(i);
                                        finish();
                                    } else {
                                        snackShow("Verifikasi tidak dapat diproses. Hubungi Call Center.");
                                    }
                                } else {
                                    // On a failed status the server's message is shown, and the
                                    // user can retype the code.
                                    String msg = js.getString("msg");
                                    snackShow(msg);
                                }
                            } catch (JSONException e) {

                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // On a network error only the progress state is reset; the typed code
                            // stays for another try.
                            setProses(false);

                        }
                    }, TAG);
        }
    }

    private void snackShow(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void hideKeyboard() {
        showKeyboard(false);
    }

    /**
     * Used through hideKeyboard with false. Because toggleSoftInput flips the current state, the
     * outcome depends on whether the keyboard is open.
     */
    private void showKeyboard(boolean state) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (state) imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        else imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
    }
}
