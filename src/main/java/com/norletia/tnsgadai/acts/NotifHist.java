/*
 * Shows notifications stored in the local database as a paged list that grows as the user scrolls
 * to its end. getNotif reads one page from SQLiteHandler, appends it to notifMsgs and rebuilds the
 * adapter. Scrolling to the last row and pull-to-refresh both drive it through the shared page,
 * hasNext and lastPosition fields. dbHandler is created in initToolbar, so initToolbar must run
 * before initView, whose first getNotif call reads from it.
 */
package com.norletia.tnsgadai.acts;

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

import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.helpers.SQLiteHandler;
import com.norletia.tnsgadai.others.NotifMsg;

import java.util.ArrayList;
import java.util.List;

public class NotifHist extends AppCompatActivity {
    private static final String TAG = NotifHist.class.getSimpleName();
    /**
     * Page size: a page that returns exactly this many rows is taken to mean more may follow.
     */
    private static final int limitRows = 20;

    private SQLiteHandler dbHandler;
    private List<NotifMsg> notifMsgs;
    private RecyclerView recView;
    private NotfiAdapter adapter;
    private String lteProses;
    private String lteSuccess;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Page number passed to getListNotif; 1 means start a new list instead of appending.
     */
    int page = 1;
    /**
     * Restored by resetAdapter after each rebuild, so appending a page keeps the user near the row
     * they had scrolled to.
     */
    int lastPosition = 0;
    /**
     * True only when the last page read was full.
     */
    private boolean hasNext = false;
    private boolean onWork = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notif_hist);
        initToolbar();
        initView();
    }

    private void initView() {
        notifMsgs = new ArrayList<>();
        adapter = new NotfiAdapter(this, notifMsgs);
        recView = findViewById(R.id.recView);
        recView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Checks only once scrolling stops, so a load is triggered once per stop rather
                // than on every scroll step.
                if( newState == RecyclerView.SCROLL_STATE_IDLE ){
                    LinearLayoutManager lm = (LinearLayoutManager) recView.getLayoutManager();
                    int pos = lm.findLastCompletelyVisibleItemPosition();
                    int numItem = recView.getAdapter().getItemCount();

                    // reached the end of the list: load the next page if there is one
                    if( pos >= numItem - 1 ){
                        // For example, with 20 items and the last fully visible one at index 19,
                        // 19 >= 19 holds, so page 2 loads if hasNext is set.
                        lastPosition = pos;
                        if(hasNext){
                            page++;
                            getNotif();
                        }
                    }
                }
            }
        });

        swipeRefresh = findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resetting page to 1 makes getNotif start a fresh list instead of appending.
                page = 1;
                getNotif();
            }
        });

        getNotif();
    }

    private void getNotif() {
        Log.e(TAG, "getNotif: ");
        if( page == 1 ){
            // A new list is made instead of clearing the old one; it reaches the screen only
            // through the adapter that resetAdapter builds.
            notifMsgs = new ArrayList<>();
        }
        swipeRefresh.setRefreshing(true);
        List<NotifMsg> data = dbHandler.getListNotif(page);
        // For example, 20 rows give true and the next scroll to the end loads another page; 13
        // rows give false and paging stops.
        hasNext = data.size() == limitRows;
        for (NotifMsg msg:data) {
            notifMsgs.add(msg);
        }
        Log.e(TAG, "getNotif: "+data.size());
        resetAdapter();
        swipeRefresh.setRefreshing(false);
    }

    private void resetAdapter() {
        // A new adapter and layout manager are made on each load, which resets the scroll, so the
        // position is restored from lastPosition afterwards.
        adapter = new NotfiAdapter(this, notifMsgs);
        adapter.notifyDataSetChanged();
        recView.setAdapter(adapter);
        recView.setLayoutManager(new LinearLayoutManager(this));
        recView.scrollToPosition(lastPosition);
    }

    private void initToolbar() {
        // Must happen before initView runs getNotif, which reads from dbHandler.
        dbHandler = new SQLiteHandler(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NotifHist.this.finish();
            }
        });
    }

    /**
     * Binds each NotifMsg's date and text into a row_notif row, working on the list it was given
     * when it was built.
     */
    class NotfiAdapter extends RecyclerView.Adapter<NotfiAdapter.MyHolder>{
        private List<NotifMsg> notifMsgs;
        private Context context;

        public NotfiAdapter(Context context, List<NotifMsg> msgs){
            this.context = context;
            this.notifMsgs = msgs;
        }

        @Override
        public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_notif, parent, false);

            return new MyHolder(v);
        }

        @Override
        public void onBindViewHolder(MyHolder holder, int position) {
            NotifMsg msg = notifMsgs.get(position);
            holder.tgl.setText(msg.getTanggal());
            holder.text.setText(msg.getMsg());
        }

        @Override
        public int getItemCount() {
            return notifMsgs.size();
        }

        class MyHolder extends RecyclerView.ViewHolder{
            private TextView tgl;
            private TextView text;

            public MyHolder(View v){
                super(v);
                tgl = v.findViewById(R.id.lblTgl);
                text = v.findViewById(R.id.lblDesc);
            }
        }
    }
}
