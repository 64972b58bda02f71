/*
 * Lets a member change the account password. The button's handler trims the three fields and
 * checks them in turn: the current password is not empty, the new one has at least 8 characters,
 * and the confirmation equals it. It shows a warning dialog on the first check that fails, and
 * only when all pass does doGanti post them to the server. The reply opens a success or error
 * dialog, and dismissing a success dialog closes the screen. Every dialog goes through
 * defaultDialog, which keeps one SweetAlertDialog in sweetAlert, so the loader shown while posting
 * is replaced by whichever result dialog follows.
 */
package com.norletia.tnsgadai;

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
import com.google.android.material.textfield.TextInputEditText;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Password change: current password, new password and its confirmation, posted to
 * member/gantipass.
 */
public class GantiPwd extends AppCompatActivity {

    /**
     * Tag for log lines, also passed as the last argument of each Util.doPost call.
     */
    private static final String TAG = GantiPwd.class.getSimpleName();
    /**
     * Title of every dialog on this screen.
     */
    private static final String JUDUL = "Ganti Password";

    /**
     * The one dialog the screen owns; defaultDialog swaps in a new object, so code that attaches
     * listeners must read this field after the swapping call.
     */
    private SweetAlertDialog sweetAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ganti_pwd);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initView();
    }

    private void initView() {
        // Created up front so defaultDialog's isShowing check has an object to test before any
        // dialog was shown; this first one is never shown itself.
        sweetAlert = new SweetAlertDialog(GantiPwd.this, SweetAlertDialog.PROGRESS_TYPE);
        final TextInputEditText txOld = (TextInputEditText) findViewById(R.id.pwdOld);
        final TextInputEditText txNew = (TextInputEditText) findViewById(R.id.pwdNew);
        final TextInputEditText txConf = (TextInputEditText) findViewById(R.id.pwdConf);

        MaterialButton btnProses = (MaterialButton) findViewById(R.id.btnProses);
        btnProses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All three values are trimmed, so outer spaces are dropped before checking and
                // sending, e.g. " abc12345 " is checked and sent as "abc12345".
                String oldpass = txOld.getText().toString().trim();
                String newpass = txNew.getText().toString().trim();
                String kpass = txConf.getText().toString().trim();

                if (oldpass.length() == 0) {
                    alertDialog(JUDUL, "Password lama harus diisi");
                    return;
                }
                // Counted after trimming, so seven characters with spaces around them still fail.
                if (newpass.length() < 8) {
                    alertDialog(JUDUL, "Password minimal 8 karakter");
                    return;
                }
                // An exact, case-sensitive comparison; the confirmation is still sent to the
                // server as kpass.
                if (!newpass.equals(kpass)) {
                    alertDialog(JUDUL, "Konfirmasi Password tidak sesuai");
                    return;
                }
                doGanti(oldpass, newpass, kpass);
            }
        });
    }

    private void doGanti(String oldpass, String newpass, String kpass) {
        // The progress dialog goes up first; each response handler replaces it through
        // defaultDialog.
        loaderDialog();
        JSONObject prm = new JSONObject();
        try {
            prm.put("oldpass", oldpass);
            prm.put("newpass", newpass);
            prm.put("kpass", kpass);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Inside finally, so the post goes out even when a put threw; a field that was not put
            // is then absent from the body.
            Util.doPost("member/gantipass", prm, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.e(TAG, "onResponse gantipass");
                    try {
                        JSONObject js = new JSONObject(response);
                        // A missing status counts as "99", which is not success; a missing msg
                        // falls back to the raw response so the error dialog still has text.
                        String sts = js.optString("status", "99");
                        String msg = js.optString("msg", response);
                        // Only "00", in any case, counts as success.
                        if (sts.equalsIgnoreCase("00")) {
                            succedDialog(JUDUL, js.optString("msg", "Password Anda berhasil diganti."));
                            // closing the success dialog in any way ends the screen
                            sweetAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    finish();
                                }
                            });
                        } else {
                            errorDialog(JUDUL, msg);
                        }
                    } catch (JSONException e) {
                        // A body that is not JSON gets a fixed message instead of the raw text.
                        errorDialog(JUDUL, "Kontak IT support");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The text shown comes from AppController.networkError for the Volley error.
                    errorDialog(JUDUL, AppController.networkError(error));
                }
            }, TAG);
        }
    }

    private void loaderDialog() {
        defaultDialog("Processing...", null, SweetAlertDialog.PROGRESS_TYPE);
    }

    private void alertDialog(String title, String text) {
        defaultDialog(title, text, SweetAlertDialog.WARNING_TYPE);
    }

    private void succedDialog(String title, String text) {
        defaultDialog(title, text, SweetAlertDialog.SUCCESS_TYPE);
    }

    private void errorDialog(String title, String text) {
        defaultDialog(title, text, SweetAlertDialog.ERROR_TYPE);
    }

    /**
     * Only one dialog is kept: a showing one is dismissed and replaced, so listeners are attached
     * after calling this.
     */
    private void defaultDialog(String title, String text, int alertType) {
        // Dismissing first keeps at most one dialog on screen; a listener set on the old dialog,
        // such as the success one's finish, runs here.
        if (sweetAlert.isShowing()) {
            sweetAlert.dismiss();
        }
        sweetAlert = new SweetAlertDialog(GantiPwd.this, alertType);
        sweetAlert.setTitleText(title);
        sweetAlert.setContentText(text);
        // Cancelable, so the back key also closes the dialog, which for the success dialog ends
        // the screen too.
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
