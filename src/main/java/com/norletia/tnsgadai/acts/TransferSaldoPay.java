/*
 * Shows the server's pre-transfer screen from the "screen" extra and asks the user to confirm the
 * transfer or cancel it. Confirming opens PinTransaksi for a result; a RESULT_OK with a "pin"
 * extra runs doTransfer, which posts the PIN and idkirim to "transaction/exec_transfer" and, on
 * status "00", replaces this screen with TransferSaldoRes. Back and the toolbar arrow both open
 * the cancel prompt, whose "Ya" runs doBatal against "transaction/cancel_transfer". The busy flag
 * stops a second PIN result from starting another transfer while one is in flight, and as in
 * TransferSaldoAct every dialog goes through defaultDialog, which swaps the shared sweetAlert
 * field.
 */
package com.norletia.tnsgadai.acts;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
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
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class TransferSaldoPay extends AppCompatActivity {
    private static final String TITLE = "Transfer Saldo";

    private static final String TAG = TransferSaldoPay.class.getSimpleName();

    private SweetAlertDialog sweetAlert;

    /**
     * Transfer id handed over by TransferSaldoAct. It is sent with both the execute and the cancel
     * request, and it is null if the extra is absent.
     */
    String idkirim;
    String screen;
    /**
     * Set when a PIN result starts a transfer and cleared in both callbacks of doTransfer.
     */
    private boolean busy = false;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_saldo_pay);

        initToolbar();
        initView();
    }

    private void initView() {
        // Placeholder so that defaultDialog's isShowing check has a dialog to test before the
        // first real one appears.
        sweetAlert = new SweetAlertDialog(this,SweetAlertDialog.PROGRESS_TYPE);
        idkirim = getIntent().getStringExtra("idkirim");
        screen = getIntent().getStringExtra("screen");
        TextView txScreen = findViewById(R.id.lblScreen);
        // The server's text is rendered as HTML through Util.fromHTML.
        txScreen.setText(Util.fromHTML(screen));

        Button btnProses = findViewById(R.id.btnProses);
        btnProses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                lanjutkan();
            }
        });
    }

    /**
     * Asks for confirmation. "Ya" closes the prompt and opens the PIN screen for a result, and
     * "Tidak" only closes the prompt.
     */
    private void lanjutkan() {
        SweetAlertDialog sw = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
        sw.setTitleText("Lanjutkan Transfer?")
                .setConfirmButton("Ya", new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sw.dismiss();
                        Intent inten = new Intent(TransferSaldoPay.this,PinTransaksi.class);
                        pinLauncher.launch(inten);
                    }
                })
                .setCancelButton("Tidak", new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                    }
                });
        sw.show();
    }

    /**
     * Registered as a field initializer because the Activity Result API needs the launcher
     * registered before the activity reaches STARTED.
     */
    ActivityResultLauncher<Intent> pinLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Any other result code, such as the user backing out of the PIN screen, does
                    // nothing, and this screen stays open for another try.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // There are no request codes
                        if (!busy){
                            busy = true;
                            String pin = result.getData().getStringExtra("pin");
                            doTransfer(pin);
                        }
                    }
                }
            });

    /**
     * Posts the PIN with idkirim to execute the transfer, after showing the loader that both
     * callbacks dismiss.
     */
    private void doTransfer(String pin) {
        loaderDialog();
        JSONObject prm = new JSONObject();
        try {
            prm.put("epin",pin);
            prm.put("idkirim",idkirim);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            Util.doPost("transaction/exec_transfer",prm, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    sweetAlert.dismiss();
                    // Cleared on any reply, so a failed attempt can be retried with a new PIN.
                    busy = false;
                    // Starts as the raw response, so a reply that is not JSON is shown as it came.
                    String msg = response;
                    try {
                        JSONObject ob = new JSONObject(response);
                        msg = ob.optString("msg",msg);
                        String sts = ob.optString("status","404");

                        if (sts.equalsIgnoreCase("00")){
                            // Finishing before starting TransferSaldoRes keeps this screen out of
                            // the back stack.
                            finish();
                            Intent intent = new Intent(TransferSaldoPay.this, TransferSaldoRes.class);
                            intent.putExtra("screen",msg);
                            startActivity(intent);
                        }else {
                            errorDialog(TITLE,msg);
                        }
                        // Attached to the dialog that sweetAlert holds at this point. After a
                        // non-"00" status that is the error dialog, so closing it also closes this
                        // screen. A non-JSON reply skips this step, so the screen stays open in
                        // that case.
                        sweetAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                finish();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        errorDialog(TITLE,msg);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On a network error the loader gives way to the error; busy is cleared so the
                    // user can try the PIN again.
                    sweetAlert.dismiss();
                    busy = false;
                    errorDialog(TITLE,AppController.networkError(error));
                }
            },TAG);
        }
    }



    private void initToolbar(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                batalin();
            }
        });
    }

    /**
     * Back does not close the screen directly. It goes through the same cancel prompt as the
     * toolbar arrow.
     */
    @Override
    public void onBackPressed() {
        batalin();
    }

    /**
     * Asks whether to cancel the transfer. "Ya" runs doBatal, and "Tidak" only closes the prompt.
     */
    private void batalin() {
        SweetAlertDialog sw = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
        sw.setTitleText("Batalkan Transfer?")
                .setConfirmButton("Ya", new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sw.dismiss();
                        doBatal();
                    }
                })
                .setCancelButton("Tidak", new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog sweetAlertDialog) {
                        sweetAlertDialog.dismiss();
                    }
                });
        sw.show();
    }

    /**
     * Asks the server to cancel the pending transfer. This screen finishes in every outcome: after
     * the server's message dialog is dismissed, after the network error dialog is dismissed, or at
     * once if the reply is not JSON.
     */
    private void doBatal() {
        loaderDialog();
        JSONObject prm = new JSONObject();
        try {
            prm.put("idkirim",idkirim);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            Util.doPost("transaction/cancel_transfer",prm, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    sweetAlert.dismiss();
                    try {
                        JSONObject ob = new JSONObject(response);
                        String msg = ob.optString("msg",response);
                        // The server's msg is shown without checking its status, and closing the
                        // dialog ends the screen through the listener below.
                        defaultDialog(TITLE,msg,SweetAlertDialog.NORMAL_TYPE);
                        sweetAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                finish();
                            }
                        });
                    } catch (JSONException e) {
                        e.printStackTrace();
                        finish();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    sweetAlert.dismiss();
                    errorDialog(TITLE,AppController.networkError(error));
                    sweetAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            finish();
                        }
                    });
                }
            },TAG);
        }
    }

    private void loaderDialog(){
        defaultDialog("Processing...",null,SweetAlertDialog.PROGRESS_TYPE);
    }

    private void succedDialog(String title, String text){
        defaultDialog(title,text,SweetAlertDialog.SUCCESS_TYPE);
    }

    private void errorDialog(String title, String text){
        defaultDialog(title,text,SweetAlertDialog.ERROR_TYPE);
    }

    /**
     * Closes the current dialog if it is still showing, then builds, stores and shows a new one of
     * the given type. Its confirm button only dismisses it, and the dismiss listeners set
     * elsewhere in this class attach to the instance stored here.
     */
    private void defaultDialog(String title, String text, int alertType){
        if (sweetAlert.isShowing()){ sweetAlert.dismiss(); }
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
    }
}
