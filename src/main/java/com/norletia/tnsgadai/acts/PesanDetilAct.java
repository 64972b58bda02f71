/*
 * Shows the messages of one chat thread, loaded page by page from the server, and lets the user
 * post a reply. The thread id comes from the launching intent, either as a string extra or from a
 * serialized topic object that takes precedence, and the title lookup, page loads and replies are
 * all keyed by it. Page loads share the message list, current page, loading flag and has-next flag
 * with the scroll, swipe-refresh and send handlers. Reaching the bottom asks for the next page,
 * while pulling down or a successful send reloads from page 1. Each page's rows become DataPesan
 * objects shown through the inner adapter, which styles messages from "system" differently.
 */
package com.norletia.tnsgadai.acts;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.others.DataNews;
import com.norletia.tnsgadai.others.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PesanDetilAct extends AppCompatActivity {

    Toolbar toolbar;
    private static final String TAG = PesanDetilAct.class.getSimpleName();

    /**
     * Backing list of every loaded message; a page-1 load replaces it with a fresh list, and later
     * pages append to it.
     */
    private List<DataPesan> dataPesan;
    private RecyclerView recView;
    private PesanAdapter psnAdapter;
    private DataNews topik;
    private String topikId;
    private SwipeRefreshLayout swipePesan;
    private EditText etPsn;
    private boolean isLoading = false;
    private boolean hasNext = false;
    /**
     * Page last requested, stored as passed to getPesan before clamping; the scroll listener asks
     * for curPage + 1.
     */
    private int curPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pesan_detil);

        // initView must run first: it reads the intent extras and finds the swipe layout that
        // getPesan's progress display uses.
        initView();
        // setToolbar may replace topikId with the topic object's id, so it has to run before the
        // first page load sends topikId.
        setToolbar();
        getPesan(1, true);
    }

    private void setToolbar() {
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Pesan");
        setSupportActionBar(toolbar);
        // A topic object passed in the intent overrides the "topikId" string extra.
        if (topik != null) {
            topikId = topik.getId();
        }

        // With no id from either extra, no title lookup is made and the title stays "Pesan".
        if (topikId != null) {
            getDetailChat(topikId);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    /**
     * Looks up the thread by id and, on status "00", shows its "judul" in the toolbar, or "None"
     * when that field is absent. A missing status reads as "99", so the title is left alone;
     * network errors are ignored.
     */
    private void getDetailChat(String topikId) {
        JSONObject prm = new JSONObject();
        try {
            prm.put("idmst", topikId);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Sent from finally, so the request goes out even if putting the id into the
            // parameters threw.
            Util.doPost("chat/chatbyid", prm, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.e(TAG, "onResponse: detailChat " + response);
                    try {
                        JSONObject ob = new JSONObject(response);
                        String sts = ob.optString("status", "99");
                        if (sts.equalsIgnoreCase("00")) {
                            JSONObject dat = ob.getJSONObject("data");
                            String topike = dat.optString("judul", "None");
                            toolbar.setTitle("Pesan - " + topike);
                        }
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
    }

    private void initView() {
        topik = (DataNews) getIntent().getSerializableExtra("topik");
        topikId = getIntent().getStringExtra("topikId");
        dataPesan = new ArrayList<>();
        psnAdapter = new PesanAdapter(this, dataPesan);

        recView = (RecyclerView) findViewById(R.id.rvPesan);
        recView.setLayoutManager(new LinearLayoutManager(this));
        recView.setAdapter(psnAdapter);
        recView.setNestedScrollingEnabled(false);

        recView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager lm = (LinearLayoutManager) recView.getLayoutManager();

                // Runs on every scroll event while the last loaded row is fully visible, so it can
                // fire many times in a row.
                if (lm.findLastCompletelyVisibleItemPosition() == dataPesan.size() - 1) {
                    // isLoading guards against repeated page requests while scrolling; hasNext is
                    // set from each page's reply.
                    if (!isLoading && hasNext)
                        getPesan(curPage + 1, false);
                }
            }
        });

        swipePesan = (SwipeRefreshLayout) findViewById(R.id.swipePesan);
        // Pull-to-refresh discards the loaded messages and reloads from page 1.
        swipePesan.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getPesan(1, false);
            }
        });

        etPsn = (EditText) findViewById(R.id.psnText);
        Button btnSend = (Button) findViewById(R.id.psnSend);

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String msg = etPsn.getText().toString().trim();
                // Only messages longer than two characters after trimming are sent; shorter ones
                // keep their text in the field, as a sent one does until the server takes it.
                if (msg.length() > 2) {
                    sendChat(msg);
                }
            }
        });
    }

    /**
     * Requests one page of messages for the thread. A page of 0 or below is sent as 1, and page 1
     * starts a new list so a reload does not duplicate rows. For example, getPesan(3, false) sends
     * page 3 and appends to the rows already held. The spinner and isLoading stay on until a reply
     * or an error arrives.
     */
    private void getPesan(int page, boolean init) {
        int hal = page;
        if (hal <= 0) hal = 1;
        if (hal == 1) dataPesan = new ArrayList<>();
        // curPage keeps page as given rather than the clamped hal, so after getPesan(0, ...) the
        // next scroll request is for page 1.
        curPage = page;

        showProgress(true);
        isLoading = true;
        JSONObject ob = new JSONObject();
        try {
            ob.put("mid", topikId);
            ob.put("page", hal);
        } catch (JSONException ex) {
        } finally {
            Util.doPost("chat/detail_chat", ob, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.e(TAG, response);

                    try {
                        JSONObject js = new JSONObject(response);
                        String sts = "";
                        String msg = "";
                        JSONArray data = new JSONArray();

                        // Missing status or msg fields leave empty strings, so only an explicit
                        // "00" counts as success. Any other status leaves the list and hasNext as
                        // they were.
                        if (js.has("status")) sts = js.getString("status");
                        if (js.has("msg")) msg = js.getString("msg");

                        if (sts.equalsIgnoreCase("00")) {
                            // A success status without a data array counts as an empty page.
                            if (js.has("data")) data = js.getJSONArray("data");
                            isiPesan(data);
                            // an empty page ends the paging
                            hasNext = data.length() > 0;
                        }
                    } catch (JSONException e) {
                    }
                    // Runs even when the reply was not valid JSON, so paging can resume after a
                    // bad reply.
                    isLoading = false;
                    showProgress(false);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    isLoading = false;
                    showProgress(false);
                }
            });
        }
    }

    /**
     * Appends each row, which is a JSON array read by position as id, date, sender, receiver and
     * text. A row that is not an array or has fewer than five entries is skipped. A new adapter is
     * then set over dataPesan, because getPesan may have swapped in a list the old adapter does
     * not hold.
     */
    private void isiPesan(JSONArray data) {
        // Index of the last row before appending. For example, with 20 rows held and 20 more
        // arriving, pos is 19, so the view stays at the boundary between the old and new pages.
        int pos = dataPesan.size() - 1;

        for (int i = 0; i < data.length(); i++) {
            try {
                JSONArray dat = data.getJSONArray(i);
                DataPesan psn = new DataPesan();
                psn.setId(dat.getString(0));
                psn.setTgl(dat.getString(1));
                psn.setSender(dat.getString(2));
                psn.setReceiver(dat.getString(3));
                psn.setPesan(dat.getString(4));
                dataPesan.add(psn);
            } catch (JSONException e) {
            }
        }

        psnAdapter = new PesanAdapter(this, dataPesan);
        psnAdapter.notifyDataSetChanged();
        recView.setAdapter(psnAdapter);
        recView.scrollToPosition(pos);
    }

    private void showProgress(boolean b) {
        // The swipe layout's spinner serves as the loading indicator for every page request, not
        // just pull-to-refresh.
        swipePesan.setRefreshing(b);
    }

    /**
     * Posts the reply text for the thread. On status "00" it clears the input and reloads from
     * page 1 so the new message appears. A reply without "status" throws inside the try and is
     * only logged, and network errors are ignored; in both cases the text stays in the field.
     */
    private void sendChat(String txt) {
        JSONObject prm = new JSONObject();
        try {
            prm.put("mid", topikId);
            prm.put("pesan", txt);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            Util.doPost("chat/replyChat", prm, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.e(TAG, "onResponse sendChat:  " + response);
                    try {
                        JSONObject js = new JSONObject(response);
                        String sts = js.getString("status");
                        if (sts.equalsIgnoreCase("00")) {
                            etPsn.setText("");
                            // update the list
                            getPesan(1, true);
                        }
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
    }

    /**
     * Holds the list reference it is given, so it only sees rows added to that same list object.
     */
    class PesanAdapter extends RecyclerView.Adapter<PesanAdapter.MyHolder> {

        private List<DataPesan> dataPesans;
        private Context context;

        public PesanAdapter(Context context, List<DataPesan> dataPesans) {
            this.context = context;
            this.dataPesans = dataPesans;
        }

        @NonNull
        @Override
        public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_pesan, parent, false);
            return new MyHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyHolder holder, int position) {
            DataPesan p = dataPesans.get(position);
            holder.txTgl.setText(p.getTgl());
            holder.txPsn.setText(p.getPesan());

            // Sender "system" turns the row white and right-aligned. Other senders get the row's
            // own look back, as a recycled holder may carry a system row's.
            if (p.getSender().equalsIgnoreCase("system")) {
                holder.card.setCardBackgroundColor(getResources().getColor(R.color.lteInfo));
                holder.txTgl.setGravity(Gravity.RIGHT);
                holder.txTgl.setTextColor(Color.WHITE);
                holder.txPsn.setGravity(Gravity.RIGHT);
                holder.txPsn.setTextColor(Color.WHITE);
            } else {
                // Restores the defaults captured in MyHolder. The message view's original colour
                // and gravity are applied to the date view as well.
                holder.card.setCardBackgroundColor(holder.latar);
                holder.txTgl.setGravity(holder.gravitasi);
                holder.txTgl.setTextColor(holder.warna);
                holder.txPsn.setGravity(holder.gravitasi);
                holder.txPsn.setTextColor(holder.warna);
            }
        }

        @Override
        public int getItemCount() {
            return dataPesans.size();
        }

        class MyHolder extends RecyclerView.ViewHolder {

            public CardView card;
            public TextView txTgl, txPsn;
            public ColorStateList latar, warna;
            public int gravitasi;

            /**
             * The layout's default background, text colours and gravity are captured once at
             * creation, before any binding recolours the views, so onBindViewHolder can undo the
             * system styling on recycled rows.
             */
            public MyHolder(@NonNull View v) {
                super(v);
                card = (CardView) v.findViewById(R.id.cardPesan);
                txTgl = (TextView) v.findViewById(R.id.psnDate);
                txPsn = (TextView) v.findViewById(R.id.psnInfo);
                latar = card.getCardBackgroundColor();
                warna = txPsn.getTextColors();
                gravitasi = txPsn.getGravity();
            }
        }
    }

    /**
     * One message row, held as strings and filled by isiPesan from positions 0 to 4 of the server
     * array. The adapter displays only the date, the text and the sender check.
     */
    public class DataPesan {
        private String id;
        private String tgl;
        private String sender;
        private String receiver;
        private String pesan;

        public void setTgl(String tgl) {
            this.tgl = tgl;
        }

        public String getTgl() {
            return tgl;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public void setSender(String sender) {
            this.sender = sender;
        }

        public String getSender() {
            return sender;
        }

        public void setPesan(String pesan) {
            this.pesan = pesan;
        }

        public String getPesan() {
            return pesan;
        }

        public String getReceiver() {
            return receiver;
        }

        public void setReceiver(String receiver) {
            this.receiver = receiver;
        }
    }
}
