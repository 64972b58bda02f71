/*
 * Shows a confirmation screen for a gold-printing order built from intent extras (product, courier
 * or office, address, type and total), then asks for a PIN and posts the order. Tapping the next
 * button opens a yes/no dialog. "Ya" launches the PIN screen through pinLauncher, and a RESULT_OK
 * result passes the PIN to doCetak, which builds the JSON body and posts it to
 * "transaction/cetakgold". Any response body opens CetakEmasResAct with the raw text and closes
 * this screen, while a network error shows an error dialog. The single sweetAlert field is shared
 * by the progress and error dialogs, and each new dialog replaces the last.
 */
package com.norletia.tnsgadai.acts.goldie;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.acts.PinTransaksi;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.CourierSvc;
import com.norletia.tnsgadai.others.DataProduk;
import com.norletia.tnsgadai.others.Kcp;
import com.norletia.tnsgadai.others.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class CetakEmasProses extends AppCompatActivity
{
    /**
     * Holds whichever dialog is current. defaultDialog swaps in a new instance, so a listener set
     * on this field reaches only the instance present at that moment.
     */
    private SweetAlertDialog sweetAlert;

    private DataProduk produk;
    private CourierSvc kurir;
    private Kcp kcp;
    /**
     * "exp" selects courier delivery and "ktr" office pickup. initView tests for "exp" while
     * doCetak tests for "ktr".
     */
    private String tipe;
    private String alamat;

    private static final String TAG = CetakEmasProses.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cetak_emas_proses);

        initToolbar();
        initView();
    }

    private void initView()
    {
        // The extras are read without null checks. kurir is dereferenced here only when tipe is
        // "exp", and kcp is dereferenced only in doCetak when tipe is "ktr".
        produk = (DataProduk) getIntent().getSerializableExtra("item");
        kurir = (CourierSvc) getIntent().getSerializableExtra("kurir");
        kcp = (Kcp) getIntent().getSerializableExtra("kcp");
        alamat = getIntent().getStringExtra("alamat");
        tipe = getIntent().getStringExtra("tipe");

        TextView lblKirim = findViewById(R.id.lblKirim);
        lblKirim.setText(tipe.equalsIgnoreCase("exp") ? "Alamat pengiriman" : "Alamat pengambilan");

        // The total defaults to 0 when the extra is missing, and it is displayed as given rather
        // than recomputed from the product price and shipping fee.
        double total = getIntent().getDoubleExtra("total", 0);
        TextView txTotal = findViewById(R.id.txBottom);
        txTotal.setText("Total " + Util.formatRupiah(total));

        // This progress dialog is never shown. It only gives defaultDialog a non-null instance to
        // call isShowing on.
        sweetAlert = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);

        TextView txAddr = findViewById(R.id.txAddr);
        TextView txItemTitle = findViewById(R.id.emasTitle);
        TextView txItemDesc = findViewById(R.id.emasFee);
        ImageView icItem = findViewById(R.id.emasPic);
        txAddr.setText(Util.fromHTML(alamat));
        Glide.with(this).load(produk.getIcon()).into(icItem);
        txItemTitle.setText(produk.getDeskripsi());
        txItemDesc.setText("Biaya cetak " + Util.formatRupiah(produk.getHarga()));

        TextView txKurir = findViewById(R.id.txExpedisi);
        String txt;
        if (tipe.equalsIgnoreCase("exp")) {
            txt = "<b>" + kurir.getKurir() + " - " + kurir.getId() + "</b>  (" + Util.formatRupiah(kurir.getOngkir()) + ")";
            // Appends " Hari" only when the estimate lacks "hari" in any letter case. For example,
            // "2-3" becomes "Estimasi 2-3 Hari", while "2-3 HARI" is kept as is.
            txt += "<br/>Estimasi " + kurir.getEtd() + (kurir.getEtd().toLowerCase().contains("hari") ? "" : " Hari");
        } else {
            txt = "Diambil ke kantor";
        }
        txKurir.setText(Util.fromHTML(txt));

        Button btnNext = findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Answering "Tidak" closes the whole screen, not just the dialog.
                new MaterialAlertDialogBuilder(CetakEmasProses.this)
                        .setTitle("Cetak Emas")
                        .setMessage("Proses cetak emas " + produk.getDeskripsi() + " sekarang ?")
                        .setPositiveButton("Ya", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent(CetakEmasProses.this, PinTransaksi.class);
                                pinLauncher.launch(intent);
                            }
                        })
                        .setNegativeButton("Tidak", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * Registered as a field initializer so that registration happens before the activity starts,
     * as the Activity Result API requires. Only RESULT_OK places the order. Cancelling the PIN
     * screen leaves this screen open and posts nothing.
     */
    ActivityResultLauncher<Intent> pinLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // The result intent is expected to be present on RESULT_OK. The "pin"
                        // extra is forwarded unchecked, even if it is null.
                        String pin = result.getData().getStringExtra("pin");

                        doCetak(pin);
                    }
                }
            });

    private void initToolbar()
    {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Cetak Emas");


        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void doCetak(String epin)
    {
        JSONObject prm = new JSONObject();
        // For "ktr" the shipping fee is 0, the courier name is empty and the office name is sent
        // as service. Otherwise the courier's fee, courier name and service id are sent.
        try {
            prm.put("tipe", tipe);
            prm.put("gram", produk.getBerat());
            prm.put("admin", produk.getHarga());
            prm.put("alamat", alamat);
            if (tipe.equalsIgnoreCase("ktr")) {
                prm.put("ongkir", 0);
                prm.put("kurir", "");
                prm.put("service", kcp.getNama());
            } else {
                prm.put("ongkir", kurir.getOngkir());
                prm.put("kurir", kurir.getKurir());
                prm.put("service", kurir.getId());
            }
            prm.put("epin", epin);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            loaderDialog();
            Util.doPost("transaction/cetakgold", prm, new Response.Listener<String>() {
                @Override
                public void onResponse(String text) {
                    // Every response body goes to the result screen unchecked. CetakEmasResAct
                    // decides success from its status field.
                    Log.e(TAG, "onResponse: " + text);
                    sweetAlert.dismiss();
                    Intent intent = new Intent(CetakEmasProses.this, CetakEmasResAct.class);
                    intent.putExtra("result", text);
                    startActivity(intent);
                    finish();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    sweetAlert.dismiss();
                    // errorDialog replaces sweetAlert, so the dismiss listener set next attaches
                    // to the error dialog, and the screen closes once the user dismisses that
                    // dialog.
                    errorDialog("Network Error", AppController.networkError(error));
                    sweetAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                }
            }, TAG);
        }
    }

    private void loaderDialog() {
        defaultDialog("Processing...", null, SweetAlertDialog.PROGRESS_TYPE);
    }

    private void succedDialog(String title, String content) {
        defaultDialog(title, content, SweetAlertDialog.SUCCESS_TYPE);
    }

    private void errorDialog(String title, String content) {
        defaultDialog(title, content, SweetAlertDialog.ERROR_TYPE);
    }

    /**
     * Dismisses a dialog that is already showing before building a new one, so at most one dialog
     * from this field is visible at a time. A null content, as the progress dialog passes, sets no
     * body text. The confirm button only dismisses the dialog.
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
            public void onClick(SweetAlertDialog dlg) {
                dlg.dismiss();
            }
        });
        sweetAlert.show();
    }
}
