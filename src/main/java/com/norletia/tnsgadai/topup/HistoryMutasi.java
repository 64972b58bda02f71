/*
 * Shows a paged list of balance movements fetched from the "history/mutasi_rp" endpoint. onCreate
 * sets up the toolbar and list, then requests page 1. A scroll listener asks for the next page
 * whenever the list stops at its last item and the previous reply said more pages exist. Each
 * successful reply appends rows to dataMutasi, and setAdapter then attaches a fresh SaldoAdapter.
 * The sibuk flag is set before each request and cleared in both callbacks, so at most one request
 * is in flight, and hal holds the page to ask for next.
 */
package com.norletia.tnsgadai.topup;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.others.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryMutasi extends AppCompatActivity {

    /**
     * Rows shown in the list; replaced by a new list when page 1 is requested and appended to for
     * later pages.
     */
    private List<DataMutasi> dataMutasi;
    private SaldoAdapter saldoAdapter;
    private RecyclerView recView;
    /**
     * True while a request is pending; getMutasi ignores calls while it is set, so repeated
     * scrolls to the end do not fetch the same page twice.
     */
    private boolean sibuk = false;
    /**
     * Copy of the last successful reply's "next" flag; while false the scroll listener requests
     * nothing more.
     */
    private boolean hasNext = false;
    /**
     * Page sent by the next request; it starts at 1 and advances only after a successful reply
     * with next true, so a failed request leaves it on the same page.
     */
    int hal = 1;
    int lastPosition = 0;

    private static final String TAG = HistoryMutasi.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_mutasi);

        initToolbar();
        initAdapter();
        getMutasi(hal);
    }

    private void initAdapter() {
        recView = findViewById(R.id.rvListdep);
        dataMutasi = new ArrayList<>();
        saldoAdapter = new SaldoAdapter(this, dataMutasi);

        recView.setAdapter(saldoAdapter);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        recView.setLayoutManager(llm);

        recView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int newState) {
                super.onScrollStateChanged(rv, newState);

                // Checked only once scrolling stops, so the end check runs once per stop rather
                // than on every scroll step.
                if (newState == RecyclerView.SCROLL_STATE_IDLE){

                    LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();

                    int lvp = lm.findLastCompletelyVisibleItemPosition();
                    // With an empty list the count is 0 and the last visible position is
                    // NO_POSITION (-1), so -1 >= -1 still passes and a pending next page is
                    // requested.
                    int tItem = recView.getAdapter().getItemCount();

                    // reached the end of the list: load the next page if there is one
                    if (lvp >= tItem - 1){
                        lastPosition = lvp;
                        if (hasNext) getMutasi(hal);
                    }
                }
            }
        });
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

    private void getMutasi(int page) {
        if (!sibuk) {
            // Starting again at page 1 drops rows from earlier loads; the adapter keeps the old
            // list until setAdapter builds a new one.
            if (page == 1)dataMutasi = new ArrayList<>();
            setSibuk(true);

            JSONObject data = new JSONObject();
            try {
                data.put("page", page);
            } catch (JSONException e) {}

            Util.doPost("history/mutasi_rp", data, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.e(TAG, "onResponse mutasiRp : " + response);
                    // Cleared before parsing, so a malformed reply still lets the next scroll try
                    // again.
                    setSibuk(false);

                    try {
                        JSONObject ob = new JSONObject(response);
                        String sts;
                        // A reply without a status is treated as the failure code "99" and
                        // ignored.
                        if (ob.has("status")) sts = ob.getString("status");
                        else sts = "99"; // ERROR

                        if (sts.equalsIgnoreCase("00")) {
                            JSONArray rows = ob.getJSONArray("data");

                            // A missing "next" defaults to false and ends paging; for example,
                            // page 2 with next true sets hal to 3.
                            hasNext = ob.optBoolean("next", false);
                            if (hasNext) hal = page + 1;

                            for (int i = 0; i < rows.length(); i++) {
                                // Each row is a positional array: 0 id, 2 date, 4 description, 5
                                // debit, 6 credit, 8 running balance.
                                JSONArray ar = rows.getJSONArray(i);

                                DataMutasi d = new DataMutasi();
                                d.setId(ar.optString(0));
                                d.setTanggal(ar.optString(2));
                                d.setDesc(ar.optString(4));
                                // optDouble gives NaN for a missing cell, and NaN > 0 is false, so
                                // such a row uses the credit; debit 50000 stores -50000, while
                                // debit 0 and credit 25000 stores 25000.
                                double debet = ar.optDouble(5);
                                double kredit = ar.optDouble(6);
                                // debits are shown as negative amounts, otherwise the credit
                                if (debet > 0) d.setAmount(-1 * debet);
                                else d.setAmount(kredit);
                                d.setSaldo(ar.optDouble(8));
                                dataMutasi.add(d);
                            }
                            // Only a "00" reply rebuilds the list; any other status leaves the
                            // rows and hasNext as they were.
                            setAdapter();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // hal and hasNext are untouched here, so reaching the end again retries the
                    // same page.
                    setSibuk(false);
                }
            }, TAG);
        }
    }

    private void setAdapter() {
        // A new adapter is attached on every page, so the list jumps back to lastPosition after it.
        saldoAdapter = new SaldoAdapter(HistoryMutasi.this, dataMutasi);
        recView.setAdapter(saldoAdapter);
        saldoAdapter.notifyDataSetChanged();
        recView.scrollToPosition(lastPosition);
    }

    private void setSibuk(boolean b) {
        sibuk = b;
    }


    class DataMutasi{

        private String id;
        private String tanggal;
        private String desc;
        private double amount;
        private double saldo;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getTanggal() {
            return tanggal;
        }

        public void setTanggal(String tanggal) {
            this.tanggal = tanggal;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        /**
         * The cast truncates toward zero, so -1500.75 is returned as -1500, and a NaN amount comes
         * back as 0.
         */
        public int getAmount() {
            return (int) amount;
        }

        public void setAmount(double amount) {
            this.amount = amount;
        }

        public int getSaldo() {
            return (int) saldo;
        }

        public void setSaldo(double saldo) {
            this.saldo = saldo;
        }
    }


    /**
     * Holds the list by reference, so it shows whatever dataMutasi held when this adapter was
     * built.
     */
    public class SaldoAdapter extends RecyclerView.Adapter<SaldoAdapter.MyHolder>{
        private Context context;
        private List<DataMutasi> mutasiList;

        public SaldoAdapter(Context ctx, List<DataMutasi> listM) {
            context = ctx;
            mutasiList = listM;
        }

        @Override
        public MyHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_trx_emas, parent, false);
            return new MyHolder(v);
        }

        @Override
        public void onBindViewHolder(MyHolder holder, int i) {

            final DataMutasi data = mutasiList.get(i);

            if (data != null) {

                holder.tgl.setText(data.getTanggal());
                holder.jml.setText(Util.formatNumber(data.getAmount()));
                // The sign of the truncated amount picks the colour: negative amounts (debits) use
                // lteDanger, and zero or positive amounts use lteSuccess.
                if (data.getAmount() < 0) holder.jml.setTextColor(getResources().getColor(R.color.lteDanger));
                else holder.jml.setTextColor(getResources().getColor(R.color.lteSuccess));
                holder.saldo.setText(Util.formatNumber(data.getSaldo()));
                holder.desc.setText(data.getDesc());

            }
        }

        @Override
        public int getItemCount() {
            return mutasiList.size();
        }

        public class MyHolder extends RecyclerView.ViewHolder{
            public TextView tgl, desc, jml, saldo;

            public MyHolder(View v) {
                super(v);
                tgl = v.findViewById(R.id.trxgDate);
                desc = v.findViewById(R.id.trxgDesc);
                jml = v.findViewById(R.id.trxgGram);
                saldo = v.findViewById(R.id.trxgSaldo);
            }
        }
    }

}
