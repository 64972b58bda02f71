/*
 * Lets the user exchange loyalty points for gold value. onCreate sets up the toolbar, an HTML rate
 * table in a WebView, a point-quantity field and a button. A tap with a positive number calls
 * doInqRedeem, which shows a progress dialog and posts the amount to the inquiry endpoint through
 * Util.doPost. On status "00" it hands the raw response and the amount to RedeemPoinNextAct and
 * closes itself; any other status or a network error shows an error dialog. Every dialog goes
 * through defaultDialog, which replaces the single sweetAlert field, and the toolbar menu opens
 * RedeemPoinHist.
 */
package com.norletia.tnsgadai.acts.goldie;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputEditText;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemPoinAct extends AppCompatActivity {
    private static final String TAG = RedeemPoinAct.class.getSimpleName();
    /**
     * Holds the dialog most recently built by defaultDialog; initView assigns a first instance so
     * isShowing and dismiss can be called on it before any dialog has been shown.
     */
    private SweetAlertDialog sweetAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem_poin);

        // Both init methods look up views, so they must run after setContentView.
        initToolbar();
        initView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the history menu; a tap on its ic_history item is handled in
        // onOptionsItemSelected below.
        getMenuInflater().inflate(R.menu.mnu_history, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.ic_history:
                Intent i = new Intent(RedeemPoinAct.this, RedeemPoinHist.class);
                startActivity(i);
                return true;
        }
        // Items other than history, such as any the superclass handles, go to the default
        // handling.
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        // This instance is never shown; it exists so sweetAlert is non-null when defaultDialog
        // first checks isShowing.
        sweetAlert = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);

        // Display-only HTML: an intro sentence and a table that maps point ranges to a rupiah
        // rate; no code here reads these figures, so changing them alters only the text.
        String desk = "Kumpulkan poin sebanyak-banyaknya dan tukarkan poin kamu menjadi emas!" +
                "<br/><h4>Daftar Nilai Tukar<h4>" +
                "<table style=\"border-collapse: collapse; width: 100%;\" border=\"1\">\n" +
                "<tbody>\n" +
                "<tr>\n" +
                "<td style=\"width: 50%; text-align: center;\">Poin</td>\n" +
                "<td style=\"width: 50%; text-align: center;\">Nilai Tukar</td>\n" +
                "</tr>\n" +
                "<tr style=\"text-align: center;\">\n" +
                "<td style=\"width: 50%; text-align: center;\">&gt;= 100.000</td>\n" +
                "<td style=\"width: 50%;\">Rp. 25</td>\n" +
                "</tr>\n" +
                "<tr style=\"text-align: center;\">\n" +
                "<td style=\"width: 50%; text-align: center;\">75.000 - 99.999</td>\n" +
                "<td style=\"width: 50%;\">Rp. 20</td>\n" +
                "</tr>\n" +
                "<tr style=\"text-align: center;\">\n" +
                "<td style=\"width: 50%; text-align: center;\">50.000 - 74.999</td>\n" +
                "<td style=\"width: 50%;\">Rp. 15</td>\n" +
                "</tr>\n" +
                "<tr style=\"text-align: center;\">\n" +
                "<td style=\"width: 50%; text-align: center;\">25.000 - 49.999</td>\n" +
                "<td style=\"width: 50%;\">Rp. 10</td>\n" +
                "</tr>\n" +
                "<tr>\n" +
                "<td style=\"width: 50%; text-align: center;\">1.000 - 24.999</td>\n" +
                "<td style=\"width: 50%; text-align: center;\">Rp. 5</td>\n" +
                "</tr>\n" +
                "</tbody>\n" +
                "</table>";

        WebView wbDesk = (WebView) findViewById(R.id.webDesk);
        // With a null base URL, the page's only external reference is the font URL added by
        // getHtmlData.
        wbDesk.loadDataWithBaseURL(null, getHtmlData(this, desk), "text/html", "utf-8", null);

        final TextInputEditText txPoin = (TextInputEditText) findViewById(R.id.poinQty);

        Button btnTuker = (Button) findViewById(R.id.btnTuker);
        btnTuker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int poin;
                try {
                    // An empty field, text such as "abc" or a value past int range such as
                    // "3000000000" throws NumberFormatException, and the tap is ignored without
                    // feedback.
                    poin = Integer.parseInt(txPoin.getText().toString());
                } catch (NumberFormatException e) {
                    return;
                }
                // "0" and "-5" parse, but they are dropped here, so only positive counts reach the
                // server.
                if (poin > 0) {
                    doInqRedeem(poin);
                }
            }
        });
    }

    private String getHtmlData(Context context, String data) {
        String head = "<head><style>@font-face {font-family: 'poppins_regular';src: url('file:///android_res/font/poppins_regular.ttf');}body {font-family: 'poppins_regular';}</style></head>";

        String htmlData = "<html>";
        htmlData += head;
        htmlData += "<body>" + data + "</body></html>";

        return htmlData;
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Tukar Poin");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The navigation icon closes this screen.
                finish();
            }
        });
    }

    private void doInqRedeem(final int poin) {
        // The progress dialog is shown first so that both listeners below can close it through
        // sweetAlert.
        loaderDialog();

        JSONObject prm = new JSONObject();
        try {
            prm.put("poin", poin);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {

            // Because this sits in finally, the request is sent even if the put above throws.
            Util.doPost("redeem/inqredeem", prm,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.e(TAG, "onResponse redeem: " + response);
                            // Dismissed before parsing so the spinner closes even when the body is
                            // malformed; in that case only a stack trace is printed and nothing is
                            // shown.
                            sweetAlert.dismiss();

                            try {
                                JSONObject ob = new JSONObject(response);
                                String sts = ob.getString("status");
                                // Read even on success, so a response without a msg key throws and
                                // leads to the catch below.
                                String msg = ob.getString("msg");

                                if (sts.equalsIgnoreCase("00")) {
                                    Intent inten = new Intent(RedeemPoinAct.this, RedeemPoinNextAct.class);
                                    // The next screen receives the whole response as a string
                                    // together with the requested point count.
                                    inten.putExtra("respon", response);
                                    inten.putExtra("poin", poin);
                                    startActivity(inten);

                                    // Finishing here keeps this screen out of the back stack once
                                    // the inquiry succeeds.
                                    finish();
                                } else {
                                    errorDialog("Tukar Poin", msg);
                                }
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            sweetAlert.dismiss();
                            // The message text comes from AppController.networkError for the
                            // Volley error.
                            errorDialog("NetError", AppController.networkError(error));
                        }
                    },
                    TAG);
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

    private void defaultDialog(String title, String text, int alertType) {
        // A dialog still on screen is closed before its reference is replaced; otherwise no field
        // would be left to dismiss it.
        if (sweetAlert.isShowing()) sweetAlert.dismiss();

        sweetAlert = new SweetAlertDialog(this, alertType);
        sweetAlert.setTitleText(title);
        sweetAlert.setContentText(text);
        // Back or an outside tap closes the dialog, and the confirm button only dismisses it; for
        // the progress dialog the text is null.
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
