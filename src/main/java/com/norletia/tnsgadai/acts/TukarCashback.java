/*
 * Lets the user redeem their cashback balance. The amount field is filled from the cached
 * profile's cashback balance and shown with thousand separators. The button checks both the
 * balance and the entered amount against 50000 and asks for confirmation, then opens PinTransaksi
 * through pinLauncher. The returned pin and the amount, with its dots removed, are sent by doTukar
 * as a JSON post to "redeem/tukarCB". One SweetAlertDialog shows the progress and the result, the
 * busy flag blocks a second post while one is pending, and closing the result of a server reply
 * finishes the screen.
 */
package com.norletia.tnsgadai.acts;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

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
import com.google.android.material.textfield.TextInputEditText;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.DataProfile;
import com.norletia.tnsgadai.others.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class TukarCashback extends AppCompatActivity {

    private static final String TAG = TukarCashback.class.getSimpleName();

    /**
     * Read from AppController in initView; its cashback balance string fills the amount field and
     * is parsed again on each button press to gate the redemption.
     */
    private DataProfile profile;
    /**
     * Created in initView as a warning dialog and reconfigured on each use by defaultDialog, so
     * progress, success and error all appear in the same instance.
     */
    private SweetAlertDialog sweetAlert;
    private TextInputEditText txtAmount;

    /**
     * Set in doTukar before posting and cleared in both Volley callbacks, so a doTukar call made
     * while a request is pending returns without posting again.
     */
    private boolean busy = false;

    /**
     * Registered as a field initializer so registration happens before the activity is started, as
     * the Activity Result API requires; only a RESULT_OK return continues to the post, and a
     * cancelled pin entry does nothing.
     */
    ActivityResultLauncher<Intent> pinLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if(result.getResultCode() == Activity.RESULT_OK){

                        // The pin comes from the "pin" extra of the returned intent.
                        String pin = result.getData().getStringExtra("pin");
                        // The amount is read again from the field when the pin returns, and its
                        // separators are stripped, so "75.000" is sent as the string "75000".
                        String amt = txtAmount.getText().toString().replace(".","");

                        JSONObject prm = new JSONObject();

                        try{
                            prm.put("cashback",amt);
                            prm.put("epin", pin);

                        }catch (JSONException e){
                            e.printStackTrace();

                        }finally {
                            doTukar(prm);
                        }

                    }
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tukar_cashback);

        initToolbar();

        initView();
    }

    private void initView(){
        profile = AppController.getDataProfile();

        sweetAlert = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);

        txtAmount = findViewById(R.id.cashbackAmt);
        // reformats the typed amount with thousand separators while the field has focus
        TextWatcher amountChange = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                // Only edits made while the field has focus are reformatted; a setText made
                // without focus keeps its text as given.
                if (txtAmount.hasFocus()) {
                    // The watcher is detached first because the setText below would fire
                    // afterTextChanged again and loop; it is reattached after the cursor is
                    // placed.
                    txtAmount.removeTextChangedListener(this);

                    String amt = txtAmount.getText().toString().trim().replace(".","");
                    if (amt.length() > 0) {
                        // Parsed as a double, as the button does, so long entries fit. Entering
                        // 50000 displays as the formatted "50.000".
                        txtAmount.setText(Util.formatNumber(Double.parseDouble(amt)));
                    }

                    // setText moves the cursor to the start, so it is put back at the end to let
                    // typing keep appending digits.
                    txtAmount.setSelection(txtAmount.getText().length());

                    txtAmount.addTextChangedListener(this);
                }
            }
        };
        txtAmount.addTextChangedListener(amountChange);
        // Prefills the field with the raw balance string, which is reformatted by the watcher only
        // if the field already has focus.
        txtAmount.setText(profile.getSaldoCashback());

        Button btnTukar = findViewById(R.id.btnTuker);
        btnTukar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dots are removed so the displayed "50.000" becomes the digits "50000" before
                // parsing.
                String amt = txtAmount.getText().toString().replace(".","");
                // The balance is checked before the amount, so a balance of 40000 shows the
                // insufficient-balance error whatever amount was typed.
                if(Double.parseDouble(profile.getSaldoCashback()) < 50000){
                    errorDialog("Tukar Cashback", "Saldo cashback Anda tidak mencukupi");
                    return;
                }
                // The empty check comes first because parseDouble("") throws
                // NumberFormatException; "49.999" becomes 49999 and fails, while "50.000" passes.
                if(amt.isEmpty() || Double.parseDouble(amt) < 50000){
                    errorDialog("Tukar Cashback", "Minimum penukaran adalah 50.000");
                    return;
                }

                // "Ya" closes the dialog and launches the pin screen, whose result arrives in
                // pinLauncher; "Tidak" only closes it.
                new MaterialAlertDialogBuilder(TukarCashback.this)
                        .setTitle("Tukar Cashback")
                        .setMessage("Apakah anda benar akan melanjutkan penukaran cashback sebesar "+Util.formatRupiah(amt)+" ?")
                        .setPositiveButton("Ya", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();
                                Intent intent = new Intent(TukarCashback.this, PinTransaksi.class);
                                pinLauncher.launch(intent);
                            }
                        })
                        .setNegativeButton("Tidak", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        });
    }

    private void initToolbar(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                finish();
            }
        });
    }

    /**
     * The progress dialog has no content text and stays up until a Volley callback dismisses it.
     */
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
     * All dialogs share one SweetAlertDialog. A showing one is dismissed and then reused with the
     * new type, title, text and confirm action.
     */
    private void defaultDialog(String title, String text, int alertType){
        // Falls back to creating the dialog if initView has not set it.
        if(sweetAlert == null) sweetAlert = new SweetAlertDialog(this, alertType);
        // A showing dialog is closed first, so the new type and texts appear in a fresh show
        // rather than over the old one.
        if(sweetAlert.isShowing()) sweetAlert.dismiss();

        sweetAlert.changeAlertType(alertType);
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

    private void doTukar(JSONObject prm){
        // Returns at once while a redemption is pending, so repeated pin results cannot post
        // twice.
        if(busy) return;

        // The progress dialog is shown before the request is queued and is replaced by the result
        // dialog in either callback.
        loaderDialog();
        busy = true;

        Util.doPost("redeem/tukarCB", prm,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Closes the progress dialog before the result dialog is shown.
                        sweetAlert.dismiss();
                        busy = false;

                        try{
                            JSONObject obj = new JSONObject(response);
                            // A reply without "status" gets "404", which is not "00" and so takes
                            // the error branch; a reply without "msg" shows the whole response
                            // text.
                            String sts = obj.optString("status","404");
                            String msg = obj.optString("msg",response);

                            // Only status "00", in any letter case, shows the success dialog; any
                            // other value shows the message as an error.
                            if(sts.equalsIgnoreCase("00")){
                                succedDialog("Tukar Cashback", msg);

                            }else{
                                errorDialog("Tukar Cashback", msg);
                            }
                        }catch (JSONException e){
                            e.printStackTrace();
                            // A body that is not JSON is shown as is in the error dialog.
                            errorDialog("Tukar Cashback", response);
                        }

                        // closing the result dialog leaves this screen
                        sweetAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                finish();
                            }
                        });
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // This path sets no dismiss listener, so closing the network error dialog
                        // leaves the screen open.
                        sweetAlert.dismiss();
                        busy = false;
                        errorDialog("Tukar Cashback", AppController.networkError(error));
                    }
                }, TAG);
    }

}
