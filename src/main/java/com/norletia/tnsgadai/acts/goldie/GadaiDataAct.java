/*
 * Lists the user's pledges: getGadai posts to gadai/getlists, setupDatagadai turns each positional
 * JSON row into a DataGadai, and GadaiAdapter shows date, grams, amount and a status label for
 * each row. A tap on a row, detected by a touch listener on the RecyclerView rather than by
 * per-row click handlers, opens GadaiDetailAct with that row's DataGadai. dataGadais is set only
 * when a successful answer is parsed, and the tap handler and the adapter read the same list.
 * showPopup builds a menu from set_gadai whose item clicks only record the row position in curPos.
 */
package com.norletia.tnsgadai.acts.goldie;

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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.others.DataGadai;
import com.norletia.tnsgadai.others.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GadaiDataAct extends AppCompatActivity {
    private final static String TAG = GadaiDataAct.class.getSimpleName();
    private RecyclerView recView;
    private GadaiAdapter adapter;
    /**
     * Assigned only in setupDatagadai, so it is null until a "00" answer arrives.
     */
    private List<DataGadai> dataGadais;
    private BottomSheetBehavior sheetBehavior;
    /**
     * Position recorded by showPopup's menu click.
     */
    private int curPos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_gadai_data);

        recView = findViewById(R.id.recView);
        recView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Only an ACTION_UP while the list is not scrolling counts as a tap, so lifting a
                // finger at the end of a drag or fling does not open a detail screen.
                if (rv.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                    if (e.getAction() == MotionEvent.ACTION_UP) {
                        View v = rv.findChildViewUnder(e.getX(), e.getY());
                        int pos = rv.getChildAdapterPosition(v);
                        // The range check rejects NO_POSITION (-1), which comes back for a child
                        // not bound to an adapter position.
                        if (pos >= 0 && pos < dataGadais.size()) {
                            DataGadai gadai = dataGadais.get(pos);
                            Intent intent = new Intent(GadaiDataAct.this, GadaiDetailAct.class);
                            intent.putExtra("item", gadai);
                            startActivity(intent);
                        }
                    }
                }
                // Returning false never claims the gesture, so scrolling and other touch handling
                // carry on as usual.
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });
        initToolbar();
        getGadai();
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Data Gadai");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


    private void getGadai() {
        Util.doPost("gadai/getlists", null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(TAG, "onResponse: " + response);
                try {
                    JSONObject ob = new JSONObject(response);
                    // Any status other than "00", or a body that is not JSON, leaves the list
                    // unset and no adapter attached.
                    if (ob.getString("status").equalsIgnoreCase("00"))
                        setupDatagadai(ob.getJSONArray("data"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, TAG);
    }

    private void setupDatagadai(JSONArray data) {
        dataGadais = new ArrayList<>();

        // A row that is not an array or lacks one of the required fields is skipped; the remaining
        // rows are still shown.
        for (int i=0; i<data.length(); i++) {
            try {
                JSONArray row = data.getJSONArray(i);
                //[0]id,[1]tanggal,[2]gram,[3]nominal,[4]bayar,[5]denda,[6]expiry,[7]status
                DataGadai g = new DataGadai();
                g.setId(row.getString(0));
                g.setTanggal(row.getString(1));
                g.setGram(row.getDouble(2));
                g.setNominal(row.getDouble(3));
                g.setBayar(row.getDouble(4));
                g.setDenda(row.getDouble(5));
                g.setExpiry(row.getString(6));
                // Only the status is optional; it defaults to 0, which the adapter shows as an
                // active pledge.
                g.setStatus(row.optInt(7, 0));
                dataGadais.add(g);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Each load builds a new adapter over the new list, so nothing from an earlier load is
        // kept.
        adapter = new GadaiAdapter(this, dataGadais);
        recView.setAdapter(adapter);
        recView.setLayoutManager(new LinearLayoutManager(this));
        adapter.notifyDataSetChanged();
    }

    private void showPopup(final int position, View view) {
        PopupMenu popup = new PopupMenu(this, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.set_gadai, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only records the position; returning false leaves the menu item unhandled here.
                curPos = position;
                return false;
            }
        });
        popup.show();
    }


    class GadaiAdapter extends RecyclerView.Adapter<GadaiAdapter.MyViewHolder> {
        private Context context;
        private List<DataGadai> dataGadaiList;

        public GadaiAdapter(Context context, List<DataGadai> gadaiList) {
            this.context = context;
            this.dataGadaiList = gadaiList;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_gadai, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            DataGadai g = dataGadaiList.get(position);

            holder.txTgl.setText(g.getTanggal());
            holder.txDesc.setText("Gadai " + g.getGram() + " gram");
            holder.txAmount.setText(Util.formatRupiah(g.getNominal()));
            // Status 0 splits on isExpired into "Jatuh Tempo" or "On Going", 4 shows "Lunas", and
            // any other code, e.g. 1 or 2, shows "Processing".
            if (g.getStatus() == 0) { //Aktif
                if (g.isExpired()) {
                    holder.txStatus.setText("Jatuh Tempo");
                    holder.txStatus.setTextColor(getResources().getColor(R.color.lteDanger));
                } else {
                    holder.txStatus.setText("On Going");
                    holder.txStatus.setTextColor(getResources().getColor(R.color.lteWarning));
                }
            }
            else if (g.getStatus() == 4) { //Lunas
                holder.txStatus.setText("Lunas");
                holder.txStatus.setTextColor(getResources().getColor(R.color.lteSuccess));
            }
            else {
                holder.txStatus.setText("Processing");
                holder.txStatus.setTextColor(getResources().getColor(R.color.lteWarningDark));
            }
        }

        @Override
        public int getItemCount() {
            return dataGadaiList.size();
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView txTgl, txDesc, txAmount, txStatus;
            public ImageView setup;

            public MyViewHolder(View itemView) {
                super(itemView);
                txTgl = itemView.findViewById(R.id.txTgl);
                txDesc = itemView.findViewById(R.id.txDesc);
                txAmount = itemView.findViewById(R.id.txAmount);
                txStatus = itemView.findViewById(R.id.txStatus);
                setup = itemView.findViewById(R.id.icSet);
            }
        }
    }
}
