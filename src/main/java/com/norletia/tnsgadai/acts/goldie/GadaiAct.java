/*
 * Lets the user pledge part of their gold balance: it loads one pledge setting from the server,
 * keeps a rupiah amount field and a gram field in step, and sends the pair for a pre-check before
 * opening GadaiNextAct. onCreate builds the toolbar and views, then fires two independent
 * requests: getSeting fills the spinner, the terms text, the taksiran factor and dataGadais, and
 * getCount feeds the history badge. Both text watchers convert through the same price per gram,
 * taksiran times the buy price, capped at the profile's gold balance, and record in convertBy
 * which field the user last typed in. The Next button needs the agree box and a loaded setting,
 * and prepGadai passes the setting, the gram text and the returned refid on to the next screen.
 */
package com.norletia.tnsgadai.acts.goldie;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputEditText;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.DataGadai;
import com.norletia.tnsgadai.others.DataProfile;
import com.norletia.tnsgadai.others.Util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GadaiAct extends AppCompatActivity {
    private final static String TAG = GadaiAct.class.getSimpleName();

    private TextView checkEmasq, checkBeli;
    private TextInputEditText gadaiAmount, gadaiGram;
    private Spinner periode;
    private TextView checkSkb;
    private Button checkNext;
    private CheckBox checkAgree;
    private DataProfile profile;
    /**
     * Set to "gram" or "rupiah" by whichever watcher last ran on a focused field, and sent as
     * convertby so the server knows which value the user typed; starts as "gram".
     */
    private String convertBy = "gram";
    /**
     * Stays 0 until getSeting's answer sets it, so the price per gram used by both watchers is 0
     * before then.
     */
    private double taksiran;
    /**
     * Replaced with an empty list by getSeting and given at most one entry by its answer; the Next
     * button and prepGadai read index 0.
     */
    private List<DataGadai> dataGadais;


    /**
     * Badge view from the history menu item; null until onCreateOptionsMenu has run, and
     * updateCount skips while it is null.
     */
    private TextView ui_hot = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gadai);
        initToolbar();
        initView();
        getSeting();
        getCount();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mnu_seting_topup, menu);
        try {
            // The history item uses a custom action view, so taps on it reach this listener rather
            // than onOptionsItemSelected; a layout of another type lands in the catch and leaves
            // ui_hot null.
            RelativeLayout hotcount = (RelativeLayout) menu.findItem(R.id.ic_history)
                    .getActionView();

            ui_hot = (TextView) hotcount.findViewById(R.id.hotlist_hot);

            hotcount.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(GadaiAct.this, GadaiDataAct.class);
                    startActivity(i);
                }
            });
        } catch (ClassCastException ce) {
            Log.e(TAG, "onCreateOptionsMenu: ", ce);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() != R.id.ic_history) {
            return super.onOptionsItemSelected(item);
        }
        Intent i = new Intent(this, GadaiDataAct.class);
        startActivity(i);
        return true;
    }

    /**
     * Shows the pending count on the badge and hides it at zero; posted to the UI thread so it can
     * be called from any thread. A count that arrives before the menu exists is dropped, as ui_hot
     * is still null.
     */
    public void updateCount(final int counter) {


        if (ui_hot == null) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (counter == 0)
                    ui_hot.setVisibility(View.GONE);
                else {
                    ui_hot.setVisibility(View.VISIBLE);
                    ui_hot.setText(Integer.toString(counter));
                }
            }
        });
    }

    private void initView() {
        profile = AppController.getDataProfile();
        checkEmasq = findViewById(R.id.gadaiEmasq);
        checkEmasq.setText(profile.getSaldoEmas() + " gram");

        checkBeli = findViewById(R.id.gadaiBeliq);
        checkBeli.setText(Util.formatRupiah(AppController.getEmasBuyb()));

        gadaiAmount = findViewById(R.id.gadaiAmount);
        TextWatcher amountChange = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only reacts while this field has focus, so text the gram watcher writes here
                // does not convert back and bounce between the two fields.
                if (gadaiAmount.hasFocus()) {
                    // Detached while this handler rewrites the field's own text; otherwise the
                    // setText below would call this method again.
                    gadaiAmount.removeTextChangedListener(this);
                    convertBy = "rupiah";
                    String hrg = gadaiAmount.getText().toString();
                    double stock = Double.parseDouble(profile.getSaldoEmas());
                    // Price per gram: e.g. taksiran 0.9 and buy price 1,000,000 give 900,000.
                    double hrgBeli = taksiran * AppController.getEmasBuyb();

                    try {
                        if (hrg.length() > 0) {
                            // The field holds the "." grouping of an earlier format: drop it first.
                            Double amt = Double.parseDouble(hrg.replace(".", ""));
                            // With that price, "450.000" becomes 450000 and so 0.5 gram; with a
                            // balance of only 0.3 gram the cap below keeps 0.3 and the total is
                            // rewritten as 270000.
                            double jmlGram = (amt / hrgBeli);

                            if (jmlGram > stock)
                                jmlGram = stock;

                            // The amount is recomputed from the capped grams so the field never
                            // shows more than the balance can cover.
                            double total = jmlGram * hrgBeli;
                            gadaiAmount.setText(Util.formatNumber(total));
                            gadaiGram.setText(formatGram((float) jmlGram));
                        }
                        else
                            gadaiGram.setText(formatGram(0f));
                    } catch (Exception e) {
                    }
                    // setText moves the cursor to the start, so it is put back at the end; the
                    // listener is re-attached after the try so a failed parse of the amount still
                    // restores it.
                    gadaiAmount.setSelection(gadaiAmount.getText().length());
                    gadaiAmount.addTextChangedListener(this);
                }
            }
        };
        gadaiAmount.addTextChangedListener(amountChange);

        gadaiGram = findViewById(R.id.gadaiGram);

        gadaiGram.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same focus guard as the amount watcher: the setText calls made by that watcher
                // do not start a conversion here.
                if (gadaiGram.hasFocus()) {
                    convertBy = "gram";
                    // Stays "0" when the gram text does not parse, e.g. an empty field, and the
                    // finally block then writes "0" into the amount field.
                    String hrg = "0";
                    double stock = Double.parseDouble(profile.getSaldoEmas());
                    double hrgBeli = taksiran * AppController.getEmasBuyb();

                    try {
                        double jmlGram = Double.parseDouble(gadaiGram.getText().toString());
                        // Typing more than the balance replaces the text with the balance itself.
                        if (jmlGram > stock) {
                            gadaiGram.setText(formatGram((float) stock));
                            jmlGram = stock;
                        }

                        double total = jmlGram * hrgBeli;
                        // The first two characters of the formatted rupiah string are cut off so
                        // only the number goes into the amount field.
                        hrg = Util.formatRupiah(total).substring(2);
                    } catch (Exception e) {
                    } finally {
                        // Writing the amount does not run the amount conversion, because the gram
                        // field holds focus.
                        gadaiAmount.setText(hrg);
                    }
                }
            }
        });
        periode = findViewById(R.id.gadaiPeriode);
        checkSkb = findViewById(R.id.gadaiSkb);
        checkSkb.setMovementMethod(new ScrollingMovementMethod());

        checkNext = findViewById(R.id.gadaiLanjut);
        checkAgree = findViewById(R.id.gadaiAgree);
        checkAgree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The button follows the agree box; prepGadai also toggles it around its request.
                checkNext.setEnabled(isChecked);
            }
        });

        checkNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs the single entry getSeting adds; until the settings call has answered
                // the tap does nothing.
                if (dataGadais.isEmpty()) return;
                DataGadai g = dataGadais.get(0);

                JSONObject prm = new JSONObject();
                try {
                    prm.put("setid", g.getId());
                    prm.put("gram", gadaiGram.getText().toString());
                    // The "." grouping is removed so the nominal is sent as plain digits.
                    prm.put("nominal", gadaiAmount.getText().toString().replace(".", ""));
                    prm.put("convertby", convertBy);
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Called from finally, so the request goes out even if a put failed, with
                    // whatever keys were set.
                    prepGadai(prm);
                }
            }
        });
    }
    private String formatGram(Float gram) {
        // Always gives four decimals with a "." decimal mark (1.5 → "1.5000"), whatever the locale.
        return Util.formatGram(gram);
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Gadai Emas");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void getCount() {
        // Fetches the pending pledge count for the badge; a failed request leaves the badge as it
        // was.
        Util.doPost("notif/cntgadai", null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject ob = new JSONObject(response);

                    // A missing status reads as "404", so only an explicit "00" updates the badge.
                    if (ob.optString("status", "404").equalsIgnoreCase("00")) {
                        int cnt = ob.optInt("count", 0);
                        updateCount(cnt);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, TAG);
    }

    private void getSeting() {
        // A fresh empty list here means a tap on Next does nothing until the answer below adds the
        // setting.
        dataGadais = new ArrayList<>();

        JSONObject param = new JSONObject();
        try {
            // Asks for the setting for a 30-day period.
            param.put("durasi", "30");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Util.doPost("categories/get_setgadai", param, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(TAG, "onResponse: " + response );
                try {
                    JSONObject ob = new JSONObject(response);

                    String sts = ob.getString("status");
                    Log.e(TAG, "onResponse: status " + sts );
                    if (sts.equalsIgnoreCase("00")) {
                        JSONObject data = ob.getJSONObject("data");
                        List<String> list = new ArrayList<>();
                        // The spinner gets a single entry built from the returned duration, e.g.
                        // "30 Hari".
                        list.add(data.getString("durasi") + " Hari");
                        ArrayAdapter<String> adapter = new ArrayAdapter<>(GadaiAct.this, android.R.layout.simple_spinner_item, list);
                        periode.setAdapter(adapter);
                        checkSkb.setText(Util.fromHTML(data.getString("skb")));

                        DataGadai g = new DataGadai();
                        g.setId(data.getString("id"));
                        g.setDurasi(data.getString("durasi"));
                        g.setSewaModal(data.getString("sewa_modal"));
                        g.setAdmin(data.getString("admin"));
                        g.setMasaTenggang(data.getString("masa_tenggang"));
                        // Only denda falls back to 0 when absent; the other fields use getString,
                        // so a missing key throws and the setting is not added.
                        g.setDenda(data.optDouble("denda", 0));
                        g.setTaksiran(data.getString("taksiran"));
                        g.setSkb(data.getString("skb"));
                        // Parsed before the add, so a taksiran that is not a number is caught by
                        // the generic catch and leaves both taksiran and dataGadais unset.
                        taksiran = Double.parseDouble(g.getTaksiran());
                        dataGadais.add(g);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, TAG);
    }

    private void prepGadai(final JSONObject prm) {
        // Disabled for the request's lifetime so a second tap cannot send a duplicate pre-check;
        // both the response and the error handler enable it again.
        checkNext.setEnabled(false);
        Util.doPost("gadai/pregadai", prm, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(TAG, "onResponse preGadai: " + response);
                checkNext.setEnabled(true);
                JSONObject ob;

                try {
                    ob = new JSONObject(response);

                    if (ob.getString("status").equalsIgnoreCase("00")) {
                        JSONObject dt = ob.getJSONObject("data");
                        String ref = dt.getString("refid");
                        Intent intent = new Intent(GadaiAct.this, GadaiNextAct.class);
                        intent.putExtra("setting", dataGadais.get(0));
                        // Any "," in the gram text is turned into "." so the next screen receives
                        // a "." decimal mark.
                        intent.putExtra("gram", prm.getString("gram").replace(",","."));
                        intent.putExtra("refid", ref);
                        intent.putExtra("screen", dt.getString("screen"));
                        startActivity(intent);
                        // The form is closed after starting GadaiNextAct, so Back from there does
                        // not return to it.
                        finish();
                    } else {
                        // Any other status shows the server's msg, which is empty when the key is
                        // missing.
                        Util.alertDialog(GadaiAct.this, "Gadai Emas", ob.optString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                checkNext.setEnabled(true);
            }
        }, TAG);
    }
}
