/*
 * Shows a single-column, paged list of chat topics fetched from the "chat/list_chat" endpoint, and
 * opens PesanDetilAct with the tapped row's id. onCreateView builds the list and asks for page 1.
 * Scrolling to the last row asks for curPage+1, and a swipe refresh asks for page 1 again, each
 * through getNews. getNews lets only one request run at a time through isBusy, and on a "00"
 * status hands the rows to isiNews, which appends them to dataNews and rebuilds the adapter.
 * dataNews is shared by the touch listener, the scroll listener and the adapter, and is replaced
 * by a new empty list whenever page 1 is asked for while no request is running.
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

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.acts.PesanDetilAct;
import com.norletia.tnsgadai.others.DataNews;
import com.norletia.tnsgadai.others.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link PesanFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PesanFragment extends Fragment {
    /**
     * Used both as the log tag and as the request tag handed to Util.doPost.
     */
    private static final String TAG = PesanFragment.class.getSimpleName();
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    /**
     * Number of the page whose rows were appended last; the scroll listener asks for curPage+1.
     */
    private int curPage;
    private RecyclerView recView;
    private NewsAdapter newsAdapter;
    /**
     * isBusy is true from sending a request until its success or error callback, and blocks both a
     * second request and the list reset in getNews. hasNext stays false until a reply brings a
     * non-empty data array, so no scroll paging happens before the first page arrives.
     */
    private boolean isBusy =false,isLoading = false, hasNext=false;
    /**
     * Rows in page order; isiNews gives this same list object to each new NewsAdapter, so rows
     * added here are what the adapter shows.
     */
    private ArrayList<DataNews> dataNews;
    private SwipeRefreshLayout swipeRefresh;

    public PesanFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment PesanFragment.
     */
    public static PesanFragment newInstance(String param1, String param2) {
        // The two strings go into the arguments Bundle under ARG_PARAM1 and ARG_PARAM2; onCreate
        // reads them back, and the framework keeps the arguments when it recreates the fragment.
        PesanFragment fragment = new PesanFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment was built with the empty constructor instead of
        // newInstance, which leaves both fields null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_pesan, container, false);

        // The list and the swipe layout must exist before getNews runs, since getNews calls
        // showProgress on swipeRefresh and isiNews uses recView.
        setupRecview(view);
        // getNews maps page 0 to page 1, so this loads the first page and starts a new dataNews.
        getNews(0,true);
        return  view;
    }

    /**
     * getNews calls this with false as each request starts, so a pull-to-refresh spinner stops at
     * once rather than waiting for the reply.
     */
    private void showProgress(boolean show){
        swipeRefresh.setRefreshing(show);

    }

    private  void  setupRecview(View view){
        dataNews = new ArrayList<>();
        newsAdapter= new NewsAdapter(getActivity(),dataNews);
        recView = view.findViewById(R.id.rvNews);
        // A grid with one span lays rows out as a single column; GridLayoutManager extends
        // LinearLayoutManager, which is why the scroll listener's cast works.
        final RecyclerView.LayoutManager layoutManager =new GridLayoutManager(getActivity(),1);
        recView.setLayoutManager(layoutManager);
        recView.setAdapter(newsAdapter);
        recView.setNestedScrollingEnabled(false);
        recView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                // A finger lifted over a row while the list is idle counts as a tap; a lift that
                // ends a drag or fling has a non-idle scroll state and opens nothing.
                View v = rv.findChildViewUnder(e.getX(), e.getY());
                if (v != null && e.getAction() == MotionEvent.ACTION_UP && rv.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                    final int pos = rv.getChildAdapterPosition(v);
                    // Guards against an adapter position outside the list, such as
                    // RecyclerView.NO_POSITION (-1) for a view being removed.
                    if (pos >= 0 && pos < dataNews.size()) {
                        DataNews n = dataNews.get(pos);
                        Intent i = new Intent(getActivity(), PesanDetilAct.class);
                        i.putExtra("topikId", n.getId());
                        startActivity(i);
                    }
                }
                // Returning false never takes over the gesture, so the RecyclerView keeps
                // scrolling as usual.
                return false;
            }
            @Override public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) { }
            @Override public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) { }
        });
        recView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Fires once the last row is fully on screen: with 20 rows, position 19 being
                // fully visible asks for curPage+1.
                if (lm.findLastCompletelyVisibleItemPosition() == dataNews.size() -1){
                    // Only hasNext gates paging here; getNews drops the call while isBusy, so the
                    // many scroll events during one request send a single request.
                    if(!isLoading && hasNext){
                     getNews(curPage+1,false);
                    }
                }
            }

        });

        swipeRefresh = view.findViewById(R.id.swipeNews);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Page 1 resets dataNews when no request is running, so the reply replaces the
                // list instead of adding to it.
                getNews(1,false);
            }
        });
    }

    private void getNews(int page,boolean init){
        int hal;
        // Any page number of 0 or below, as from the first load, is treated as page 1.
        if (page<=0){
            hal = 1;
        }else {
            hal = page;
        }

        // a refresh while a page is loading sends nothing, so it keeps the list that page joins
        if(hal==1 && !isBusy){
            dataNews = new ArrayList<>();
        }
        // Runs whether or not a request is then sent.
        showProgress(false);
        if (!isBusy){
            isBusy = true;
            final JSONObject p =new JSONObject();
            try {
                // The body carries only the page number, and the finally block sends the request
                // either way.
                p.put("page",hal);
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // The endpoint path, the JSON body, the success and error listeners and TAG are
                // handed to Util.doPost. The listener captures hal, which ties each reply to the
                // page it asked for.
                Util.doPost("chat/list_chat", p, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, "onResponse: " + response);
                        isBusy = false;
                        try {
                            // A reply that is not JSON, lacks "status" or "data", or has a status
                            // other than "00" leaves the list, curPage and hasNext as they were;
                            // isBusy is already cleared.
                            JSONObject ob = new JSONObject(response);
                            if (ob.getString("status").equalsIgnoreCase("00")) {
                                JSONArray data = ob.getJSONArray("data");
                                // the page shown last; an empty page ends the paging
                                curPage = hal;
                                hasNext = data.length() > 0;
                                isiNews(data);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Clearing the flag on failure lets the next scroll or refresh try again;
                        // curPage is not advanced.
                        isBusy=false;
                    }
                },TAG);
            }
        }
    }
    /**
     * Appends each row of data to dataNews and shows the result. Every row is itself a JSON array:
     * index 0 the date, 1 the id, 2 the topic, and an optional 3 the count, which defaults to 0
     * when the array has only three entries.
     */
    private void isiNews(JSONArray data){
        // Index of the last row before the append, which keeps the reader's place: with 20 rows
        // loaded, page 2 adds rows from 20 onward and the list scrolls to row 19. After a page-1
        // reset it is -1.
        int posisi = dataNews.size()-1;
        for (int i=0; i < data.length(); i++){
            // A row whose fields can't be read throws before add, so it is skipped and the loop
            // moves on.
            try {
                JSONArray dat = data.getJSONArray(i);
                DataNews n = new DataNews();
                n.setTgl(dat.getString(0));
                n.setId(dat.getString(1));
                n.setTopik(dat.getString(2));
                n.setCount(dat.length()>3 ? dat.getInt(3):0);
                dataNews.add(n);
            } catch (JSONException e) {

            }
        }
        // A new adapter over the same dataNews object, set on the list, makes the list lay out
        // again from the whole list; this also picks up a list replaced by a page-1 reset.
        newsAdapter = new NewsAdapter(getActivity(),dataNews);
        newsAdapter.notifyDataSetChanged();
        recView.setAdapter(newsAdapter);
        recView.scrollToPosition(posisi);
    }

    /**
     * Binds each DataNews to a row_news view showing its date and topic; it reads from the list it
     * was given, so it sees rows added to that same list.
     */
    class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.MyHolder>{
        private Context context;
        private List<DataNews> dataNews;

        public NewsAdapter(Context context, List<DataNews> dataNews) {
            this.context = context;
            this.dataNews = dataNews;
        }

        @NonNull
        @Override
        public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.row_news, parent, false);
            return new MyHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyHolder holder, int position) {
            DataNews news = dataNews.get(position);
            holder.tanggal.setText(news.getTgl());
            holder.judul.setText(news.getTopik());
        }

        @Override
        public int getItemCount() {
            return dataNews.size();
        }

        class MyHolder extends RecyclerView.ViewHolder{
            public TextView judul,tanggal;
            public MyHolder(@NonNull View v) {
                super(v);
                judul =v.findViewById(R.id.newsTitle);
                tanggal = v.findViewById(R.id.newsDate);
            }
        }
    }
}
