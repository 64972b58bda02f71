/*
 * Shows a paged cashback history list fetched by POST to "history/mutasi_cashback". getHistory
 * sends the current page number, and onWork lets only one request run at a time. parseResponse
 * turns each row array into a DataHist, replaces the list for page 1 or appends to it otherwise,
 * advances page when the reply sets "next", and rebuilds the adapter through resetAdapter.
 * Scrolling to the end loads the next page while hasNext holds, and pull-to-refresh starts again
 * at page 1. HistAdapter binds each entry to a row showing date, description, signed points and
 * balance.
 */
package com.norletia.tnsgadai.acts;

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

public class CashbackHist extends AppCompatActivity {

  private static final String TAG = CashbackHist.class.getSimpleName();

  private RecyclerView recView;
  private SwipeRefreshLayout swipeRefresh;
  /**
   * page is the next page to request and starts at 1; lastPosition is where resetAdapter scrolls
   * back to after a rebuild.
   */
  int page = 1, lastPosition = 0;
  /**
   * hasNext mirrors the last successful reply's "next" flag; onWork is true while a request is
   * pending.
   */
  private boolean hasNext = false, onWork = false;
  private HistAdapter adapter;
  /**
   * Replaced by a new list when a page-1 reply arrives, appended to for later pages.
   */
  private List<DataHist> dataHist;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_cashback_hist);
    initToolbar();
    initVars();
    getHistory();
  }

  private void initVars() {
    recView = findViewById(R.id.recView);
    recView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // Load the next page once the last item is fully visible
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
          LinearLayoutManager lm = (LinearLayoutManager) recView.getLayoutManager();
          int pos = lm.findLastCompletelyVisibleItemPosition();
          int numItem = recView.getAdapter().getItemCount();
          // With an empty list, findLastCompletelyVisibleItemPosition gives -1 and the item count
          // is 0, so -1 >= -1 holds and a load is tried if hasNext.
          if (pos >= (numItem - 1)) {
            lastPosition = pos;
            if (hasNext) {
              getHistory();
            }
          }
        }
      }
    });
    swipeRefresh = findViewById(R.id.swipeRefresh);
    swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        // A refresh during a page load is ignored, and page is kept for that load's reply.
        if (onWork) return;
        // Resetting to 1 makes parseResponse start a fresh list instead of appending.
        page = 1;
        getHistory();
      }
    });

    dataHist = new ArrayList<>();
    // This adapter is not attached; resetAdapter attaches a new one after each successful reply.
    adapter = new HistAdapter(this, dataHist);
  }

  private void initToolbar(){
    Toolbar toolbar = findViewById(R.id.toolbar);
    toolbar.setTitle("Histori Cashback");
    setSupportActionBar(toolbar);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });
  }

  private void getHistory(){
    // A call made while a request is pending does nothing, so scroll and refresh cannot overlap
    // loads.
    if (!onWork) {
      onWork = true;
      swipeRefresh.setRefreshing(true);
      JSONObject prm = new JSONObject();
      try {
        prm.put("page", page);
      } catch (JSONException e) {

      } finally {
        // In finally, so the request is sent even if building the parameters failed.
        Util.doPost("history/mutasi_cashback", prm, new Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
            // Both listeners clear onWork and the spinner, so a later scroll or refresh can load
            // again.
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
  }

  private void parseResponse(String response) {
    Log.e(TAG, "parseResponse: " + response );
    if(page == 1){
      dataHist = new ArrayList<>();
    }
    try {
      JSONObject ob = new JSONObject(response);
      String sts = ob.optString("status", "99");
      if(sts.equalsIgnoreCase("00")){
        JSONArray data = ob.getJSONArray("data");
        // Example: page 1 with next true gives page 2, so the next scroll to the end requests page
        // 2 and appends it; with next false, page stays and no more loads happen.
        hasNext = ob.optBoolean("next", false);
        if(hasNext){
          page++;
        }
        for (int i = 0; i < data.length(); i++) {
          // Each row is a positional array: 0 id, 2 date, 4 description, 5 debit, 6 credit, 7 and
          // 8 point totals.
          JSONArray dt = data.getJSONArray(i);
          DataHist h = new DataHist();
          int poin;
          // A non-zero debit wins and is stored negative; example: debit 50, credit 0 gives -50,
          // debit 0 and credit 30 gives 30.
          if(dt.getInt(5) == 0){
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
        resetAdapter();
      }
    } catch (JSONException e) {

    }
  }

  private void resetAdapter(){
    // A new adapter and layout manager reset the scroll to the top, so scrollToPosition brings the
    // user back to where the load was triggered.
    adapter = new HistAdapter(this, dataHist);
    adapter.notifyDataSetChanged();
    recView.setAdapter(adapter);
    recView.setLayoutManager(new LinearLayoutManager(this));
    recView.scrollToPosition(lastPosition);
  }

  /**
   * One history entry; poin is signed, negative for a debit.
   */
  class DataHist{
    private String id;
    private String tgl;
    int poin, curpoin, salpoin;
    private String ket;

    public DataHist() {

    }

    public void setId(String id) {
      this.id = id;
    }

    public String getId() {
      return id;
    }

    public void setTgl(String tgl) {
      this.tgl = tgl;
    }

    public String getTgl() {
      return tgl;
    }

    public void setPoin(int poin) {
      this.poin = poin;
    }

    public int getPoin() {
      return poin;
    }

    public void setKet(String ket) {
      this.ket = ket;
    }

    public int getCurpoin() {
      return curpoin;
    }

    public void setCurpoin(int curpoin) {
      this.curpoin = curpoin;
    }

    public String getKet() {
      return ket;
    }

    public int getSalpoin() {
      return salpoin;
    }

    public void setSalpoin(int salpoin) {
      this.salpoin = salpoin;
    }
  }

  class HistAdapter extends RecyclerView.Adapter<HistAdapter.MyHolder> {
    private Context ctx;
    private List<DataHist> listHist;

    public HistAdapter(Context ctx, List<DataHist> dataHists) {
      this.ctx = ctx;
      this.listHist = dataHists;
    }

    @NonNull
    @Override
    public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_trx_emas, parent, false);
      return new MyHolder(v);
    }

    @Override
    public int getItemCount() {
      return listHist.size();
    }

    @Override
    public void onBindViewHolder(@NonNull MyHolder holder, int position) {
      DataHist h = listHist.get(position);
      holder.date.setText(h.getTgl());
      holder.desc.setText(h.getKet());
      holder.saldo.setText(Util.formatNumber(h.getSalpoin()));
      // Negative points show with their own minus sign in the danger color; zero and positive
      // values get a "+" and the success color, so 0 shows as "+0".
      if(h.getPoin() < 0) {
        holder.gram.setText(Util.formatNumber(h.getPoin()));
        holder.gram.setTextColor(getResources().getColor(R.color.lteDanger));
      } else {
        holder.gram.setText("+" + Util.formatNumber(h.getPoin()));
        holder.gram.setTextColor(getResources().getColor(R.color.lteSuccess));
      }
    }

    class MyHolder extends RecyclerView.ViewHolder{
      public TextView date, desc, gram, saldo;

      public MyHolder(@NonNull View v) {
        super(v);
        date = v.findViewById(R.id.trxgDate);
        desc = v.findViewById(R.id.trxgDesc);
        gram = v.findViewById(R.id.trxgGram);
        saldo = v.findViewById(R.id.trxgSaldo);
      }
    }
  }
}
