/*
 * Shows one deposit, whose id arrives in the "refid" extra, and lets the user send its details to
 * customer support. initView wires the help button and toolbar, then getDetaildep posts the id to
 * deposit/det_deposit behind a progress dialog. A "00" status fills the text block through
 * composeScreen, while any other status or unreadable JSON closes the screen. All dialogs go
 * through defaultDialog, which keeps only one SweetAlertDialog in the sweetAlert field at a time.
 */
package com.norletia.tnsgadai.topup;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.button.MaterialButton;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class TopupDetAct extends AppCompatActivity {
    private static final String TAG = TopupDetAct.class.getSimpleName();
    private String depid;
    private TextView txScreen;
    private MaterialButton btnHelp;
    String topik, pesan;
    /**
     * initView creates a first dialog here so that defaultDialog can call isShowing without a null
     * check.
     */
    private SweetAlertDialog sweetAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topup_det);
        initView();
    }

    private void initView() {
        sweetAlert = new SweetAlertDialog(TopupDetAct.this, SweetAlertDialog
                .WARNING_TYPE);
        txScreen = findViewById(R.id.txScreen);
        btnHelp = findViewById(R.id.btnBantuan);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBantuan();
            }
        });



        initToolbar();
        depid = getIntent().getStringExtra("refid");
        // Without a refid no request is made, and the text block stays as the layout set it.
        if (depid != null) {
            getDetaildep();
        }
    }

    private void getDetaildep() {
        loaderDialog();
        JSONObject prm = new JSONObject();
        try {
            prm.put("id_deposit", depid);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            Util.doPost("deposit/det_deposit", prm, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.e(TAG, "onResponse det_deposit: " + response);
                    // The progress dialog is closed before parsing because both outcomes either
                    // fill the screen or finish.
                    sweetAlert.dismiss();
                    try {
                        JSONObject ob = new JSONObject(response);
                        // A missing status reads as "9x", which is not "00", so it closes the
                        // screen like any other failure.
                        if (ob.optString("status", "9x").equalsIgnoreCase("00")) {
                            topik = "deposit-" + depid;
                            JSONObject dt = ob.getJSONObject("data");
                            composeScreen(dt);
                        }else{
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        finish();
                    }

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // defaultDialog dismisses the still-showing progress dialog before this error
                    // dialog appears, and the screen stays open.
                    errorDialog("NetError", AppController.networkError(error));
                }
            }, TAG);
        }
    }

    private void composeScreen(JSONObject d) {
        StringBuilder builder = new StringBuilder();
        int len = 14;
        // A missing field reads as NaN, which makes the total NaN. For jumlah 100000 and notiket
        // 123 the total is 100123.0.
        double total = (d.optDouble("jumlah")
                + d.optDouble("notiket"));
        // A missing status counts as 0, waiting for payment. 1 is valid, and any other value keeps
        // the expired text.
        int sts = d.optInt("status", 0);
        String stsText = "<font color=\"#d33724\">EXPIRED</font>";
        if (sts == 0) {
            stsText = "<font color=\"#db8b0b\">MENUNGGU PEMBAYARAN</font>";
        } else if (sts == 1) {
            stsText = "<font color=\"#008d4c\">VALID</font>";
        }

        // The total goes through Java's double formatting, so the example above gives "DEP BANK
        // 100123.0" when no bank name is sent.
        pesan = "DEP "+d.optString("bank","BANK")+" "+total;

        // Every label is passed to Util.padRight with the same width, len, so that the values can
        // start in one column.
        builder.append(Util.padRight("BANK", len) + ": " + d.optString("bank", "BANK") +"\n");
        builder.append(Util.padRight("NO REKENING", len) + ": " + d.optString("norek", "") +"\n");
        builder.append(Util.padRight("NAMA", len) + ": " + d.optString("owner", "") +"\n");
        builder.append(Util.padRight("NOMINAL", len) + ": " + Util.formatRupiah(total) + "\n\n");
        builder.append(Util.padRight("STATUS", len) + ": " + Util.fromHTML(stsText));
        txScreen.setText(builder.toString());
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Detail Deposit");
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

    /**
     * The shown dialog is dismissed first because it is about to lose its only reference in
     * sweetAlert and could not be closed later.
     */
    private void defaultDialog(String title, String text, int alertType) {
        if (sweetAlert.isShowing()) {
            sweetAlert.dismiss();
        }
        sweetAlert = new SweetAlertDialog(this, alertType);
        sweetAlert.setTitleText(title);
        sweetAlert.setContentText(text);
        sweetAlert.setCancelable(true);
        sweetAlert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
            }
        });
        sweetAlert.show();
    }


    /**
     * The local pesan hides the field of the same name, so what is sent is the whole text now on
     * screen.
     */
    private void getBantuan() {
        String pesan = txScreen.getText().toString();
        // chatWA gets the support number from the nomer_wa_cs string resource. A false result is
        // treated as WhatsApp not being installed and shown as a toast.
        if (!AppController.getInstance().chatWA(getResources().getString(R.string.nomer_wa_cs), pesan)) {
            Toast.makeText(this, "Pastikan App WhatsApp sudah terinstall", Toast.LENGTH_SHORT).show();
        }
    }

}
