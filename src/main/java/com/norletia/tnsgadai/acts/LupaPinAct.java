/*
 * Lets a user request a new PIN by entering a username and password and choosing the "sms" or "wa"
 * delivery channel. The button handler checks input lengths and calls doReqpin, which shows a
 * progress dialog, posts the fields to auth/remember_pin and handles the reply in Volley
 * callbacks. The onWork flag is shared between the request and its callbacks, so only one request
 * is pending at a time. Every dialog goes through defaultDialog, which swaps the single sweetAlert
 * field for a new dialog, so code must read sweetAlert only after the call that shows the dialog
 * it wants.
 */
package com.norletia.tnsgadai.acts;

import android.content.DialogInterface;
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
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class LupaPinAct extends AppCompatActivity {
    private static final String TAG       = LupaPinAct.class.getSimpleName();
    /**
     * Used as the title of both the success and the error dialogs.
     */
    private static final String TITLE     = "Reset PIN";

    private TextView txtUser;
    private TextView txtPass;
    /**
     * Delivery channel sent as "tipe"; the toggle group sets it to "sms" or "wa".
     */
    private String tipe = "sms";
    /**
     * True while a request is pending; set before the post and cleared in both the response and
     * the error callbacks.
     */
    private boolean onWork = false;
    /**
     * The dialog currently in use; defaultDialog replaces it on each call rather than reusing it.
     */
    private SweetAlertDialog sweetAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lupa_pin);
        initToolbar();
        initView();
    }

    private void initView() {
        txtUser = findViewById(R.id.txtUsername);
        txtPass = findViewById(R.id.txtPassword);
        // Placeholder so that defaultDialog's first isShowing check has a non-null dialog to test.
        sweetAlert  = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);

        Button btnLogin = findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String user = txtUser.getText().toString();
                String pass = txtPass.getText().toString();
                // Requires a username of at least 10 characters and a password of at least 6; a
                // 9-character username, for example, is ignored with no message.
                if( user.length() > 9  && pass.length() >= 6){
                    doReqpin(user, pass);
                }
            }
        });

        MaterialButtonToggleGroup tglGrup = findViewById(R.id.btnTogle);
        tglGrup.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                // The listener also fires for the button being unchecked, so only the newly
                // checked button sets tipe.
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
        // SMS is the default delivery channel
        MaterialButton btnSms = findViewById(R.id.btnSms);
        // performClick goes through the toggle group, so the SMS button shows as checked and the
        // listener sets tipe to "sms", matching the field's starting value.
        btnSms.performClick();
    }

    private void doReqpin(String user, String pass) {
        // Extra taps while a request is pending are dropped here.
        if (!onWork){
            loaderDialog();
            onWork = true;

            JSONObject prm = new JSONObject();
            try {
                prm.put("username", user);
                prm.put("password", pass);
                prm.put("tipe", tipe);
            } catch (JSONException e) {

            }finally {
                // Sits in finally, so the post is sent even if building prm throws, carrying
                // whatever fields were already set.
                Util.doPost("auth/remember_pin", prm, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        onWork = false;
                        sweetAlert.dismiss();
                        Log.e(TAG, "onResponse forgetPin");
                        try {
                            JSONObject ob = new JSONObject(response);
                            // The default "400" sends a reply with no status to the error branch;
                            // only "00", in any letter case, counts as success.
                            String sts = ob.optString("status", "400");
                            // When msg is missing, the raw response text becomes the error
                            // message.
                            String msg = ob.optString("msg", response);

                            if (sts.equalsIgnoreCase("00")) {
                                // On success msg is read as an object holding the new pin; an
                                // empty pin leaves the stored one unchanged.
                                String newpin = ob.getJSONObject("msg").optString("pin", "");
                                if( newpin.length() > 0 ) {
                                    AppController.setPin(newpin);
                                }

                                AppController.reloadProfile();
                                succedDialog(TITLE, "PIN Baru telah dikirimkan ke handphone Anda!");
                                // Set after succedDialog because defaultDialog replaces
                                // sweetAlert, and attaching it earlier would hook the progress
                                // dialog instead. Closing the success dialog ends the activity.
                                sweetAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        finish();
                                    }
                                });

                            } else {
                                errorDialog(TITLE, msg);
                            }
                        }catch (JSONException e){}
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Only hides the progress dialog and re-enables requests; no message is
                        // shown to the user.
                        sweetAlert.dismiss();
                        onWork = false;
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
     * it too.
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
