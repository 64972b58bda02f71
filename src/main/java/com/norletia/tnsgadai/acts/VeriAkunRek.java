/*
 * Lets the user choose a bank from a list fetched from the server, enter an account number and
 * owner name, and submit them after confirming. onCreate calls getBank, which fills banks and puts
 * a BankAdapter on the autocomplete field for filtered suggestions. The save button posts the
 * three field texts through doVerifyRek. Both requests report through sweetAlert, which
 * defaultDialog replaces with a new dialog each time, so any listener must be attached after the
 * dialog it belongs to has been shown.
 */
package com.norletia.tnsgadai.acts;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.Bank;
import com.norletia.tnsgadai.others.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VeriAkunRek extends AppCompatActivity {

    private static final String TAG = VeriAkunRek.class.getSimpleName();

    private TextInputEditText txNorek, txNama;
    private MaterialButton btnSave;

    private AutoCompleteTextView txBank;
    /**
     * Built by getBank and passed to BankAdapter, which also uses this same list as its own
     * storage.
     */
    private List<Bank> banks;

    private SweetAlertDialog sweetAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_veri_akun_rek);
        initToolbar();
        initView();
        getBank();
    }

    private void initView() {
        // Only a starting value; getBank replaces it with a new list before filling it.
        banks = new ArrayList<>();
        sweetAlert = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
        txBank = (AutoCompleteTextView) findViewById(R.id.rekBank);
        txNorek = (TextInputEditText) findViewById(R.id.rekNomer);
        txNama = (TextInputEditText) findViewById(R.id.rekNama);
        btnSave = (MaterialButton) findViewById(R.id.rekSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fields are not checked before the confirm dialog, so empty fields are sent
                // as empty strings.
                new MaterialAlertDialogBuilder(VeriAkunRek.this)
                        .setTitle("Kirim Data?")
                        .setMessage("Pastikan data rekening bank yang anda masukkan sudah sesuai.")
                        .setPositiveButton("Ya", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                JSONObject prm = new JSONObject();
                                try {
                                    // The field text goes as typed. After a pick it is the bank
                                    // name, through convertResultToString, but free text that
                                    // matches no bank is sent too.
                                    prm.put("bank", txBank.getText().toString());
                                    prm.put("owner", txNama.getText().toString());
                                    prm.put("norek", txNorek.getText().toString());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } finally {
                                    doVerifyRek(prm);
                                }
                            }
                        }).setNegativeButton("Tidak", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // nothing
                    }
                }).show();
            }
        });
    }

    /**
     * Posts the account data to member/setbank behind a progress dialog that cannot be cancelled.
     * Status "00" reloads the profile before the success dialog is shown.
     */
    private void doVerifyRek(JSONObject prm){
        loaderDialog();
        Util.doPost("member/setbank", prm, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(TAG, "onResponse setbank: " + response);
                try {
                    JSONObject ob = new JSONObject(response);
                    // A missing status falls back to "99", which counts as failure. A missing msg
                    // shows the raw response instead.
                    String sts = ob.optString("status", "99");
                    String msg = ob.optString("msg", response);
                    if (sts.equalsIgnoreCase("00")){
                        AppController.reloadProfile();
                        succedDialog("Set Akun Bank", msg);
                    } else {
                        errorDialog("Set Akun Bank", msg);
                    }
                    // The finish listener is attached after either dialog, so the screen closes on
                    // dismissal after both success and server-reported failure. A network error or
                    // an unreadable reply keeps the screen open.
                    sweetAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            finish();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    errorDialog("Set Akun Bank", "Parse Error");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                errorDialog("NetError", AppController.networkError(error));
            }
        }, TAG);
    }

    private void initToolbar() {
        // Toolbar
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
     * Asks member/get_listbank for the bank list with no parameters and keeps the progress dialog
     * up until the reply arrives.
     */
    private void getBank(){
        loaderDialog();
        banks = new ArrayList<>();
        Util.doPost("member/get_listbank", null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(TAG, "onResponse: getBank " + response);
                // The loader is dismissed before parsing, so it closes on every reply, including
                // replies that fail to parse.
                sweetAlert.dismiss();
                try {
                    JSONObject ob = new JSONObject(response);
                    // getString throws when status is absent, and the catch below only logs it.
                    // Any status other than "00" also leaves the field with no suggestions and
                    // shows no message.
                    if (ob.getString("status").equalsIgnoreCase("00")){
                        JSONArray arr = ob.getJSONArray("data");
                        String url;
                        // The url value is an optional prefix for each logo name.
                        if (ob.has("url")){
                            url = ob.getString("url");
                        } else {
                            url = "";
                        }

                        String[] strAdapter = new String[arr.length()];
                        for (int i=0; i<arr.length(); i++){
                            JSONObject dt = arr.getJSONObject(i);
                            Bank b = new Bank();
                            b.setId(dt.getString("id"));
                            b.setKode(dt.getString("kodebank"));
                            b.setNama(dt.getString("nama"));
                            b.setAdmin(dt.getString("admin"));
                            // With a url, the icon is the url plus the logo, for example "base/"
                            // and "x.png" give "base/x.png". Without one, the icon is an empty
                            // string.
                            b.setIcon(url.length() > 0 ? url + dt.getString("logo") : "");
                            banks.add(b);
                            strAdapter[i] = b.getNama();
                        }
                        // The adapter is created only after the loop, because its constructor
                        // copies the list as it stands at that moment.
                        BankAdapter adapter = new BankAdapter(VeriAkunRek.this, banks);
                        txBank.setAdapter(adapter);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network error the loader is closed with no message, and the bank field
                // stays without suggestions.
                sweetAlert.dismiss();
            }
        }, TAG);
    }

    private void loaderDialog(){
        defaultDialog("Processing...", null, SweetAlertDialog.PROGRESS_TYPE);
    }
    private void succedDialog(String title, String msg){
        defaultDialog(title, msg, SweetAlertDialog.SUCCESS_TYPE);
    }
    private void errorDialog(String title, String msg){
        defaultDialog(title, msg, SweetAlertDialog.ERROR_TYPE);
    }
    private void defaultDialog(String title, String text, int stype){
        if (sweetAlert.isShowing()) sweetAlert.dismiss();
        sweetAlert = new SweetAlertDialog(this, stype);
        sweetAlert.setTitleText(title);
        sweetAlert.setContentText(text);
        // The progress dialog cannot be dismissed by the user. Result dialogs can be.
        sweetAlert.setCancelable(stype != SweetAlertDialog.PROGRESS_TYPE);
        sweetAlert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
            }
        });
        sweetAlert.show();
    }

    /**
     * Shows each bank as a row with its logo and name, and filters the suggestions by name as the
     * user types.
     */
    class BankAdapter extends ArrayAdapter<Bank>{

        private List<Bank> allBanks;
        private List<Bank> filterBanks;

        public BankAdapter(@NonNull Context context, @NonNull List<Bank> bankQList) {
            // super keeps bankQList itself as the adapter's storage, so clear() in publishResults
            // empties the caller's list. allBanks is a separate copy that keeps the full set for
            // later filtering. Resource 0 is passed because getView inflates its own row layout.
            super(context, 0, bankQList);
            allBanks = new ArrayList<>(bankQList);
        }

        @Override
        public Filter getFilter() {
            return placeFilter;
        }

        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // A recycled row is reused as is. Only a new row is inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_list_bank, parent, false);
            }

            ImageView placeImage = (ImageView) convertView.findViewById(R.id.bankLogo);
            TextView placeLabel = (TextView) convertView.findViewById(R.id.bankName);
            Bank bank = getItem(position);

            if (bank != null) {
                placeLabel.setText(bank.getNama());
                // Glide loads the logo into the row, and DiskCacheStrategy.ALL caches both the
                // source and the resized image on disk.
                Glide.with(convertView).load(bank.getIcon())
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(placeImage);

            }

            return convertView;
        }

        /**
         * Filter runs performFiltering on a worker thread and publishResults on the UI thread.
         */
        private Filter placeFilter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                filterBanks = new ArrayList<>();
                // An empty or null constraint restores the whole list.
                if (constraint == null || constraint.length() == 0) {
                    filterBanks.addAll(allBanks);
                } else {
                    // The match is a case-insensitive substring on the trimmed input. Typing " Ra
                    // " matches any name that contains "ra" anywhere.
                    String filterPattern = constraint.toString().toLowerCase().trim();
                    for (Bank bank : allBanks) {
                        if (bank.getNama().toLowerCase().contains(filterPattern)) {
                            filterBanks.add(bank);
                        }
                    }
                }
                results.values = filterBanks;
                results.count = filterBanks.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Replaces the adapter's contents with the filtered list, which also empties and
                // refills banks.
                clear();
                addAll((List) results.values);
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Puts the picked bank's name into the field, and that name is what the save
                // button sends as "bank".
                return ((Bank) resultValue).getNama();
            }
        };
    }

}
