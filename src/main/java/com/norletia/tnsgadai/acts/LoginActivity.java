/*
 * Entry screen that takes a phone number and asks the server which sign-in path applies. The login
 * button acts only when more than nine characters are entered. cekNohp then disables the button,
 * shows a progress dialog and posts the trimmed number. Status "00" opens Reg1Activity and "555"
 * opens LoginPassonly; each receives the number as "nohp" and this screen finishes. Any other
 * status, a parse failure or a network error re-enables the button and shows an error dialog;
 * other links open a support chat or the password-reset screen.
 */
package com.norletia.tnsgadai.acts;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private static final String TAG = LoginActivity.class.getSimpleName();

    private TextInputEditText txtUser, txtPass;
    private MaterialButtonToggleGroup tglGrup;
    private Button btnLogin;
    private SweetAlertDialog sweetAlert;
    private String tipe= "sms";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);


        txtUser = (TextInputEditText) findViewById(R.id.txtUsername);
        // Gives defaultDialog a non-null dialog for its first isShowing check. It is replaced
        // before anything is shown.
        sweetAlert = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);

        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String user = txtUser.getText().toString();
                // The length check uses the untrimmed text while cekNohp sends the trimmed text,
                // so surrounding spaces count toward the ten-character minimum. A shorter entry
                // does nothing and shows no message.
                if (user.length()>9) {
                    cekNohp();
                }
            }
        });

        TextView lblWa = (TextView) findViewById(R.id.kontakWA);
        lblWa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a chat with the support number from resources. If the helper returns
                // false, a toast asks the user to make sure the messaging app is installed.
                if (!AppController.getInstance().chatWA(getResources().getString(R.string.nomer_wa_cs), "Halo, saya dgn ")) {
                    Toast.makeText(LoginActivity.this, "Pastikan App WhatsApp sudah terinstall", Toast.LENGTH_SHORT).show();
                }
            }
        });

        TextView lblApp = (TextView) findViewById(R.id.lblAppver);
        String strVer = "TNS Gold Ver. 1.2.8 Build 231221.103249";
        lblApp.setText(strVer);

        TextView btnLupa = (TextView) findViewById(R.id.btnLupa);
        btnLupa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, PasswForget.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Disabling the button while a request runs stops a second tap from posting another check.
     */
    private void diProses(boolean proses) {
        btnLogin.setEnabled(!proses);
    }

    private void loaderDialog() {
        defaultDialog("Processing...", null, SweetAlertDialog.PROGRESS_TYPE);
    }

    private void succedDialog(String title, String msg) {
        defaultDialog(title, msg, SweetAlertDialog.SUCCESS_TYPE);
    }

    private void errorDialog(String title, String msg) {
        defaultDialog(title, msg, SweetAlertDialog.ERROR_TYPE);
    }

    /**
     * Every dialog built here can be cancelled, including the progress dialog, so back can close
     * it while a request is still running. The response handlers still run when the reply arrives.
     */
    private void defaultDialog(String title, String msg, int type) {
        if (sweetAlert.isShowing()) {
            sweetAlert.dismiss();
        }

        sweetAlert = new SweetAlertDialog(LoginActivity.this, type);
        sweetAlert.setTitleText(title);
        sweetAlert.setContentText(msg);
        sweetAlert.setCancelable(true);
        sweetAlert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog dlg) {
                dlg.dismiss();
            }
        });
        if (!sweetAlert.isShowing()) {
            sweetAlert.show();
        }
    }

    private void cekNohp() {
        diProses(true);
        loaderDialog();

        // Declared final so the response listener can read the number back from it for the next
        // screen.
        final JSONObject prm = new JSONObject();
        try {
            prm.put("nohp", txtUser.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String URL = "auth/checknohp";
        Util.doPost(URL, prm, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, "onResponse checknohp: " + response);
                        // Both handlers dismiss the progress dialog and re-enable the button
                        // first, so every outcome ends the busy state before branching.
                        sweetAlert.dismiss();
                        diProses(false);
                        try {
                            JSONObject ob = new JSONObject(response);
                            // A missing "status" falls back to "404", which reaches the error
                            // branch and shows "msg" or the raw response.
                            String sts = ob.optString("status", "404");
                            if (sts.equalsIgnoreCase("00")) {
                                Intent intent = new Intent(LoginActivity.this, Reg1Activity.class);
                                // Reads back the trimmed number that was posted, so the next
                                // screen receives exactly the value the server checked.
                                intent.putExtra("nohp", prm.getString("nohp"));
                                startActivity(intent);
                                finish();
                            } else if (sts.equalsIgnoreCase("555")) {
                                //login with pass
                                Intent intent = new Intent(LoginActivity.this, LoginPassonly.class);
                                intent.putExtra("nohp", prm.getString("nohp"));
                                startActivity(intent);
                                finish();
                            } else {
                                errorDialog("CekHP", ob.optString("msg", response));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Shows the raw response when it is not valid JSON.
                            errorDialog("RespError", response);
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        sweetAlert.dismiss();
                        diProses(false);
                        errorDialog("NetError", AppController.networkError(error));
                    }
                }, TAG);
    }
}
