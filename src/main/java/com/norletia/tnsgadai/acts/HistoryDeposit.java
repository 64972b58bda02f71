/*
 * Shows deposit history as a paged list fetched from "deposit/list_dep". getDeposit(int) posts the
 * current page, appends the rows it gets, rebuilds the adapter and scrolls back to where the list
 * was. The scroll listener calls it again when the list comes to rest on its last item and the
 * previous response reported a next page. sibuk, shown through the progress indicator, lets only
 * one request run at a time and is shared by both getDeposit overloads. Lifting a finger on a row
 * opens TopupDetAct with that row's id, while a click on a row's card posts "deposit/det_deposit"
 * for that id and only logs the reply.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.others.DataDeposit;
import com.norletia.tnsgadai.others.Util;
import com.norletia.tnsgadai.topup.TopupDetAct;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryDeposit extends AppCompatActivity {
    private RecyclerView recDep;
    private DepAdapter depAdapter;
    private List<DataDeposit> dataDep;
    private final String TAG = HistoryDeposit.class.getSimpleName();
    /**
     * page is the next page to request: it starts at 1 and grows only when a response reports a
     * next page. lastPosition is the item the list scrolls back to after each page loads.
     */
    private int page = 1,lastPosition=0;
    /**
     * sibuk is true while a request is in flight. hasNext holds the next flag from the last list
     * response and stays false until one arrives.
     */
    private boolean sibuk=false,hasNext=false;
    private LinearProgressIndicator indicator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_deposit);
        // initToolbar also finds the progress indicator, so it must run before getDeposit, whose
        // setSibuk call shows it.
        initToolbar();
        initAdapter();
        getDeposit(1);
    }

    private void initAdapter() {
        recDep = (RecyclerView) findViewById(R.id.rvListdep);
        dataDep = new ArrayList<>();
        depAdapter = new DepAdapter(this,dataDep);
        recDep.setAdapter(depAdapter);
        recDep.setLayoutManager(new LinearLayoutManager(this));
        recDep.setHasFixedSize(true);
        recDep.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Only a settled scroll is checked. Say 20 items are loaded and item 19 is fully
                // visible: 19 >= 19, so lastPosition becomes 19 and, if hasNext is set, the next
                // page is requested.
                if(newState == RecyclerView.SCROLL_STATE_IDLE){
                    LinearLayoutManager lm = (LinearLayoutManager) recDep.getLayoutManager();
                    int pos = lm.findLastCompletelyVisibleItemPosition();
                    int numItem = recDep.getAdapter().getItemCount();
                    if(pos >= numItem - 1) {
                        lastPosition = pos;
                        if(hasNext)
                            getDeposit(page);
                    }
                }
            }
        });

        recDep.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                // Acts only when a finger lifts while the list is idle, so ending a scroll does
                // not open a detail screen. The range check drops touches that map to no adapter
                // position.
                if(rv.getScrollState() == RecyclerView.SCROLL_STATE_IDLE && e.getAction() == MotionEvent.ACTION_UP) {
                    View v = rv.findChildViewUnder(e.getX(), e.getY());
                    int itemPos = rv.getChildAdapterPosition(v);
                    if(itemPos >= 0 && itemPos < dataDep.size()){
                        Intent inten = new Intent(HistoryDeposit.this, TopupDetAct.class);
                        inten.putExtra("refid",dataDep.get(itemPos).getId());
                        startActivity(inten);
                    }
                }
                // Returning false never takes the gesture, so the row's own views still receive
                // the touch.
                return false;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });
        depAdapter.notifyDataSetChanged();
    }

    /**
     * Keeps the flag and the indicator together: the indicator is VISIBLE while busy and GONE
     * otherwise.
     */
    private void setSibuk(boolean bisy){
        sibuk = bisy;
        if(sibuk)
            indicator.setVisibility(View.VISIBLE);
        else
            indicator.setVisibility(View.GONE);
    }

    private void initToolbar() {
        indicator = (LinearProgressIndicator) findViewById(R.id.indicator);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void  getDeposit(int hal){
        // A call made while busy is dropped, not queued, so a scroll to the bottom during a load
        // needs another scroll after that load ends.
        if(!sibuk) {
            setSibuk(true);
            // hal only decides whether the list starts over; the page sent is always the field
            // page. The old adapter keeps its old list until a successful response builds a new
            // adapter around this one.
            if (hal == 1)
                dataDep = new ArrayList<>();
            JSONObject prm = new JSONObject();
            try {
                prm.put("page", page);
            } catch (JSONException e) {

            }finally {
                Util.doPost("deposit/list_dep", prm, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        setSibuk(false);
                        try {
                            JSONObject ob = new JSONObject(response);
                            // A reply with no status counts as failed and changes nothing except
                            // the busy flag.
                            String sts = "99";
                            if (ob.has("status")) {
                                sts = ob.getString("status");
                            }
                            if (sts.equalsIgnoreCase("00")) {
                                JSONArray data = ob.getJSONArray("data");
                                // A missing next flag ends paging. page moves on only when more
                                // rows exist, so it always names the next page to fetch.
                                hasNext = ob.optBoolean("next",false);
                                if(hasNext)
                                    page++;
                                for (int n = 0; n < data.length(); n++) {
                                    // Each row is a positional array: id, date, bank, amount, then
                                    // an integer status.
                                    JSONArray dat = data.getJSONArray(n);
                                    DataDeposit dep = new DataDeposit();
                                    dep.setId(dat.get(0).toString());
                                    dep.setTgl(dat.get(1).toString());
                                    dep.setBank(dat.get(2).toString());
                                    dep.setJumlah(dat.get(3).toString());
                                    dep.setStatus((Integer) dat.get(4));
                                    dataDep.add(dep);
                                }
                                // The adapter is rebuilt around dataDep on every page, because hal
                                // 1 may have replaced the list object. For example, page 1 gives
                                // 10 rows; scrolling to row 9 loads page 2, the list then shows
                                // rows 0 to 19 and jumps back to row 9.
                                depAdapter = new DepAdapter(HistoryDeposit.this, dataDep);
                                recDep.setAdapter(depAdapter);
                                depAdapter.notifyDataSetChanged();
                                recDep.scrollToPosition(lastPosition);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failure only clears the busy flag, and page and hasNext stay
                        // unchanged, so the next scroll to the bottom asks for the same page
                        // again.
                        setSibuk(false);
                    }
                }, TAG);
            }
        }
    }

    /**
     * Posts "deposit/det_deposit" for one id and only logs the response. It shares sibuk with the
     * list loader, so while either request runs the other call is skipped.
     */
    private void  getDeposit(String id){
        if(!sibuk) {
            setSibuk(true);
            JSONObject prm = new JSONObject();
            try {
                prm.put("id_deposit", id);
            } catch (JSONException e) {

            }finally {
                Util.doPost("deposit/det_deposit", prm, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, "onResponse: "+response );
                        setSibuk(false);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setSibuk(false);
                    }
                }, TAG);
            }
        }
    }

    /**
     * Binds rows from the list it is given and keeps that list reference, so rows added to the
     * list show up after a notify.
     */
    class DepAdapter extends RecyclerView.Adapter<DepAdapter.MyViewHolder>{
        private List<DataDeposit> dataDepositList;
        private Context context;
        public DepAdapter(Context context,List<DataDeposit> depositList) {
            this.context = context;
            dataDepositList = depositList;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_deposit,parent,false);
            return new MyViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            DataDeposit dep = dataDepositList.get(position);
            holder.tgl.setText(dep.getTgl());
            holder.bank.setText(dep.getBank());
            holder.jml.setText(dep.getJumlah());
            // Status 0 shows Pending, 1 shows Valid, and any other value shows Expired, each with
            // its own background.
            if(dep.getStatus() == 0) {
                holder.sts.setBackground(getResources().getDrawable(R.drawable.lbl_warning));
                holder.sts.setText("Pending");
            }else if(dep.getStatus() == 1){
                holder.sts.setText("Valid");
                holder.sts.setBackground(getResources().getDrawable(R.drawable.lbl_success));
            }else{
                holder.sts.setText("Expired");
                holder.sts.setBackground(getResources().getDrawable(R.drawable.lbl_danger));
            }
            // Set on every bind, replacing the previous listener, so a recycled holder always uses
            // the id of the row it now shows.
            holder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getDeposit(dep.getId());
                }
            });
        }

        @Override
        public int getItemCount() {
            return dataDepositList.size();
        }

        /**
         * Looks up the row's views once for each inflated row_deposit layout and holds them for
         * later binds.
         */
        class MyViewHolder extends RecyclerView.ViewHolder{
            public TextView tgl,bank,jml,sts;
            public RelativeLayout card;
            public MyViewHolder(@NonNull View v) {
                super(v);
                tgl = v.findViewById(R.id.depDate);
                bank = v.findViewById(R.id.depBank);
                jml = v.findViewById(R.id.depAmount);
                sts = v.findViewById(R.id.depStatus);
                card = v.findViewById(R.id.depMain);
            }
        }
    }
}
