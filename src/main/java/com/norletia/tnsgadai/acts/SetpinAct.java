/*
 * Collects a new transaction PIN twice through PinTransaksi, asks the server to send a one-time
 * code for it, and hands off to SetpinOtpAct. btnSetpin starts the first entry. The result
 * callback uses step to tell the first entry from the confirmation, keeps the two values in newpin
 * and repin, and on a match calls requestPinOTP with the channel chosen by btnSms or btnWa. A
 * successful reply carries a refid that goes with the PIN to the next screen. All dialogs go
 * through defaultDialog, which replaces the sweetAlert field each time.
 */
package com.norletia.tnsgadai.acts;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class SetpinAct extends AppCompatActivity {
    private static final String TAG = SetpinAct.class.getSimpleName();

    private static final String TITLE = "Set PIN";
    /**
     * Holds 0 while the next PinTransaksi result is the first entry and 1 while it is the
     * confirmation; only btnSetpin resets it.
     */
    private int step = 0;
    /**
     * Counts mismatched confirmations and is never reset, so the count covers every attempt made
     * while this activity lives.
     */
    private int retry = 0;
    /**
     * True while a setpin_trx request is in flight, so that more matching results cannot post a
     * second time.
     */
    private boolean onWork = false;

    private SweetAlertDialog sweetAlert;

    /**
     * tipe is the OTP delivery channel sent to the server; initView overrides its initial value.
     */
    private String newpin, repin, tipe = "wa";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setpin);

        initToolbar();
        initView();
    }

    private void initView() {
        // Gives sweetAlert a value before defaultDialog first reads isShowing on it.
        sweetAlert = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);

        Button btnSetpin = (Button) findViewById(R.id.btnSetpin);
        btnSetpin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restarts the two-entry flow, so a new first entry always overwrites newpin.
                step = 0;
                Intent intent = new Intent(SetpinAct.this, PinTransaksi.class);
                intent.putExtra("judul", "Buat PIN");
                pinLauncher.launch(intent);
            }
        });

        Button btnSms = (Button) findViewById(R.id.btnSms);
        btnSms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipe = "sms";
            }
        });

        Button btnWa = (Button) findViewById(R.id.btnWa);
        btnWa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tipe = "wa";
            }
        });
        // Makes sms the starting value of tipe, replacing the field's wa default.
        btnSms.performClick();
    }

    private void requestPinOTP() {
        if (onWork) return;

        loaderDialog();
        onWork = true;
        JSONObject params = new JSONObject();
        try {
            params.put("pin", newpin);
            params.put("kpin", repin);
            params.put("tipe", tipe);
        } catch (JSONException e) {
        }

        Util.doPost("member/setpin_trx", params, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                onWork = false;
                sweetAlert.dismiss();
                Log.e(TAG, "onResponse setPinTRX: " + response);

                try {
                    JSONObject ob = new JSONObject(response);
                    String sts = ob.optString("status", "400");
                    String msg = ob.optString("msg", response);
                    // Only status 00 counts as success; a missing status falls back to 400, and
                    // msg falls back to the raw response text.
                    if (sts.equalsIgnoreCase("00")) {  //ok

                        String reqid = ob.optString("refid", "");
                        // A refid of two characters or fewer, including the empty default, is
                        // treated as invalid rather than forwarded.
                        if (reqid.length() > 2) {
                            Intent intent = new Intent(SetpinAct.this, SetpinOtpAct.class);
                            intent.putExtra("reqid", reqid);
                            // The PIN goes on to SetpinOtpAct because that screen stores it once
                            // the code is confirmed; finish removes this screen from the back
                            // stack.
                            intent.putExtra("mpin", newpin);
                            startActivity(intent);
                            finish();
                        } else {
                            errorDialog(TITLE, "Invalid RequestID");
                        }

                    } else {
                        errorDialog(TITLE, msg);
                    }
                } catch (JSONException e) {
                    errorDialog(TITLE, "Invalid Response setPIN");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onWork = false;
                sweetAlert.dismiss();
                errorDialog("NetErr", AppController.networkError(error));
            }
        }, TAG);
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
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
        // Dismisses whatever dialog is up, such as the progress loader, before a new one replaces
        // the field; listeners attached afterwards act on the new dialog.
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
        try {
            sweetAlert.show();
        } catch (Exception ex) {
        }
    }

    /**
     * Registered as a field initializer so that registration happens before the activity starts,
     * as the Activity Result API requires; a result other than RESULT_OK is ignored and leaves
     * step as it is.
     */
    ActivityResultLauncher<Intent> pinLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),

            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() != RESULT_OK) return;

                    Intent data = result.getData();

                    if (step == 0) {
                        newpin = data.getStringExtra("pin");
                        Intent intent = new Intent(SetpinAct.this, PinTransaksi.class);
                        intent.putExtra("judul", "Konfirmasi PIN");
                        pinLauncher.launch(intent);
                        step = 1;

                    } else {
                        repin = data.getStringExtra("pin");
                        // The comparison ignores letter case. Trace: the first three mismatches
                        // raise retry to 1, 2 and 3 and each shows the error; the fourth finds
                        // retry at 3 and closes the activity.
                        if (!newpin.equalsIgnoreCase(repin)) {
                            if (retry > 2) {  //max 3
                                finish();
                                return;
                            }
                            retry++;

                            errorDialog(TITLE, "PIN Tidak Cocok!");
                            // errorDialog has just replaced sweetAlert, so this listener belongs
                            // to the mismatch dialog; closing it reopens only the confirmation
                            // entry, and newpin is kept.
                            sweetAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    Intent intent = new Intent(SetpinAct.this, PinTransaksi.class);
                                    intent.putExtra("judul", "Konfirmasi PIN");
                                    pinLauncher.launch(intent);
                                }
                            });

                        } else {
                            requestPinOTP();
                        }
                    }
                }
            });
}
