/*
 * First login step: takes the password for the phone number passed as "nohp" and lets the user
 * choose whether the code is sent by "sms" or "wa". It posts username, password and channel to
 * "auth/login". On a "00" reply it reads the sesid from the "msg" object and passes it, with the
 * username and channel, to LoginOtpAct, then this screen closes. Other replies, parse errors and
 * network failures show an error dialog. The login button stays disabled while a request is in
 * flight.
 */
package com.norletia.tnsgadai.acts;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.others.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginPassonly extends AppCompatActivity {
   private final static String TAG = LoginPassonly.class.getSimpleName();
   private TextInputEditText txtPass;
   private String nohp;
   private Button btnLogin;
   private SweetAlertDialog sweetAlert;
   private MaterialButtonToggleGroup tglGrup;

   /**
    * Starts as "sms", so a user who never touches the toggle gets the code that way.
    */
   private String tipe = "sms";

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_login_passonly);

      Intent intent = getIntent();

      nohp = intent.getStringExtra("nohp");

      txtPass = findViewById(R.id.txtPassword);
      sweetAlert = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);

      btnLogin = findViewById(R.id.btnLogin);
      btnLogin.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            doLogin();
         }
      });

      tglGrup = findViewById(R.id.btnTogle);
      tglGrup.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
         @Override
         public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
            // Only the button being checked updates tipe; uncheck events and any other button id
            // leave it unchanged.
            if(isChecked){
               switch (checkedId){
                  case R.id.btnSms :
                     tipe = "sms";
                     break;
                  case R.id.btnWa :
                     tipe = "wa";
                     break;
               }
            }
         }
      });
   }

   private void diProses(boolean onWork){
      btnLogin.setEnabled(!onWork);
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
    * Replaces any open dialog with a new one of the given type, which the response handlers later
    * dismiss through the sweetAlert field.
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
      // The dialog was just built and has not been shown yet, so this check passes and it is
      // displayed.
      if(!sweetAlert.isShowing()){
         sweetAlert.show();
      }
      return;
   }

   private void doLogin(){
      diProses(true);
      loaderDialog();
      JSONObject prm = new JSONObject();
      try {
         prm.put("username", nohp);
         prm.put("password", txtPass.getText());
         prm.put("tipe", tipe);
      } catch (JSONException e) {
      }finally {
         // Because it sits in finally, the post is sent even if filling prm threw.
         Util.doPost("auth/login", prm, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
               diProses(false);
               // Removes the progress dialog before navigation or an error dialog.
               sweetAlert.dismiss();
               Log.e(TAG, "onResponse");
               try {
                  JSONObject js = new JSONObject(response);
                  // A reply without "status" throws here and ends in the generic error dialog in
                  // the catch.
                  String sts = js.getString("status");
                  String msg = js.optString("msg", "Login bermasalah. Hubungi Helpdesk");
                  if (sts.equalsIgnoreCase("00")) {
                     // On success the server's "msg" field is read as an object holding the sesid;
                     // if it is plain text, this throws and the generic error is shown.
                     JSONObject dat = js.getJSONObject("msg");
                     Intent intent = new Intent(LoginPassonly.this, LoginOtpAct.class);
                     // The username is read back from the request body, so LoginOtpAct gets
                     // exactly the number that was sent.
                     intent.putExtra("username", prm.getString("username"));
                     intent.putExtra("sesid", dat.optString("sesid"));
                     intent.putExtra("tipe", tipe);
                     startActivity(intent);
                     finish();
                  }else{
                     errorDialog("Login",msg);
                  }
               } catch (JSONException e) {
                  errorDialog("Login","Login bermasalah. Hubungi Helpdesk.");
               }

            }
         }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
               diProses(false);
               sweetAlert.dismiss();
               errorDialog("Login","Login bermasalah. Hubungi Helpdesk.");
            }
         }, TAG);
      }
   }
}
