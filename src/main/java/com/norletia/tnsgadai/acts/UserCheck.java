/*
 * Decides at startup where the user goes next. It posts to "auth/ceksession" with no body; on
 * status "00" the session is stored in AppController and the profile is reloaded, then
 * HomeActivity opens if the pin status is "ready", or SetpinAct if not. Any other status, or a
 * reply that cannot be parsed, clears the stored login flag and opens LoginActivity. A network
 * error only shows a warning, whose dismissal finishes this screen.
 */
package com.norletia.tnsgadai.acts;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.DataProfile;
import com.norletia.tnsgadai.others.PrefManager;
import com.norletia.tnsgadai.others.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCheck extends AppCompatActivity {

    private static final String TAG = UserCheck.class.getSimpleName();

    private PrefManager prefManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_check);

        prefManager = new PrefManager(this);

        cek_session();
    }

    private void cek_session(){
        // A one-element array lets the anonymous listener set a flag, since captured locals must
        // be effectively final; the finally block reads it to choose the route.
        final boolean login_sukses[] = {false};

        Util.doPost("auth/ceksession", null,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try{
                            JSONObject js = new JSONObject(response);
                            // getString throws if "status" is missing, which goes to the catch and
                            // so to the login route.
                            String sts = js.getString("status");
                            String msg = js.optString("msg",response);

                            if(sts.equalsIgnoreCase("00")){
                                login_sukses[0] = true;
                                AppController.setSession(response);

                            }else if(sts.equalsIgnoreCase("95")){
                                prefManager.setIsLogin(false);

                                showError("Sesi", response);

                            }else{
                                prefManager.setIsLogin(false);

                                showError("Sesi", response);
                            }

                        }catch (JSONException e){
                            // an unparsable response is treated as a failed session check below
                        }finally {
                            // The finally block runs after every branch, including a parse
                            // failure, so anything other than status "00" always ends at
                            // LoginActivity.
                            if(!login_sukses[0]) {
                                Intent intent = new Intent(UserCheck.this, LoginActivity.class);
                                startActivity(intent);
                                finish();

                            }else{
                                // The next screen is chosen only after the profile reply arrives,
                                // because the pin status comes from that profile.
                                AppController.reloadProfile(new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        // finish only marks the activity for closing, so the
                                        // startActivity calls below still run from this context.
                                        finish();
                                        try{
                                            JSONObject js = new JSONObject(response);
                                            // Only a profile reply with status "00" is stored; any
                                            // other reply closes this screen without opening
                                            // another.
                                            if(js.optString("status","404").equalsIgnoreCase("00")){
                                                AppController.setProfile(response);

                                                DataProfile data = AppController.getDataProfile();
                                                if(data != null){
                                                    // A pin status of "ready", in any letter case, goes
                                                    // to HomeActivity; any other value goes to SetpinAct
                                                    // so a pin is set first.
                                                    if(data.getPinStatus().equalsIgnoreCase("ready")){
                                                        Intent intent = new Intent(UserCheck.this, HomeActivity.class);
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                                        startActivity(intent);

                                                    }else{
                                                        Intent intent = new Intent(UserCheck.this, SetpinAct.class);
                                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                                        startActivity(intent);
                                                    }
                                                }
                                            }

                                        }catch (JSONException e){
                                            e.printStackTrace();
                                        }
                                    }
                                }, new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        // A failed profile reload closes the screen without
                                        // opening another.
                                        finish();
                                    }
                                });
                            }

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        showError("Kesalahan Jaringan", AppController.networkError(error));
                    }
                }, TAG);
    }

    /**
     * Builds a new warning dialog on each call. Both the confirm button and any other dismissal
     * finish the activity through the dismiss listener. Any exception raised while building or
     * showing it is caught and ignored.
     */
    private void showError(String title, String text){
        try{
            SweetAlertDialog sweetAlert = new SweetAlertDialog(UserCheck.this, SweetAlertDialog.WARNING_TYPE);
            sweetAlert.setTitleText(title);
            sweetAlert.setContentText(text);
            sweetAlert.setCancelable(true);
            sweetAlert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog dlg) {
                    dlg.dismiss();
                }
            });
            sweetAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    finish();
                }
            });
            sweetAlert.show();

        }catch (Exception e){}
    }

}
