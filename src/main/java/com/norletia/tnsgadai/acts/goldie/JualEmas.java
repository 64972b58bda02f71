/*
 * Lets the user sell gold from a balance read from AppController by entering either a rupiah
 * amount or a gram weight, converting each into the other with the price hrgBuyb. Typing a
 * positive value expands a bottom sheet whose button asks for confirmation and then opens
 * PinTransaksi through pinLauncher. A returned PIN triggers doJualEmas, which posts the sale to
 * "transaction/sellgold" together with convertBy, the input the user last edited. All dialogs go
 * through defaultDialog, which keeps one SweetAlertDialog in sweetAlert and replaces it on each
 * call.
 */
package com.norletia.tnsgadai.acts.goldie;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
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
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.acts.PinTransaksi;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.Util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class JualEmas extends AppCompatActivity {
    private final String TAG = JualEmas.class.getSimpleName();
    private BottomSheetDialog sheetDialog;
    private BottomSheetBehavior sheetBehavior;
    /**
     * hrgBuyb is the per-gram price used in both conversion directions and to value the gram
     * balance shown on screen.
     */
    private Float hrgBuyb, hrgJual;
    private SweetAlertDialog sweetAlert;

    private TextView txSalgram,txBottom,txSalrp;
    private TextInputEditText emasAmount,emasGram;
    private MaterialButton buyButton;
    private AutoCompleteTextView txHasil;
    /**
     * Holds "gram" until the user edits a field, then "gram" or "rupiah" depending on which
     * focused field's watcher ran last; doJualEmas sends it as "convertby".
     */
    String convertBy="gram";
    boolean rupiahChange, gramChange;

    /**
     * Registered as a field initializer so it exists before the activity starts. Only RESULT_OK
     * with a "pin" extra leads to a sale; any other result leaves the screen as it was.
     */
    ActivityResultLauncher<Intent> pinLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        String pin = result.getData().getStringExtra("pin");
                        doJualEmas(emasGram.getText().toString(), emasAmount.getText().toString().replace(".",""), pin);
                    }
                }
            });
    /**
     * Gram balance snapshot taken in onCreate and used as the cap in the gram watcher; the sell
     * button reads the balance from AppController again instead.
     */
    private float saldoEmas;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jual_emas);

        // Both values must be loaded before initView, whose balance display and watchers divide or
        // multiply by hrgBuyb.
        hrgBuyb = AppController.getEmasBuyb();
        saldoEmas = AppController.getSaldoemas();
        setToolbar();
        // setBottom runs before initView because the watchers call showSheet, which needs
        // sheetBehavior and txBottom, and setBusy needs buyButton.
        setBottom();
        initView();
    }



    private void initView() {
        rupiahChange = false;
        gramChange = false;
        txHasil = findViewById(R.id.txHasil);
        // The payout choice is later read back as text: only the second entry contains "Rekening",
        // which selects a bank transfer instead of the rupiah balance.
        String[] hasils = {"Saldo Rupiah", "Transfer Rekening"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, hasils);
        txHasil.setAdapter(adapter);
        // Passing false shows the default choice without filtering the dropdown list against it.
        txHasil.setText(hasils[0], false);

        // An initial instance, so defaultDialog's isShowing check has an object to call on its
        // first use.
        sweetAlert = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);

        txSalgram = findViewById(R.id.emasSaldogram);
        Float salGram = AppController.getSaldoemas();
        txSalgram.setText(Util.formatGram(salGram)+" gram");
        txSalrp = findViewById(R.id.emasSaldorp);
        // Rupiah value of the whole balance; for example 2.5 gram at a price of 1000000 shows
        // 2500000, formatted by Util.
        Float salRupiah = hrgBuyb * salGram;
        txSalrp.setText(" ("+Util.formatRupiah(salRupiah)+")");

        emasAmount = findViewById(R.id.emasJualAmount);
        emasGram = findViewById(R.id.emasGram);
        TextWatcher amountChange = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Only reacts while the user is typing here, so the emasAmount.setText call from
                // the gram watcher does not convert the value back again.
                if (emasAmount.hasFocus()) {
                    // detach while reformatting so setText does not retrigger this watcher
                    emasAmount.removeTextChangedListener(this);
                    convertBy="rupiah";
                    // Dots are stripped before parsing, so "1.500.000" becomes "1500000".
                    // Long.parseLong takes amounts above the int range too.
                    String hrg = emasAmount.getText().toString().trim().replace(".","");
                    Float dpt;
                    if (hrg.length() > 0) {
                        emasAmount.setText(Util.formatNumber(Long.parseLong(hrg)));
                        Float amt = Float.parseFloat(hrg);
                        // Example: 1500000 rupiah at a price of 1000000 per gram gives 1.5 gram.
                        dpt = amt / hrgBuyb;
                        emasGram.setText(Util.formatGram(dpt));
                        showSheet(true);
                    } else {
                        // An emptied amount zeroes the gram field and hides the sheet.
                        emasGram.setText("0");
                        showSheet(false);
                    }
                    // setText moves the cursor, so it is put back at the end to let typing
                    // continue after the last digit.
                    emasAmount.setSelection(emasAmount.getText().length());
                    emasAmount.addTextChangedListener(this);
                }
            }

        };
        emasAmount.addTextChangedListener(amountChange);

        emasGram.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same focus guard as the amount watcher, so the amount written below does not
                // loop back into a gram conversion.
                if(emasGram.hasFocus()) {
                    convertBy="gram";
                    String  gram = emasGram.getText().toString();
                    Float total,gramJual;
                    // A lone decimal point is no number yet and counts as an empty field.
                    if(gram.length() > 0 && !gram.equals(".")) {
                        gramJual = Float.parseFloat(gram);
                        // Weights above the balance are clamped; with a balance of 2.5, typing 3
                        // rewrites the field to the formatted balance and converts 2.5.
                        if(gramJual > saldoEmas) {
                            gramJual = saldoEmas;
                            emasGram.setText(Util.formatGram(saldoEmas));
                            emasGram.setSelection(emasGram.getText().length());
                        }
                        total = gramJual * hrgBuyb;
                        // Rounds the rupiah value up to a whole amount; 0.5 gram at 1000001 gives
                        // 500000.5, which becomes 500001.
                        total = (float) Math.ceil(total);
                        // A weight of exactly zero leaves the amount field and sheet unchanged.
                        if(gramJual > 0) {
                            emasAmount.setText(Util.formatNumber(total));
                            showSheet(true);
                        }
                    } else {
                        emasAmount.setText("0");
                        showSheet(false);
                    }
                }
            }
        });
    }

    /**
     * Builds a regex allowing up to digitsBeforeZero-1 integer digits and an optional point with
     * up to digitsAfterZero-1 decimals, or an empty or lone-point text.
     */
    class DecimalDigitsInputFilter implements InputFilter {

        Pattern mPattern;

        public DecimalDigitsInputFilter(int digitsBeforeZero, int digitsAfterZero) {
            mPattern = Pattern.compile(
            "[0-9]{0," + (digitsBeforeZero - 1) + "}+((\\.[0-9]{0," + (digitsAfterZero - 1) + "})?)||(\\.)?");
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // The field's current text is matched against the pattern; returning "" drops the new
            // input, while null keeps it unchanged.
            Matcher matcher=mPattern.matcher(dest);
            if(!matcher.matches())
                return "";
            return null;
        }
    }

    private void setBusy(boolean busy) {
        buyButton.setEnabled(!busy);
    }

    private void setToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Jual Emas");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    private void setBottom() {
        View view = findViewById(R.id.bottom_beli);
        sheetBehavior = BottomSheetBehavior.from(view);
        sheetBehavior.setFitToContents(true);
        showSheet(false);
        txBottom = findViewById(R.id.txtBottom);
        buyButton = findViewById(R.id.emasBuybtn);
        buyButton.setText("Jual");
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Confirmation text in HTML, rendered through Util.fromHTML, with the gram value
                // and payout target in bold.
                String txt = "Jual emas sebesar <b>"+emasGram.getText()+" gram</b> dan hasil penjualan masuk ke ";
                // indexOf returns 9 for "Transfer Rekening" and -1 for "Saldo Rupiah", so only the
                // transfer choice passes the > 0 test; doJualEmas applies the same test for
                // "payto".
                txt += txHasil.getText().toString().indexOf("Rekening") > 0 ? "<b>rekening</b>" : "<b>saldo rupiah</b>";
                Float saldoEmas = AppController.getSaldoemas();
                Float gramEmas = Float.parseFloat(emasGram.getText().toString());
                // The weight is checked against the balance stored in AppController at tap time;
                // larger weights show an error and no confirmation.
                if(gramEmas <= saldoEmas) {
                    new MaterialAlertDialogBuilder(JualEmas.this).
                            setTitle("Jual Emas?").
                            setMessage(Util.fromHTML(txt)).
                            setPositiveButton("Ya", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dlg, int i) {
                                    dlg.dismiss();
                                    // The sheet is hidden before the PIN screen opens; the sale
                                    // continues in pinLauncher's callback.
                                    showSheet(false);
                                    Intent intent = new Intent(JualEmas.this, PinTransaksi.class);
                                    pinLauncher.launch(intent);
                                }
                            }).
                            setNegativeButton("Tidak", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Declining closes the whole screen rather than just the
                                    // dialog.
                                    finish();
                                }
                            }).
                            show();
                } else {
                    errorDialog("Jual Emas","Saldo emas anda tidak mencukupi");
                }

            }
        });
    }

    /**
     * Expanding also refreshes the sheet label with the current gram text. Hiding is skipped when
     * already hidden, and any exception from setState is swallowed.
     */
    private void showSheet(boolean show) {
        if(show) {
            txBottom.setText("Jual emas "+emasGram.getText()+"gr");
            sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        } else
            try {
                if(sheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN)
                    sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            } catch (Exception e) {

            }

    }

    /**
     * Shows a progress dialog, then posts the PIN, weight, amount with dots removed, convertBy and
     * payout target; the listeners below replace the progress dialog with the result.
     */
    private void doJualEmas(String gram, String amount, String pin) {
        loaderDialog();
        JSONObject prm = new JSONObject();
        try {
            prm.put("epin", pin);
            prm.put("gram", gram);
            prm.put("nominal", amount.replace(".",""));
            prm.put("convertby",convertBy);
            prm.put("payto", (txHasil.getText().toString().indexOf("Rekening") > 0 ? "transfer" : "saldo"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Util.doPost("transaction/sellgold",
                prm,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, "onResponse sellGold: "+response);
                        setBusy(false);

                        try {
                            JSONObject ob = new JSONObject(response);
                            String sts = ob.getString("status");
                            String msg = ob.optString("msg",response);
                            // Status "00", compared case-insensitively, marks success; msg falls
                            // back to the raw response text when absent.
                            if(sts.equalsIgnoreCase("00")) {
                                String grm = ob.has("gram") ? ob.getString("gram") : "0";
                                // Without a value in the response the stored balances stay.
                                if(ob.has("gram"))
                                    AppController.setSaldoemas(grm);
                                String bal = ob.has("balance") ? ob.getString("balance") : "0";
                                if(ob.has("balance"))
                                    AppController.setBalance(Long.parseLong(bal));
                                // After updating the stored gold and rupiah balances from the
                                // response, the profile is reloaded and the success dialog shown.
                                AppController.getInstance().reloadProfile();
                                succedDialog("Jual Emas",msg);
                            } else {
                                errorDialog("Jual Emas",msg);
                            }
                            // Set after succedDialog or errorDialog has built the new sweetAlert,
                            // so it replaces that dialog's dismiss-only listener and closing it
                            // ends the activity in both cases.
                            sweetAlert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                @Override
                                public void onClick(SweetAlertDialog dlg) {
                                    dlg.dismiss();
                                    finish();
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // An unreadable response keeps the default listener, so the screen
                            // stays open after the error dialog is closed.
                            errorDialog("Jual Emas", "Kesalahan sistem. Hubungi Helpdesk");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network failures also keep the screen open; the message text comes from
                        // AppController.networkError.
                        errorDialog("Network Error",AppController.networkError(error));
                    }
                },
                TAG);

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

    private void defaultDialog(String title, String text, int type) {
        // Dismissing before replacing keeps only one SweetAlertDialog on screen, so the progress
        // dialog disappears when the result dialog appears.
        if (sweetAlert.isShowing())
            sweetAlert.dismiss();

        sweetAlert = new SweetAlertDialog(this, type);
        sweetAlert.setTitleText(title);
        sweetAlert.setContentText(text);
        sweetAlert.setCancelable(true);
        // Default confirm action only closes the dialog; doJualEmas overrides it where the screen
        // should finish.
        sweetAlert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog dlg) {
                dlg.dismiss();
            }
        });
        sweetAlert.show();
    }
}
