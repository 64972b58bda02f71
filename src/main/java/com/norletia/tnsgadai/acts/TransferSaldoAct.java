/*
 * Collects a recipient and an amount, re-formats the amount through Util.formatNumber as it is
 * typed, and posts both to "transaction/pre_transfer". On status "00" it closes itself and opens
 * TransferSaldoPay, passing the server's msg as "screen" and its "idkirim". Any other status, a
 * non-JSON reply or a network error shows an error dialog instead. Every dialog is built by
 * defaultDialog, which replaces the shared sweetAlert field, so the loader that preTransfer shows
 * is the one each callback dismisses.
 */
package com.norletia.tnsgadai.acts;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputEditText;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferSaldoAct extends AppCompatActivity {
    private static final String TITLE = "Transfer Saldo";

    private static final String TAG = TransferSaldoAct.class.getSimpleName();

    /**
     * Holds the dialog shown last; defaultDialog swaps in a new one each time, so a later
     * dismiss() acts on whatever was shown most recently.
     */
    private SweetAlertDialog sweetAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_saldo);

        initToolbar();
        initView();
    }

    private void initView() {

        TextInputEditText txMitra = findViewById(R.id.txtMitra);
        TextInputEditText txAmount = findViewById(R.id.txtAmount);
        TextWatcher amountChange = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Reformatting happens only while the field has focus, so text that changes while
                // it is unfocused is left as it is.
                if (txAmount.hasFocus()) {
                    // The watcher is detached first because the setText below would fire it again
                    // and recurse.
                    txAmount.removeTextChangedListener(this);
                    // Dots are stripped so that a formatted value such as "1.500" becomes "1500"
                    // before it is parsed again.
                    String amt = txAmount.getText().toString().trim().replace(".","");
                    if (amt.length()>0){
                        // An empty field is left alone. Non-digit input throws here.
                        txAmount.setText(Util.formatNumber(Double.parseDouble(amt)));
                    }
                    // Puts the cursor after the last character of the reformatted text.
                    txAmount.setSelection(txAmount.getText().length());
                    txAmount.addTextChangedListener(this);
                }
            }
        };
        txAmount.addTextChangedListener(amountChange);
        Button btnNext = findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String mitra = txMitra.getText().toString().trim();
                // The same dot stripping means the server receives digits only, e.g. "25.000" is
                // sent as "25000".
                String denom = txAmount.getText().toString().trim().replace(".","");
                // A tap is ignored unless the recipient has at least 6 characters and the amount
                // at least 4 digits: "1000" passes and "999" does not. No message is shown for
                // input that is too short.
                if (mitra.length()>5 && denom.length()>3){
                    preTransfer(mitra,denom);
                }
            }
        });

        // Placeholder so that defaultDialog's isShowing check has a dialog to test before the
        // first real one appears.
        sweetAlert = new SweetAlertDialog(this,SweetAlertDialog.PROGRESS_TYPE);
    }

    private void initToolbar(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Sends the recipient and the stripped amount for a pre-check. The loader is shown first, so
     * both callbacks can dismiss it through sweetAlert.
     */
    private void preTransfer(String mitra,String amount){
        loaderDialog();
        JSONObject prm = new JSONObject();
        try {
            prm.put("penerima",mitra);
            prm.put("nominal",amount);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // The request is sent from finally, so it goes out even if filling prm threw.
            Util.doPost("transaction/pre_transfer",prm, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    sweetAlert.dismiss();
                    try {
                        JSONObject ob = new JSONObject(response);
                        // A missing status defaults to "404", which takes the error branch. A
                        // missing msg falls back to the raw response text.
                        String sts = ob.optString("status","404");
                        String msg = ob.optString("msg",response);
                        if (sts.equalsIgnoreCase("00")){
                            // Finishing before starting TransferSaldoPay keeps this screen out of
                            // the back stack, so leaving the pay screen does not return here.
                            finish();
                            Intent intent = new Intent(TransferSaldoAct.this,TransferSaldoPay.class);
                            intent.putExtra("screen",msg);
                            intent.putExtra("idkirim",ob.optString("idkirim",""));
                            startActivity(intent);
                        }else {
                            errorDialog(TITLE,msg);
                        }
                    } catch (JSONException e) {
                        // A non-JSON response is shown as it came.
                        e.printStackTrace();
                        errorDialog(TITLE,response);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network errors close the loader and show the error.
                    sweetAlert.dismiss();
                    errorDialog(TITLE,AppController.networkError(error));
                }
            },TAG);
        }

    }

    private void loaderDialog(){
        defaultDialog("Processing...",null,SweetAlertDialog.PROGRESS_TYPE);
    }

    private void succedDialog(String title, String text){
        defaultDialog(title,text,SweetAlertDialog.SUCCESS_TYPE);
    }

    private void errorDialog(String title, String text){
        defaultDialog(title,text,SweetAlertDialog.ERROR_TYPE);
    }

    /**
     * Closes the current dialog if it is still showing, then builds, stores and shows a new one of
     * the given type. Its confirm button only dismisses it, and it can be cancelled by touching
     * outside or pressing back.
     */
    private void defaultDialog(String title, String text, int alertType){
        if (sweetAlert.isShowing()){ sweetAlert.dismiss(); }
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
