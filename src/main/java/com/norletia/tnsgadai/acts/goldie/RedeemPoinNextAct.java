/*
 * Shows a point-redemption confirmation screen built from an earlier server response, then
 * performs the redemption. onCreate reads the "poin" and "respon" extras and takes the refid and
 * screen text from respon's data object. The exchange button asks for confirmation, then launches
 * PinTransaksi for a result. The returned pin is posted with refid and poin to redeem/doredeem.
 * Any server reply is handed as raw text to RedeemPoinResAct and this screen closes, while a
 * network error shows an error dialog and leaves the screen open.
 */
package com.norletia.tnsgadai.acts.goldie;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.acts.PinTransaksi;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemPoinNextAct extends AppCompatActivity {

    private static final String TAG = RedeemPoinNextAct.class.getSimpleName();

    private Button btnTuker;
    private CardView cardView;
    /**
     * Holds the most recent dialog built by initView or defaultDialog, which is the one the
     * request callbacks dismiss.
     */
    private SweetAlertDialog sweetAlert;

    private TextView txJudul, txKonten;
    private ImageView icResult;

    /**
     * Reference id from the server's data.refid, sent back as refid when redeeming; it stays empty
     * if respon cannot be parsed.
     */
    private String reffid = "";
    /**
     * Point amount from the "poin" extra, 0 when the extra is absent, echoed in the redeem
     * request.
     */
    private int poin = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem_poin_next);
        initToolbar();
        initView();
    }

    private void initView() {

        Intent intent = getIntent();

        poin = intent.getIntExtra("poin", 0);
        TextView txDesk = (TextView) findViewById(R.id.txDesc);

        cardView = (CardView) findViewById(R.id.matCardview);
        cardView.setVisibility(View.GONE);
        txJudul = (TextView) findViewById(R.id.txTitle);
        txKonten = (TextView) findViewById(R.id.txKontent);
        icResult = (ImageView) findViewById(R.id.icnState);

        // Built here so sweetAlert is never null when defaultDialog calls isShowing; it is not
        // shown at this point.
        sweetAlert = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);

        // A missing or malformed respon, or a data object lacking refid or screen, throws
        // JSONException, which is only printed; reffid stays empty if refid was not reached, and
        // txDesc keeps its layout text.
        String respon = intent.getStringExtra("respon");
        try {
            JSONObject dt = new JSONObject(respon).getJSONObject("data");
            reffid = dt.getString("refid");
            // Spaces become &nbsp; so the HTML rendering keeps runs of spaces in the server's
            // screen text instead of collapsing them.
            String msg = dt.getString("screen").replace(" ", "&nbsp;");
            txDesk.setText(Util.fromHTML(msg));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        btnTuker = (Button) findViewById(R.id.btnTukar);
        btnTuker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String txt = "Tukar poin sekarang ?";
                new MaterialAlertDialogBuilder(RedeemPoinNextAct.this)
                        .setTitle("Tukar Poin")
                        .setMessage(Util.fromHTML(txt))
                        .setPositiveButton("Ya", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // PIN entry goes through pinLauncher, so the entered pin comes
                                // back to the callback registered below.
                                Intent intent = new Intent(RedeemPoinNextAct.this, PinTransaksi.class);
                                pinLauncher.launch(intent);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton("Tidak", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Informasi");

        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Registered in a field initializer, so registration happens while the activity is
     * constructed; the Activity Result API requires registering before the activity reaches
     * STARTED, and registering later, for example in a click handler, throws.
     */
    ActivityResultLauncher<Intent> pinLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Only RESULT_OK continues; a cancelled PIN screen leaves this screen
                    // unchanged with the button still enabled.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        String pin = result.getData().getStringExtra("pin");
                        doRedeem(pin);
                    }
                }
            });

    /**
     * Shows a progress dialog and disables the button, so another tap cannot send a duplicate
     * redeem while this request is pending.
     */
    private void doRedeem(String pin) {
        loaderDialog();
        btnTuker.setEnabled(false);
        JSONObject prm = new JSONObject();
        try {
            prm.put("refid", reffid);
            prm.put("poin", poin);
            prm.put("epin", pin);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            Util.doPost("redeem/doredeem", prm, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.e(TAG, "onResponse: Redeem " + response);
                    sweetAlert.dismiss();
                    Intent intent = new Intent(RedeemPoinNextAct.this, RedeemPoinResAct.class);
                    intent.putExtra("result", response);
                    startActivity(intent);
                    // Every server reply, whatever its status, is forwarded for RedeemPoinResAct
                    // to interpret. Finishing here removes this screen from the back stack, so
                    // going back from the result does not return to it.
                    finish();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    sweetAlert.dismiss();
                    errorDialog("NetError", AppController.networkError(error));
                }
            }, TAG);
        }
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
     * All dialogs pass through here. Any visible dialog is dismissed first, then a fresh one
     * replaces sweetAlert, so at most one of these dialogs is on screen and later dismiss calls
     * reach the newest. The confirm button only closes it, and the loader passes null as its text.
     */
    private void defaultDialog(String title, String text, int alertType) {
        if (sweetAlert.isShowing()) sweetAlert.dismiss();
        sweetAlert = new SweetAlertDialog(this, alertType);
        sweetAlert.setTitleText(title);
        sweetAlert.setContentText(text);
        sweetAlert.setCancelable(true);
        sweetAlert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog dialog) {
                dialog.dismiss();
            }
        });
        sweetAlert.show();
    }
}
