/*
 * Lists the banks a deposit can be transferred to and opens the amount screen for the chosen one.
 * The raw bank reply and a "tipe" arrive as intent extras. initBank parses the reply's "data"
 * object and builds a DataBankQ for each entry of its "Transfer Bank" array, keeping them only
 * when tipe is "trf". BankTransferAdapter shows each bank's logo and upper-cased name. A tap
 * forwards that bank's code, icon, account number, owner and name to TopupDepTrfNom.
 */
package com.norletia.tnsgadai.topup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.others.DataBankQ;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopupDepTrf extends AppCompatActivity {

    private RecyclerView recBank;
    private String responBanks;
    private List<DataBankQ> listBank;
    private static final String TAG = TopupDepTrf.class.getSimpleName();
    private BankTransferAdapter bankAdapter;
    /**
     * Payment type from the caller; initBank fills the list only when it equals "trf", ignoring
     * case.
     */
    private String tipe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topup_dep_transfer);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Intent i = getIntent();
        tipe = i.getStringExtra("tipe");
        responBanks = i.getStringExtra("banks");

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        initBank(tipe);
    }

    private void initBank(String tipe) {
        recBank = findViewById(R.id.recviewBank);

        listBank = new ArrayList<>();

        try {
            JSONObject ob = new JSONObject(responBanks);
            // The adapter wraps listBank by reference before the loop, so banks added below appear
            // once it is attached.
            bankAdapter = new BankTransferAdapter(this, listBank);

            String url = "";
            // Optional prefix joined to each icon path; for example, "base/" and "x.png" give
            // "base/x.png". Without it, the icon path is used as is.
            if (ob.has("url")) url = ob.getString("url");

            JSONObject item = ob.getJSONObject("data");
            // Without this key the list stays empty, but the adapter is still attached.
            if (item.has("Transfer Bank")) {
                JSONArray banks = item.getJSONArray("Transfer Bank");
                for (int i = 0; i < banks.length(); i++) {
                    JSONObject bank = banks.getJSONObject(i);
                    DataBankQ b = new DataBankQ();
                    // getString throws if any field is missing. That skips the rest of the loop
                    // and the adapter setup below, leaving the RecyclerView with no adapter.
                    b.setBank(bank.getString("bank"));
                    b.setKodebank(bank.getString("kodebank"));
                    b.setIcon(url + bank.getString("icon"));
                    b.setNorek(bank.getString("norek"));
                    b.setOwner(bank.getString("pemilik"));
                    b.setTipe("trf");
                    if (tipe.equalsIgnoreCase("trf")) listBank.add(b);
                }
            }

            recBank.setAdapter(bankAdapter);
            recBank.setLayoutManager(new LinearLayoutManager(this));
            // Declares that adapter changes do not alter the RecyclerView's own size, so it can
            // skip re-measuring itself on updates.
            recBank.setHasFixedSize(true);
        } catch (JSONException e) {}
    }


    /**
     * Shows DataBankQ entries in row_bank1 rows, reading listBank by reference.
     */
    class BankTransferAdapter extends RecyclerView.Adapter<BankTransferAdapter.MyViewHolder>{
        private Context context;
        private List<DataBankQ> bankList;

        public BankTransferAdapter(Context ctx, List<DataBankQ> listBanks) {
            context = ctx;
            bankList = listBanks;
        }

        @Override
        public MyViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_bank1, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int i) {
            final DataBankQ b = bankList.get(i);

            String urlicon = b.getIcon();

            // The icon is the url prefix plus the icon path, so it is empty only when both are.
            // Otherwise Glide loads it into the logo, showing ic_poin until the image is ready.
            if (urlicon.length() > 0) {
                Glide.with(getApplicationContext())
                        .load(urlicon)
                        .placeholder(R.mipmap.ic_poin)
                        .into(holder.logo);
            }
            holder.bank.setText(b.getBank().toUpperCase());

            // The listener captures this row's DataBankQ, so each card forwards the bank bound at
            // its own position.
            holder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(TopupDepTrf.this, TopupDepTrfNom.class);
                    i.putExtra("kode", b.getKodebank());
                    i.putExtra("icon", b.getIcon());
                    i.putExtra("norek", b.getNorek());
                    i.putExtra("owner", b.getOwner());
                    i.putExtra("bank", b.getBank());
                    startActivity(i);
                }
            });
        }

        @Override
        public int getItemCount() {
            return bankList.size();
        }


        public class MyViewHolder extends RecyclerView.ViewHolder{

            private ImageView logo;
            private TextView bank;
            private CardView card;

            public MyViewHolder(View v) {
                super(v);
                logo = v.findViewById(R.id.bankLogo);
                bank = v.findViewById(R.id.bankName);
                card = v.findViewById(R.id.bankCard);
            }
        }
    }
}
