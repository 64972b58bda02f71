/*
 * First registration step, which asks the server to start a registration for a phone number. The
 * number comes from the launching intent's "nohp" extra, and the delivery channel, "sms" or "wa",
 * comes from the toggle group. Both are posted to "auth/pre_daftar". On status "00" with a regid
 * longer than ten characters, the screen opens Reg2Activity with regid and nohp and then finishes.
 * Any other outcome is shown as a toast. While the request is pending, the button is disabled and
 * the progress bar is shown, and both listeners undo this.
 */
package com.norletia.tnsgadai.acts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.others.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class Reg1Activity extends AppCompatActivity {
    private static final String TAG = Reg1Activity.class.getSimpleName();
    private LinearProgressIndicator indicator;
    /**
     * Starts as "sms", so a registration sent before any toggle is checked uses that channel.
     */
    private String tipe = "sms";
    private String nohp;
    private TextInputEditText txNohp;
    private MaterialButtonToggleGroup tglGrup;
    private Button btnRegHP;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg1);
        indicator = findViewById(R.id.indicator);
        tglGrup = findViewById(R.id.btnTogle);
        tglGrup.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                // Uncheck events are ignored, so tipe keeps the last checked channel; unknown
                // button ids also leave it unchanged.
                if (isChecked) {
                    switch (checkedId) {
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
        // The phone number sent to the server is this extra, read once at create.
        nohp = getIntent().getStringExtra("nohp");
        btnRegHP = findViewById(R.id.btnRegHP);
        btnRegHP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preDaftar();
            }
        });

        // Hidden until a request starts; setProses shows and hides it.
        indicator.setVisibility(View.INVISIBLE);
    }

    private void setProses(boolean proses) {
        setProgressBarIndeterminateVisibility(proses);
        if (proses) indicator.setVisibility(View.VISIBLE);
        else indicator.setVisibility(View.INVISIBLE);
    }

    private void preDaftar() {
        setProses(true);
        final String path = "auth/pre_daftar";
        JSONObject prm = new JSONObject();
        try {
            prm.put("nohp", nohp);
            prm.put("tipe", tipe);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Disabled before posting so repeat taps cannot send a second pre-registration while
            // one is pending.
            btnRegHP.setEnabled(false);
            Util.doPost(path, prm,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            btnRegHP.setEnabled(true);
                            setProses(false);
                            try {
                                JSONObject js = new JSONObject(response);
                                // A reply without "status" becomes "99" and is treated as a
                                // failure.
                                String sts = js.has("status") ? js.getString("status") : "99";
                                if (sts.equalsIgnoreCase("00")) {
                                    Log.e(TAG, "onResponse: " + response);
                                    String regid = js.has("regid") ? js.getString("regid") : "";
                                    // A regid of ten characters or fewer, including the empty
                                    // default, counts as unusable. Such a reply shows the fixed
                                    // call-center message instead of moving on.
                                    if (regid.length() > 10) {
                                        Intent i = new Intent(Reg1Activity.this, Reg2Activity.class);
                                        i.putExtra("regid", regid);
                                        i.putExtra("nohp", nohp);
                                        startActivity(i);
                                        // Finishing removes this step from the back stack, so back
                                        // from the next step does not return here.
                                        finish();
                                    } else {
                                        snackShow("Registrasi tidak dapat diproses. Hubungi Call Center.");
                                    }
                                } else {
                                    // If "msg" is missing this throws, and the catch below shows
                                    // the raw reply instead.
                                    String msg = js.getString("msg");
                                    snackShow(msg);
                                }
                            } catch (JSONException e) {
                                // A reply that is not valid JSON is shown to the user as raw text.
                                snackShow(response);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network and server errors show the error's string form, then reset
                            // the progress state and the button.
                            snackShow(error.toString());
                            setProses(false);
                            btnRegHP.setEnabled(true);
                        }
                    }, TAG);
        }
    }

    private void snackShow(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void hideKeyboard() {
        showKeyboard(false);
    }

    /**
     * toggleSoftInput flips the keyboard's current state rather than setting it, so the result
     * depends on whether the keyboard is already showing.
     */
    private void showKeyboard(boolean state) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (state) imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        else imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
    }
}
