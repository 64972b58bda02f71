/*
 * Activity screen that lets a user create a password by entering an OTP, a new password and its
 * confirmation. On a button click it checks the password, asks for confirmation in a Material
 * dialog, and then posts the OTP and password, with a token from the launching intent, to
 * "auth/create_pass". Every feedback dialog goes through the single sweetAlert field, and each new
 * dialog replaces the one shown before it. A response status of "00" shows a success dialog, and
 * dismissing that dialog closes the screen.
 */
package com.norletia.tnsgadai.acts;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswSetup extends AppCompatActivity {

    private static final String TAG = PasswSetup.class.getSimpleName();
    private static final String JUDUL = "Buat Password";

    /**
     * Holds the dialog currently on screen. It must be non-null before defaultDialog runs, because
     * defaultDialog calls isShowing on it, so initView creates the first instance.
     */
    private SweetAlertDialog sweetAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passw_setup);

        initToolbar();
        initView();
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

    private void alertDialog(String title, String content) {
        defaultDialog(title, content, SweetAlertDialog.WARNING_TYPE);
    }
    private void succedDialog(String title, String content) {
        defaultDialog(title, content, SweetAlertDialog.SUCCESS_TYPE);
    }
    private void loaderDialog() {
        defaultDialog("Mohon tunggu...", "", SweetAlertDialog.PROGRESS_TYPE);
    }
    private void errorDialog(String title, String content) {
        defaultDialog(title, content, SweetAlertDialog.ERROR_TYPE);
    }
    /**
     * Dismisses the current dialog before replacing the reference, since the old dialog could not
     * be closed once the field points elsewhere. Every dialog built here is cancelable, and its
     * confirm button only dismisses it.
     */
    private void defaultDialog(String title, String content, int type) {
        if (sweetAlert.isShowing()) {
            sweetAlert.dismiss();
        }

        sweetAlert = new SweetAlertDialog(this, type);
        sweetAlert.setTitleText(title);
        sweetAlert.setContentText(content);
        sweetAlert.setCancelable(true);
        sweetAlert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismiss();
            }
        });
        sweetAlert.show();
    }

    private void initView() {
        // Created but not shown, so the first defaultDialog call has an object to test with
        // isShowing.
        sweetAlert = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);

        final TextInputEditText otpField = findViewById(R.id.otpConf);
        final TextInputEditText newPinField = findViewById(R.id.pinNew);
        final TextInputEditText cfmPinField = findViewById(R.id.pinConf);
        MaterialButton btnProses = findViewById(R.id.btnProses);

        btnProses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three values are read when the button is clicked and kept final, so the
                // confirmation dialog's listener sends exactly these values.
                final String txtotp = otpField.getText().toString().trim();
                final String newpin = newPinField.getText().toString().trim();
                final String cfmpin = cfmPinField.getText().toString().trim();

                // The length is checked after trimming, so "  abc1234 " becomes "abc1234" (7
                // characters) and is rejected. Only the new password is validated, so an empty OTP
                // passes.
                if (newpin.length() < 8) {
                    alertDialog(JUDUL, "Password minimal 8 digit");
                    return;
                }

                // The comparison is exact and case-sensitive, applied to the trimmed values.
                if (!newpin.equals(cfmpin)) {
                    alertDialog(JUDUL, "Konfirmasi Password tidak sesuai");
                    return;
                }

                MaterialAlertDialogBuilder materialAlertDialogBuilder =
                        new MaterialAlertDialogBuilder(PasswSetup.this);
                materialAlertDialogBuilder
                        .setTitle(JUDUL + "?")
                        .setMessage("Buat Password untuk keamanan transaksi Anda")
                        .setPositiveButton("Ya", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                doSetup(txtotp, newpin);
                            }
                        })
                        .setNegativeButton("Tidak", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
    }

    private void doSetup(String otp, String pass) {
        // The loader is shown before the token check. The request is sent only when the "xtoken"
        // intent extra is present and non-empty.
        loaderDialog();

        String xtoken = getIntent().getStringExtra("xtoken");

        if (xtoken!=null && xtoken.length()>0) {
            JSONObject prm = new JSONObject();
            try {
                prm.put("xtoken", xtoken);
                // The OTP goes under the key "mpin" and the password under "newpass".
                prm.put("mpin", otp);
                prm.put("newpass", pass);
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // The post sits in finally, so it is sent whether or not building the JSON threw.
                Util.doPost("auth/create_pass", prm, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Closes the loader before the result dialog is chosen.
                        sweetAlert.dismiss();
                        Log.e(TAG, "onResponse CreatePass: "+response);

                        try {
                            JSONObject ob = new JSONObject(response);
                            // A missing status defaults to "404", which is not "00", so the error
                            // branch handles it. A missing msg falls back to the raw response
                            // text.
                            String sts = ob.optString("status", "404");
                            final String msg = ob.optString("msg", response);

                            if (sts.equalsIgnoreCase("00")) {

                                succedDialog(JUDUL, msg);
                                // The listener is set after succedDialog, so sweetAlert now refers
                                // to the success dialog. Dismissing it by confirm or by cancel
                                // then finishes the activity.
                                sweetAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        finish();
                                    }
                                });

                            }
                            else {
                                errorDialog(JUDUL, msg);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A body that is not valid JSON is shown as-is in the error dialog.
                            errorDialog(JUDUL, response);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        sweetAlert.dismiss();
                        // Shows the text that AppController.networkError gives for the Volley
                        // failure, after the loader is closed.
                        errorDialog(JUDUL, AppController.networkError(error));
                    }
                }, TAG);
            }
        }

    }
}
