/*
 * Runs a bill-payment inquiry screen for one category passed in the intent under "item". For
 * categories whose action is "ppob", getProduk first fetches that category's products into an
 * autocomplete field. The check button then posts the customer number, with a mapcode, through
 * doInquiry. The mapcode comes from the picked product while the field still holds its name, and
 * from the category otherwise; currentPos is the shared state that carries the pick from the
 * autocomplete to both steps. A "00" reply opens PpobPayAct, any other status shows its message
 * under the number field, and a single SweetAlertDialog field is replaced each time a progress or
 * error dialog is shown.
 */
package com.norletia.tnsgadai.acts.ppob;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.DataCategory;
import com.norletia.tnsgadai.others.DataProduk;
import com.norletia.tnsgadai.others.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PpobInqAct extends AppCompatActivity {
    private static final String TAG = PpobInqAct.class.getSimpleName();
    /**
     * Category read from the intent; its title, action, cid, mapcode and tipe drive the toolbar,
     * the product load, the row layout, the fallback mapcode and the keyboard type.
     */
    private DataCategory item;
    private TextInputLayout lblProduk,lbNopel;
    private Button btnCek;
    private TextInputEditText txNopel;
    private AutoCompleteTextView txProduk;
    private SweetAlertDialog sweetAlert;
    /**
     * Index into produks of the picked product, or -1 when nothing is picked or the field text was
     * edited away from the pick.
     */
    private int currentPos=-1;
    /**
     * Stays null until a product reply with status "00" arrives, and is replaced whole by each
     * such reply.
     */
    private List<DataProduk> produks;

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The navigation icon only closes this screen.
        toolbar.setTitle(item.getTitel());
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ppob_inq);
        item = (DataCategory) getIntent().getSerializableExtra("item");
        initToolbar();
        initView();
        // Only the "ppob" action shows the product field and loads products; other categories go
        // straight to number entry and always inquire with the category mapcode.
        if (item.getAction() != null) {
            if (item.getAction().equalsIgnoreCase("ppob")){
                lblProduk.setVisibility(View.VISIBLE);
                // The numeric category id is turned into a string for the katid parameter.
                getProduk(""+item.getCid());
            }
        }
    }

    private void initView(){
        // Created here so that defaultDialog's isShowing check has an object to test before the
        // first real dialog replaces it.
        sweetAlert = new SweetAlertDialog(this,SweetAlertDialog.WARNING_TYPE);
        lbNopel = findViewById(R.id.lblNohp);
        lblProduk = findViewById(R.id.lblProduk);
        btnCek = findViewById(R.id.btnCek);
        btnCek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nopel = txNopel.getText().toString().trim();
                // Four characters or fewer are ignored without any request or error message.
                if (nopel.length() > 4){
                    JSONObject prm = new JSONObject();
                    try {
                        String mapcode;
                        // a pick whose name was edited since no longer counts
                        if (currentPos>=0 && !produks.get(currentPos).getKode().equalsIgnoreCase(txProduk.getText().toString())) currentPos = -1;
                        // Example: picking "Token 20K" sets currentPos to its index, but editing
                        // the field to "Token 2" before pressing the button falls back to the
                        // category mapcode.
                        if (currentPos>=0){
                            mapcode = produks.get(currentPos).getMapcode();
                        }else {
                            mapcode = item.getMapcode();
                        }
                        prm.put("mapcode",mapcode);
                        prm.put("msisdn",nopel);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }finally {
                        // Being in finally, the request goes out even if a put throws, carrying
                        // whatever fields were already set.
                        doInquiry(prm);
                    }
                }
            }
        });

        txProduk = findViewById(R.id.txProduk);
        txProduk.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position refers to the filtered list, so the product is found again in
                // produks by comparing names with the field text that convertResultToString filled
                // in. With duplicate names, the first case-insensitive match wins.
                currentPos = -1;
                for (int x=0;x<produks.size();x++){
                    if (produks.get(x).getKode().equalsIgnoreCase(txProduk.getText().toString())){
                        currentPos = x;
                        break;
                    }
                }
            }
        });
        txNopel = findViewById(R.id.txtNopel);
        if (item != null){
            // The keyboard type depends on the category's tipe: "numerik" (or none, as the home
            // grid's items have) gives a number pad, anything else gives text.
            if (item.getTipe() == null || item.getTipe().equalsIgnoreCase("numerik")){
                txNopel.setInputType(InputType.TYPE_CLASS_NUMBER);
            }else{
                txNopel.setInputType(InputType.TYPE_CLASS_TEXT);
            }
        }
        txNopel.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit to the number clears the message left by a failed inquiry.
                if (lbNopel.getError() != null){
                    lbNopel.setError(null);
                }
            }
        });
        txNopel.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

            }
        });
    }

    /**
     * Posts the category id as katid. On status "00" it rebuilds produks from data.rows and
     * attaches a new adapter. Other statuses, parse failures and network errors leave the earlier
     * list and adapter in place.
     */
    private void getProduk(String id) {
        JSONObject prm = new JSONObject();
        try {
            prm.put("katid",id);
        } catch (JSONException e) {
            e.printStackTrace();
        }finally {
            Util.doPost("categories/getProduk", prm, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.e(TAG, "onResponse: " + response);
                    try {
                        JSONObject ob = new JSONObject(response);
                        if (ob.getString("status").equalsIgnoreCase("00")) {
                            produks = new ArrayList<>();
                            JSONObject data = ob.getJSONObject("data");
                            String url = data.getString("url");
                            JSONArray rows = data.getJSONArray("rows");
                            for (int i = 0; i < rows.length(); i++) {
                                JSONObject row = rows.getJSONObject(i);
                                DataProduk dk = new DataProduk();
                                // keterangan fills both kode and judul, so the name that is shown,
                                // filtered on and matched in onItemClick is one and the same
                                // string.
                                dk.setKode(row.getString("keterangan"));
                                // The icon address is the reply's base url joined to the row's
                                // icon path.
                                dk.setIcon(url + row.getString("icon"));
                                dk.setMapcode(row.getString("mapcode"));
                                dk.setJudul(row.getString("keterangan"));
                                // A missing harga or cashback becomes 0, and a missing ada becomes
                                // 1.
                                dk.setHarga(row.optDouble("harga",0));
                                dk.setCashback(row.optDouble("cashback",0));
                                dk.setStatus(row.optInt("ada",1));
                                produks.add(dk);
                            }
                            ProductAdapter adapter = new ProductAdapter(PpobInqAct.this, produks);
                            txProduk.setAdapter(adapter);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            },TAG);
        }
    }



    /**
     * Shows the progress dialog, then posts the params to the inquiry endpoint. A "00" reply opens
     * the pay screen with the product, the number and the raw reply. Any other status shows msg as
     * the number field's error. A network error replaces the progress dialog with an error dialog.
     */
    private void doInquiry(JSONObject prm) {
        loaderDialog();
        lbNopel.setError(null);
        Util.doPost("transaction/ppob_inq", prm, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(TAG, "onResponse: " + response);
                // The progress dialog closes before parsing, so it also goes away when the reply
                // is malformed.
                sweetAlert.dismiss();
                try {
                    JSONObject ob = new JSONObject(response);
                    String msg = ob.getString("msg");
                    if (ob.getString("status").equalsIgnoreCase("00")) {
                        Intent intent = new Intent(PpobInqAct.this, PpobPayAct.class);
                        // With no pick, a bare product titled with the category title is sent;
                        // with a pick, the full product from produks replaces it.
                        DataProduk dk = new DataProduk();
                        dk.setJudul(item.getTitel());
                        if (currentPos>=0){
                            dk = produks.get(currentPos);
                        }
                        intent.putExtra("item",dk);
                        // The number is read back from the posted params rather than the field, so
                        // the pay screen gets exactly what was inquired.
                        intent.putExtra("msisdn", prm.getString("msisdn"));
                        intent.putExtra("result",response);
                        startActivity(intent);
                    } else {
                        lbNopel.setError(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                errorDialog("System Error", AppController.networkError(error));
            }
        },TAG);
    }

    private void loaderDialog(){
        defaultDialog("Processing...",null,SweetAlertDialog.PROGRESS_TYPE);
    }

    private void succedDialog(String title,String text){
        defaultDialog(title,text,SweetAlertDialog.SUCCESS_TYPE);
    }

    private void errorDialog(String title,String text){
        defaultDialog(title,text,SweetAlertDialog.ERROR_TYPE);
    }

    /**
     * Closes any dialog still showing and builds a new one of the given type in the same field.
     * Its confirm button only dismisses it.
     */
    private void defaultDialog(String title,String text,int tipe){
        if (sweetAlert.isShowing()){
            sweetAlert.dismiss();
        }

        sweetAlert = new SweetAlertDialog(this, tipe);
        sweetAlert.setTitleText(title);
        sweetAlert.setContentText(text);
        sweetAlert.setCancelable(true);
        sweetAlert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
            }
        });
        sweetAlert.show();
    }

    /**
     * Autocomplete adapter that keeps the unfiltered products in allBanks and swaps its displayed
     * contents after each filter run.
     */
    class ProductAdapter extends ArrayAdapter<DataProduk> {
        private List<DataProduk> allBanks;
        private List<DataProduk> filterBanks;

        public ProductAdapter(Context context, List<DataProduk> places) {
            // The adapter filters its own copy, so produks keeps every product for the lookups.
            super(context, 0, new ArrayList<>(places));
            allBanks = new ArrayList<>(places);
        }

        @Override
        public Filter getFilter() {
            return placeFilter;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // The layout is chosen only when a row is first inflated; recycled rows stay
                // consistent because cid is fixed for the whole screen.
                int resource = R.layout.row_list_bank;
                // category 50101 shows token rows with price and cashback
                if (item.getCid() == 50101){
                    resource = R.layout.row_token;
                }
                convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
            }

            ImageView placeImage = convertView.findViewById(R.id.bankLogo);
            TextView placeLabel = convertView.findViewById(R.id.bankName);

            DataProduk bank = getItem(position);
            if (bank != null ) {

                // Only the row_token layout has the price and cashback views, so they are looked
                // up only for category 50101.
                if (item.getCid() == 50101){
                    TextView lblHrg = convertView.findViewById(R.id.bankPrice);
                    TextView lblCb = convertView.findViewById(R.id.bankCashback);
                    lblHrg.setText("Harga "+ Util.formatRupiah(bank.getHarga()));
                    lblCb.setText("Cashback "+Util.formatRupiah(bank.getCashback()));
                }
                placeLabel.setText(bank.getKode());
                // Icons are loaded asynchronously, and DiskCacheStrategy.ALL keeps both the
                // original and the resized image on disk.
                Glide.with(convertView).load(bank.getIcon())
                        .diskCacheStrategy(DiskCacheStrategy.ALL).into(placeImage);
            }
            return convertView;
        }

        private Filter placeFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                filterBanks = new ArrayList<>();
                if (constraint == null || constraint.length() == 0) {
                    filterBanks.addAll(allBanks);
                } else {
                    String filterPattern = constraint.toString().toLowerCase().trim();
                    for (DataProduk place : allBanks) {
                        if (place.getKode().toLowerCase().contains(filterPattern)) {
                            filterBanks.add(place);
                        }
                    }
                }
                results.values = filterBanks;
                results.count = filterBanks.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Runs on the main thread and replaces the adapter's shown items with the filter
                // result before refreshing the list.
                clear();
                addAll((List) results.values);
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // This string is written into the field when a suggestion is picked, and
                // onItemClick relies on it being the kode.
                return ((DataProduk) resultValue).getKode();
            }
        };
    }
}
