/*
 * Shows the user's point history as a paged list that loads more as the user scrolls. getHistory
 * posts the current page number to the history endpoint, with onWork ensuring only one request
 * runs at a time. parseResponse turns each row array into a DataHist and appends it to dataHist,
 * or starts a fresh list when page is 1. It then advances page when the server reports more, and
 * resetAdapter rebinds the RecyclerView. Scrolling to the last item requests the next page while
 * hasNext is true, a swipe-to-refresh resets page to 1, and HistAdapter shows each entry's signed
 * change and running balance.
 */
package com.norletia.tnsgadai.acts.goldie;

import android.content.Context;
import android.os.Bundle;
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

public class RedeemPoinHist extends AppCompatActivity {
    private static final String TAG = RedeemPoinHist.class.getSimpleName();
    private RecyclerView recView;
    private SwipeRefreshLayout swipeRefresh;
    private HistAdapter adapter;
    private List<DataHist> dataHist;
    /**
     * page is the next page to request and starts at 1; lastPosition is the scroll position
     * restored after each rebind, so new rows do not jump the list back to the top.
     */
    int page = 1, lastPosition = 0;
    /**
     * hasNext comes from the last successful response's "next" flag; onWork stays true while a
     * request is in flight.
     */
    private boolean hasNext = false, onWork = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem_poin_hist);

        initToolbar();
        // initVars must run before getHistory, because getHistory uses swipeRefresh.
        initVars();
        getHistory();
    }

    private void initVars() {
        recView = (RecyclerView) findViewById(R.id.recView);
        recView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Checked only when scrolling stops, not on every scroll frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    LinearLayoutManager lm = (LinearLayoutManager) recView.getLayoutManager();
                    int pos = lm.findLastCompletelyVisibleItemPosition();
                    int numItem = recView.getAdapter().getItemCount();

                    // True when the last fully visible item is the final one; for example, with 20
                    // items, pos 19 satisfies 19 >= 19.
                    if (pos >= numItem - 1) {
                        // Saved even when there are no more pages, so the next rebind returns to
                        // this spot.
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
                // The next response then rebuilds the list from empty instead of appending to it;
                // while a page is still loading the pull is dropped.
                if (!onWork) page = 1; //reset page
                getHistory();
            }
        });

        dataHist = new ArrayList<>();
        // This adapter is not attached here; the RecyclerView gets an adapter only in resetAdapter
        // after a successful response.
        adapter = new HistAdapter(this, dataHist);
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Histori Poin");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void getHistory() {
        // Calls made while a request is running are ignored, so a scroll load and a refresh cannot
        // send the same page twice.
        if (!onWork) {
            onWork = true;
            // The refresh spinner also shows for page loads triggered by scrolling.
            swipeRefresh.setRefreshing(true);

            JSONObject prm = new JSONObject();
            try {
                prm.put("page", page);
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // In finally, the post is sent even if the put above throws.
                Util.doPost("history/mutasi_poin", prm,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // Both listeners clear onWork; without this, every later load or
                                // refresh would be blocked.
                                onWork = false;
                                swipeRefresh.setRefreshing(false);
                                parseResponse(response);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                onWork = false;
                                // On a network error the list and page are unchanged, so the next
                                // attempt requests the same page again.
                                swipeRefresh.setRefreshing(false);
                            }
                        },
                        TAG);
            }
        }
    }

    private void parseResponse(String response) {
        // Checked before page is advanced below, so it refers to the page that was just fetched;
        // page 1 replaces the list instead of appending to it.
        if (page == 1) {
            dataHist = new ArrayList<>();
        }

        try {
            JSONObject ob = new JSONObject(response);
            // A missing status counts as "99", which fails the success check and leaves the view
            // unchanged.
            String sts = ob.optString("status", "99");
            if (sts.equalsIgnoreCase("00")) {
                JSONArray data = ob.getJSONArray("data");

                hasNext = ob.optBoolean("next", false);
                // page advances only when more pages exist, and hasNext false also stops the
                // scroll listener from loading again.
                if (hasNext) page++; //increment page

                for (int i = 0; i < data.length(); i++) {
                    // Each entry is a positional array: 0 id, 2 date, 4 description, 5 and 6 the
                    // two amount columns, 7 and 8 the point figures stored as curpoin and salpoin.
                    JSONArray dt = data.getJSONArray(i);
                    int poin;
                    DataHist h = new DataHist();

                    // When index 5 is zero, index 6 is the positive change; otherwise index 5 is
                    // negated. For example, [5]=0 and [6]=500 gives +500, while [5]=200 gives
                    // -200.
                    if (dt.getInt(5) == 0) {
                        poin = dt.getInt(6);
                    } else {
                        poin = dt.getInt(5) * -1;
                    }

                    h.setId(dt.getString(0));
                    h.setTgl(dt.getString(2));
                    h.setKet(dt.getString(4));
                    h.setPoin(poin);
                    h.setCurpoin(dt.getInt(7));
                    h.setSalpoin(dt.getInt(8));
                    dataHist.add(h);
                }

                // Rebinds only after the whole page has been parsed.
                resetAdapter();
            }
        } catch (JSONException ex) {
        }
    }

    private void resetAdapter() {
        // A new adapter and layout manager are built over the same list each time; scrolling to
        // lastPosition keeps the user near the item that triggered the load, for example item 19
        // after page 2 adds items 20 to 39.
        adapter = new HistAdapter(this, dataHist);
        adapter.notifyDataSetChanged();
        recView.setAdapter(adapter);
        recView.setLayoutManager(new LinearLayoutManager(this));
        recView.scrollToPosition(lastPosition);
    }


    /**
     * Reads the list passed in by reference, so it sees rows that parseResponse appends to that
     * same list.
     */
    class HistAdapter extends RecyclerView.Adapter<HistAdapter.MyHolder> {
        private Context ctx;
        private List<DataHist> listHist;

        public HistAdapter(Context ctx, List<DataHist> dataHist) {
            this.ctx = ctx;
            this.listHist = dataHist;
        }

        @Override
        public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_trx_emas, parent, false);
            return new MyHolder(v);
        }

        @Override
        public int getItemCount() {
            return listHist.size();
        }

        @Override
        public void onBindViewHolder(RedeemPoinHist.HistAdapter.MyHolder holder, int position) {
            DataHist h = listHist.get(position);

            holder.date.setText(h.getTgl());
            holder.desc.setText(h.getKet());
            // The balance column shows salpoin (index 8); curpoin is stored but not displayed
            // here.
            holder.saldo.setText(Util.formatNumber(h.getSalpoin()));

            // A zero change falls into the else branch and is shown green as "+0".
            if (h.getPoin() < 0) {
                holder.gram.setText(Util.formatNumber(h.getPoin()));
                holder.gram.setTextColor(getResources().getColor(R.color.lteDanger));
            } else {
                holder.gram.setText("+" + Util.formatNumber(h.getPoin()));
                holder.gram.setTextColor(getResources().getColor(R.color.lteSuccess));
            }
        }

        class MyHolder extends RecyclerView.ViewHolder {
            public TextView date, desc, gram, saldo;

            public MyHolder(View v) {
                super(v);

                date = (TextView) v.findViewById(R.id.trxgDate);
                desc = (TextView) v.findViewById(R.id.trxgDesc);
                gram = (TextView) v.findViewById(R.id.trxgGram);
                saldo = (TextView) v.findViewById(R.id.trxgSaldo);
            }
        }
    }

    /**
     * Holds one parsed history row; poin carries the sign computed in parseResponse.
     */
    class DataHist {
        private String id;

        public void setId(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        private String tgl;

        public void setTgl(String tgl) {
            this.tgl = tgl;
        }

        public String getTgl() {
            return tgl;
        }

        int poin;

        public void setPoin(int poin) {
            this.poin = poin;
        }

        public int getPoin() {
            return poin;
        }

        private String ket;

        public void setKet(String ket) {
            this.ket = ket;
        }

        int curpoin;

        public int getCurpoin() {
            return curpoin;
        }

        public void setCurpoin(int curpoin) {
            this.curpoin = curpoin;
        }

        public String getKet() {
            return ket;
        }

        int salpoin;

        public int getSalpoin() {
            return salpoin;
        }

        public void setSalpoin(int salpoin) {
            this.salpoin = salpoin;
        }


    }
}
