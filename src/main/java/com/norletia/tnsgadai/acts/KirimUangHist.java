/*
 * Shows the user's transfer history in a RecyclerView, fetched page by page from
 * "moneye/list_transfer". getHistory posts the current page number, and the onWork flag keeps a
 * second request from starting while one is pending. parseResponse turns each entry into a
 * DataKirimUang and appends it to dataHist, starting a fresh list for page 1. It then rebuilds the
 * adapter and scrolls back to where the user reached the end. Scrolling to the last item loads the
 * next page while the server reports "next", and pull-to-refresh returns to page 1. Tapping an
 * entry with status 1 opens KirimUangDet with that entry's "screen" receipt.
 */
package com.norletia.tnsgadai.acts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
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

public class KirimUangHist extends AppCompatActivity {

    private static final String TAG = KirimUangHist.class.getSimpleName();
    private RecyclerView recView;
    private KirwangAdapter adapter;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * page is the next page to request; parseResponse advances it only when the server says more
     * exist. lastPosition is the item index restored after each adapter rebuild.
     */
    int page = 1;
    int lastPosition = 0;
    private boolean hasNext = false;
    private boolean onWork = false;
    private List<DataKirimUang> dataHist;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kirim_uang_hist);

        initToolbar();
        initVars();
        getHistory();
    }

    /**
     * A new adapter and layout manager are created for every response instead of updating the old
     * ones. Scrolling to lastPosition keeps the list from jumping to the top after a page is
     * appended.
     */
    private void resetAdapter() {
        adapter = new KirwangAdapter(this, dataHist);
        adapter.notifyDataSetChanged();
        recView.setAdapter(adapter);
        recView.setLayoutManager(new LinearLayoutManager(this));
        recView.scrollToPosition(lastPosition);
    }

    private void initVars() {
        recView = (RecyclerView) findViewById(R.id.recView);
        recView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // The end check runs only once scrolling has stopped, not on every scroll frame.
                if (newState == RecyclerView.SCROLL_STATE_IDLE){
                    LinearLayoutManager lm = (LinearLayoutManager) recView.getLayoutManager();
                    int pos = lm.findLastCompletelyVisibleItemPosition();
                    int numItem = recView.getAdapter().getItemCount();
                    // With 20 items, a last fully visible index of 19 passes 19 >= 19 and triggers
                    // the next page if hasNext is set. Index 18 does not.
                    if (pos >= numItem - 1) {
                        lastPosition = pos;
                        if (hasNext) {
                            getHistory();
                        }
                    }
                }
            }
        });

        // Taps are detected in the interceptor on ACTION_UP. Returning false lets the list keep
        // handling scrolling and child touches.
        recView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                int action = e.getAction();
                switch (action) {
                    case MotionEvent.ACTION_UP:
                        View v = rv.findChildViewUnder(e.getX(), e.getY());
                        int pos = rv.getChildAdapterPosition(v);
                        // A finger lifted while the list is dragging or settling is ignored, so a
                        // scroll gesture does not open a receipt.
                        if (rv.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                            // The bounds check rejects a negative position, which occurs when no
                            // child lies under the touch point.
                            if (pos >= 0 && pos < dataHist.size()) {
                                // Only entries with status 1, which the adapter labels as
                                // processed with a bank reference, open the receipt screen.
                                if (dataHist.get(pos).getStatus() == 1) {
                                    Intent inten = new Intent(KirimUangHist.this, KirimUangDet.class);
                                    inten.putExtra("screen", dataHist.get(pos).getScreen());
                                    startActivity(inten);
                                }
                            }
                        }
                        break;
                }
                return false;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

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

        // The adapter created here is not attached to the RecyclerView; the first successful
        // response attaches one through resetAdapter.
        dataHist = new ArrayList<>();
        adapter = new KirwangAdapter(this, dataHist);
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Histori Kirim Uang");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void getHistory() {
        // onWork stops the scroll listener and pull-to-refresh from sending overlapping requests.
        // Both the success and error callbacks clear it.
        if (!onWork) {
            onWork = true;
            swipeRefresh.setRefreshing(true);
            JSONObject prm = new JSONObject();
            try {
                prm.put("page", page);
            } catch (JSONException e) {

            } finally {
                // Posting from finally sends the request even if adding the page number threw.
                Util.doPost("moneye/list_transfer", prm, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        onWork = false;
                        swipeRefresh.setRefreshing(false);
                        parseResponse(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // An error clears only the busy flag and the spinner; page, hasNext and
                        // the list stay as they were.
                        onWork = false;
                        swipeRefresh.setRefreshing(false);
                    }
                }, TAG);
            }
        }
    }

    private void parseResponse(String response) {
        Log.e(TAG, "parseResponse kirWang: " + response);
        // This check runs before page is advanced below, so only the response to a page-1 request
        // starts a new list.
        if (page == 1) {
            dataHist = new ArrayList<>();
        }
        try {
            JSONObject ob = new JSONObject(response);
            // A missing "code" defaults to "99", which fails the "00" check, so such a response
            // changes nothing on screen.
            String code = ob.optString("code", "99");
            if (code.equalsIgnoreCase("00")) {
                JSONArray data = ob.getJSONArray("data");
                hasNext = ob.optBoolean("next", false);
                // Page 1 with "next" true moves page to 2 for the next end-of-list load. A
                // response with "next" false leaves page as it is and clears hasNext, which stops
                // further loads.
                if (hasNext) page++;
                for (int i = 0; i < data.length(); i++) {
                    // Fields missing from an entry get an empty string or 0; a missing status of 0
                    // shows as in process and cannot be tapped.
                    JSONObject dt = data.getJSONObject(i);
                    DataKirimUang h = new DataKirimUang();
                    h.setAgenid(dt.optString("agenid", ""));
                    h.setRecp_bank(dt.optString("recp_bank",""));
                    h.setRecp_accno(dt.optString("recp_accno",""));
                    h.setRecp_accnm(dt.optString("recp_accnm",""));
                    h.setAmount(dt.optDouble("amount", 0));
                    h.setAdmin(dt.optDouble("admin", 0));
                    h.setNote(dt.optString("note", ""));
                    h.setStatus(dt.optInt("status", 0));
                    h.setReff_bank(dt.optString("reff_bank",""));
                    h.setCreate_at(dt.optString("created_at",""));
                    h.setUpdate_at(dt.optString("updated_at",""));
                    h.setScreen(dt.optString("screen", ""));
                    dataHist.add(h);
                }

                // The adapter is rebuilt only for a "00" response.
                resetAdapter();
            }
        } catch (JSONException e) {
        }
    }

    /**
     * One history entry, filled field by field in parseResponse. status 1 shows in green with
     * reff_bank, 2 shows as cancelled, and any other value shows as in process.
     */
    class DataKirimUang {
        private String agenid;
        private String recp_bank;
        private String recp_accnm;
        private String recp_accno;
        private String reff_bank;
        private double amount;
        private double admin;
        private String note;
        private int status;
        private String screen;
        private String create_at;
        private String update_at;

        public void setAgenid(String agenid) {
            this.agenid = agenid;
        }

        public String getAgenid() {
            return agenid;
        }

        public int getStatus() {
            return status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setAmount(double amount) {
            this.amount = amount;
        }

        public double getAmount() {
            return amount;
        }

        public void setNote(String note) {
            this.note = note;
        }

        public String getNote() {
            return note;
        }

        public void setAdmin(double admin) {
            this.admin = admin;
        }

        public double getAdmin() {
            return admin;
        }

        public String getRecp_accnm() {
            return recp_accnm;
        }

        public void setRecp_accnm(String recp_accnm) {
            this.recp_accnm = recp_accnm;
        }

        public String getRecp_accno() {
            return recp_accno;
        }

        public void setRecp_accno(String recp_accno) {
            this.recp_accno = recp_accno;
        }

        public String getRecp_bank() {
            return recp_bank;
        }

        public void setRecp_bank(String recp_bank) {
            this.recp_bank = recp_bank;
        }

        public String getReff_bank() {
            return reff_bank;
        }

        public void setReff_bank(String reff_bank) {
            this.reff_bank = reff_bank;
        }

        public String getCreate_at() {
            return create_at;
        }

        public void setCreate_at(String create_at) {
            this.create_at = create_at;
        }

        public String getUpdate_at() {
            return update_at;
        }

        public void setUpdate_at(String update_at) {
            this.update_at = update_at;
        }

        public void setScreen(String screen) {
            this.screen = screen;
        }

        public String getScreen() {
            return screen;
        }
    }

    /**
     * Binds history entries to rows. It keeps the list reference it is given, which is why
     * resetAdapter builds a new adapter when parseResponse replaces dataHist.
     */
    public class KirwangAdapter extends RecyclerView.Adapter<KirwangAdapter.MyHolder> {

        private Context ctx;
        private List<DataKirimUang> listHist;

        public KirwangAdapter(Context ctx, List<DataKirimUang> dataHists) {
            this.ctx = ctx;
            this.listHist = dataHists;
        }

        @NonNull
        @Override
        public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_cetak_hist, parent, false);
            MyHolder vh = new MyHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(@NonNull MyHolder holder, int position) {
            // Each row shows the creation time on its own, plus an HTML block: bank, account
            // number and name, formatted amount, and a coloured status line.
            DataKirimUang d = listHist.get(position);
            holder.date.setText(d.getCreate_at());
            StringBuilder sv = new StringBuilder();
            sv.append(d.getRecp_bank() + "<br/>");
            sv.append(d.getRecp_accno() + " an " + d.getRecp_accnm() + "<br/>");
            sv.append("Nominal " + Util.formatRupiah(d.getAmount()) + "<br/>");
            String sts = "";
            // default is written first, but it still applies only to values other than 1 and 2.
            switch (d.getStatus()) {
                default:
                    sts = "<font color=\"#db8b0b\">Dalam proses</font><br/>";
                    break;
                case 1:
                    sts = "<font color=\"#008D4C\">Sudah diproses. Reff: " + d.getReff_bank() + "</font><br/>";
                    break;
                case 2:
                    sts = "<font color=\"#db8b0b\">Dibatalkan</font><br/>";
                    break;
            }
            sv.append(sts);
            // fromHTML turns the <br/> breaks and <font> colours into styled text.
            holder.desc.setText(Util.fromHTML(sv.toString()));
        }

        @Override
        public int getItemCount() {
            return listHist.size();
        }

        /**
         * Holds the date and description views of one row_cetak_hist row so binding does not look
         * them up again.
         */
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
}
