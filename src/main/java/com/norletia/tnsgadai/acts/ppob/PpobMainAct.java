/*
 * Shows one level of a category tree as a four-column grid of icons and lets the user move down
 * the tree or open a transaction screen. The starting category arrives in the intent as "item",
 * and getMenu fetches its children from the server. parseResponse turns the reply into the list
 * that listCats, the adapter and the touch listener share. A tap is read in the RecyclerView's
 * touch interceptor: items whose action names a transaction open that screen, and other
 * non-product items replace the grid with their own children. curentId records which level is
 * showing, so back can climb to the starting level before closing.
 */
package com.norletia.tnsgadai.acts.ppob;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.acts.BeliPulsaActivity;
import com.norletia.tnsgadai.acts.tapcash.TapcashAct;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.DataCategory;
import com.norletia.tnsgadai.others.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PpobMainAct extends AppCompatActivity {
    private static final String TAG = PpobMainAct.class.getSimpleName();
    private RecyclerView recView;
    private Toolbar toolbar;
    private List<DataCategory> listCats;
    private CategoryAdapter mAdapter;
    /**
     * The category this screen was opened for; it sets the toolbar title and the level back
     * returns to. It is null when the intent carries no "item", and then nothing is fetched.
     */
    private DataCategory parent;
    /**
     * Id of the level whose children are showing. It keeps the int default of 0 until the first
     * successful parse, so a back press before then, with a non-zero parent id, fetches the parent
     * level again instead of closing.
     */
    private int curentId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ppob_main);

        Intent intn = getIntent();
        parent = (DataCategory) intn.getSerializableExtra("item");

        initToolbar();
        initView();
        if(parent!=null)
            getMenu(parent.getCid());
    }

    private void initView(){
        recView = findViewById(R.id.rvCats);
        listCats = new ArrayList<>();
        mAdapter = new CategoryAdapter(this, listCats);
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, 4);
        recView.setLayoutManager(layoutManager);
        mAdapter.notifyDataSetChanged();
        recView.setAdapter(mAdapter);
        recView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Taps are detected here rather than with click listeners on the rows. The listener reads
        // the listCats field on every event, so it always indexes the list that parseResponse
        // installed last.
        recView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                int position = recyclerView.getChildAdapterPosition(child);
                // A touch outside any child gives no valid adapter position and fails this range
                // check.
                if(position>=0 && position<listCats.size()){
                    // Only a finger lift while the grid is not scrolling counts as a tap. The end
                    // of a drag or fling, and every down and move event, fall through to return
                    // false, so scrolling keeps working.
                    if (e.getAction() == MotionEvent.ACTION_UP && recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE) {
                        DataCategory item = listCats.get(position);
                        if(item!=null){
                            // The action is matched case-insensitively, so "TopUp" and "topup"
                            // both map to 2. Any other value leaves intAct at -1 and reaches the
                            // default branch.
                            String act=item.getAction().toLowerCase();
                            int intAct=-1;
                            switch(act){
                                case "ppob":intAct=0;break;
                                case "inq":intAct=1;break;
                                case "topup":intAct=2;break;
                                case "reload":intAct=3;break;
                                case "tapcash":intAct=4;break;
                            }
                            // Each launched screen gets the tapped DataCategory under "item". ppob
                            // and inq share the inquiry screen, and topup and reload share the
                            // top-up screen.
                            switch (intAct){
                                case 0:
                                case 1:// goInq
                                    Intent inq=new Intent(PpobMainAct.this,PpobInqAct.class);
                                    inq.putExtra("item",item);
                                    startActivity(inq);
                                    break;

                                case 2://beli Pulsa
                                case 3:
                                    Intent topup=new Intent(PpobMainAct.this,BeliPulsaActivity.class);
                                    topup.putExtra("item",item);
                                    startActivity(topup);
                                    break;

                                case 4:// kirim tapcash
                                    Intent tap=new Intent(PpobMainAct.this,TapcashAct.class);
                                    tap.putExtra("item",item);
                                    startActivity(tap);
                                    break;

                                // Only a non-product item (is_produk 0) drills down. The title
                                // changes at once, but the grid changes only when the children
                                // arrive. A product with no known action does nothing, yet its tap
                                // is still consumed.
                                default:// openMenuDetail
                                    if(item.getIs_produk()==0){ //not item
                                        toolbar.setTitle(item.getTitel());
                                        getMenu(item.getCid());
                                    }
                                    break;
                            }
                            return true;
                        }
                    }
                }
                return false;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView recyclerView, @NonNull MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });
    }

    private void initToolbar(){
        toolbar=(Toolbar)findViewById(R.id.toolbar);
        if(parent!=null){
            toolbar.setTitle(parent.getTitel());
        }
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Posts to categories/getallcat/ followed by the id, for example categories/getallcat/12 for
     * pid 12, with no body. A network error is ignored and leaves the grid as it is.
     */
    public void getMenu(int pid){
        if(pid==0){
            String respon="";
            if(respon.length()>0){
                parseResponse(pid,respon);
                return;
            }
        }
        // listCats stays the list the grid shows until parseResponse installs a new one, so taps
        // keep working on the old items if this request fails.
        Util.doPost("categories/getallcat/"+pid, null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                parseResponse(pid,response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }, TAG);
    }

    /**
     * Acts only on a status of "00"; a missing status counts as "99" and is ignored like any other
     * code. For the top level, pid 0, the raw reply is also stored in AppController.
     */
    private void parseResponse(int pid,String respon){
        try {
            JSONObject jso= new JSONObject(respon);
            String sts="99";
            if(jso.has("status"))
                sts=jso.getString("status");
            String msg="";
            if(jso.has("msg"))
                msg=jso.getString("msg");

            if(sts.equalsIgnoreCase("00")){
                if(pid==0)
                    AppController.setMaincat(respon);

                // The rows are read into a list of their own; curentId and listCats change only
                // once every row has parsed.
                List<DataCategory> cats = new ArrayList<>();
                JSONObject data = jso.getJSONObject("data");
                // Each row's icon is appended to this base with no separator, so base "img/" and
                // icon "pulsa.png" give "img/pulsa.png".
                String url = data.getString("url");
                JSONArray jsa = data.getJSONArray("rows");
                // Every field read with get is required, and only type has a default ("numerik").
                // One missing or mistyped field throws JSONException, the catch drops the whole
                // reply, and the grid keeps its previous level.
                for (int i = 0; i < jsa.length(); i++) {
                    JSONObject ob = jsa.getJSONObject(i);
                    DataCategory cat = new DataCategory();
                    cat.setCid(ob.getInt("id"));
                    cat.setPid(ob.getInt("pid"));
                    cat.setAction(ob.getString("actions"));
                    cat.setIs_available(ob.getInt("isavailable"));
                    cat.setHits(ob.getInt("hits"));
                    cat.setTitel(ob.getString("title"));
                    cat.setUrlicon(url+ob.getString("icon"));
                    cat.setDihapus(ob.getInt("hapus"));
                    cat.setMapcode(ob.getString("mapcode"));
                    cat.setTipe(ob.optString("type","numerik"));
                    cats.add(cat);
                }
                this.curentId=pid;
                listCats = cats;
                // A new adapter is built instead of notifying the old one, because the old adapter
                // still holds the previous list object.
                mAdapter = new CategoryAdapter(this, listCats);
                mAdapter.notifyDataSetChanged();
                recView.setAdapter(mAdapter);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Binds DataCategory items to row_category cells. It indexes the list it was given at
     * construction, so a new list needs a new adapter. It is an inner class so it can pass the
     * activity to Glide.
     */
    class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.MyViewHolder> {

        private Context context;
        private List<DataCategory> catList;

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView title;
            public ImageView icon;
            public CardView card;
            public MyViewHolder(View v) {
                super(v);
                title = v.findViewById(R.id.catTitle);
                icon= v.findViewById(R.id.catIcon);
                card= v.findViewById(R.id.cvCategory);
            }
        }

        public CategoryAdapter(Context context, List<DataCategory> categoryList) {
            this.context = context;
            this.catList = categoryList;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_category, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            DataCategory cate = catList.get(position);
            holder.title.setText(cate.getTitel());
            String urlicon=cate.getUrlicon();
            // A non-empty icon URL is loaded by Glide, showing ic_poin until the image arrives.
            // Otherwise the item's own resource id is used, and any exception from that is
            // swallowed.
            if(urlicon.length()>0){
                Glide.with(PpobMainAct.this).load(urlicon)
                        .placeholder(R.mipmap.ic_poin)
                        .into(holder.icon);
            }else{
                try{
                    holder.icon.setImageResource(cate.getIcon());
                }catch (Exception e){}
            }

        }

        @Override
        public int getItemCount() {
            return catList.size();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first returns to the parent's own level, with its title. It closes only when that
        // level is already showing, for example after going down two levels then pressing back
        // twice. parent must be non-null here.
        if(parent.getCid()!=this.curentId) {
            toolbar.setTitle(parent.getTitel());
            getMenu(parent.getCid());
        } else
            super.onBackPressed();
    }
}
