/*
 * Loads one record from the server by an id taken from the launching intent, shows its figures as
 * a formatted text block, and lets the user pay part of what is owed. Payment goes from the bottom
 * sheet's amount field to a confirm dialog, then the PinTransaksi screen, then preBayar and
 * doCicil, two chained POSTs. The second POST reuses the first one's parameters plus the PIN and a
 * server refid. itemId, gadai and rpSisa are filled before payment and read during it. sweetAlert
 * is the single progress or result dialog, replaced on each defaultDialog call.
 */
package com.norletia.tnsgadai.acts.goldie;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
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
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.acts.ChatAct;
import com.norletia.tnsgadai.acts.PinTransaksi;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.DataGadai;
import com.norletia.tnsgadai.others.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class GadaiDetailAct extends AppCompatActivity {
    private static final String TAG = GadaiDetailAct.class.getSimpleName();
    /**
     * Comes from the "item" extra or, when "refid" is given, is a new object holding only the id;
     * parseResponse fills in gram, duration, rate, penalty and expiry, and getBantuan reads them.
     */
    private DataGadai gadai;
    private String itemId;
    private MaterialButton btnHelp, btnCicil;
    private TextView txScreen;

    private BottomSheetDialog sheetDialog;
    private BottomSheetBehavior sheetBehavior;
    private MaterialButton buyButton, cclButton;
    private TextInputEditText txAmount;
    /**
     * Only one dialog is kept at a time; defaultDialog dismisses the current one and stores a new
     * instance here, so listeners set on an older instance do not carry over.
     */
    private SweetAlertDialog sweetAlert;
    /**
     * rpTotal is the amount plus the penalty when expired; rpSisa is rpTotal minus what was paid.
     * Example: amount 1,000,000, penalty 50,000, expired, paid 300,000 gives total 1,050,000 and
     * rpSisa 750,000.
     */
    private double rpTotal, rpSisa;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gadai_detail);

        // Order matters: initView sets itemId and the first sweetAlert that initToolbar's
        // getDetail and loaderDialog use; setBottom runs next, before the asynchronous detail
        // response arrives.
        initView();
        initToolbar();
        setBottom();
    }

    private void initView() {
        // The "item" extra is read first; a non-null "refid" extra then overrides both itemId and
        // gadai.
        DataGadai gdi = (DataGadai) getIntent().getSerializableExtra("item");
        gadai = gdi;
        if(gdi != null){
            itemId = gdi.getId();
        }
        String iid = getIntent().getStringExtra("refid");
        if(iid != null){
            Log.e(TAG, "initView: "+iid );
            itemId = iid;
            // With only the id set, the gram and duration shown by getBantuan stay unset until the
            // detail response is parsed.
            gadai = new DataGadai();
            gadai.setId(itemId);
        }

        btnHelp = (MaterialButton) findViewById(R.id.btnBantuan);
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getBantuan(itemId);
            }
        });

        btnCicil = (MaterialButton) findViewById(R.id.btnCicil);
        btnCicil.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSheet(true);
            }
        });

        txScreen = (TextView) findViewById(R.id.txScreen);

        // Placeholder so the isShowing check in defaultDialog has an object on its first call.
        sweetAlert = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Detail Gadai");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Without an id no request is made and the screen text stays empty.
        if(itemId != null){ getDetail(itemId);}
    }

    private void getDetail(String id){
        // The progress dialog is dismissed in both callbacks; a network error also closes the
        // screen.
        loaderDialog();

        JSONObject prm = new JSONObject();
        try {
            prm.put("idgadai",id);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Util.doPost("gadai/gadaibyid", prm, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Parsing runs before the dismiss, so a failed status inside parseResponse
                // finishes the activity while the loader is still up.
                parseResponse(response);
                sweetAlert.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                sweetAlert.dismiss();
                finish();
            }
        },TAG);
    }

    private void parseResponse(String resp){
        try {
            Log.e(TAG, "parseResponse: "+resp );
            JSONObject ob = new JSONObject(resp);
            // A response without status defaults to "99", and any status other than "00" closes
            // the screen.
            String sts = ob.optString("status", "99");
            String msg = ob.optString("msg", resp);
            if(!sts.equalsIgnoreCase("00")){
                finish();
                return;
            }

            JSONObject o = ob.getJSONObject("data");
            SpannableStringBuilder builder = new SpannableStringBuilder();

            double nilGadai = o.optDouble("gadai_amount", 0 );
            double rpBayar = o.optDouble("gadai_bayar", 0);
            double rpDenda = o.optDouble("denda_amount", 0);
            // Expiry is stored before the isExpired checks, so the penalty and the date colour
            // follow this response's expiry_at.
            gadai.setExpiry(o.optString("expiry_at"));
            rpTotal = nilGadai;
            if(gadai.isExpired()){
                rpTotal += rpDenda;
            }
            rpSisa = rpTotal - rpBayar;

            // Each label goes through Util.padRight with this width before its colon.
            int padL = 16;
            gadai.setGram(o.optDouble("gram_gadai", 0));
            gadai.setDurasi(o.optString("durasi", "30"));
            gadai.setTaksiran(o.optString("harga_taksir_pergram", "0"));
            gadai.setDenda(o.optDouble("denda_amount", 0));
            builder.append(Util.padRight("JANGKA WAKTU", padL) + ": " + o.optString("durasi", "-"));
            builder.append("\n");
            builder.append(Util.padRight("JUMLAH GADAI", padL) + ": " + o.optString("gram_gadai", "0") + "gram");
            builder.append("\n");
            builder.append(Util.padRight("TAKSIRAN/GRAM", padL) + ": " + Util.formatRupiah(o.optDouble("harga_taksir_pergram", 0)));
            builder.append("\n");
            builder.append(Util.padRight("DENDA KTRLMBATAN", padL) + ": " + Util.formatRupiah(o.optDouble("denda_amount")));
            builder.append("\n");

            boolean isExp = gadai.isExpired();
            // Green when not expired, red when expired; only the first ten characters of expiry_at
            // are shown inside the font tag.
            String color = "#009900";
            if(isExp){
                color = "#990000";
            }
            builder.append(Util.padRight("JATUH TEMPO", padL)).append(Util.fromHTML(": <font color=\""+color+"\">"+o.optString("expiry_at").substring(0, 10)+"</font>"));
            builder.append("\n");

            builder.append(Util.padRight("NILAI GADAI", padL) + ": " + Util.formatRupiah(nilGadai));
            builder.append("\n");
            builder.append("");
            builder.append("\n");

            builder.append(Util.padRight("TOTAL BAYAR", padL) + ": " + Util.formatRupiah(rpBayar));
            builder.append("\n");
            // Shows the same value stored in rpSisa, the cap for the amount field.
            builder.append(Util.padRight("SISA TAGIHAN", padL) + ": " + Util.formatRupiah(rpTotal - rpBayar));
            builder.append("\n");

            txScreen.setText(builder);

            // A record status of 0 shows the installment button; any other value hides it.
            int st = o.optInt("status",0);
            if(st == 0){
                btnCicil.setVisibility(View.VISIBLE);
            }else{
                btnCicil.setVisibility(View.GONE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            finish();
        }
    }

    private void setBottom(){
        // The sheet is built once here and reused by every showSheet call.
        View buySheet = getLayoutInflater().inflate(R.layout.sheet_cicil_gadai, null);
        sheetDialog = new BottomSheetDialog(this);
        sheetDialog.setContentView(buySheet);

        buyButton = (MaterialButton) buySheet.findViewById(R.id.btnBayar);
        if(buyButton != null){
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The sheet is closed before the confirm dialog, which shows the field's
                    // current text formatted as currency.
                    showSheet(false);
                    new MaterialAlertDialogBuilder(GadaiDetailAct.this)
                            .setTitle("Bayar Cicilan Gadai?")
                            .setMessage("Bayar cicilan gadai Anda sejumlah "+Util.formatRupiah(txAmount.getText().toString()))
                            .setPositiveButton("Ya", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    Intent intent= new Intent(GadaiDetailAct.this, PinTransaksi.class);
                                    // The PIN entry result comes back in pinLauncher, which starts
                                    // preBayar.
                                    pinLauncher.launch(intent);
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

        txAmount = (TextInputEditText) buySheet.findViewById(R.id.txAmount);
        if(txAmount != null){
            txAmount.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }
                @Override
                public void afterTextChanged(Editable s) {
                    // Caps the typed amount at rpSisa. Example: with rpSisa 750,000, typing 800000
                    // resets the text to "750000". The setText call fires this watcher again, but
                    // that value is not above rpSisa, so it stops. Before the detail response
                    // arrives rpSisa is 0, so any positive entry becomes "0".
                    String txt = txAmount.getText().toString();
                    if(txt.length() > 0){
                        double num = Double.parseDouble(txt);
                        if(num > rpSisa){
                            txAmount.setText((long) rpSisa+"");
                        }
                    }
                }
            });
        }
        // Makes sure the sheet starts hidden; it only appears from the installment button.
        showSheet(false);
    }

    private void showSheet(boolean show){
        if (show){
            sheetDialog.show();
        }else{
            // Any exception from dismiss is swallowed, so a close request never interrupts the
            // click handler.
            try {
                sheetDialog.dismiss();
            }catch (Exception ignored){}
        }
    }

    /*
        Action Result Launcher
    */
    ActivityResultLauncher<Intent> pinLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            // Only RESULT_OK continues; a cancelled PIN screen leaves the activity as it was.
            if(result.getResultCode() == Activity.RESULT_OK){
                String pin = result.getData().getStringExtra("pin");
                preBayar(pin);
            }
        }
    });

    /**
     * Sends the id and the amount from the field; on "00" with a non-empty refid, the same prm
     * object gets epin and refid added and is passed to doCicil. The second request therefore
     * carries all four keys.
     */
    private void preBayar(String epin){
        // This progress dialog stays up through doCicil until the result dialog replaces it.
        loaderDialog();

        JSONObject prm = new JSONObject();
        try {
            prm.put("idgadai",itemId);
            prm.put("jmlbayar",txAmount.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Util.doPost("gadai/prepaygadai", prm, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(TAG, "onResponse: "+response);
                try {
                    JSONObject ob = new JSONObject(response);
                    // A missing status defaults to "98", which is not "00", so the server message
                    // or the raw response is shown as an error.
                    String sts = ob.optString("status", "98");
                    String msg = ob.optString("msg", response);
                    if(sts.equalsIgnoreCase("00")){
                        JSONObject o = ob.getJSONObject("data");
                        String refid = o.optString("refid", "");
                        if(refid.length() > 0){
                            prm.put("epin", epin);
                            prm.put("refid", refid);
                            doCicil(prm);
                        }else{
                            errorDialog("Bayar Gadai","Invalid param RefID");
                        }
                    }else{
                        errorDialog("Bayar Gadai", msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                errorDialog("NetError", AppController.networkError(error));
            }
        },TAG);
    }

    /**
     * Shows no loader of its own; preBayar's progress dialog covers this request too.
     */
    private void doCicil(JSONObject prm){
        Util.doPost("gadai/paygadai", prm, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject ob = new JSONObject(response);
                    String sts = ob.optString("status", "9x");
                    String msg = ob.optString("msg", response);
                    if(sts.equalsIgnoreCase("00")){
                        succedDialog("Bayar Gadai", msg);
                    }else{
                        errorDialog("Bayar Gadai", msg);
                    }
                    // Attached to whichever result dialog was just created, so closing it after
                    // success or a server error finishes the activity. The network error path
                    // below sets no such listener, so the screen stays open there.
                    sweetAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                errorDialog("NetError", AppController.networkError(error));
            }
        },TAG);
    }

    private void loaderDialog(){
        defaultDialog("Processing...", null, SweetAlertDialog.PROGRESS_TYPE);
    }
    private void succedDialog(String title, String text){
        defaultDialog(title, text, SweetAlertDialog.SUCCESS_TYPE);
    }
    private void errorDialog(String title, String text){
        defaultDialog(title, text, SweetAlertDialog.ERROR_TYPE);
    }
    /**
     * Every dialog is cancelable, and its confirm button only dismisses it; any follow-up action
     * must be attached as a dismiss listener, as doCicil does.
     */
    private void defaultDialog(String title, String text, int type){
        if(sweetAlert.isShowing()){
            sweetAlert.dismiss();
        }
        sweetAlert = new SweetAlertDialog(this, type);
        sweetAlert.setTitleText(title);
        sweetAlert.setContentText(text);
        sweetAlert.setCancelable(true);
        sweetAlert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismiss();
            }
        });
        sweetAlert.show();
    }
    private void getBantuan(String topik){
        Intent intent = new Intent(GadaiDetailAct.this, ChatAct.class);
        // The message uses itemId plus the gram and duration currently in gadai, so it reflects
        // the detail data only after parseResponse has run.
        intent.putExtra("text", "GadaiID "+topik+" "+gadai.getGram()+"gram "+gadai.getDurasi()+" hari");
        startActivity(intent);
    }

}
