/*
 * Reads the bank kode, icon, name, account number and owner from the Intent and shows all of them
 * except kode. When the button is tapped, it checks the typed amount and posts it with kode to
 * deposit/topup_saldo. A reply with status 00 and an id_deposit opens TopupDetAct with that id as
 * refid and closes this screen; any other reply ends in an error dialog. One dialog field serves
 * the loader and every message, and the sibuk flag allows only one pending request at a time.
 */
package com.norletia.tnsgadai.topup;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Amount of a bank-transfer top-up: shows the bank account picked in TopupDepTrf, posts the
 * deposit request and opens its ticket in TopupDetAct.
 */
public class TopupDepTrfNom extends AppCompatActivity {
    private static final String TAG = TopupDepTrfNom.class.getSimpleName();
    private static final String JUDUL = "Top Up Saldo";
    /**
     * Smallest top-up accepted, in rupiah.
     */
    private static final long MIN_TOPUP = 10000;

    private String kode;
    /**
     * defaultDialog replaces this on every call, so it always points at the dialog shown last.
     */
    private SweetAlertDialog sweetAlert;
    /**
     * Set when a request is queued and cleared in both callbacks. Double taps therefore send only
     * one request, and a failure never blocks later taps.
     */
    private boolean sibuk = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topup_dep_trf_nom);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        initView();
    }

    private void initView() {
        // Created only so that defaultDialog's isShowing check has an object on its first call;
        // this dialog is never shown.
        sweetAlert = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        Intent i = getIntent();
        kode = i.getStringExtra("kode");
        String icon = i.getStringExtra("icon");

        ImageView logo = findViewById(R.id.bankLogo);
        // A null or empty icon skips Glide and leaves the layout's own image.
        if (icon != null && icon.length() > 0) {
            Glide.with(getApplicationContext())
                    .load(icon)
                    .placeholder(R.mipmap.ic_poin)
                    .into(logo);
        }
        TextView txBank = findViewById(R.id.txBank);
        TextView txNorek = findViewById(R.id.txNorek);
        TextView txOwner = findViewById(R.id.txOwner);
        String bank = i.getStringExtra("bank");
        txBank.setText(bank == null ? "" : bank.toUpperCase());
        txNorek.setText(i.getStringExtra("norek"));
        txOwner.setText(i.getStringExtra("owner"));

        final TextInputEditText txNominal = findViewById(R.id.txNominal);
        MaterialButton btnTopup = findViewById(R.id.btnTopup);
        btnTopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String amount = txNominal.getText().toString().trim();
                long nominal = 0;
                try {
                    // Text that is not a whole number, or does not fit in a long, becomes 0 and so
                    // fails the minimum check.
                    nominal = Long.parseLong(amount);
                } catch (NumberFormatException e) {
                    nominal = 0;
                }
                // The empty check comes first so an empty field, whose value is also 0, gets its
                // own message.
                if (amount.length() == 0) {
                    alertDialog(JUDUL, "Nominal harus diisi");
                } else if (nominal < MIN_TOPUP) {
                    alertDialog(JUDUL, "Nominal minimal " + Util.formatRupiah(MIN_TOPUP));
                } else {
                    // The parsed value is sent, not the typed text, so 010000 goes out as 10000.
                    doDeposit(kode, String.valueOf(nominal));
                }
            }
        });
    }

    private void doDeposit(String bank, String amount) {
        if (sibuk) return;
        sibuk = true;
        loaderDialog();
        JSONObject prm = new JSONObject();
        try {
            prm.put("kodebank", bank);
            prm.put("amount", amount);
        } catch (JSONException e) {

        } finally {
            // The request is posted from finally, so it goes out even if a put fails.
            Util.doPost("deposit/topup_saldo", prm, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    sibuk = false;
                    Log.e(TAG, "onResponse: " + response);
                    try {
                        JSONObject ob = new JSONObject(response);
                        // A missing status counts as 99, and a missing msg falls back to the whole
                        // reply, so the error dialog always has text.
                        String sts = ob.optString("status", "99");
                        String msg = ob.optString("msg", response);
                        String depid = ob.optString("id_deposit", "");
                        // Status 00 matches in any letter case but also needs a non-empty
                        // id_deposit; a 00 reply without an id shows msg as an error.
                        if (sts.equalsIgnoreCase("00") && depid.length() > 0) {
                            sweetAlert.dismiss();
                            // the ticket: bank account, amount with its unique code, status
                            Intent intent = new Intent(TopupDepTrfNom.this, TopupDetAct.class);
                            intent.putExtra("refid", depid);
                            startActivity(intent);
                            // Finishing here keeps Back on the ticket screen from returning to
                            // this form.
                            finish();
                        } else {
                            errorDialog(JUDUL, msg);
                        }
                    } catch (JSONException e) {
                        errorDialog(JUDUL, response);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    sibuk = false;
                    // No separate dismiss is needed, because defaultDialog closes the loader
                    // before showing this message.
                    errorDialog("NetError", AppController.networkError(error));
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

    private void errorDialog(String title, String text) {
        defaultDialog(title, text, SweetAlertDialog.ERROR_TYPE);
    }

    /**
     * Every dialog is cancelable, the loader included, so Back can close the loader while sibuk
     * stays set until the reply arrives.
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
            public void onClick(SweetAlertDialog dlg) {
                dlg.dismiss();
            }
        });
        sweetAlert.show();
    }
}
