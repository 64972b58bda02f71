/*
 * Lists the virtual-account banks carried in the "banks" intent extra and opens TopupDepVaAction
 * for the one tapped. onCreate reads the "tipe" and "banks" extras, then initBank parses the JSON,
 * fills listBank and attaches BankTransferAdapter to the RecyclerView. The adapter holds the same
 * list object that the activity fills, so rows added in the parse loop appear once the adapter is
 * attached. Each row's card click passes the bank's name, account number and bank code on as
 * extras.
 */
package com.norletia.tnsgadai.topup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.others.DataBankQ;
import com.norletia.tnsgadai.others.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopupDepVa extends AppCompatActivity {
    private static final String TAG = TopupDepVa.class.getSimpleName();

    private RecyclerView recBank;
    private BankTransferAdapter bankAdapter;
    private List<DataBankQ> listBank;
    /**
     * Both come from the starting intent: responBanks is the raw JSON text, and tipe decides
     * whether parsed entries are kept.
     */
    private String responBanks, tipe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topup_dep_va);

        //initialise toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Intent intent = getIntent();
        tipe = intent.getStringExtra("tipe");
        responBanks = intent.getStringExtra("banks");

        initBank(tipe);
    }

    /**
     * Any JSONException, including a missing key in a single bank entry, ends parsing before
     * setAdapter runs, so the list shows no rows at all rather than a partial list.
     */
    private void initBank(String tipe) {
        //initialise recycler bank view
        recBank = findViewById(R.id.recviewBank);

        //initialise bank list
        listBank = new ArrayList<>();

        Log.e(TAG, "initBank: "+responBanks );
        try {
            JSONObject ob = new JSONObject(responBanks);
            bankAdapter = new BankTransferAdapter(TopupDepVa.this, listBank);
            // Stays empty when the response has no "url", so each icon below is used exactly as
            // the server gives it.
            String url = "";
            if (ob.has("url")) {
                url = ob.getString("url");
            }
            JSONObject item = ob.getJSONObject("data");

            // Without this key the loop is skipped and the adapter is attached to an empty list.
            if (item.has("Transfer Virtual Account")) {
                JSONArray banks = item.getJSONArray("Transfer Virtual Account");
                for (int i = 0; i < banks.length(); i++) {
                    JSONObject bank = banks.getJSONObject(i);
                    DataBankQ b = new DataBankQ();
                    b.setBank(bank.getString("bank"));
                    b.setKodebank(bank.getString("kodebank"));
                    // The icon is the prefix joined straight to the relative path with no
                    // separator added, for example "img/" and "a.png" give "img/a.png".
                    b.setIcon(url + bank.getString("icon"));
                    b.setNorek(bank.getString("norek"));
                    b.setOwner(bank.getString("pemilik"));
                    b.setTipe("va");
                    // getInt throws when "admin_bank" is missing or not a number, and that aborts
                    // the whole list.
                    b.setAdmin(bank.getInt("admin_bank"));
                    // The check runs after the entry is fully parsed, so when tipe is not "va"
                    // every entry is still read and validated but none is kept.
                    if (tipe.equalsIgnoreCase("va")) {
                        listBank.add(b);
                    }
                }
            }
            // Attached only after the loop, so the adapter's first count already includes every
            // kept bank.
            recBank.setAdapter(bankAdapter);
            recBank.setLayoutManager(new LinearLayoutManager(TopupDepVa.this));
            recBank.setHasFixedSize(true);
        } catch (JSONException e) {

        }
    }

    /**
     * An inner class, so the click handler can start the next activity through TopupDepVa.this.
     */
    class BankTransferAdapter extends RecyclerView.Adapter<BankTransferAdapter.MyViewHolder> {
        private Context context;
        private List<DataBankQ> bankList;

        public class MyViewHolder extends RecyclerView.ViewHolder {
            private ImageView logo;
            private TextView bank, admin;
            private CardView card;

            public MyViewHolder(View v) {
                super(v);
                logo = v.findViewById(R.id.bankLogo);
                bank = v.findViewById(R.id.bankName);
                card = v.findViewById(R.id.bankCard);
                admin =  v.findViewById(R.id.bankAdmin);
            }
        }

        public BankTransferAdapter(Context context, List<DataBankQ> dataBanks) {
            this.context = context;
            // The list is stored, not copied, so later changes made by the activity show up in the
            // adapter.
            this.bankList = dataBanks;
        }

        @Override
        public BankTransferAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_bank, parent, false);
            return new BankTransferAdapter.MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(BankTransferAdapter.MyViewHolder holder, final int position) {
            final DataBankQ b = bankList.get(position);
            String urlicon = b.getIcon();
            // When the icon string is empty, no image load is started for this row.
            if (urlicon.length() > 0) {
                Glide.with(context).load(urlicon).placeholder(R.mipmap.ic_poin).into
                        (holder.logo);
            }
            holder.bank.setText(b.getBank().toUpperCase());

            holder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // TopupDepVaAction reads the "nova" and "kode" extras. Because b is final,
                    // each card keeps the bank bound at its position.
                    Intent i = new Intent(TopupDepVa.this, TopupDepVaAction.class);
                    i.putExtra("bank", b.getBank());
                    i.putExtra("nova", b.getNorek());
                    i.putExtra("kode", b.getKodebank());
                    startActivity(i);
                }
            });

            // The admin line shows only for a bank with a fee.
            if (b.getAdmin() > 0) {
                // For an admin fee of 2500 the text is "Admin Bank <font color='blue'> Rp.
                // 2500</font>", shown through Util.fromHTML. The GONE branch matters because a
                // recycled row may still show the fee of an earlier bank.
                String adm = "Admin Bank <font color='blue'> Rp. "+b.getAdmin()+"</font>";
                holder.admin.setVisibility(View.VISIBLE);
                holder.admin.setText(Util.fromHTML(adm));
            } else holder.admin.setVisibility(View.GONE);
        }

        @Override
        public int getItemCount() {
            return bankList.size();
        }
    }
}
