/*
 * Takes the one-time code sent after password login and confirms it with the server, moving a
 * verified user on to UserCheck. It reads "sesid", "username" and "tipe" from the launching
 * Intent. The code is posted with the session id to "auth/confirm", and a "00" reply with a
 * non-blank token marks the user logged in and stores the token. A 90-second CountDownTimer
 * decides when the resend button, which posts to "auth/ulang_otp", can be used again. setProses
 * and the shared sweetAlert field keep busy state and dialogs in step, so each new dialog replaces
 * the one before.
 */
package com.norletia.tnsgadai.acts;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputEditText;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.PrefManager;
import com.norletia.tnsgadai.others.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginOtpAct extends AppCompatActivity {
   private static final String TAG = LoginOtpAct.class.getSimpleName();
   private PrefManager prefManager;
   Button btnResend;
   private SweetAlertDialog sweetAlert;
   private String tipe;

   //------ Handler untuk aktifkan kembali button Pengiriman Ulang
   final static int durasi = 90;
   /**
    * Counts the ticks since the current countdown began; onTick subtracts it from durasi to show
    * the time left, and resend_otp sets it back to 0 before a new countdown.
    */
   int tickCount = 0;

   private String sesid="";
   private String nohp="";
   private Button btnNext;
   /**
    * Counts confirm replies whose status is not "00"; the first three show the server message, and
    * the fourth closes the activity.
    */
   private int retry = 0;
   /**
    * Set only through setProses; verify_otp ignores calls while it is true, because both the text
    * watcher and the button can trigger verification.
    */
   private boolean onWork = false;
   private CountDownTimer timer;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_login_otp);
      prefManager = new PrefManager(this);

      initView();
   }

   @Override
   protected void onDestroy() {
      // Stops pending ticks from updating the button after the activity is gone.
      if (timer != null) timer.cancel();
      super.onDestroy();
   }


   private void initView(){
      Intent in = getIntent();
      sesid = in.getStringExtra("sesid");
      nohp  = in.getStringExtra("username");
      tipe = in.getStringExtra("tipe");

      // The "username" extra must be present, since length() is called on it. Numbers of five
      // characters or fewer close the screen without setting up any views. sweetAlert is created
      // here so that setProses and defaultDialog can call isShowing() on it.
      if (nohp.length() > 5) {
         sweetAlert = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);

         // Masks every character except the last three; for example "0812345678" (10 characters)
         // becomes seven "x" followed by "678".
         String lbl = Util.repeat("x", nohp.length() - 3) + nohp.substring(nohp.length()-3);
         TextView lblVerify = (TextView) findViewById(R.id.lblVerify);
         lblVerify.setText(getResources().getString(R.string.regKodeVeriDesc)+" "+lbl);

         btnResend = (Button) findViewById(R.id.btnOtpResend);
         btnResend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               resend_otp();
            }
         });

         btnNext = (Button) findViewById(R.id.btnRegOTP);
         TextInputEditText txOtp = (TextInputEditText) findViewById(R.id.regOTP);
         txOtp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
               String otp_e = txOtp.getText().toString().trim();
               // Submits on its own once the trimmed input reaches six characters; the onWork
               // guard in verify_otp stops later edits from sending a second request while one is
               // pending.
               if(otp_e.length() >= 6){
                  btnNext.performClick();
               }
            }
         });

         btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               String otp_e = txOtp.getText().toString().trim();
               if(otp_e.length() >= 6){
                  // The length check uses the trimmed text, but the text is sent exactly as typed.
                  verify_otp(txOtp.getText().toString());
               }else{
                  snackShow("Masukkan 6-digit kode yang dikirim ke nomer Anda");
               }


            }
         });

         // PERTAMA KALI, COUNTDOWN OTOMATIS DIMULAI
         countDown();
      }else {
         finish();
      }
   }

   private void verify_otp(final String otp ){
      if(!onWork) {
         // Sets onWork, disables btnNext and shows the progress dialog before the request goes
         // out.
         setProses(true);
         JSONObject prm = new JSONObject();
         try {
            prm.put("sesid", sesid);
            prm.put("mpin", otp);
         } catch (JSONException e) {
         } finally {
            // Because it sits in finally, the post is sent even if filling prm threw.
            Util.doPost("auth/confirm", prm, new Response.Listener<String>() {
               @Override
               public void onResponse(String response) {
                  // Clearing busy state first removes the progress dialog before any error dialog
                  // or navigation.
                  setProses(false);
                  Log.e(TAG, "onResponse ConfirmOTP");
                  try {
                     JSONObject ob = new JSONObject(response);
                     String sts = ob.optString("status", "99");
                     String msg = ob.optString("msg", "Kesalahan sistem");
                     if (sts.equalsIgnoreCase("00")) {
                        // A "00" reply without a "data" object throws here, and the exception is
                        // only printed, so no dialog appears.
                        JSONObject dat = ob.getJSONObject("data");
                        // The token is read from the top level of the reply, not from "data"; a
                        // blank token is treated as a failure even when the status is "00".
                        String sid = ob.optString("token");
                        if(sid.trim().length() > 0){
                           AppController.setLastInteraction();
                           prefManager.setIsLogin(true);
                           AppController.getInstance().setToken(sid.trim());

                           // pergi ke halaman pengecekan user
                           Intent i = new Intent(LoginOtpAct.this, UserCheck.class);
                           startActivity(i);
                           finish();
                        }else{
                           errorDialog("LoginOTP","Kesalahan verifikasi. Hubungi Helpdesk");
                        }
                     }else{
                        retry++;
                        if(retry > 3){
                           finish();
                        }else {
                           errorDialog("LoginOTP", msg);
                        }
                     }
                  } catch (JSONException e) {
                     e.printStackTrace();
                  }
               }
            }, new Response.ErrorListener() {
               @Override
               public void onErrorResponse(VolleyError error) {
                  setProses(false);
                  errorDialog("NetError", AppController.networkError(error));
               }
            }, TAG);
         }
      }
   }

   /**
    * Turning busy state off dismisses whatever dialog sweetAlert holds at that moment.
    */
   private void setProses(boolean proses){
      onWork = proses;
      btnNext.setEnabled(!proses);
      if (proses) {
         loaderDialog();
      }else if (sweetAlert.isShowing()) {
         sweetAlert.dismiss();
      }
   }

   private void resend_otp(){
      // Resend stays disabled until the new countdown finishes or the request fails; tickCount is
      // reset so the displayed time starts again from the full duration.
      btnResend.setEnabled(false);
      // Without this reset, the new countdown would continue from the old count and show the wrong
      // time.
      tickCount = 0;
      setProses(true);

      JSONObject param = new JSONObject();
      try
      {
         param.put("sesid", sesid);
      } catch (JSONException e){
      } finally {
         Util.doPost("auth/ulang_otp", param, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
               setProses(false);
               // The countdown restarts on any server reply, success or not; on a network error
               // the button is enabled again at once.
               countDown();
               Log.e(TAG, "onResponse ResendOTP: " + response);
               try {
                  JSONObject js = new JSONObject(response);
                  // A reply without "status" is treated as "99"; either way the message is shown
                  // unless "msg" is missing, which throws and shows nothing.
                  String stts = js.has("status") ? js.getString("status") : "99";
                  if (stts.equalsIgnoreCase("00")) {
                  }
                  snackShow(js.getString("msg"));
               } catch (JSONException ex) {
               }
            }
         }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
               setProses(false);
               btnResend.setEnabled(true);
            }
         }, TAG);
      }
   }

   private void snackShow(String msg){
      Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
   }

   private void countDown(){
      // Runs for 90 seconds with a tick every second. Each call stores a new timer in the field,
      // so onDestroy cancels only the latest one.
      timer = new CountDownTimer(durasi*1000, 1000) {
         @Override
         public void onTick(long l) {
            tickCount++;
            // Example: after 1 tick the time left is 89 seconds, shown as "01:29"; after 30 ticks
            // it is 60 seconds, shown as "01:00".
            int mnt=(durasi-tickCount)/60;
            int dts=(durasi-tickCount)%60;
            btnResend.setText(String.format("%02d:%02d",mnt,dts));
         }

         @Override
         public void onFinish() {
            btnResend.setText(getResources().getString(R.string.txtResend));
            btnResend.setEnabled(true);
         }
      }.start();
   }

   /*------ MENAMPILKAN PROGRESS DIALOG */
   private void loaderDialog() {
      defaultDialog("Processing...", null, SweetAlertDialog.PROGRESS_TYPE);
   }

   /*------ MENAMPILKAN SWEET SUCCES DIALOG --*/
   private void succedDialog(String title, String text) {
      defaultDialog(title, text, SweetAlertDialog.SUCCESS_TYPE);
   }

   /*------ MENAMPILKAN SWEET ERROR DIALOG --*/
   private void errorDialog(String title, String text) {
      defaultDialog(title, text, SweetAlertDialog.ERROR_TYPE);
   }

   /**
    * Closes the current dialog and stores a new one in sweetAlert, so setProses always dismisses
    * the most recent dialog.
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
      return;
   }
}
