/*
 * Shows the user's deposit history in a list and offers a bottom sheet for starting a top-up. When
 * the view is created, the code builds the sheet, asks the server for the bank list and the first
 * page of deposits through Util.doPost callbacks, and shows the balance held by AppController.
 * Bank entries parsed from the banks response fill listBank, tagged "trf" or "va", and that tag
 * later filters the bank popup once a deposit type is picked. Deposit rows are appended to
 * dataDep, the list shared with DepAdapter, which colours each amount by its status.
 */
package com.norletia.tnsgadai.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.textfield.TextInputEditText;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.DataBankQ;
import com.norletia.tnsgadai.others.DataDeposit;
import com.norletia.tnsgadai.others.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DepFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private static final String TAG = DepFragment.class.getSimpleName();
    /**
     * Copied from the arguments bundle in onCreate; both stay null when the fragment is built with
     * the empty constructor.
     */
    private String mParam1;
    private String mParam2;
    private AutoCompleteTextView depTipe, depBank;
    private PopupMenu popup;
    private BottomSheetDialog sheetDialog;
    /**
     * Filled only by the getBanks response and read by the bank popup and findBank, so the popup
     * has no entries until that response has been parsed.
     */
    private List<DataBankQ> listBank;
    private RecyclerView recDep;
    private DepAdapter depAdapter;
    private List<DataDeposit> dataDep;

    public DepFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment DepFragment.
     */
    public static DepFragment newInstance(String param1, String param2) {
        // Storing the strings in the arguments bundle lets them survive the fragment being
        // recreated; onCreate reads them back under the same keys.
        DepFragment fragment = new DepFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view  = inflater.inflate(R.layout.fragment_dep, container, false);

        // The sheet must exist before the button listener is attached, because a click calls
        // sheetDialog.show().
        initSheet();
        Button btnDep = view.findViewById(R.id.btnDep);
        btnDep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sheetDialog.show();
            }
        });
        // Both lists are created before the requests and the adapter, since the response callbacks
        // append to them and the adapter keeps a reference to dataDep rather than a copy.
        listBank = new ArrayList<>();
        dataDep = new ArrayList<>();
        getBanks();
        // recDep is assigned here, before the deposit request, so the response handler can call
        // setAdapter on it.
        setupRecview(view);
        getDeposit(1);
        textSaldo = view.findViewById(R.id.infoSaldo);
        // The balance is read once, when the view is created.
        textSaldo.setText(AppController.getInstance().getBalance());
        return view;
    }
    /**
     * Assigned in onCreateView from the infoSaldo view.
     */
    TextView textSaldo;

    private void setupRecview(View view){
        // The adapter wraps the same dataDep list, which is still empty here, so this notify has
        // no rows to redraw.
        depAdapter = new DepAdapter(getActivity(), dataDep);
        depAdapter.notifyDataSetChanged();
        recDep = view.findViewById(R.id.rvListdep);
        // A span count of 1 gives a single column, so rows stack like a vertical list.
        RecyclerView.LayoutManager manager = new GridLayoutManager(getActivity(), 1);
        recDep.setLayoutManager(manager);
        recDep.setAdapter(depAdapter);
    }

    /**
     * Sends the page number as "page" and appends parsed rows to dataDep rather than replacing it,
     * so a later call for page 2 adds its rows after those of page 1.
     */
    private void getDeposit(int page) {
        JSONObject prm = new JSONObject();
        try {
            prm.put("page", page);
        } catch (JSONException e) {
        } finally {
            // The request is sent from finally, so it goes out even if building the parameters
            // fails.
            Util.doPost("deposit/list_dep", prm, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.e(TAG, "onResponse: " + response);
                    try {
                        JSONObject json = new JSONObject(response);
                        // If "status" is missing, the default "99" fails the "00" check and no
                        // rows are added.
                        String sts = "99";
                        if(json.has("status")){
                            sts = json.getString("status");
                        }
                        if(sts.equalsIgnoreCase("00")){
                            JSONArray data = json.getJSONArray("data");
                            for(int i=0; i< data.length(); i++){
                                // Each entry is a positional array: index 0 id, 1 date, 2 bank, 3
                                // amount, 4 status. The status must arrive as a JSON integer for
                                // the (int) cast to succeed.
                                JSONArray dat = data.getJSONArray(i);
                                DataDeposit dep = new DataDeposit();
                                dep.setId(dat.get(0).toString());
                                dep.setTgl(dat.get(1).toString());
                                dep.setBank(dat.get(2).toString());
                                dep.setJumlah(dat.get(3).toString());
                                dep.setStatus((int) dat.get(4));
                                dataDep.add(dep);
                            }
                            // A fresh adapter over the same list is attached, and the view scrolls
                            // to the last index, for example position 4 when five rows are
                            // present.
                            depAdapter = new DepAdapter(getActivity(), dataDep);
                            recDep.setAdapter(depAdapter);
                            recDep.scrollToPosition(dataDep.size() -1);
                            Log.e(TAG, "Notify"+dataDep.size());
                        }
                    } catch (JSONException e) {
                        // On a parse error, rows added before the failing entry stay in dataDep.
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }, TAG);
        }
    }

    private void initSheet(){
        // The sheet is built once per view creation and stays hidden until the deposit button
        // shows it.
        sheetDialog = new BottomSheetDialog(getActivity());
        sheetDialog.setContentView(R.layout.dep_topup);
        sheetDialog.hide();
        // Both fields come from the dep_topup layout and must be found there, because initDeptipe
        // and initDepbank attach listeners to them.
        depTipe = sheetDialog.findViewById(R.id.depTipe);
        depBank = sheetDialog.findViewById(R.id.depBank);
        // Must run after depTipe is assigned, since it sets a listener on that field.
        initDeptipe();
        TextInputEditText depAmount = sheetDialog.findViewById(R.id.depAmount);
        Button depProses = sheetDialog.findViewById(R.id.depProses);
        depProses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three values are read at click time, so they reflect the latest selections
                // in the sheet.
                String amount = depAmount.getText().toString();
                String tipe = depTipe.getText().toString();
                String bank =  depBank.getText().toString();
            }
        });
    }

    private void initDeptipe(){
        depTipe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup is inflated from the menu resource on each click and anchored to the
                // type field.
                PopupMenu popupMenu = new PopupMenu(getActivity(), depTipe);
                popupMenu.getMenuInflater().inflate(R.menu.mnu_topup_type, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        Log.e(TAG, "ItemID: "+ item.getItemId());
                        // Each type choice replaces the bank field's click listener, so the bank
                        // popup always follows the most recently chosen type.
                        initDepbank(item.getItemId());
                        depTipe.setText(item.getTitle());
                        // Clearing the bank stops a code chosen under the other type from staying
                        // in the field.
                        depBank.setText(null);
                        return true;
                    }
                });
                popupMenu.show();
            }
        });
    }

    private void initDepbank(int itemId) {
        depBank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Transfer is the default; only the depMenuva item switches to virtual account, so
                // any other menu item lists "trf" banks.
                String tipe="trf";
                PopupMenu pops = new PopupMenu(getActivity(), depBank);
                if(itemId == R.id.depMenuva){
                    tipe="va";
                }
                for(DataBankQ bnk : listBank){
                    // The type match ignores case, and each matching bank adds one menu item
                    // titled with its kodebank.
                    if(bnk.getTipe().equalsIgnoreCase(tipe)){
                        pops.getMenu().add(bnk.getKodebank());
                    }
                }
                pops.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The chosen bank code becomes the field text, which findBank can map back
                        // to its DataBankQ.
                        depBank.setText(item.getTitle());
                        return true;
                    }
                });
                pops.show();
            }
        });
    }

    /**
     * Posts the bank code and amount, both as strings, to the top-up endpoint; the response is
     * only logged.
     */
    private void doDeposit(String bank, String amount){
        JSONObject prm = new JSONObject();
        try {
            prm.put("kodebank",bank);
            prm.put("amount", amount);
        } catch (JSONException e) {

        } finally {
            Util.doPost("deposit/topup_saldo", prm, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.e(TAG, "onResponse: " + response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            } , TAG);
        }
    }

    private void getBanks(){
        // The bank list request sends no parameters.
        Util.doPost("deposit/banks", null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(TAG, "onResponse: " + response);
                try {
                    JSONObject json = new JSONObject(response);
                    // Unlike getDeposit, a missing "status" makes getString throw, which the catch
                    // below only logs.
                    String sts = json.getString("status");
                    if(sts.equalsIgnoreCase("00")){
                        // The optional "url" value is prefixed to each icon, e.g. "p/" + "i.png"
                        // gives "p/i.png"; without it the icon value is used as is.
                        String url = "";
                        if(json.has("url")){
                            url = json.getString("url");
                        }
                        Log.e(TAG, "onResponse: "+ url);
                        // Banks are grouped under category names inside "data", and each group
                        // maps to one tipe tag.
                        JSONObject item = json.getJSONObject("data");
                        if(item.has("Transfer Bank")) {
                            JSONArray banks = item.getJSONArray("Transfer Bank");
                            for(int i=0; i<banks.length(); i++){
                                JSONObject bank = banks.getJSONObject(i);
                                DataBankQ b = new DataBankQ();
                                b.setBank(bank.getString("bank"));
                                b.setKodebank(bank.getString("kodebank"));
                                b.setIcon(url + bank.getString("icon"));
                                b.setNorek(bank.getString("norek"));
                                b.setOwner(bank.getString("pemilik"));
                                // Tagged "trf" to match the default type used when the bank popup
                                // is filtered.
                                b.setTipe("trf");
                                listBank.add(b);
                            }
                        }
                        if(item.has("Transfer Virtual Account")) {
                            JSONArray banks = item.getJSONArray("Transfer Virtual Account");
                            for(int i=0; i<banks.length(); i++){
                                JSONObject bank = banks.getJSONObject(i);
                                DataBankQ b = new DataBankQ();
                                b.setBank(bank.getString("bank"));
                                b.setKodebank(bank.getString("kodebank"));
                                b.setIcon(url + bank.getString("icon"));
                                b.setNorek(bank.getString("norek"));
                                b.setOwner(bank.getString("pemilik"));
                                // Tagged "va" to match the type chosen by the depMenuva item.
                                b.setTipe("va");
                                listBank.add(b);
                            }
                        }
                        Log.e(TAG, "DataBank: " + listBank.size());
                    }
                } catch (JSONException e) {
                    // A failure partway through leaves the entries already added in listBank.
                    Log.e(TAG, "onResponse: "+  e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, TAG);
    }

    /**
     * Returns the first bank whose code matches case-insensitively, or null if none does; with
     * duplicate codes, transfer entries win because getBanks adds them first.
     */
    private DataBankQ findBank(String kode){
        for(DataBankQ bank : listBank){
            if(bank.getKodebank().equalsIgnoreCase(kode)){
                return bank;
            }
        }
        return null;
    }

    /**
     * Declared as an inner class so onBindViewHolder can call the fragment's getResources.
     */
    class DepAdapter extends RecyclerView.Adapter<DepAdapter.MyViewHolder>{
        Context context;
        List<DataDeposit> dataDepositList;

        public DepAdapter(Context context, List<DataDeposit> dataDepositList){
            this.context = context;
            this.dataDepositList = dataDepositList;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_deposit, parent, false);
            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            // Rows are bound from the shared list by position.
            DataDeposit dep = dataDepositList.get(position);
            holder.tgl.setText(dep.getTgl());
            holder.bank.setText(dep.getBank());
            holder.jml.setText(dep.getJumlah());
            // Status 0 colours the amount with the warning colour, 1 with the success colour, and
            // any other value with gray.
            if(dep.getStatus() == 0){
                holder.jml.setTextColor(getResources().getColor(R.color.lteWarning));
            }else if(dep.getStatus() == 1){
                holder.jml.setTextColor(getResources().getColor(R.color.lteSuccess));
            }else {
                holder.jml.setTextColor(getResources().getColor(R.color.lteGray));
            }
        }

        @Override
        public int getItemCount() {
            // Counts the shared list, so rows appended by getDeposit are included once the adapter
            // is attached again.
            return dataDepositList.size();
        }

        /**
         * Caches the row views of row_deposit so binding does not repeat findViewById.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder{
            public TextView tgl;
            public TextView bank;
            public TextView jml;
            public RelativeLayout card;
            public MyViewHolder(@NonNull View v) {
                super(v);
                tgl = v.findViewById(R.id.depDate);
                bank = v.findViewById(R.id.depBank);
                jml = v.findViewById(R.id.depAmount);
                card = v.findViewById(R.id.depMain);
            }
        }
    }
}
