/*
 * Changes the member's PIN. The new and confirmation entries are checked locally, the change is
 * confirmed in a Material dialog, and the request is then posted to member/renewpin. Two dialogs
 * are kept: the AlertDialog from AppController's LoaderDialog is the progress indicator during the
 * request, and sweetAlert shows warnings and results through defaultDialog. On status "00" the new
 * PIN is stored with AppController.setPin, and confirming the success message reloads the profile
 * and closes the screen.
 */
package com.norletia.tnsgadai.acts;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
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

public class GantiPin extends AppCompatActivity {

    private static final String TAG = GantiPin.class.getSimpleName();

    private SweetAlertDialog sweetAlert;
    private AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ganti_pin);
        initView();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initView() {
        // Created here so defaultDialog's isShowing check has a dialog to test on its first call.
        sweetAlert = new SweetAlertDialog(GantiPin.this, SweetAlertDialog.PROGRESS_TYPE);
        TextInputEditText toldPin = (TextInputEditText) findViewById(R.id.pinOld);
        TextInputEditText tnewPin = (TextInputEditText) findViewById(R.id.pinNew);
        TextInputEditText tcfmPin = (TextInputEditText) findViewById(R.id.pinConf);

        // Kept separate from sweetAlert, so showing a result through defaultDialog does not close
        // it; doGanti's callbacks dismiss it themselves.
        dialog = AppController.getInstance().LoaderDialog(GantiPin.this);

        MaterialButton btnProses = (MaterialButton) findViewById(R.id.btnProses);
        btnProses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each entry is trimmed before the checks, so surrounding spaces count neither
                // toward the length nor in the comparison.
                String oldpin = toldPin.getText().toString().trim();
                String newpin = tnewPin.getText().toString().trim();
                String cfmpin = tcfmPin.getText().toString().trim();

                // The new PIN must be exactly 6 characters after trimming. For example, "12345" or
                // "1234567" shows the warning and stops here.
                if (newpin.length() != 6) {
                    alertDialog("Ganti Pin", "PIN harus 6 digit");
                    return;
                }

                // Compared ignoring case, so the confirmation must match the new PIN character for
                // character apart from letter case.
                if (!newpin.equalsIgnoreCase(cfmpin)) {
                    alertDialog("Ganti Pin", "Konfirmasi PIN tidak sesuai");
                    return;
                }

                MaterialAlertDialogBuilder ad = new MaterialAlertDialogBuilder(GantiPin.this)
                        .setTitle("Ganti PIN?")
                        .setMessage("Ubah PIN untuk keamanan transaksi Anda")
                        .setPositiveButton("Ya", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int i) {
                                dlg.dismiss();
                                doGanti(oldpin, newpin);
                            }
                        })
                        .setNegativeButton("Tidak", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int i) {
                                dlg.dismiss();
                            }
                        });
                ad.show();

            }
        });
    }

    /**
     * Failed input checks show their warnings through the same single-dialog path as results.
     */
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
     * Dismisses whatever message dialog is showing and replaces sweetAlert with a new cancelable
     * one whose confirm only dismisses. Success handling overrides that listener afterwards.
     */
    private void defaultDialog(String title, String text, int alertType) {
        if (sweetAlert.isShowing()) {
            sweetAlert.dismiss();
        }
        sweetAlert = new SweetAlertDialog(GantiPin.this, alertType);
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

    private void doGanti(String oldpin, String newpin) {
        dialog.show();
        JSONObject prm = new JSONObject();
        try {
            prm.put("oldpass", oldpin);
            prm.put("newpass", newpin);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Inside finally, so the POST goes out even if building the parameters throws,
            // possibly without one of the two keys.
            Util.doPost("member/renewpin", prm, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    dialog.dismiss();
                    Log.e(TAG, "onResponse: " + response);
                    try {
                        JSONObject js = new JSONObject(response);
                        if (js.getString("status").equalsIgnoreCase("00")) {
                            // The PIN is stored only after the server answers "00", so a failed
                            // change leaves the stored PIN as it was.
                            AppController.setPin(newpin);
                            succedDialog("Ganti PIN", "PIN Anda berhasil diupdate. Mohon disimpan dengan baik.");
                            // Replaces defaultDialog's plain-dismiss listener, so confirming also
                            // reloads the profile and finishes the activity.
                            sweetAlert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog dlg) {
                                    AppController.reloadProfile();
                                    dlg.dismiss();
                                    finish();
                                }
                            });
                        } else errorDialog("Ganti PIN", js.getString("msg"));
                    } catch (JSONException e) {
                        // A missing "status", a failure reply without "msg", or a reply that is
                        // not JSON ends here with the generic support message instead of the
                        // server text.
                        errorDialog("Ganti PIN", "Kontak IT support");
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The loader is dismissed on both outcomes before any message is shown.
                    dialog.dismiss();
                    errorDialog("Ganti PIN", AppController.networkError(error));
                }
            }, TAG);
        }
    }
}
