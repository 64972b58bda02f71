/*
 * Shows a six-digit PIN pad and hands the entered PIN back to the calling screen as the "pin"
 * extra with RESULT_OK. The boolean extra "gboleh" picks the mode. When it is false, the first
 * completed PIN is returned as typed, and the isDone flag makes sure this happens only once. When
 * it is true, the PIN is posted to "member/matchPIN" and returned only when the reply status is
 * "00"; back is blocked and exit and forgot-PIN links appear. In that mode the diCek flag lets
 * only one check run at a time.
 */
package com.norletia.tnsgadai.acts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class PinTransaksi extends AppCompatActivity {
    private static final String TAG = PinTransaksi.class.getSimpleName();
    private PinLockView mPinLockView;
    private IndicatorDots mIndicatorDots;
    /**
     * Set from the "gboleh" extra; when true, the screen cannot be left by back and the PIN must
     * be matched by the server.
     */
    private boolean isPinLock = false;
    /**
     * Reset on each create so a recreated screen can return a PIN again.
     */
    private boolean isDone = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_transaksi);
        isDone = false;
        initView();
    }

    private void initView() {
        Intent i = getIntent();
        isPinLock = i.getBooleanExtra("gboleh", false);
        String judul = i.getStringExtra("judul");
        // The title is replaced only for a non-empty "judul" extra; otherwise the layout's own
        // text stays.
        if (judul != null && judul.length() > 0){
            TextView txJudul = findViewById(R.id.txJudulPin);
            txJudul.setText(judul);
        }
        mPinLockView = findViewById(R.id.pinLockView);
        mIndicatorDots = findViewById(R.id.indicator_dots);
        mPinLockView.attachIndicatorDots(mIndicatorDots);
        mPinLockView.setPinLockListener(mPinLockListener);
        // onComplete fires only once six digits are entered, so every PIN passed on has exactly
        // this length.
        mPinLockView.setPinLength(6);

        if (isPinLock) {
            TextView txExit = findViewById(R.id.txExit);
            txExit.setVisibility(View.VISIBLE);
            txExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new SweetAlertDialog(PinTransaksi.this, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("Keluar?")
                            .setContentText("Keluar dari aplikasi")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog sDialog) {
                                    sDialog.dismiss();
                                    // The caller tells an exit from a real PIN by the "exit"
                                    // extra, since both come back as RESULT_OK.
                                    Intent i = new Intent();
                                    i.putExtra("exit", true);
                                    setResult(RESULT_OK, i);
                                    finish();
                                }
                            })
                            .show();

                }
            });

            TextView txLupa = findViewById(R.id.txLupapin);
            txLupa.setVisibility(View.VISIBLE);
            txLupa.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This screen is not finished, so after the forgot-PIN screen closes the user
                    // is back on this pad.
                    Intent i = new Intent(PinTransaksi.this, LupaPinAct.class);
                    startActivity(i);
                }
            });
            TextView txAppVer = findViewById(R.id.txAppver);
            txAppVer.setText("TNS Gold Ver. 1.2.8 Build: 231221.103249");
        }
    }

    @Override
    public void onBackPressed() {
        // In lock mode back does nothing, so the only ways out are a matched PIN or the exit
        // dialog.
        if (!isPinLock) super.onBackPressed();
    }

    /**
     * True while a match request is outstanding; both listeners clear it.
     */
    boolean diCek = false;
    private PinLockListener mPinLockListener = new PinLockListener() {
        @Override
        public void onComplete(String pin) {
            if (isPinLock) {
                matchPin(pin);
            } else {
                // Guards against a second onComplete before finish takes effect, which would set
                // the result twice.
                if (!isDone) {
                    isDone = true;
                    Intent i = new Intent();
                    i.putExtra("pin", pin);
                    setResult(RESULT_OK, i);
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

    private void matchPin(String epin){
        // A completed entry during an outstanding check is ignored rather than sent as a second
        // request.
        if (diCek)return;
        diCek = true;
        JSONObject prm = new JSONObject();
        try {
            prm.put("epin", epin);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Posting sits in finally, so the request goes out even if building the JSON throws.
            Util.doPost("member/matchPIN", prm, new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            diCek = false;
                            try {
                                JSONObject js = new JSONObject(response);
                                // A reply without "status" defaults to "404", which is not "00",
                                // so it takes the wrong-PIN path.
                                String status = js.optString("status", "404");
                                if (status.equalsIgnoreCase("00")) {
                                    Intent i = new Intent();
                                    i.putExtra("pin", epin);
                                    setResult(RESULT_OK, i);
                                    finish();
                                } else {
                                    // Clearing the pad lets the user type a fresh six digits,
                                    // which fires onComplete again.
                                    mPinLockView.resetPinLockView();
                                    Toast.makeText(PinTransaksi.this, "PIN Salah!", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Only the in-flight flag is cleared, so a later completed entry can
                            // be checked again.
                            diCek = false;

                        }
                    }, TAG);
        }
    }


}
