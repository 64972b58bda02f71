/*
 * Takes the reply of a bill inquiry and lets the user pay it or cancel it. initView reads trxid,
 * refid, the customer name and the total from the "result" extra. The pay button asks for
 * confirmation, then starts the PIN screen through pinLauncher, whose result is sent to
 * transaction/ppob_pay with trxid and refid. A wrong-PIN reply keeps the screen open for another
 * try, and any other parsed reply goes to PpobResAct. Declining at either confirmation posts
 * transaction/ppob_cancelpay and closes the screen.
 */
package com.norletia.tnsgadai.acts.ppob;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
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
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.acts.PinTransaksi;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.DataProduk;
import com.norletia.tnsgadai.others.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class PpobPayAct extends AppCompatActivity {

    private static final String TAG = PpobPayAct.class.getSimpleName();
    private DataProduk item;
    private String nopel;
    private String nama;
    private String trxid;
    private String refid;
    private double total;
    /**
     * Counts "02" wrong-PIN replies over the life of the screen; nothing here resets it.
     */
    int trying=0;
    private TextView txScreen;
    private Button btnLanjut;
    private SweetAlertDialog sweetAlert;
    /**
     * Set when the first payment request is sent and never cleared here. From then on, back and
     * the toolbar arrow no longer offer cancellation, including while a request is still running.
     */
    private boolean  diBayar =false;
    /**
     * Registered as a field initializer because registerForActivityResult must run before the
     * activity starts. A PIN screen closed without RESULT_OK leads to no request, and the user
     * stays on this screen.
     */
    ActivityResultLauncher<Intent> pinLauncher= registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        String pin = result.getData().getStringExtra("pin");
                        JSONObject prm=new JSONObject();
                        try {
                            prm.put("epin",pin);
                            prm.put("trxid",trxid);
                            prm.put("refid",refid);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }finally {
                            doPayment(prm);
                        }
                    }
                }
            });

    private void cancelPayment() {
        loaderDialog();
        JSONObject param = new JSONObject();
        try {
            param.put("trxid",trxid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The reply's status is parsed but not acted on. The screen closes after any response,
        // even a non-JSON one, because finish follows the catch.
        Util.doPost("transaction/ppob_cancelpay", param, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                sweetAlert.dismiss();
                Log.e(TAG, "onResponse CancelPay: "+response);
                try{
                    JSONObject ob=new JSONObject(response);
                    ob.optString("status","404");
                }catch (JSONException e){
                    e.printStackTrace();
                }
                finish();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }, TAG);

    }

    private void doPayment(JSONObject prm) {
        diBayar =true;
        loaderDialog();
        Util.doPost("transaction/ppob_pay", prm, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                sweetAlert.dismiss();
                Log.e(TAG, "onResponse ppob_pay: "+response);
                try{
                    JSONObject ob= new JSONObject(response);
                    String sts=ob.optString("status","99");
                    // Status "02" means the PIN was rejected; the message defaults to "PIN tidak
                    // sesuai" when the reply has none.
                    if(sts.equalsIgnoreCase("02")){
                        String msg=ob.optString("msg", "PIN tidak sesuai");
                        errorDialog("Info", msg);
                        trying++;
                        // errorDialog has just replaced sweetAlert, so this listener goes on the
                        // error dialog, not the loader. On the third rejection, when trying
                        // reaches 3, closing that dialog also closes the screen.
                        if(trying>2){
                            sweetAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    finish();
                                }
                            });
                        }
                    }else{
                        // Every other status goes to PpobResAct with the raw reply, and that
                        // screen decides between success, pending and failure.
                        Intent res = new Intent(PpobPayAct.this,PpobResAct.class);
                        res.putExtra("result", response);
                        startActivity(res);
                        finish();
                    }
                }catch (JSONException je){
                    je.printStackTrace();
                    errorDialog("APP ERROR", response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // defaultDialog closes the loader before showing this. The screen stays open, so
                // the user can press pay again.
                errorDialog("System Error", AppController.networkError(error));
                sweetAlert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                    }
                });
            }
        }, TAG);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ppob_pay);
        initToolbar();
        initView();
    }


    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so back never closes this screen directly. Before
        // payment it asks about cancelling; after payment it does nothing.
        if (!diBayar) {
            batalin();
        }
    }

    private void batalin() {
        if (!diBayar) {
            SweetAlertDialog sw=new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
            sw.setTitleText("Batalkan Transaksi?")
                    .setConfirmButton("Ya", new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sw.dismiss();
                            cancelPayment();
                        }
                    })
                    .setCancelButton("Tidak", new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.dismiss();
                        }
                    });
            sw.show();
        }
    }

    private void initView() {
        Intent intn=getIntent();
        String result=intn.getStringExtra("result");
        item = (DataProduk) intn.getSerializableExtra("item");
        nopel = intn.getStringExtra("msisdn");

        // Created so that defaultDialog's isShowing check has a dialog to test before the first
        // real one is shown. This one is never displayed.
        sweetAlert=new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
        txScreen = (TextView) findViewById(R.id.lblScreen);
        try {
            JSONObject ob = new JSONObject(result);
            String sts = ob.getString("status");
            // Only a "00" inquiry fills these fields; otherwise trxid, refid and nama stay null
            // and total stays 0. nama and total are optional even then.
            if(sts.equalsIgnoreCase("00")){
                trxid = ob.getString("trxid");
                refid = ob.getString("refid");
                txScreen.setText(ob.getString("msg"));

                nama = ob.has("nama") ? ob.getString("nama") : "";
                total = ob.has("total") ? ob.getDouble("total") : 0;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        btnLanjut = (Button) findViewById(R.id.btnBayar);
        btnLanjut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text contains <b> tags and is rendered through Util.fromHTML, so the number,
                // name and amount appear bold.
                String txt="Tagihan "+item.getJudul()+" <b>"+nopel+" an "+nama+"</b> sebesar <b>"+Util.formatRupiah(total)+"</b>";
                new MaterialAlertDialogBuilder(PpobPayAct.this)
                        .setTitle("Bayar Tagihan ?")
                        .setMessage(Util.fromHTML(txt))
                        .setPositiveButton("Ya", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent inten=new Intent(PpobPayAct.this,PinTransaksi.class);
                                pinLauncher.launch( inten);
                            }
                        })
                        .setNegativeButton("Tidak", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                cancelPayment();
                            }
                        })
                        .show();
            }
        });
    }

    private void initToolbar() {
        Toolbar tool = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(tool);
        tool.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!diBayar)
                    batalin();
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
        defaultDialog(title, text,  SweetAlertDialog.ERROR_TYPE);
    }
    /**
     * Closes any dialog that is showing, then shows a fresh one of the given type and stores it in
     * sweetAlert. Later dismiss and listener calls therefore reach the newest dialog. Confirm only
     * dismisses, and cancelable lets back or an outside tap close it.
     */
    private void defaultDialog(String title, String text, int alertType){
        if(sweetAlert.isShowing())
            sweetAlert.dismiss();
        sweetAlert=new SweetAlertDialog(this, alertType);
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
