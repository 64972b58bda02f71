/*
 * Walks a registering agent through setting a login password and then a transaction PIN with the
 * server. The password form posts to step_pin. When its success dialog closes, PinTransaksi is
 * launched through pinLauncher twice: first to enter a PIN, then to confirm it, with step telling
 * the callback which answer came back. A matching pair is posted to step_pintrx, and success moves
 * on to UserCheck. Both requests start from the registration JSON held by PrefManager, and every
 * dialog goes through the single sweetAlert field.
 */
package com.norletia.tnsgadai.acts;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.PrefManager;
import com.norletia.tnsgadai.others.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class Reg4Act extends AppCompatActivity {
    private static final String TITLE = "SET PASSWORD";
    private static final String TAG = Reg4Act.class.getSimpleName();
    /**
     * Agent id read from the stored registration data in onCreate; it stays null when that data
     * has no agenid key or is not valid JSON.
     */
    private String agenid;
    /**
     * PIN from the first PinTransaksi result; later compared with repin and sent as pin to
     * step_pintrx.
     */
    private String newpin;
    private String repin;

    /**
     * Current dialog, replaced by a new instance on each defaultDialog call, so any listener must
     * be attached after that call.
     */
    SweetAlertDialog sweetAlert;

    /**
     * 0 while waiting for the new PIN, 1 while waiting for its confirmation; doSetpass resets it
     * to 0 before each new PIN prompt.
     */
    private int step = 0;
    /**
     * Counts confirmation mismatches: the first three re-prompt, the fourth closes the screen.
     */
    private int retry = 0;

    /**
     * Handles every PinTransaksi result; a result other than RESULT_OK is ignored, so the flow
     * stays at its current step.
     */
    ActivityResultLauncher<Intent> pinLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        if (step == 0) {
                            newpin = data.getStringExtra("pin");
                            Intent i = new Intent(Reg4Act.this, PinTransaksi.class);
                            i.putExtra("judul", "Konfirmasi PIN");
                            pinLauncher.launch(i);
                            // Setting 1 routes the next result to the confirmation branch; launch
                            // only queues the screen, so the result cannot arrive before this
                            // assignment.
                            step = 1;
                        } else {
                            repin = data.getStringExtra("pin");
                            // Letter case is ignored, so PINs that differ only in case count as
                            // matching.
                            if (!newpin.equalsIgnoreCase(repin)) {

                                if (retry > 2) {
                                    finish();
                                    return;
                                }
                                retry++;

                                errorDialog(TITLE, "PIN Tidak Cocok!");
                                // Attached after errorDialog because that call replaces
                                // sweetAlert; closing the error reopens only the confirmation
                                // prompt, keeping newpin and step 1.
                                sweetAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        Intent i = new Intent(Reg4Act.this, PinTransaksi.class);
                                        i.putExtra("judul", "Konfirmasi PIN");
                                        pinLauncher.launch(i);
                                    }
                                });
                            } else {
                                setPinTrx();
                            }
                        }
                    }
                }
            }
    );

    /**
     * Sends the confirmed PIN with the registration data; called only after newpin and repin
     * matched.
     */
    private void setPinTrx() {
        loaderDialog();

        PrefManager pm = new PrefManager(getApplicationContext());
        JSONObject prm = null;
        try {
            prm = new JSONObject(pm.getDataReg());
            prm.put("agenid", agenid);
            prm.put("pin", newpin);
            prm.put("kpin", repin);
        } catch (JSONException jsonEx) {
            // the request is sent anyway with whatever parameters were built
        } finally {
            // The post sits in finally, so the request goes out even when building prm threw part
            // way.
            Util.doPost(
                    "auth/step_pintrx",
                    prm,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject ob = new JSONObject(response);
                                if (ob.getString("status").equalsIgnoreCase("00")) {

                                    // An absent or empty token leaves the token held by
                                    // AppController unchanged.
                                    String token = ob.optString("token", "");
                                    if (token.length() > 0) {
                                        AppController.setToken(token);
                                    }

                                    succedDialog(TITLE, ob.optString("msg", response));
                                    // Attached after succedDialog, which replaces sweetAlert;
                                    // closing the success dialog opens UserCheck and removes this
                                    // screen from the back stack.
                                    sweetAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            Intent intent = new Intent(Reg4Act.this, UserCheck.class);
                                            startActivity(intent);

                                            finish();
                                        }
                                    });
                                } else {
                                    // Any status other than 00 shows the server message and keeps
                                    // this screen; tapping the button again restarts from the
                                    // password step.
                                    errorDialog(TITLE, ob.getString("msg"));
                                }
                            } catch (JSONException e) {
                                // Reached when the response is not JSON or lacks status or msg;
                                // only the parser's message is shown.
                                doToast(e.getMessage());
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network failures are reported only as a toast, with text built by
                            // AppController.
                            doToast(AppController.networkError(error));
                        }
                    },
                    TAG);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg4);

        initToolbar();
        initView();

        // Registration data saved earlier supplies the agent id; a parse failure is only logged,
        // leaving agenid null.
        PrefManager pm = new PrefManager(getApplicationContext());
        String regData = pm.getDataReg();
        try {
            JSONObject ob = new JSONObject(regData);
            if (ob.has("agenid")) {
                agenid = ob.optString("agenid");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void initView() {
        // Creates a progress dialog that is not shown here, so defaultDialog's isShowing check has
        // an instance on its first call.
        sweetAlert = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        MaterialButton btn = findViewById(R.id.btnProses);
        TextInputEditText txPass = findViewById(R.id.txtPassword);
        TextInputEditText txConf = findViewById(R.id.txtKPassword);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String pass = txPass.getText().toString().trim();
                String conf = txConf.getText().toString().trim();
                // Length is measured after trimming; for example, "  abc12345 " counts as 8
                // characters and is sent as abc12345.
                if (pass.length() < 8) {
                    doToast("Password minimal 8 karakter");
                } else if (!pass.equals(conf)) {
                    doToast("Password tidak sama");
                } else {
                    // The password is sent under the keys pin and kpin, the same keys later used
                    // for the transaction PIN, but to a different endpoint.
                    doSetpass(pass, conf);
                }
            }
        });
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

    private void doSetpass(String pass, String conf) {
        loaderDialog();

        PrefManager pm = new PrefManager(getApplicationContext());
        JSONObject prm = null;
        try {
            prm = new JSONObject(pm.getDataReg());
            prm.put("agenid", agenid);
            prm.put("pin", pass);
            prm.put("kpin", conf);
        } catch (JSONException jsonEx) {
            // the request is sent anyway with whatever parameters were built
        } finally {
            // On status 00, closing the success dialog starts the two PIN prompts.
            Util.doPost(
                    "auth/step_pin",
                    prm,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject ob = new JSONObject(response);
                                if (ob.getString("status").equalsIgnoreCase("00")) {
                                    succedDialog(TITLE, ob.optString("msg", response));
                                    sweetAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog) {
                                            // Reset so that a repeated password submission always
                                            // starts at the new-PIN branch, even after an earlier
                                            // confirmation stage.
                                            step = 0;
                                            Intent intent = new Intent(Reg4Act.this, PinTransaksi.class);
                                            intent.putExtra("judul", "Buat PIN");
                                            pinLauncher.launch(intent);
                                        }
                                    });
                                } else {
                                    errorDialog(TITLE, ob.getString("msg"));
                                }
                            } catch (JSONException e) {
                                doToast(e.getMessage());
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            doToast(AppController.networkError(error));
                        }
                    },
                    TAG);
        }


    }


    private void doToast(String isi) {
        Toast.makeText(this, isi, Toast.LENGTH_SHORT).show();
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
        // Closing the showing dialog first means the loader disappears when a result dialog
        // replaces it.
        if (sweetAlert.isShowing()) sweetAlert.dismiss();
        sweetAlert = new SweetAlertDialog(this, alertType);
        sweetAlert.setTitleText(title);
        sweetAlert.setContentText(text);
        sweetAlert.setCancelable(true);
        // The confirm button only dismisses; follow-up actions are left to the dismiss listeners
        // that callers attach afterwards.
        sweetAlert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismiss();
            }
        });
        sweetAlert.show();

    }

}
