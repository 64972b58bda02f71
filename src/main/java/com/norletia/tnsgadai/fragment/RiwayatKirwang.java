/*
 * A fragment that shows a paged history of money transfers, fetched by posting a page number to
 * "moneye/list_transfer" through Util.doPost. onCreateView calls initVars, which wires the list
 * and refresh listeners and requests page 1. getHistory sends the request for the current page,
 * guarded by onWork, and hands a successful body to parseResponse. parseResponse replaces or
 * extends dataHist, updates page and hasNext, and rebuilds the list through resetAdapter.
 * Scrolling to the end loads the next page while hasNext is set, pull-to-refresh starts again from
 * page 1, and tapping a row opens KirimUangDet with that row's screen value.
 */
package com.norletia.tnsgadai.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.acts.KirimUangDet;
import com.norletia.tnsgadai.others.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RiwayatKirwang extends Fragment {
    /**
     * Argument keys, written by newInstance and read back in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    private static final String TAG = RiwayatKirwang.class.getSimpleName();
    private RecyclerView recView;
    private SwipeRefreshLayout swipeRefresh;
    private List<DataKirimUang> dataHist;
    private KirwangAdapter adapter;
    /**
     * Next page number to request. Refresh resets it to 1, and parseResponse increments it only
     * when the server reports another page.
     */
    int page = 1;
    /**
     * Index of the last fully visible row when the end of the list was reached; resetAdapter
     * scrolls back to it after rebuilding, so an appended page does not jump the list to the top.
     */
    int lastPosition=0;
    /**
     * hasNext allows end-of-list loading; onWork stays true while a request is in flight, so
     * getHistory ignores calls until a response or error clears it.
     */
    private boolean hasNext=false, onWork = false;


    /**
     * The framework re-creates fragments through a public no-argument constructor, so values must
     * travel in the arguments bundle.
     */
    public RiwayatKirwang() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment RiwayatKirwang.
     */
    public static RiwayatKirwang newInstance(String param1, String param2) {
        RiwayatKirwang fragment = new RiwayatKirwang();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is built with the constructor instead of
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    private void initVars(View v) {
        recView = (RecyclerView) v.findViewById(R.id.recView);
        recView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // load the next page once the list is scrolled to its end
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // The cast relies on the LinearLayoutManager that resetAdapter installs.
                    LinearLayoutManager lm = (LinearLayoutManager) recView.getLayoutManager();
                    int pos = lm.findLastCompletelyVisibleItemPosition();
                    int numItem = recView.getAdapter().getItemCount();
                    // Example: with 20 rows, the last fully visible position 19 meets 19 >= 19, so
                    // the next page is requested if hasNext is set.
                    if (pos >= numItem - 1) {
                        lastPosition = pos;
                        if (hasNext)
                            getHistory();
                    }
                }
            }
        });
        recView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Acts only on a finger lift while the list is not scrolling, so releasing a fling
                // does not open details.
                if (rv.getScrollState()== RecyclerView.SCROLL_STATE_IDLE && e.getAction() == MotionEvent.ACTION_UP) {
                    View v = rv.findChildViewUnder(e.getX(), e.getY());
                    int pos = rv.getChildAdapterPosition(v);
                    // The bounds check rejects a negative position, such as a touch between rows,
                    // and any index beyond dataHist.
                    if (pos >= 0 && pos < dataHist.size()) {
                        Intent inten = new Intent(getContext(), KirimUangDet.class);
                        inten.putExtra("screen", dataHist.get(pos).getScreen());
                        startActivity(inten);
                    }
                }
                // Returning false leaves the touch unconsumed, so normal scrolling and the row's
                // own handling continue.
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });
        swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefresh);
        // Resetting page to 1 makes parseResponse replace the list instead of appending to it.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                page = 1;
                getHistory();
            }
        });
        // The list starts empty, and this adapter is not attached to recView; resetAdapter
        // attaches one once data arrives.
        dataHist = new ArrayList<>();
        adapter = new KirwangAdapter(getActivity(), dataHist);
        page = 1;
        getHistory();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_riwayat_kirwang, container, false);
        // initVars needs the inflated view to find recView and swipeRefresh.
        initVars(v);

        return v;
    }

    private void getHistory(){
        // A call made while a request is running is dropped, not queued, so a swipe and an
        // end-of-scroll at the same moment send only one request.
        if (!onWork) {
            onWork = true;
            swipeRefresh.setRefreshing(true);
            JSONObject prm = new JSONObject();
            try {
                prm.put("page", page);
            }catch (JSONException e) {

            }finally {
                // Placed in finally so the request is still sent if putting the page fails.
                Util.doPost("moneye/list_transfer", prm, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Both callbacks clear onWork and the spinner so that the next getHistory
                        // call can proceed.
                        onWork = false;
                        swipeRefresh.setRefreshing(false);
                        parseResponse(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // An error leaves the list, page and hasNext unchanged, so the next
                        // attempt asks for the same page.
                        onWork = false;
                        swipeRefresh.setRefreshing(false);
                    }
                }, TAG);
            }
        }
    }

    private void parseResponse(String response){
        Log.e(TAG, "parseResponse kirWang: "+response);
        // page still holds the number just requested here, because it is only incremented below.
        // Page 1 starts a new list; later pages append.
        if(page==1){
            dataHist = new ArrayList<>();
        }
        try{
            JSONObject ob = new JSONObject(response);
            // Only code "00" counts as success, and a missing code defaults to "99". Any other
            // code skips resetAdapter, so the displayed list stays as it was.
            if(ob.optString("code", "99").equalsIgnoreCase("00")){
                // A missing "data" array throws, and the catch below drops the response silently.
                JSONArray data = ob.getJSONArray("data");
                // The assignment stores the server's next flag in hasNext. Example: page 2 was
                // requested; next true gives page 3, while next false keeps page 2 and stops
                // end-of-list loading.
                if (hasNext = ob.optBoolean("next", false)) {
                    page++;
                }

                for(int i=0;i<data.length();i++){
                    JSONObject dt = data.getJSONObject(i);
                    DataKirimUang h = new DataKirimUang();
                    // The opt defaults turn missing fields into empty strings and missing numbers
                    // into 0.
                    h.setAgenid(dt.optString("agenid", ""));
                    h.setRecp_bank(dt.optString("recp_bank",""));
                    h.setRecp_accno(dt.optString("recp_accno",""));
                    h.setRecp_accnm(dt.optString("recp_accnm",""));
                    h.setAmount(dt.optDouble("amount", 0));
                    h.setAdmin(dt.optDouble("admin", 0));
                    h.setNote(dt.optString("note", ""));
                    h.setStatus(dt.optInt("status", 0));
                    h.setReff_bank(dt.optString("reff_bank", ""));
                    h.setCreate_at(dt.optString("created_at",""));
                    h.setUpdate_at(dt.optString("updated_at",""));
                    h.setScreen(dt.optString("screen", ""));

                    dataHist.add(h);

                }

                // Rebuilds the adapter from the updated dataHist.
                resetAdapter();
            }
        }catch(JSONException e){}
    }

    /**
     * Holds one transfer record as parsed from a response item.
     */
    class DataKirimUang{
        private String agenid;
        private String recp_bank;
        private String recp_accno;
        private String recp_accnm;
        private double amount;
        private double admin;
        private String note;
        /**
         * The adapter adds a processed line only when this equals 1.
         */
        private int status;
        private String reff_bank;
        private String create_at;
        private String update_at;
        /**
         * Passed unchanged as the "screen" extra to KirimUangDet when the row is tapped.
         */
        private String screen;

        public void setAgenid(String id) {
            this.agenid = id;
        }

        public String getAgenid() {
            return this.agenid;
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

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Renders each DataKirimUang as a date label plus an HTML description.
     */
    public class KirwangAdapter extends RecyclerView.Adapter<KirwangAdapter.MyHolder>{
        private List<DataKirimUang> listHist;
        private Context ctx;

        public KirwangAdapter(Context ctx, List<DataKirimUang> dataHists) {
            this.ctx = ctx;
            // Keeps the list reference it is given, so rows reflect that list's current contents.
            this.listHist = dataHists;
        }

        class MyHolder extends RecyclerView.ViewHolder {
            public TextView date,  desc;

            public MyHolder(View v) {
                super(v);
                date = (TextView) v.findViewById(R.id.lblTgl);
                desc = (TextView) v.findViewById(R.id.lblDesc);
            }
        }

        @Override
        public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Uses the row_cetak_hist layout, which supplies lblTgl and lblDesc.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_cetak_hist, parent, false);
            return new MyHolder(v);
        }

        @Override
        public void onBindViewHolder(MyHolder holder, int position) {
            DataKirimUang d = listHist.get(position);
            holder.date.setText(d.getCreate_at());
            StringBuilder sv = new StringBuilder();

            // The description is built as HTML that Util.fromHTML renders: <br/> breaks lines and
            // the font tags colour the amount and status green.
            sv.append(d.getRecp_bank()+"<br/>");
            sv.append(d.getRecp_accno()+" an "+d.getRecp_accnm()+ "<br/>");
            sv.append("Nominal <font color=\"#008D4C\">"+Util.formatRupiah(d.getAmount())+"</font><br/>");
                // Status 1 adds a processed line with the bank reference; any other status shows
                // no status line.
                if (d.getStatus() == 1) {
                    sv.append("<font color=\"#008D4C\">Sudah diproses. Reff: " + d.getReff_bank() + "</font>" + "<br/>");
                }

            holder.desc.setText(Util.fromHTML(sv.toString()));

        }

        @Override
        public int getItemCount() {
            return listHist.size();
        }

    }

    /**
     * Each call attaches a fresh adapter and layout manager, then restores the scroll. Example:
     * with 20 rows and lastPosition 19, appending a page gives 40 rows and the view returns to row
     * 19.
     */
    private void resetAdapter(){
        adapter = new KirwangAdapter(getActivity(), dataHist);
        adapter.notifyDataSetChanged();
        recView.setAdapter(adapter);
        recView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recView.scrollToPosition(lastPosition);
    }
}
