/*
 * Starts a password reset: the user enters a phone number and PIN and picks the "sms" or "wa"
 * channel, and doForgetpass posts them to auth/forgot_pass. A success reply opens PasswSetup with
 * the returned xtoken and closes this screen; any other reply, an unparsable body or a network
 * failure shows an error dialog. The onWork flag, shared with the Volley callbacks, keeps a single
 * request pending at a time. All dialogs go through defaultDialog, which replaces the sweetAlert
 * field on each call.
 */
package com.norletia.tnsgadai.acts;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswForget extends AppCompatActivity {
    private static final String TAG       = PasswForget.class.getSimpleName();
    private static final String TITLE     = "Lupa Password";

    private TextView txtUser;
    private TextView txtPin;
    /**
     * Starts as "sms" and changes only when a toggle button becomes checked.
     */
    private String tipe = "sms";
    private boolean onWork = false;
    private SweetAlertDialog sweetAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_passw_forget);
        initToolbar();
        initView();
    }

    private void initView() {
        txtUser = findViewById(R.id.txtUsername);
        txtPin = findViewById(R.id.txtPin);
        // Placeholder so that defaultDialog's first isShowing check has a non-null dialog to test.
        sweetAlert  = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);

        Button btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String user = txtUser.getText().toString();
                String pin = txtPin.getText().toString();
                // Requires a number of at least 10 characters and a PIN of at least 6; shorter
                // input is ignored with no message.
                if( user.length() > 9  && pin.length() >= 6){
                    doForgetpass(user, pin);
                }
            }
        });

        MaterialButtonToggleGroup tglGrup = findViewById(R.id.btnTogle);
        tglGrup.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                if (isChecked) {
                    switch (checkedId){
                        case R.id.btnSms:
                            tipe = "sms";
                            break;
                        case R.id.btnWa:
                            tipe = "wa";
                            break;
                    }
                }
            }
        });
    }

    private void doForgetpass(String user, String pin) {
        // Taps made while a request is pending are dropped.
        if (!onWork){
            loaderDialog();
            onWork = true;

            JSONObject prm = new JSONObject();
            try {
                prm.put("nohp", user);
                prm.put("pin", pin);
                prm.put("tipe", tipe);
            } catch (JSONException e) {

            }finally {
                // Sits in finally, so the post is sent even if building prm throws, with whatever
                // fields were already set.
                Util.doPost("auth/forgot_pass", prm, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        onWork = false;
                        sweetAlert.dismiss();
                        Log.e(TAG, "onResponse forgetPwd");
                        try {
                            JSONObject ob = new JSONObject(response);
                            // A reply without status defaults to "400" and is treated as an error;
                            // only "00", in any letter case, succeeds.
                            String sts = ob.optString("status", "400");
                            // When msg is missing, the raw response text is shown instead.
                            String msg = ob.optString("msg", response);

                            if (sts.equalsIgnoreCase("00")) {
                                Intent intent = new Intent(PasswForget.this, PasswSetup.class);
                                // A missing xtoken is passed on as an empty string.
                                intent.putExtra("xtoken", ob.optString("xtoken", ""));
                                startActivity(intent);
                                // Closing this activity means going back from PasswSetup does not
                                // return here.
                                finish();
                            } else {
                                errorDialog(TITLE, msg);
                            }
                        }catch (JSONException e){
                            // A body that is not JSON is shown raw as the error text.
                            errorDialog(TITLE, response);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The progress dialog is dismissed and onWork cleared before the error
                        // dialog replaces sweetAlert.
                        sweetAlert.dismiss();
                        onWork = false;
                        // The message text comes from AppController.networkError for the failed
                        // request.
                        errorDialog(TITLE, AppController.networkError(error));
                    }
                }, TAG);
            }
        }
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
     * Dismisses any visible dialog and builds a new one of alertType, since the type is given at
     * construction. The confirm button just closes it, and setCancelable lets the back key close
     * it as well.
     */
    private void defaultDialog(String title, String text, int alertType){
        if(sweetAlert.isShowing()){
            sweetAlert.dismiss();
        }

        sweetAlert  = new SweetAlertDialog(this, alertType);
        sweetAlert.setTitleText(title);
        sweetAlert.setContentText(text);
        sweetAlert.setCancelable(true);
        sweetAlert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog dlg) {
                dlg.dismiss();
            }
        });

        if(!sweetAlert.isShowing()){
            sweetAlert.show();
        }
    }
}
