/*
 * Shows a paged, refreshable list of history rows fetched from the server, each with a date, a
 * product, delivery details and a status. onCreate sets up the toolbar and the listeners, then
 * calls getHistory, which posts the current page number through Util.doPost and hands the reply to
 * parseResponse. parseResponse appends the rows to dataHist and calls resetAdapter to rebuild the
 * list. The shared fields page, hasNext, onWork and lastPosition link these steps: they pick the
 * next page, block overlapping requests and restore the scroll position.
 */
package com.norletia.tnsgadai.acts.goldie;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.others.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CetakEmasHist extends AppCompatActivity {
    private static final String TAG = CetakEmasHist.class.getSimpleName();
    private RecyclerView recView;
    private HistAdapter adapter;
    private List<DataHist> dataHist;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * The page number getHistory sends next. It starts at 1, goes back to 1 on pull-to-refresh and
     * rises in parseResponse only when the server reports another page.
     */
    int page = 1;
    /**
     * The position saved when the user reaches the end of the list; resetAdapter scrolls back to
     * it after replacing the adapter.
     */
    int lastPosition = 0;
    /**
     * Set from the reply's "next" flag; while false, scrolling to the end loads nothing more.
     */
    private boolean hasNext = false;
    /**
     * True while a request is in flight, so that repeated scroll or refresh triggers send only one
     * request.
     */
    private boolean onWork = false;

    private String lteSuccess;
    private String lteProses;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cetak_emas_hist);
        // Hex colours placed in HTML font tags by onBindViewHolder: lteProses for status 0 and
        // lteSuccess for any other status.
        lteSuccess = "#008D4C";
        lteProses = "#db8b0b";
        initToolbar();
        initVars();
        // Runs after initVars because getHistory uses swipeRefresh.
        getHistory();
    }
    private void initVars() {
        recView = (RecyclerView) findViewById(R.id.recView);
        recView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Checks only once scrolling stops, so one settle triggers at most one load rather
                // than one per scroll frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    LinearLayoutManager llm = (LinearLayoutManager) recView.getLayoutManager();
                    int pos = llm.findLastCompletelyVisibleItemPosition();
                    int numItem = recView.getAdapter().getItemCount();
                    // True when the last fully visible row is the final item. For example, with 10
                    // items and index 9 fully visible, 9 >= 9 loads the next page.
                    if (pos >= numItem - 1) {
                        lastPosition = pos;
                        if (hasNext) {
                            getHistory();
                        }
                    }
                }
            }
        });
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting to page 1 makes parseResponse replace the list instead of appending to
                // it.
                page = 1;
                getHistory();
            }
        });

        dataHist = new ArrayList<>();
        // This adapter is not attached to recView; the list gets its adapter only in resetAdapter.
        adapter = new HistAdapter(this, dataHist);
    }
    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Histori Cetak");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void getHistory() {
        // A call made while a request is running is dropped rather than queued.
        if (!onWork) {
            onWork = true;
            swipeRefresh.setRefreshing(true);
            JSONObject prm = new JSONObject();
            try {
                prm.put("page", page);
            } catch (JSONException jsex) {}
            Util.doPost("history/get_cetakemas", prm, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.e(TAG, "onResponse: " + response);
                    // Both listeners clear onWork and stop the spinner, so a failed request does
                    // not block later loads. On error, page and the list stay as they were, so the
                    // next attempt asks for the same page.
                    onWork = false;
                    swipeRefresh.setRefreshing(false);
                    parseResponse(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    onWork = false;
                    swipeRefresh.setRefreshing(false);
                }
            }, TAG);
        }
    }

    private void parseResponse(String response) {
        // This check uses the page that was just requested, because page is incremented only
        // further down. Requesting page 1 clears the list, and a "next": true reply then sets page
        // to 2.
        if (page == 1) {
            dataHist = new ArrayList<>();
        }
        // If the JSON is malformed or has no "data" array, the rest is skipped silently. When page
        // is 1, dataHist has already been replaced by an empty list while the attached adapter
        // still shows the old rows.
        try {
            JSONObject json = new JSONObject(response);
            // A missing status defaults to "99", which fails the "00" test, so the list, hasNext
            // and page stay as they were.
            String status = json.optString("status", "99");
            if (status.equalsIgnoreCase("00")) {
                JSONArray data = json.getJSONArray("data");
                hasNext = json.optBoolean("next", false);
                if (hasNext) {
                    page++;
                }
                for (int i = 0; i < data.length(); i ++) {
                    JSONObject row = data.getJSONObject(i);
                    DataHist temp = new DataHist();
                    // A missing date falls back to Util.localTime(). Other missing strings become
                    // empty, numbers become 0, and a missing status of 0 displays as still in
                    // progress.
                    temp.setTgl(row.optString("tanggal", Util.localTime()));
                    temp.setProduk(row.optString("produk", ""));
                    temp.setAlamat(row.optString("alamat", ""));
                    temp.setKurir(row.optString("kurir", ""));
                    temp.setService(row.optString("service", ""));
                    temp.setBiaya(row.optDouble("bea_layanan", 0));
                    temp.setOngkir(row.optDouble("ongkir", 0));
                    temp.setNoresi(row.optString("noresi", ""));
                    temp.setStatus(row.optInt("status", 0));
                    dataHist.add(temp);
                }
                resetAdapter();
            }
        } catch (JSONException jsex) {}
    }

    private void resetAdapter() {
        // A new adapter and a new layout manager are built for each page, and the new layout
        // manager starts at the top. scrollToPosition(lastPosition) returns the view to where the
        // user was.
        adapter = new HistAdapter(this, dataHist);
        adapter.notifyDataSetChanged();
        recView.setAdapter(adapter);
        recView.setLayoutManager(new LinearLayoutManager(this));
        recView.scrollToPosition(lastPosition);
    }

    /**
     * Binds each DataHist to a row that shows the date and an HTML description built from the
     * courier and status.
     */
    class HistAdapter extends RecyclerView.Adapter<HistAdapter.MyHolder> {
        private Context ctx;
        private List<DataHist> listHist;

        public HistAdapter(Context ctx, List<DataHist> dataHists) {
            this.ctx = ctx;
            this.listHist = dataHists;
        }

        @Override
        public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_cetak_hist, parent, false);
            return new MyHolder(v);
        }

        @Override
        public int getItemCount() {
            return listHist.size();
        }


        @Override
        public void onBindViewHolder(MyHolder holder, int position) {
            DataHist data = listHist.get(position);
            String kurir = data.getKurir();
            String desc = data.getProduk();
            // A "cod" courier, in any case, gets only the office pickup status line. Any other
            // courier gets a delivery line and then either an in-progress note or the receipt
            // number. For example, courier "abc", service "REG" and status 1 give product, then
            // "Pengiriman via ABC REG", then "No Resi:" followed by noresi.
            if (kurir.equalsIgnoreCase("cod")) {
                desc += data.getStatus() == 0 ? "<br/><font color=\"" + lteProses + "\">Diambil di kantor</font>" : "<br/><font color=\"" + lteSuccess + "\">Sudah diambil di kantor</font>";
            } else {
                desc += "<br/>Pengiriman via " + data.getKurir().toUpperCase() + " " + data.getService();
                desc += data.getStatus() == 0 ? "<br/><font color=\"" + lteProses + "\">Dalam proses pengiriman</font>" : "<br/><font color=\"" + lteSuccess + "\">No Resi: " + data.getNoresi() + "</font>";
            }
            holder.date.setText(data.getTgl());
            // Util.fromHTML turns the br and font tags into line breaks and colours.
            holder.desc.setText(Util.fromHTML(desc));
        }

        class MyHolder extends RecyclerView.ViewHolder {
            public TextView date;
            public TextView desc;
            public MyHolder(View v) {
                super(v);
                date = (TextView) v.findViewById(R.id.lblTgl);
                desc = (TextView) v.findViewById(R.id.lblDesc);
            }
        }
    }

    /**
     * One parsed history row. biaya comes from the "bea_layanan" field and ongkir from the
     * "ongkir" field.
     */
    class DataHist {
        private String tgl;
        int status;
        private String kurir;
        double biaya;
        private String produk;
        double ongkir;
        private String service;
        private String noresi;
        private String alamat;

        public void setAlamat(String alamat) {
            this.alamat = alamat;
        }

        public String getAlamat() {
            return alamat;
        }

        public String getTgl() {
            return tgl;
        }

        public void setTgl(String tgl) {
            this.tgl = tgl;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public int getStatus() {
            return status;
        }

        public void setKurir(String kurir) {
            this.kurir = kurir;
        }

        public String getKurir() {
            return kurir;
        }

        public double getBiaya() {
            return biaya;
        }

        public void setBiaya(double biaya) {
            this.biaya = biaya;
        }

        public String getProduk() {
            return produk;
        }

        public void setProduk(String produk) {
            this.produk = produk;
        }

        public void setOngkir(double ongkir) {
            this.ongkir = ongkir;
        }

        public double getOngkir() {
            return ongkir;
        }

        public String getService() {
            return service;
        }

        public void setService(String service) {
            this.service = service;
        }

        public String getNoresi() {
            return noresi;
        }

        public void setNoresi(String noresi) {
            this.noresi = noresi;
        }

        /**
         * Adds the two charges, so biaya 5000 and ongkir 12000 give 17000.
         */
        public double getTotal() {
            return ongkir + biaya;
        }
    }
}
