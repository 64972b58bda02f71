/*
 * Confirms a new six-digit PIN by asking the user to enter the PIN passed in the "pin" extra
 * again. A matching entry adds both PIN fields to the saved registration data and posts it to the
 * step_pin endpoint. A "00" reply opens the login screen and closes this one; any other reply, a
 * parse error or a network error is shown as a toast. Mismatched entries are counted, and the
 * screen closes after the fourth.
 */
package com.norletia.tnsgadai.acts;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.PrefManager;
import com.norletia.tnsgadai.others.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class PinConfirmActivity extends AppCompatActivity {

    private static final String TAG = "PinVerify";
    private PinLockView mPinLockView;
    private IndicatorDots mIndicatorDots;
    private String pinOld, pinNew;
    private int attempt = 0;
    private PinLockListener mPinLockListener = new PinLockListener() {
        @Override
        public void onComplete(String pin) {
            // pinNew is set only on a match, so it always equals pinOld when step_pin runs.
            if (pin.equalsIgnoreCase(pinOld)) {
                pinNew = pin;
                step_pin();
            } else {
                attempt++;
                doToast("PIN tidak cocok!");
                // attempt counts mismatches only. Mismatches 1 to 3 just show a toast; the fourth
                // makes attempt 4, which is greater than 3, and the screen closes without saving
                // anything.
                if (attempt > 3) {
                    finish();
                }
            }
        }

        @Override
        public void onEmpty() {
        }

        @Override
        public void onPinChange(int pinLength, String intermediatePin) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_confirm);

        // The PIN to match comes from the previous screen; if the extra is absent,
        // equalsIgnoreCase(null) returns false, so every entry counts as a mismatch.
        pinOld = getIntent().getStringExtra("pin");
        mPinLockView = (PinLockView) findViewById(R.id.regPinNew);
        mIndicatorDots = (IndicatorDots) findViewById(R.id.indicator_dots);

        mPinLockView.attachIndicatorDots(mIndicatorDots);
        mPinLockView.setPinLockListener(mPinLockListener);
        // With length 6, onComplete is called once six digits have been entered.
        mPinLockView.setPinLength(6);
    }

    /**
     * Builds the request from the registration JSON saved by PrefManager plus pin and kpin. The
     * post is made from finally, so it is sent even when parsing that saved data throws.
     */
    private void step_pin() {
        PrefManager pm = new PrefManager(getApplicationContext());
        JSONObject prm = null;
        try {
            prm = new JSONObject(pm.getDataReg());
            prm.put("pin", pinOld);
            prm.put("kpin", pinNew);
        } catch (JSONException ex) {
        } finally {
            // the request carries the PIN, so its content is not logged
            Log.e(TAG, "step_pin");
            Util.doPost("auth/step_pin", prm, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject ob = new JSONObject(response);
                        if (ob.getString("status").equalsIgnoreCase("00")) {
                            Intent intent = new Intent(PinConfirmActivity.this, LoginActivity.class);
                            startActivity(intent);
                            // finish removes this screen, so Back from the login screen does not
                            // return to PIN entry.
                            finish();
                        } else {
                            doToast(ob.getString("msg"));
                        }
                    } catch (JSONException e) {
                        doToast(e.getMessage());
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    doToast(AppController.networkError(error));
                }
            }, TAG);
        }
    }

    private void doToast(String isi) {
        Toast.makeText(this, isi, Toast.LENGTH_SHORT).show();
    }

}
