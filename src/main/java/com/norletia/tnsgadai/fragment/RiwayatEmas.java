/*
 * Shows a paged history of gold balance movements fetched from the "history/mutasi_emas" endpoint,
 * with each row's date, signed gram amount, description and resulting balance. onCreateView and a
 * swipe refresh ask for page 1. When the scroll stops at the last row and the last reply set
 * hasNext, the list asks for page hal. getMutasiEmas lets one request run at a time through onWork
 * and clears the list when asked for page 1. prepData parses a "00" reply, advances hal, appends
 * rows to dataEmas, rebuilds the adapter and scrolls back to lastPosition, while DataEmas holds
 * one parsed row and MutasiAdapter binds it to row_trx_emas.
 */
package com.norletia.tnsgadai.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.acts.ppob.PpobDetailAct;
import com.norletia.tnsgadai.others.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link RiwayatEmas#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RiwayatEmas extends Fragment {
    /**
     * Passed to Util.doPost as the request tag.
     */
    private static final String TAG = RiwayatEmas.class.getSimpleName();
    private SwipeRefreshLayout swipeRefresh;
    private LinearProgressIndicator indicator;
    /**
     * getMutasiEmas turns the swipe layout's spinner on for each request, and both listeners turn
     * it off.
     */
    private void showIndicator(boolean show){
        swipeRefresh.setRefreshing(show);
    }
    /**
     * hal is the next page the scroll listener asks for. A page-1 request resets it to 1, and
     * prepData raises it by one for each reply whose next flag is true. lastPosition is the row to
     * scroll back to after the list is rebuilt.
     */
    private int hal=1,lastPosition = 0;
    /**
     * hasNext copies the server's next flag from the last successful reply; onWork is true while a
     * request is in flight.
     */
    private boolean hasNext = false, onWork = false;

    private RecyclerView recView;
    /**
     * Rows in arrival order; replaced by a new empty list on each page-1 request and handed to
     * each new MutasiAdapter.
     */
    private List<DataEmas> dataEmas;
    private MutasiAdapter trxAdapter;
    /**
     * Page used by the first load and by refresh; it is only ever set to 1.
     */
    private int page = 1;

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    public RiwayatEmas() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment RiwayatEmas.
     */
    public static RiwayatEmas newInstance(String param1, String param2) {
        // The two strings go into the arguments Bundle, which onCreate reads back and the
        // framework keeps across recreation.
        RiwayatEmas fragment = new RiwayatEmas();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the empty constructor was used instead of newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_riwayat_emas, container, false);
        // Looks the view up in the host activity's layout rather than in v.
        indicator = getActivity().findViewById(R.id.indicator);
        // The list and its scroll listener are set up before the first request, since prepData
        // writes to dataEmas and recView.
        initAdapter(v);

        swipeRefresh = v.findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Starting over from page 1 and row 0 makes the reply replace the list and show
                // its top. If a request is already running, getMutasiEmas returns without sending,
                // but lastPosition is still reset.
                page=1;
                lastPosition = 0;
                getMutasiEmas(page);
            }
        });

        getMutasiEmas(page);
        return v;
    }

    private void initAdapter(View v){
        recView = v.findViewById(R.id.rvEmas);
        recView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Checks only when the scroll comes to rest, so one drag or fling to the end sends
                // at most one request.
                if(newState==RecyclerView.SCROLL_STATE_IDLE){
                    LinearLayoutManager lm = (LinearLayoutManager) recView.getLayoutManager();
                    int pos = lm.findLastCompletelyVisibleItemPosition();
                    int numItem = recView.getAdapter().getItemCount();

                    // True when the last fully visible row is the final one: with 20 rows, pos 19
                    // >= 19. Its position is kept so the list returns there after the next page is
                    // appended.
                    if(pos>=numItem-1){
                        lastPosition = pos;
                        // Without a next flag from the last reply nothing is asked for, and a
                        // running request makes getMutasiEmas return at once.
                        if(hasNext) {
                            getMutasiEmas(hal);
                        }
                    }
                }
            }
        });
        dataEmas = new ArrayList<>();
        trxAdapter = new MutasiAdapter(getActivity(),dataEmas);
        recView.setAdapter(trxAdapter);
    }

    /**
     * Opens PpobDetailAct for one transaction, passing its id as the "refid" extra.
     */
    private void getDetailEmas(String trxid){
        Intent intent = new Intent(getActivity(), PpobDetailAct.class);
        intent.putExtra("refid",trxid);
        startActivity(intent);
    }

    private void getMutasiEmas(int cur) {
        // Drops the call while a request is running, so neither the reset below nor hal changes.
        if(onWork){return;}
        // Page 1 starts a new list and resets the next-page counter, so the reply replaces the
        // rows rather than adding to them.
        if(cur==1){
            dataEmas = new ArrayList<>();
            hal = 1;
        }
        onWork = true;
        showIndicator(true);
        final JSONObject p = new JSONObject();
        try {
            // The body carries only the page number; the finally block sends the request even if
            // building it failed.
            p.put("page",cur);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            Util.doPost("history/mutasi_emas", p, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // onWork is cleared before parsing, so a JSON error in prepData still leaves
                    // paging usable.
                    onWork = false;
                    showIndicator(false);
                    prepData(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure hal and the list stay as they were, so scrolling to the end again
                    // retries the same page if hasNext is still true.
                    showIndicator(false);
                    onWork=false;
                }
            },TAG);
        }
    }


    private void prepData(String respon){
        try {
            JSONObject ob = new JSONObject(respon);
            // A missing status or msg falls back to an empty string, and an empty status is not
            // "00", so such a reply changes nothing.
            String sts="";
            if (ob.has("status")) sts = ob.getString("status");
            String msg="";
            if (ob.has("msg")) msg = ob.getString("msg");

            if (sts.equalsIgnoreCase("00")){
                JSONArray data = new JSONArray();
                // A missing data array counts as zero rows, while the next flag, read with a
                // default of false, is still applied.
                if(ob.has("data")) data = ob.getJSONArray("data");
                hasNext = ob.optBoolean("next",false);
                // After a first reply with next true, hal goes from 1 to 2, and the next scroll to
                // the end asks for page 2.
                if(hasNext) hal++;

                // Each row is a JSON array read by index: 0 the transaction id, 2 the date, 4 the
                // description, 5 and 6 the two amount columns, 7 and 8 stored as current and last.
                // A row too short or of the wrong type throws, which ends the loop and skips the
                // adapter rebuild below, though rows added before it stay in dataEmas.
                for (int i = 0; i < data.length(); i ++) {
                    JSONArray arr = data.getJSONArray(i);
                    DataEmas e = new DataEmas();
                    e.setTrxid(arr.getString(0));
                    e.setTanggal(arr.getString(2));
                    e.setDesc(arr.getString(4));
                    // column 5 is taken as an outgoing amount (negated), column 6 as incoming
                    double gram;
                    // With columns 5 and 6 of 0.0 and 1.5 the amount is 1.5; with 0.25 and 0.0 it
                    // is -0.25. When both are non-zero only column 5 counts.
                    if (arr.getDouble(5) == 0.00) {
                        gram = arr.getDouble(6);
                    }else{
                        gram = (arr.getDouble(5) * -1);
                    }
                    e.setGram(gram);
                    e.setCurrent(arr.getDouble(7));
                    e.setLast(arr.getDouble(8));
                    dataEmas.add(e);
                }
                // Every successful reply sets a fresh adapter over dataEmas and a new
                // LinearLayoutManager, so the list lays out again from the top. scrollToPosition
                // then returns to lastPosition, which is 0 after a refresh.
                trxAdapter = new MutasiAdapter(getActivity(),dataEmas);
                trxAdapter.notifyDataSetChanged();
                recView.setAdapter(trxAdapter);
                recView.setLayoutManager(new LinearLayoutManager(getActivity()));
                recView.scrollToPosition(lastPosition);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Binds each DataEmas to a row_trx_emas view; it reads the list it was given, so rows added to
     * that list show once the list is laid out again.
     */
    class MutasiAdapter extends RecyclerView.Adapter<MutasiAdapter.MyViewHolder>{

        private Context ctx;
        private List<DataEmas> dataMutasi;

        public MutasiAdapter(Context ctx, List<DataEmas> emasList){
            this.ctx = ctx;
            this.dataMutasi = emasList;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.row_trx_emas, parent, false);
            return new MyViewHolder(v);
        }

        @Override
        public int getItemCount() {
            return dataMutasi.size();
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
            DataEmas d = dataMutasi.get(position);
            holder.date.setText(d.getTanggal());
            holder.gram.setText(d.getGram());
            // The sign comes from the text of getGram: Double.toString gives "-0.25" for -0.25. A
            // leading minus gives the danger color, and anything else, zero included, gives the
            // success color.
            int pos = d.getGram().indexOf("-");
            if (pos==0){
                holder.gram.setTextColor(getResources().getColor(R.color.lteDanger));
            }else{
                holder.gram.setTextColor(getResources().getColor(R.color.lteSuccess));
            }
            holder.desc.setText(d.getDesc());
            // Shows the row's last column as Double.toString prints it, e.g. 12.75 as "12.75".
            holder.saldo.setText(Double.toString(d.getLast()));
        }

        class MyViewHolder extends RecyclerView.ViewHolder {

            public TextView price,desc, gram,date,saldo;
            public MyViewHolder(@NonNull View itemView) {
                super(itemView);
                desc = itemView.findViewById(R.id.trxgDesc);
                gram = itemView.findViewById(R.id.trxgGram);
                date = itemView.findViewById(R.id.trxgDate);
                saldo = itemView.findViewById(R.id.trxgSaldo);
            }
        }
    }

    /**
     * One parsed movement row. gram is kept as a double but read back as text by getGram, which
     * the adapter uses both to show the amount and to pick its color.
     */
    class DataEmas{
        private String tanggal, harga,trxid,desc;
        private double gram, last, current;

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public String getDesc() {
            return desc;
        }

        public String getTanggal() {
            return tanggal;
        }

        public void setLast(double last) {
            this.last = last;
        }

        public void setCurrent(double current) {
            this.current = current;
        }

        public void setHarga(String harga) {
            this.harga = harga;
        }

        /**
         * Double.toString writes values below 0.001 in scientific form, e.g. 0.0005 as "5.0E-4",
         * and keeps a leading minus for negatives.
         */
        public String getGram() {
            return Double.toString(gram);
        }

        public double getCurrent() {
            return current;
        }

        public double getLast() {
            return last;
        }

        public String getHarga() {
            return harga;
        }

        public String getTrxid() {
            return trxid;
        }

        public void setGram(double gram) {
            this.gram = gram;
        }

        public void setTanggal(String tanggal) {
            this.tanggal = tanggal;
        }

        public void setTrxid(String trxid) {
            this.trxid = trxid;
        }
    }

}
