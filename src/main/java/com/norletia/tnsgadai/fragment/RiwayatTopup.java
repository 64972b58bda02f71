/*
 * Shows a paged list of purchase history rows fetched by POSTing a page number to
 * "history/getpurchase". getMutasi sends each request and uses showIndicator to set the onWork
 * flag, which keeps a second request from starting while one is in flight. parseRespon turns the
 * reply into DataTransaksi rows, appends them, and rebuilds TransAdapter over the list. Reaching
 * the bottom of the list while idle loads the next page if the server said there is one, a swipe
 * refresh starts again from page 1, and tapping a row opens PpobDetailAct for that row's tid.
 */
package com.norletia.tnsgadai.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.acts.ppob.PpobDetailAct;
import com.norletia.tnsgadai.others.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RiwayatTopup extends Fragment {

    /**
     * Used as the log tag and passed as the last argument of Util.doPost.
     */
    private static final String TAG = RiwayatTopup.class.getSimpleName();
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private RecyclerView recView;
    private List<DataTransaksi> dataTrans;
    private TransAdapter transAdapter;

    private LinearProgressIndicator indicator;

    private SwipeRefreshLayout swipeRefresh;
    /**
     * Number of the next page to ask for; parseRespon increments it only when the server reports
     * more pages.
     */
    private int page=1;
    /**
     * Last fully visible position at the moment the bottom was reached; restored after parseRespon
     * swaps in a new adapter and layout manager.
     */
    private int lastPosition=0;
    private boolean hasNext=false;
    /**
     * True while a request is in flight; getMutasi and the refresh listener return early while it
     * is set.
     */
    private boolean onWork=false;

    /**
     * Keeps the refresh spinner and the onWork guard in step, so a visible spinner always means
     * loads are blocked.
     */
    private void showIndicator(boolean trigger){
        swipeRefresh.setRefreshing(trigger);
        onWork=trigger;
    }

    private String mParam1;
    private String mParam2;

    public RiwayatTopup() {
    }

    /**
     * The two strings go into the arguments Bundle, which the framework keeps when it recreates
     * the fragment, and onCreate reads them back.
     */
    public static RiwayatTopup newInstance(String param1, String param2) {
        RiwayatTopup fragment = new RiwayatTopup();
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
        View v = inflater.inflate(R.layout.fragment_topup_riwayat, container, false);
        recView = v.findViewById(R.id.rvTrans);
        // Taps are read through interception rather than per-row click listeners, so the row views
        // need no listeners of their own.
        recView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                int act = e.getAction();
                // A tap counts only on ACTION_UP while the list is idle, so lifting a finger at
                // the end of a scroll or fling does not open a detail screen.
                if (act == MotionEvent.ACTION_UP) {
                    // handle tap
                    if(rv.getScrollState()==RecyclerView.SCROLL_STATE_IDLE){
                        View vw = rv.findChildViewUnder(e.getX(), e.getY());
                        if (vw != null) {
                            int pos = rv.getChildAdapterPosition(vw);
                            // getChildAdapterPosition can return -1 while the layout is changing,
                            // and the list may have been replaced by a shorter one, so both bounds
                            // are checked before get.
                            if (pos >= 0 && pos < dataTrans.size()) {
                                DataTransaksi tr = dataTrans.get(pos);
                                if (tr != null) {
                                    detailTrx(tr.getTid());
                                }
                            }
                        }
                    }
                }
                // Returning false leaves the event to the list and its children, so scrolling
                // still works.
                return false; // do not consume; allow child handling
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) { }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) { }
        });

        recView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if(newState == RecyclerView.SCROLL_STATE_IDLE){
                    LinearLayoutManager lm = (LinearLayoutManager) recView.getLayoutManager();
                    // Worked case: with 20 rows and row 19 fully visible, 19 >= 19 and the next
                    // page is requested. With an empty list both sides are -1, so the check also
                    // passes.
                    final int pos =  lm.findLastCompletelyVisibleItemPosition();
                    final int numItem = recView.getAdapter().getItemCount();
                    if(pos >= numItem - 1 ){
                        lastPosition=pos;
                        // The current page field is passed; it already points at the next page
                        // because parseRespon advanced it.
                        if(hasNext) getMutasi(page);
                    }
                }
            }
        });

        // Looked up in the hosting activity's layout, not in this fragment's view.
        indicator = getActivity().findViewById(R.id.indicator);
        swipeRefresh = v.findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh during a page load is ignored, and page is kept for that load's reply.
                if(onWork) return;
                // Reset before the load so that parseRespon counts up from 1 again.
                page=1;
                getMutasi(1);
            }
        });
        // swipeRefresh must be assigned before this call. It also clears an onWork flag left over
        // from an earlier view of the same fragment instance, which would otherwise make the first
        // getMutasi return early.
        showIndicator(false);
        // Sets the adapter and a LinearLayoutManager before any load, because the scroll listener
        // casts the layout manager and reads the adapter's count.
        initAdp();
        getMutasi(1);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e(TAG, "onResume: RiwayatTopup" );
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.e(TAG, "onStart: RiwayatTopup" );
    }

    private void initAdp(){
        dataTrans = new ArrayList<>();
        transAdapter = new TransAdapter(getActivity(), dataTrans);
        recView.setAdapter(transAdapter);
        recView.setLayoutManager(new LinearLayoutManager(getActivity()));
        transAdapter.notifyDataSetChanged();
    }

    /**
     * The parameter hides the page field, so the request uses the value the caller passes.
     */
    private void getMutasi(int page){
        // onWork is set by showIndicator, so only one request runs at a time.
        if(onWork) return;
        // Page 1 starts a fresh list so the reply replaces the old rows instead of adding to them.
        // The shown adapter keeps the old list until parseRespon builds a new adapter.
        if(page==1) dataTrans = new ArrayList<>();
        // Set before the request is sent, so a scroll-triggered load and a refresh that arrive
        // together cannot both go out.
        showIndicator(true);
        JSONObject prm = new JSONObject();
        try {
            prm.put("page",page);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Util.doPost("history/getpurchase", prm, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Both listeners clear the flag; without this, a failed request would leave onWork
                // true and block every later load and refresh.
                showIndicator(false);
                parseRespon(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showIndicator(false);
            }
        }, TAG);
    }

    private void showPopup(int position, View view){
        // Builds a menu anchored on the given view; choosing trxBantuan hands the row at position
        // to getBantuan, and returning false marks the click as not consumed.
        PopupMenu popup = new PopupMenu(getActivity(), view);
        MenuInflater menuInflater = popup.getMenuInflater();
        menuInflater.inflate(R.menu.menu_setting_histtrx, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if(item.getItemId()==R.id.trxBantuan){
                    getBantuan(dataTrans.get(position));
                }
                return false;
            }
        });
        popup.show();
    }

    private void getBantuan(DataTransaksi trx){

    }


    private void parseRespon(String respon){
        try {
            JSONObject ob = new JSONObject(respon);
            // A reply with no status field is treated as "99", so only an explicit "00" adds rows.
            String sts = ob.has("status") ? ob.getString("status") :"99";
            if(sts.equalsIgnoreCase("00")){
                JSONArray data = ob.getJSONArray("data");
                String url = ob.getString("url");
                // Worked case: a first-page reply with next true moves page from 1 to 2, and the
                // next bottom-of-list load asks for page 2. With next false, page stays put and
                // the scroll listener stops loading.
                hasNext=ob.optBoolean("next", false);
                if(hasNext) page++;
                for(int i=0;i<data.length();i++){
                    // Each row is a positional array: 0 tid, 1 date, 2 mdn, 3 description, 4
                    // jenis, 5 price, 8 status code, and 10 an icon path added after the reply's
                    // url. Indices 6, 7 and 9 are not read.
                    JSONArray dt = data.getJSONArray(i);
                    DataTransaksi tr = new DataTransaksi();
                    tr.setTid(dt.getString(0));
                    tr.setDate(dt.getString(1));
                    tr.setMdn(dt.getString(2));
                    tr.setDesc(dt.getString(3));
                    tr.setPrice(dt.getString(5));
                    tr.setJenis(dt.getString(4));
                    tr.setStatus(dt.getString(8));
                    tr.setIcon(url+dt.getString(10));
                    dataTrans.add(tr);
                }
                // If a JSONException is thrown partway through the rows, the rows already added
                // stay in the list but this rebuild is skipped. page and hasNext have already been
                // updated by then.
                transAdapter = new TransAdapter(getActivity(), dataTrans);
                transAdapter.notifyDataSetChanged();
                recView.setAdapter(transAdapter);
                // The new layout manager starts at the top, so the saved lastPosition is scrolled
                // back into view.
                recView.setLayoutManager(new LinearLayoutManager(getActivity()));
                recView.scrollToPosition(lastPosition);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void detailTrx(String id){
        Intent intent = new Intent(getActivity(), PpobDetailAct.class);
        // The row's tid is sent under the key "refid".
        intent.putExtra("refid", id);
        startActivity(intent);
    }

    /**
     * Holds one history row as the raw strings read from the reply; getStatusText and getDate
     * derive display text from them.
     */
    class DataTransaksi{
        String tid;
        String date;
        String mdn;
        String desc;
        String price;
        String icon;
        String status;
        String jenis;
        public DataTransaksi(){}

        public String getMdn() {
            return mdn;
        }

        public void setMdn(String mdn) {
            this.mdn = mdn;
        }

        public void setIcon(String icon){
            this.icon=icon;
        }
        public String getIcon(){
            return this.icon;
        }

        public void setStatus(String status){
            this.status=status;
        }

        public String getJenis(){
            return this.jenis;
        }
        public String getStatus(){
            return this.status;
        }

        /**
         * Maps status codes "0" to "4" to labels; any other code gives "Unknown".
         */
        public String getStatusText(){
            String sts="Unknown";
            switch (status){
                case "0":
                    sts="PENDING";
                    break;
                case "1":
                    sts="INQOK";
                    break;
                case "2":
                    sts="GAGAL";
                    break;
                case "3":
                    sts="REFUND";
                    break;
                case "4":
                    sts="BERHASIL";
                    break;
            }
            return sts;
        }

        public void setJenis(String jenis) {
            this.jenis = jenis;
        }

        public String getTid() {
            return tid;
        }

        public String getDate() {
            // Keeps the first ten characters of the stored date and drops the rest. A date shorter
            // than ten characters makes substring throw.
            return date.substring(0,10);
        }

        public String getDesc() {
            return desc;
        }

        public String getPrice() {
            return price;
        }

        public void setDate(String date) {
            this.date = date;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public void setPrice(String price) {
            this.price = price;
        }

        public void setTid(String tid) {
            this.tid = tid;
        }
    }

    /**
     * Binds the list reference it was given, so a list replaced in getMutasi is not shown until
     * parseRespon creates a new adapter over it.
     */
    class TransAdapter extends RecyclerView.Adapter<TransAdapter.MyViewHolder>{

        private List<DataTransaksi> dataTrans;
        private Context ctx;

        public TransAdapter(Context ctx, List<DataTransaksi> dataTransaksiList){
            this.ctx = ctx;
            this.dataTrans = dataTransaksiList;
        }

        @Override
        public int getItemCount() {
            return dataTrans.size();
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_transaksi, parent, false);

            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            DataTransaksi t = dataTrans.get(position);
            holder.txDate.setText(t.getDate());
            holder.txDesc.setText(t.getDesc());
            holder.txPrice.setText(Util.formatRupiah(t.getPrice()));
            holder.txMdn.setText(t.getMdn());
            // The price colour follows the same codes as getStatusText: "4" (BERHASIL) success,
            // "2" (GAGAL) danger, any other code warning.
            if(t.getStatus().equalsIgnoreCase("4")) holder.txPrice.setTextColor(getResources().getColor(R.color.lteSuccess));
            else if(t.getStatus().equalsIgnoreCase("2")) holder.txPrice.setTextColor(getResources().getColor(R.color.lteDanger));
            else holder.txPrice.setTextColor(getResources().getColor(R.color.lteWarning));
            holder.txStatus.setText(t.getStatusText());
            // The icon is loaded from the full URL built in parseRespon, and R.mipmap.ic_bayar is
            // shown until the image arrives.
            Glide.with(getContext()).load(t.getIcon()).placeholder(R.mipmap.ic_bayar).into(holder.txIcon);
        }

        public class MyViewHolder extends RecyclerView.ViewHolder{
            private TextView txDate, txDesc, txPrice, txMdn, txStatus;
            private ImageView txIcon, icSetup;
            public MyViewHolder(View v){
                super(v);
                txDate = v.findViewById(R.id.txDate);
                txDesc = v.findViewById(R.id.txDesc);
                txPrice = v.findViewById(R.id.txPrice);
                txIcon = v.findViewById(R.id.txIcon);
                // The mdn text view has the id txNopel in the row layout.
                txMdn = v.findViewById(R.id.txNopel);
                txStatus = v.findViewById(R.id.txStatus);
                icSetup =v.findViewById(R.id.icSet);
            }
        }
    }
}
