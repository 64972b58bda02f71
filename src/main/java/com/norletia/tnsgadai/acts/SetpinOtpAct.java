/*
 * Verifies the one-time code sent for a new PIN and, on success, stores the PIN and the account
 * values the server returns. initView reads the refid and PIN passed in the intent and shows a
 * masked phone number. It also wires the code field so that typing six characters takes the same
 * path as tapping the button. verifyOtp posts the code with the refid, fills AppController from
 * the reply's data object, and ties the closing of the resulting dialog to a move to
 * WelcomeActivity. The onWork flag set through setBusy allows only one verification in flight at a
 * time.
 */
package com.norletia.tnsgadai.acts;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputEditText;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class SetpinOtpAct extends AppCompatActivity {
    private static final String TAG = SetpinOtpAct.class.getSimpleName();

    private static final String TITLE = "Set PIN";
    private boolean onWork = false;

    private SweetAlertDialog sweetAlert;
    private String reqid, mypin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setpin_otp);

        initView();
    }

    private void initView() {
        Intent intent = getIntent();
        reqid = intent.getStringExtra("reqid");
        mypin = intent.getStringExtra("mpin");
        String nohp = AppController.getDataProfile().getNohp();

        // Shows only the last three characters of the phone number after a prefix sized to the
        // rest: a 12-character number gives a 9-character prefix plus its final three. A number
        // shorter than three characters makes substring throw.
        String lbl = Util.repeat("x", nohp.length() - 3) + nohp.substring(nohp.length() - 3);

        TextView lblVerify = (TextView) findViewById(R.id.lblVerify);
        lblVerify.setText(getResources().getString(R.string.regKodeVeriDesc) + " " + lbl);

        // Gives sweetAlert a value before defaultDialog first reads isShowing on it.
        sweetAlert = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);

        final Button btnNext = (Button) findViewById(R.id.btnRegOTP);
        final TextInputEditText txOtp = (TextInputEditText) findViewById(R.id.regOTP);

        txOtp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                String otp = txOtp.getText().toString().trim();
                // Fires at six or more characters, but the click handler sends only exactly six,
                // so longer input waits until it is trimmed back to six.
                if (otp.length() >= 6) {
                    btnNext.performClick();
                }
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String otp_e = txOtp.getText().toString().trim();
                // Both typing and tapping reach verifyOtp, where the onWork check drops a
                // duplicate send.
                if (otp_e.length() == 6) verifyOtp(otp_e);
            }
        });
    }

    private void setBusy(boolean busy) {
        onWork = busy;
    }

    private void verifyOtp(String otp) {
        // Set by setBusy while a verification is in flight, so a second one is not sent.
        if (onWork) return;

        loaderDialog();
        setBusy(true);
        JSONObject params = new JSONObject();
        try {
            params.put("otp", otp);
            params.put("refid", reqid);
        } catch (JSONException e) { }

        Util.doPost("member/confirm_pintrx", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The loader is not dismissed here; when the status is handled, the success or
                // error dialog that follows replaces it through defaultDialog.
                setBusy(false);
                Log.e(TAG, "onResponse confirmPintrx: " + response);
                try {
                    JSONObject ob = new JSONObject(response);
                    String sts = ob.optString("status", "400");
                    String msg = ob.optString("msg", response);
                    if (sts.equalsIgnoreCase("00")) {  //ok
                        // getJSONObject and the two getString calls throw on a missing key, which
                        // skips every later setter and the success dialog; fields read with
                        // optString fall back to empty text.
                        JSONObject dt = ob.getJSONObject("data");

                        AppController.setPin(mypin);
                        AppController.setSaldoemas(dt.getString("saldo_emas"));
                        // Dots are stripped from the rupiah balance, so 1.250.000 is stored as
                        // 1250000.
                        AppController.setBalance(dt.getString("saldo_rupiah").replace(".", ""));
                        AppController.setStspin(dt.optString("stspin", ""));

                        AppController.setAktif(dt.optString("isaktif",""));

                        String txtshare = dt.optString("txtshare", "");
                        // A share text of ten trimmed characters or fewer leaves the stored value
                        // unchanged.
                        if (txtshare.trim().length() > 10) AppController.setTxtshare(txtshare);

                        succedDialog(TITLE, "PIN Anda berhasil dibuat");
                    } else {
                        errorDialog(TITLE, msg);
                    }
                } catch (JSONException e) {
                } finally {
                    // whatever the outcome, closing the current dialog leads back to the welcome screen
                    sweetAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            Intent intent = new Intent(SetpinOtpAct.this, WelcomeActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                setBusy(false);
                // No dismiss listener is attached on this path, so the user stays on this screen
                // and can send the code again.
                errorDialog("NetError", AppController.networkError(error));
            }
        }, TAG);
    }

    private void loaderDialog() {
        defaultDialog("Processing...", null, SweetAlertDialog.PROGRESS_TYPE);
    }

    private void succedDialog(String title, String text) {
        defaultDialog(title, text, SweetAlertDialog.SUCCESS_TYPE);
    }

    private void errorDialog(String title, String text) {
        defaultDialog(title, text, SweetAlertDialog.ERROR_TYPE);
    }

    private void defaultDialog(String title, String text, int alertType) {
        // Closing the previous dialog here is what removes the progress loader when a reply
        // arrives.
        if (sweetAlert.isShowing()) sweetAlert.dismiss();

        sweetAlert = new SweetAlertDialog(this, alertType);
        sweetAlert.setTitleText(title);
        sweetAlert.setContentText(text);
        sweetAlert.setCancelable(true);
        sweetAlert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog dlg) {
                dlg.dismiss();
            }
        });
        sweetAlert.show();
    }
}
