/*
 * Shows a read-only summary of a money transfer prepared on the previous screen, then collects a
 * PIN and posts the transfer. initView reads the bank, account, amount, fee, note and reference id
 * from the Intent into fields. The PIN callback and doTransfer later reuse those fields to build
 * the request and the result extras. The process button launches PinTransaksi through pinLauncher,
 * and an OK result triggers doTransfer; a "00" status with a transfer id leads to getHistory,
 * which opens KirimUangDet with the receipt. Every defaultDialog call replaces the sweetAlert
 * field, so later dismiss calls and listener changes act on the dialog shown most recently.
 */
package com.norletia.tnsgadai.acts;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.Bank;
import com.norletia.tnsgadai.others.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KirimUangKonfirm extends AppCompatActivity {
    private static final String TAG = KirimUangKonfirm.class.getSimpleName();

    private ImageView logoBank;
    private MaterialButton btnCancel, btnProses;

    private Bank bank;
    /**
     * Filled once in initView from the Intent extras and reused unchanged in the transfer request
     * and result extras. ticket holds the fee with its "Rp" prefix removed, and amount is the
     * plain digit string sent by the previous screen.
     */
    private String accno, accnm, amount, ticket, berita, reffid;
    /**
     * defaultDialog replaces this field each time a dialog is shown. The instance built in
     * onCreate is read only by the first isShowing check and is never shown itself.
     */
    private SweetAlertDialog sweetAlert;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kirim_uang_konfirm);

        // Created before initView so that the first defaultDialog call has a non-null dialog to
        // check with isShowing.
        sweetAlert = new SweetAlertDialog(KirimUangKonfirm.this, SweetAlertDialog.PROGRESS_TYPE);

        initToolbar();
        initView();
    }

    private void initView() {
        logoBank = (ImageView) findViewById(R.id.logoBank);
        TextView txBank = (TextView) findViewById(R.id.txBank);
        TextView txAccno = (TextView) findViewById(R.id.txAccno);
        TextView txAccnm = (TextView) findViewById(R.id.txAccnm);
        TextView txAmt = (TextView) findViewById(R.id.txAmount);
        TextView txTick = (TextView) findViewById(R.id.txTicket);
        TextView txTtl = (TextView) findViewById(R.id.txTotal);
        TextView txNote = (TextView) findViewById(R.id.txBerita);
        btnCancel = (MaterialButton) findViewById(R.id.btnBatal);
        btnProses = (MaterialButton) findViewById(R.id.btnProses);

        Intent receivedIntent = getIntent();
        reffid = receivedIntent.getStringExtra("reff_id");
        accno = receivedIntent.getStringExtra("accno");
        accnm = receivedIntent.getStringExtra("accnm");
        amount = receivedIntent.getStringExtra("amount");
        ticket = receivedIntent.getStringExtra("ticket");
        // Removes the currency prefix so the fee can be parsed as a number, e.g. "Rp2500" becomes
        // "2500". Double.parseDouble ignores the space left by a value like "Rp 2500".
        ticket = ticket.replace("Rp", "");
        berita = receivedIntent.getStringExtra("note");
        // The total is amount plus fee, e.g. amount "100000" and ticket "2500" give 102500.0. Both
        // strings must hold plain numbers, or parseDouble throws.
        double total = Double.parseDouble(amount)+Double.parseDouble(ticket);

        bank= (Bank)receivedIntent.getSerializableExtra("bank");
        // The logo loads only when the bank has a non-empty icon value. Glide shows the loading
        // animation until the image arrives, and without an icon the ImageView keeps its layout
        // default.
        if (bank.getIcon() != null && bank.getIcon().length() > 0) {
            Glide.with(getApplicationContext())
                    .load(bank.getIcon())
                    .placeholder(R.drawable.loading_anim)
                    .into(logoBank);
        }

        txBank.setText(bank.getNama());
        txAccnm.setText(accnm);
        txAccno.setText(accno);
        // Amount and fee are formatted from their raw strings, while the total is formatted from
        // the computed double.
        txAmt.setText(Util.formatRupiah(amount));
        txTick.setText(Util.formatRupiah(ticket));
        txTtl.setText(Util.formatRupiah(total));
        txNote.setText(berita);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Nothing is sent from here; the transfer waits for the PIN screen result that pinLauncher
        // receives.
        btnProses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(KirimUangKonfirm.this, PinTransaksi.class);
                pinLauncher.launch(intent);
            }
        });
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Registered in a field initializer so registration happens while the activity is being
     * constructed. The Activity Result API requires registration before the activity reaches
     * STARTED.
     */
    ActivityResultLauncher<Intent> pinLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Back or cancel on the PIN screen returns a code other than RESULT_OK, so
                    // nothing is sent and the user stays on this summary.
                    if (result.getResultCode() == RESULT_OK)
                    {
                        // The PIN screen returns the entered value in the "pin" extra, and it goes
                        // to the server under the key "epin".
                        String pin = result.getData().getStringExtra("pin");
                        //jalankan transfer
                        JSONObject prm = new JSONObject();
                        try {
                            prm.put("epin", pin);
                            prm.put("bank_id", bank.getId());
                            prm.put("reff_id", reffid);
                            prm.put("bank_id", bank.getId());
                            prm.put("amount", amount);
                            prm.put("ticket", ticket);
                            prm.put("note", berita);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            // Runs in finally, so the request is posted even if a put throws,
                            // carrying only the keys added before the failure.
                            doTransfer(prm);
                        }
                    }
                }
            });

    /**
     * Posts the transfer. Status "00" with a transfer id fetches the receipt; any other status
     * opens KirimUangHasil with the server message. In both cases this screen finishes once the
     * next one opens.
     */
    private void doTransfer(JSONObject prm) {
        // Shows a non-cancelable progress dialog, which stays until a response handler dismisses
        // it or replaces it with another dialog.
        loaderDialog();

        String URL = "moneye/account_transfer";
        Util.doPost(URL, prm, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(TAG, "onResponse doTransfer: " + response );
                 try {
                     JSONObject ob = new JSONObject(response);
                     // "status" and "msg" are required, and a missing one throws and leads to the
                     // helpdesk error below. "idtransfer" is optional and defaults to an empty
                     // string.
                     String sts = ob.getString("status");
                     String msg = ob.getString("msg");
                     String tid = ob.optString("idtransfer", "");
                     if (sts.equalsIgnoreCase("00")){
                         // When the status is "00" but the id is empty, no next screen opens and
                         // the check below finishes this screen.
                         if (tid.length()>0) {
                             // getHistory only queues its request, so dismissing right after it
                             // removes the progress dialog while the receipt request is still
                             // pending.
                             getHistory(tid);
                             sweetAlert.dismiss();
                         }
                     } else {
                         // Any status other than "00" counts as a failed transfer and opens the
                         // result screen with the raw status and server message.
                         Intent intent = new Intent(KirimUangKonfirm.this, KirimUangHasil.class);
                         intent.putExtra("bank", bank);
                         intent.putExtra("status", sts);
                         intent.putExtra("msg", msg);
                         intent.putExtra("accno", accno);
                         intent.putExtra("accnm", accnm);
                         intent.putExtra("ticket", ticket);
                         // Reads the amount back from the request object, which holds the same
                         // string as the amount field.
                         intent.putExtra("amount",prm.getString("amount"));

                         startActivity(intent);
                         sweetAlert.dismiss();
                     }
                     // Finishing keeps the confirmation out of the back stack, so back from the
                     // receipt or result does not return to it; while the receipt is fetched the
                     // screen stays, so a failure can still be shown on it.
                     if (!sts.equalsIgnoreCase("00") || tid.length() == 0) finish();

                 } catch (JSONException ce) {
                     ce.printStackTrace();
                     // Reached when the response is not JSON or lacks "status" or "msg". The next
                     // line replaces the default confirm listener, so closing the error also
                     // closes this screen.
                     errorDialog("Error", "Kontak Helpdesk");
                     sweetAlert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                         @Override
                         public void onClick(SweetAlertDialog dlg) {
                             dlg.dismiss();
                             finish();
                         }
                     });
                 }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A Volley error replaces the progress dialog with an error dialog whose confirm
                // button closes this screen, so no retry is offered from here.
                errorDialog("Network Error", AppController.networkError(error));
                sweetAlert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog dlg) {
                        dlg.dismiss();
                        finish();
                    }
                });
            }
        }, TAG);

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
     * Dismisses any dialog that is showing and builds a new one of the given type, so only one
     * dialog is visible at a time. Progress dialogs cannot be cancelled, so back does not close
     * them while a request runs. Other types can be cancelled, and their confirm button only
     * dismisses the dialog unless a caller replaces the listener.
     */
    private void defaultDialog(String title, String msg, int type) {
        if (sweetAlert.isShowing()) {
            sweetAlert.dismiss();
        }

        sweetAlert = new SweetAlertDialog(KirimUangKonfirm.this, type);
        sweetAlert.setTitleText(title);
        sweetAlert.setContentText(msg);
        sweetAlert.setCancelable(type != SweetAlertDialog.PROGRESS_TYPE);
        sweetAlert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog dlg) {
                dlg.dismiss();
            }
        });
        sweetAlert.show();
    }

    /**
     * Fetches the receipt for a transfer that returned "00". The "screen" value of the first
     * element of "data" goes to KirimUangDet, and this screen then finishes. Any error is shown
     * here, and the screen stays open.
     */
    private void getHistory(String idTransfer) {
        JSONObject prm = new JSONObject();
        try {
            prm.put("idtransfer", idTransfer);
        } catch (JSONException e) {
        } finally {
            String URL = "moneye/get_transferbyid";
            Util.doPost(URL, prm, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.e(TAG, "onResponse: " + response );
                    try {
                        JSONObject ob = new JSONObject(response);
                        // A missing "status" falls back to "404" and goes to the error dialog. A
                        // missing "msg" shows the raw response instead.
                        String sts = ob.optString("status", "404");
                        String msg = ob.optString("msg", response);
                        if (sts.equalsIgnoreCase("00")) {
                            JSONArray data = ob.getJSONArray("data");
                            // An empty "data" array or an empty "screen" value opens nothing. The
                            // progress dialog was already dismissed, so the user is left on this
                            // summary.
                            if (data.length() > 0) {
                                JSONObject dt = data.getJSONObject(0);
                                String screen = dt.optString("screen");
                                if (screen.length() > 0) {
                                    Intent inten = new Intent(KirimUangKonfirm.this, KirimUangDet.class);
                                    inten.putExtra("screen", screen);
                                    startActivity(inten);
                                    finish();
                                }
                            }
                        } else {
                            errorDialog("Get Struk", msg);
                        }
                    } catch (JSONException ce) {
                        ce.printStackTrace();
                        // Shows the raw response when it is not JSON, or when a "00" reply has a
                        // "data" value that is missing or not an array.
                        errorDialog("Get Struk", response);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    errorDialog("Get Struk", AppController.networkError(error));
                }
            }, TAG);
        }
    }

}
