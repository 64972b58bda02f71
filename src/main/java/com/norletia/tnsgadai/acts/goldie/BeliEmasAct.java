/*
 * Lets the user buy gold by rupiah amount or by grams, converting each input field into the other
 * through the cached sell price hrgJual. Typing in either field, or tapping a preset chip in one
 * of the two grids, fills both fields, records which side drove the conversion in convertby and
 * expands the bottom sheet that holds the buy button. The buy button asks for confirmation, then
 * launches PinTransaksi through pinLauncher. A returned PIN triggers doBeliemas, which posts the
 * amount, the grams, the conversion side and a split between main balance and cashback. Dialogs go
 * through defaultDialog, which keeps the current one in sweetAlert.
 */
package com.norletia.tnsgadai.acts.goldie;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.acts.PinTransaksi;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.DataProfile;
import com.norletia.tnsgadai.others.Util;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class BeliEmasAct extends AppCompatActivity {

    private final String TAG = BeliEmasAct.class.getSimpleName();
    private DataProfile profile;
    private SweetAlertDialog sweetAlert;
    private LinearProgressIndicator indicator;
    private SwitchMaterial switchMaterial;
    private TextInputEditText emasAmount, emasGram;
    private TextView txSalgram, txSalrp, txCb;
    private MaterialButton buyButton;

    private RecyclerView recDenom, recGram;
    /**
     * Preset rupiah amounts use dots as thousands separators, and every handler strips the dots
     * before parsing, so "1.000.000" becomes 1000000.
     */
    private String[] denom = {"50.000", "100.000", "150.000", "250.000", "500.000", "1.000.000"};
    /**
     * Preset weights end in the two-letter suffix "gr", which is cut off by length before parsing,
     * so "0.5gr" becomes 0.5.
     */
    private String[] grams = {"0.5gr", "1gr", "5gr", "10gr", "25gr", "50gr", "100gr"};

    /**
     * hrgJual is the per-gram sell price from AppController, and every rupiah/gram conversion on
     * this screen divides or multiplies by it.
     */
    private Float hrgJual,hrgBuyb;

    private BottomSheetDialog sheetDialog;
    private BottomSheetBehavior sheetBehavior;

    /**
     * Holds "rupiah" or "gram", set by whichever field or chip grid the user last drove, and sent
     * unchanged as the convertby request field.
     */
    private String convertby = "rupiah";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beli_emas);

        profile = AppController.getInstance().getDataProfile();
        hrgJual = AppController.getInstance().getEmasSell();

        // Gives sweetAlert a value before any dialog helper runs, since defaultDialog calls
        // isShowing on it.
        sweetAlert = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);

        // setBottom must run before initView, because initView reads the text color of txCb and
        // setBottom is where txCb is looked up.
        setToolbar();
        setBottom();
        initView();
    }

    /**
     * True expands the bottom sheet; false hides it only when it is not already hidden.
     */
    private void showSheet(boolean val) {
        if (val) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        } else {
            try {
                if (sheetBehavior.getState() != BottomSheetBehavior.STATE_HIDDEN) {
                    sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                }
            } catch (Exception e) {
            }
        }
    }

    // formatRupiah result without its first two characters
    private String setNomrp(Float nom) {
        return Util.formatRupiah(nom).substring(2);
    }

    private void initView() {
        indicator = findViewById(R.id.indicator);
        switchMaterial = findViewById(R.id.emasSwitch);
        // The cashback switch is disabled when the cashback balance is zero or less, and this
        // string has to parse as an int for initView to continue.
        int saldoCb = Integer.parseInt(profile.getSaldoCashback());
        if (saldoCb <= 0) {
            switchMaterial.setEnabled(false);
        }
        // The starting color is captured once, so unchecking the switch restores it after checking
        // turned the text to the success color.
        int clr = txCb.getCurrentTextColor();
        switchMaterial.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                txCb.setTextColor(b ? getResources().getColor(R.color.lteSuccess) : clr);
            }
        });
        txSalgram = findViewById(R.id.emasSaldogram);
        Float salGram = AppController.getInstance().getSaldoemas();
        txSalgram.setText(Util.formatGram(salGram) + " gram");
        txSalrp = findViewById(R.id.emasSaldorp);
        // The gold balance in rupiah is grams times sell price, e.g. 2 grams at 1,000,000 per gram
        // shows 2,000,000.
        Float salRupiah = salGram * hrgJual;
        txSalrp.setText(" (" + Util.formatRupiah(salRupiah) + ")");
        emasAmount = findViewById(R.id.emasAmout);
        emasGram = findViewById(R.id.emasGram);

        TextWatcher amountChange = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only edits made while this field has focus are handled, so setText calls from
                // the gram watcher and the chip handlers do not trigger a conversion back.
                if (emasAmount.hasFocus()) {
                    // The watcher detaches itself while it rewrites the text with grouping dots;
                    // otherwise its own setText would call afterTextChanged again.
                    emasAmount.removeTextChangedListener(this);
                    convertby = "rupiah";
                    String amt = emasAmount.getText().toString().trim().replace(".", "");
                    if (amt.length() > 0) {
                        // Parsed as a long, so amounts above the int range are taken too.
                        emasAmount.setText(Util.formatNumber(Long.parseLong(amt)));
                        Float nom = Float.parseFloat(amt);
                        // Example: with hrgJual at 1,000,000, typing 500.000 strips to 500000 and
                        // yields 0.5 grams.
                        Float dpt = nom / hrgJual;
                        emasGram.setText(Util.formatGram(dpt));
                        showSheet(true);
                    } else {
                        emasGram.setText(Util.formatGram(0f));
                        showSheet(false);
                    }
                    // Reformatting changes the text length, so the cursor is moved to the end to
                    // keep new digits appending.
                    emasAmount.setSelection(emasAmount.getText().length());
                    emasAmount.addTextChangedListener(this);
                }

            }
        };
        emasAmount.addTextChangedListener(amountChange);

        emasGram.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reacts only to typing in this field, and its setText on emasAmount is ignored by
                // the amount watcher because emasAmount lacks focus.
                if (emasGram.hasFocus()) {
                    convertby = "gram";
                    String gram = emasGram.getText().toString();
                    // A lone decimal point is no number yet and counts as an empty field.
                    if (gram.length() > 0 && !gram.equals(".")) {
                        Float grm = Float.parseFloat(gram);
                        // Multiplies grams by the price, e.g. 0.5 at 1,000,000 gives 500000 before
                        // setNomrp formats and trims it.
                        String nil = setNomrp(grm * hrgJual);
                        emasAmount.setText(nil);
                        showSheet(true);
                    } else {
                        emasAmount.setText("0");
                        showSheet(false);
                    }

                }
            }
        });


        DenomAdapter denomAdapter = new DenomAdapter(this, denom);
        denomAdapter.notifyDataSetChanged();
        recDenom = findViewById(R.id.recDenom);
        recDenom.setAdapter(denomAdapter);
        // Both grids lay out four chips per row.
        recDenom.setLayoutManager(new GridLayoutManager(this, 4));


        // Taps are read in onInterceptTouchEvent, which returns false on every path, so the
        // RecyclerView still scrolls and the item views still get their touches.
        recDenom.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {

                View child = rv.findChildViewUnder(e.getX(), e.getY());

                try {
                    // When no child is under the touch, child is null, the call on c throws, and
                    // the empty catch drops the event.
                    LinearLayout c = (LinearLayout) child;
                    TextView tx = (TextView) c.getChildAt(0);
                    if (tx != null) {
                        // Chips that onBindViewHolder disabled, because they cost more than the
                        // combined balances, cannot be picked.
                        if (!tx.isEnabled()) {
                            return false;
                        }
                    }

                    // getChildAdapterPosition gives -1 for a view without an adapter position, and
                    // the range check below rejects it.
                    int pos = rv.getChildAdapterPosition(child);

                    if (e.getAction() == MotionEvent.ACTION_UP) {
                        // A finger lifted at the end of a fling is not taken as a pick.
                        if (rv.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                            if (pos > -1 && pos < denom.length) {
                                String txt = denom[pos];
                                String rmDot = txt.replace(".", "");
                                Float nom = Float.parseFloat(rmDot);
                                Float dpt = nom / hrgJual;
                                // Both fields are set straight from the chip, e.g. 100.000 at
                                // 1,000,000 per gram gives 0.1 grams.
                                emasGram.setText(Util.formatGram(dpt));
                                convertby = "rupiah";
                                emasAmount.setText(rmDot);
                                showSheet(true);
                            }
                        }
                    }
                } catch (Exception e1) {

                }

                return false;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });

        DenomAdapter gramAdapter = new DenomAdapter(this, grams);
        gramAdapter.notifyDataSetChanged();
        recGram = findViewById(R.id.recGram);
        recGram.setAdapter(gramAdapter);
        recGram.setLayoutManager(new GridLayoutManager(this, 4));
        
        
        recGram.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                // Unlike the amount grid, this listener checks for ACTION_UP and an idle scroll
                // before it looks up the child or its enabled state.
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    if (rv.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                        View child = rv.findChildViewUnder(e.getX(), e.getY());

                        try {
                            LinearLayout c = (LinearLayout) child;
                            TextView tx = (TextView) c.getChildAt(0);
                            if (tx != null) {
                                if (!tx.isEnabled()) {
                                    return false;
                                }
                            }

                            int pos = rv.getChildAdapterPosition(child);

                            if (pos > -1 && pos < grams.length) {
                                String txt = grams[pos];
                                // Cuts the "gr" suffix, e.g. "25gr" becomes "25".
                                txt = txt.substring(0, txt.length() - 2);
                                Float gr = Float.parseFloat(txt);
                                // The pattern "#" with no fraction digits writes the rupiah value
                                // as a rounded whole number without grouping dots, e.g. 25 ×
                                // 1,000,000 gives "25000000".
                                DecimalFormat df = new DecimalFormat("#");
                                df.setMaximumFractionDigits(0);
                                emasAmount.setText(df.format(gr * hrgJual));
                                emasGram.setText(Util.formatGram(gr));
                                convertby = "gram";
                                showSheet(true);
                            }
                        } catch (Exception e1) {

                        }
                    }
                }
                return false;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });


        // The "tukar" extra opens the screen to exchange the whole cashback balance for gold,
        // which happens only when that balance is at least 50,000.
        String act = getIntent().getStringExtra("act");
        if (act != null) {
            if (act.equalsIgnoreCase("tukar")) {
                if (Double.parseDouble(profile.getSaldoCashback()) >= 50000d) {
                    // Focus is requested before setText so the amount watcher, which needs focus,
                    // formats the value and fills the gram field. Checking the switch then marks
                    // the purchase as paid from cashback.
                    emasAmount.requestFocus();
                    emasAmount.setText(profile.getSaldoCashback());
                    switchMaterial.setChecked(true);
                }
            }
        }

    }

    private void setToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Beli Emas");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void setBottom() {
        View view = findViewById(R.id.bottom_beli_emas);
        txCb = (TextView) view.findViewById(R.id.txtSaldocb);
        txCb.setText(Util.formatRupiah(profile.getSaldoCashback()));
        // init the bottom sheet behavior
        sheetBehavior = BottomSheetBehavior.from(view);
        // The sheet starts hidden and appears once a nonempty amount or gram value is entered or a
        // chip is tapped.
        showSheet(false);

        buyButton = findViewById(R.id.emasBuybtn);
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The amount field is expected to hold digits with grouping dots, such as 150.000,
                // for this parse.
                double amount = Double.parseDouble(emasAmount.getText().toString().replace(".", ""));
                MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(BeliEmasAct.this)
                        .setTitle("Beli Emas ?")
                        .setMessage("Beli emas senilai " + Util.formatRupiah(amount))
                        .setPositiveButton("Ya", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                Intent intent = new Intent(BeliEmasAct.this, PinTransaksi.class);
                                pinLauncher.launch(intent);
                            }
                        }).setNegativeButton("Tidak", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Choosing "Tidak" closes the whole screen, not only the dialog.
                                finish();
                            }
                        });
                builder.show();
                // Hides the sheet while the confirmation dialog is showing.
                showSheet(false);
            }
        });
    }

    /**
     * Registered in a field initializer, so registration happens during construction, before the
     * activity is started, as the Activity Result API requires.
     */
    ActivityResultLauncher<Intent> pinLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            if (result.getResultCode() == RESULT_OK) {
                Intent data = result.getData();
                // On RESULT_OK the entered PIN is read from the "pin" extra of the returned
                // intent.
                String pin = data.getStringExtra("pin");
                // Sends the current field contents, with dots removed from the rupiah amount only.
                doBeliemas(emasAmount.getText().toString().replace(".", ""), emasGram.getText().toString(), pin);
            }
        }
    });


    private void doBeliemas(String rupiah, String gram, String pin) {
        // loaderDialog replaces sweetAlert with a progress dialog, which onResponse dismisses.
        loaderDialog();

        JSONObject prm = new JSONObject();
        try {
            prm.put("epin", pin);
            prm.put("nominal", rupiah);
            prm.put("gram", gram);
            prm.put("convertby", convertby);
            long rp = Long.parseLong(rupiah);
            long cb = Long.parseLong(profile.getSaldoCashback());
            // With the switch on, cashback covers as much as it can and the main balance pays the
            // rest. For example, rp 150000 and cb 50000 give saldorp 100000 and saldocb 50000,
            // while a cb of 200000 is capped at 150000, giving saldorp 0.
            if (switchMaterial.isChecked()) {
                if (cb > rp) cb = rp;
                prm.put("saldorp", rp - cb);
                prm.put("saldocb", cb);
            } else {
                prm.put("saldorp", rp);
                prm.put("saldocb", 0);
            }
            
        } catch (JSONException e) {

        } finally {
            // Sent from the finally block, so the request goes out even when building prm threw a
            // JSONException, carrying the fields put before it.
            Util.doPost("transaction/buygold", prm, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.e(TAG, "onResponse: " + response);
                    sweetAlert.dismiss();

                    try {
                        JSONObject ob = new JSONObject(response);
                        // getString throws JSONException when status or msg is absent, and the
                        // catch below then shows the system-error message.
                        String sts = ob.getString("status");
                        String msg = ob.getString("msg");

                        // A returned gram or balance value is stored; without one the cached value
                        // stays as it is.
                        String grm = ob.has("gram") ? ob.getString("gram") : "0";
                        if (ob.has("gram"))
                            AppController.getInstance().setSaldoemas(grm);

                        String bal = ob.has("balance") ? ob.getString("balance") : "0";
                        if (ob.has("balance"))
                            AppController.getInstance().setBalance(Long.parseLong(bal));
                        
                        // "00" marks success: the cached profile is reloaded, the raw response
                        // goes to BeliEmasResAct, and this screen closes.
                        if (sts.equalsIgnoreCase("00")) {
                            AppController.getInstance().reloadProfile();
                            Intent intent = new Intent(BeliEmasAct.this, BeliEmasResAct.class);
                            intent.putExtra("respon", response);
                            startActivity(intent);
                            finish();
                        } else {
                            errorDialog("Beli Emas", msg);
                        }

                        // After errorDialog, sweetAlert is the new error dialog, so this listener
                        // replaces the one set by defaultDialog, and confirming also closes the
                        // screen. On success it lands on the dismissed loader.
                        sweetAlert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog dlg) {
                                dlg.dismiss();
                                finish();
                            }
                        });


                    } catch (JSONException e) {
                        e.printStackTrace();
                        errorDialog("Beli Emas", "Kesalahan sistem. Hubungi Helpdesk");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // AppController.networkError turns the Volley error into the message that is
                    // shown.
                    errorDialog("Network Error", AppController.networkError(error));
                }
            }, TAG);
        }
        
        
    }

    /**
     * While busy, the buy button is disabled and the progress indicator is shown.
     */
    private void setBusy(boolean val) {
        buyButton.setEnabled(!val);
        indicator.setVisibility(val ? View.VISIBLE : View.GONE);
    }

    private void loaderDialog() {
        defaultDialog("Processing...", null, SweetAlertDialog.PROGRESS_TYPE);
    }

    private void succedDialog(String title, String txt) {
        defaultDialog(title, txt, SweetAlertDialog.SUCCESS_TYPE);
    }

    private void errorDialog(String title, String txt) {
        defaultDialog(title, txt, SweetAlertDialog.ERROR_TYPE);
    }

    /**
     * Dismisses the current dialog before replacing the field, so this helper shows one dialog at
     * a time and later calls act on the newest one.
     */
    private void defaultDialog(String title, String txt, int type) {
        if (sweetAlert.isShowing()) sweetAlert.dismiss();
        sweetAlert = new SweetAlertDialog(this, type);
        sweetAlert.setTitleText(title);
        sweetAlert.setContentText(txt);
        sweetAlert.setCancelable(true);
        sweetAlert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog dlg) {
                dlg.dismiss();
            }
        });
        sweetAlert.show();
    }

    /**
     * Both grids use this adapter, and whether an entry is a weight chip or an amount chip depends
     * on whether its text contains "gr".
     */
    class DenomAdapter extends RecyclerView.Adapter<BeliEmasAct.DenomAdapter.MyHolder> {
        private Context context;
        private String[] denoms;

        DenomAdapter(Context context, String[] denoms) {
            this.context = context;
            this.denoms = denoms;
        }

        class MyHolder extends RecyclerView.ViewHolder {
            public TextView denom;

            public MyHolder(View view) {
                super(view);
                denom = view.findViewById(R.id.txVal);
            }
        }

        @NonNull
        @Override
        public BeliEmasAct.DenomAdapter.MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_denom, parent, false);
            return new BeliEmasAct.DenomAdapter.MyHolder(v);
        }

        @Override
        public void onBindViewHolder(BeliEmasAct.DenomAdapter.MyHolder holder, int position) {
            // Affordability is measured against the main balance plus cashback, recomputed for
            // every bound row.
            float salRp = Float.parseFloat(profile.getSaldoRp());
            float salCb = Float.parseFloat(profile.getSaldoCashback());
            salRp = salRp + salCb;
            
            boolean ena = true;
            
            // indexOf > 0 needs "gr" after at least one character, which holds for every weight
            // entry and for none of the dotted amounts.
            if (denoms[position].indexOf("gr") > 0) {
                float gr = Float.parseFloat(denoms[position].substring(0, denoms[position].length() - 2));
                // A weight chip is disabled when its rupiah price exceeds the combined balance,
                // e.g. 5 grams at 1,000,000 costs 5,000,000.
                float hrg = gr * hrgJual;
                if (hrg > salRp) ena = false;
            } else {
                float curRp = Float.parseFloat(denoms[position].replace(".",""));
                if (curRp > salRp) ena = false;
            }
            holder.denom.setText(denoms[position]);
            // Both touch listeners read this enabled flag to ignore taps on chips the balance
            // cannot cover.
            holder.denom.setEnabled(ena);
        }

        @Override
        public int getItemCount() {
            return denoms.length;
        }
    }
}
