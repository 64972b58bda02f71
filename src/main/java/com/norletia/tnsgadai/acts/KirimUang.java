/*
 * Runs the first step of a money transfer: the user picks a bank from a filterable dropdown and
 * enters an account number, and the server checks the account. On success the bank, the account
 * number and the returned name, reff and ticket move to KirimUangNext while this screen finishes.
 * onCreate loads the bank list from member/get_listbank into banks and a BankAdapter, and the
 * selection is tracked as posBank, an index into banks. One SweetAlertDialog field is replaced for
 * each loader or error dialog, so only one shows at a time. The toolbar menu opens KirimUangHist.
 */
package com.norletia.tnsgadai.acts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.Bank;
import com.norletia.tnsgadai.others.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KirimUang extends AppCompatActivity {
    private static final String TAG = KirimUang.class.getSimpleName();
    private BottomSheetBehavior sheetBehavior;
    private TextInputEditText txNorek;
    private AutoCompleteTextView txBank;
    private SweetAlertDialog sweetAlert;
    private MaterialButton btnSave;
    private TextInputLayout lyNorek;

    /**
     * Full list from the last bank load, in server order; posBank indexes it and never the
     * adapter's filtered list.
     */
    private List<Bank> banks;
    /**
     * -1 means no bank is chosen. A list click sets it, and the save button checks it against the
     * field's current text before use.
     */
    private int posBank     = -1;
    private String refId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kirim_uang);

        // A first dialog exists so isShowing and dismiss can be called on sweetAlert before any
        // dialog has been shown.
        sweetAlert  = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
        
        initToolbar();
        initView();
        getBank();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mnu_history, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The history item opens KirimUangHist on top of this screen; other items go to the
        // default handling.
        if (item.getItemId() == R.id.ic_history) {
            Intent i = new Intent(this, KirimUangHist.class);
            startActivity(i);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        View bottomSheet = findViewById(R.id.sheetNext);
        sheetBehavior = BottomSheetBehavior.from(bottomSheet);
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        TextInputLayout layout = findViewById(R.id.layBank);

        txBank  = findViewById(R.id.txBank);
        txBank.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                // pos is a position in the adapter's filtered list, so the chosen name is looked
                // up in banks, ignoring case. Example: a filter may show a bank at pos 0 that sits
                // at index 5 in banks; posBank becomes 5. With duplicate names the first match
                // wins, and no match leaves -1.
                posBank = -1;
                for(int i=0;i<banks.size();i++) {
                    if(banks.get(i).getNama().equalsIgnoreCase(txBank.getText().toString())) {
                        String logo = banks.get(i).getIcon();
                        posBank = i;
                        break;
                    }
                }
            }
        });
        txNorek = findViewById(R.id.txRekno);
        txNorek.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Editing clears a server error shown under the field. lyNorek is assigned below,
                // before the user can type, so it is set when this runs.
                if(lyNorek.getError()!=null) lyNorek.setError(null);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        lyNorek     = findViewById(R.id.lyNorek);

        btnSave = findViewById(R.id.btnNext);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String norek = txNorek.getText().toString().trim();
                // No bank picked from the list yet, or the field edited since the pick
                Bank b = (posBank >= 0 && posBank < banks.size()
                        && banks.get(posBank).getNama().equalsIgnoreCase(txBank.getText().toString())) ? banks.get(posBank) : null;

                // The number is checked first: 123456, six characters after trimming, is refused
                // even with a bank chosen, while 1234567 passes to the bank check.
                if (norek.length()<7) Toast.makeText(KirimUang.this, "Periksa kembali isian no rekening", Toast.LENGTH_SHORT).show();
                else if (b==null) Toast.makeText(KirimUang.this, "Pilih bank dari list yang tersedia", Toast.LENGTH_SHORT).show();
                else {
                    // bank_id comes from the matched Bank; the request is sent from finally even
                    // if building the JSON fails.
                    JSONObject prm = new JSONObject();
                    try {
                        prm.put("bank_id", b.getId());
                        prm.put("bank_accno", norek);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        cekAccount(prm);
                    }
                }
            }
        });
    }

    /**
     * Shows the loader, clears the field error, and posts bank_id and bank_accno. On status 00 the
     * reply must hold nama, reff and ticket; on any other status msg becomes the field error. A
     * missing key or an unparsable reply shows an error dialog instead.
     */
    private void cekAccount(JSONObject prm) {
        loaderDialog();
        lyNorek.setError(null);
        
        Util.doPost("moneye/account_check", prm, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(TAG, "onResponse: "+response);   
                // The loader is dismissed first, so a field error or the next screen is not left
                // behind it.
                sweetAlert.dismiss();
                try {
                    JSONObject js  = new JSONObject(response);
                    String sts = js.getString("status");
                    String msg = js.getString("msg");
                    
                    if (sts.equalsIgnoreCase("00")) {
                        String nama = js.getString("nama");
                        String reff = js.getString("reff");
                        String tick = js.getString("ticket");

                        // The loader cannot be cancelled, so posBank cannot change while the
                        // request runs and still names the bank checked on click.
                        Bank bank = banks.get(posBank);

                        Intent intent = new Intent(KirimUang.this, KirimUangNext.class);
                        intent.putExtra("bank", bank);
                        // The account number is read back from the request JSON, which holds the
                        // trimmed value that was checked.
                        intent.putExtra("accno", prm.getString("bank_accno"));
                        intent.putExtra("accnm", nama);
                        intent.putExtra("reff", reff);
                        intent.putExtra("ticket", tick);
                        startActivity(intent);
                        // finish removes this screen, so back from KirimUangNext does not return
                        // to the form.
                        finish();
                    }
                    else {
                        lyNorek.setError(msg);
                    }

                } catch (JSONException e) {
                    errorDialog("Error", e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // defaultDialog dismisses the loader before showing the error, so no explicit
                // dismiss is needed here.
                errorDialog("Network Error", AppController.networkError(error));
            }
        }, TAG);
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void getBank() {
        loaderDialog();
        
        // A fresh list each load. The adapter displays and filters a copy of it.
        banks   = new ArrayList<>();
        
        Util.doPost("member/get_listbank", null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(TAG, "onResponse: getBank "+response);
                sweetAlert.dismiss();   
                
                try {
                    JSONObject ob = new JSONObject(response);
                    String sts  = ob.getString("status");
                    // For any other status the loader closes, banks stays empty and no adapter is
                    // set, so no bank can pass the save check.
                    if (sts.equalsIgnoreCase("00")) {
                        JSONArray arr   = ob.getJSONArray("data");
                        // Logo paths are joined to the url base when one is sent: base b/ and logo
                        // x.png give the icon b/x.png. Without a url every icon is left empty.
                        String url = ob.has("url") ? ob.getString("url") : "";

                        String[] strAdapter = new String[arr.length()];

                        for (int i=0; i<arr .length(); i++) {
                            JSONObject dt  = arr.getJSONObject(i);

                            Bank b  = new Bank();
                            b.setId(dt.getString("id"));
                            b.setKode(dt.getString("kodebank"));
                            b.setNama(dt.getString("nama"));
                            b.setAdmin(dt.getString("admin"));
                            b.setIcon(url.length()>0 ? url+dt.getString("logo") : "");
                            banks.add(b);
                            
                            strAdapter[i] = b.getNama();
                        }

                        // The adapter keeps its own full copy in allBanks. Filtering rewrites only
                        // the adapter's list, so posBank keeps pointing into the full banks list.
                        BankAdapter adapter = new BankAdapter(KirimUang.this, new ArrayList<>(banks));
                        txBank.setAdapter(adapter);
                    }
                } catch (JSONException e) {
                    // A reply that is not JSON or lacks a field stops the loop there; banks keeps
                    // the banks added so far, but no adapter is set.
                    e.printStackTrace();
                    errorDialog("Error", e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The loader gives way to the error. The bank list stays empty, so no selection
                // can pass the check.
                sweetAlert.dismiss();
                errorDialog("Network Error", AppController.networkError(error));
            }
        }, TAG);
    }

    /**
     * The loader uses the progress type, which defaultDialog makes non-cancelable, so back or an
     * outside tap cannot close it while a request runs.
     */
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
     * Dismisses any dialog that is showing, then builds a new one of the given type, so at most
     * one shows. Only the progress type is non-cancelable, and the confirm button just closes the
     * dialog.
     */
    private void defaultDialog(String title, String text, int alertType) {
        if(sweetAlert.isShowing()) sweetAlert.dismiss();
        
        sweetAlert  = new SweetAlertDialog(this, alertType);
        sweetAlert.setTitleText(title);
        sweetAlert.setContentText(text);
        sweetAlert.setCancelable((alertType == SweetAlertDialog.PROGRESS_TYPE) ? false: true);
        sweetAlert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog dlg) {
                dlg.dismiss();
            }
        });
        sweetAlert.show();
    }

    /**
     * Shows each bank as logo and name and filters by name, ignoring case. allBanks holds the
     * unfiltered list for every pass, while the list given to super holds what is displayed and
     * gets rewritten.
     */
    class BankAdapter extends ArrayAdapter<Bank> {
        private List<Bank> allBanks, filterBanks;

        @Override
        public Filter getFilter() {
            // Returning this filter makes AutoCompleteTextView run it on typed text in place of
            // ArrayAdapter's default filter.
            return placeFilter;
        }

        public BankAdapter(Context context, List<Bank> bankQList) {
            super(context, 0, bankQList);
            // Copied before any filtering, because publishResults clears the list passed to super
            // and would otherwise leave nothing to filter next time.
            allBanks = new ArrayList<>(bankQList);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.row_list_bank, parent, false);
            }

            ImageView placeImage   = (ImageView) convertView.findViewById(R.id.bankLogo);
            TextView placeLabel = (TextView) convertView.findViewById(R.id.bankName);

            Bank bank = getItem(position);
            if (bank != null) {
                placeLabel.setText(bank.getNama());
                // Glide loads the logo from the bank's icon URL; DiskCacheStrategy.ALL stores both
                // the fetched and the decoded image on disk for later rows.
                Glide.with(convertView).load(bank.getIcon()).diskCacheStrategy(DiskCacheStrategy.ALL).into(placeImage);
            }
            return convertView;

        }

        private Filter placeFilter = new Filter() {
            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                filterBanks = new ArrayList<>();
                if (constraint == null || constraint.length() == 0) {
                    filterBanks.addAll(allBanks);
                } else {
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
                // clear and addAll act on the list passed to super, a copy of banks, so its indexes
                // follow the filtered result.
                clear();
                addAll((List) results.values);
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // A pick writes the bank name into the field, and the item click and the save
                // check match that text against banks.
                return ((Bank) resultValue).getNama();
            }
        };
    }
}
