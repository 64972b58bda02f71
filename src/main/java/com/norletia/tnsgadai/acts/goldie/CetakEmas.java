/*
 * Lists gold print products fetched from the server and lets the user pick one to continue to
 * CetakEmasExp. getProduk posts the request, fills dataProduks from the "rows" array and rebuilds
 * the adapter. A touch on a row stores its index in posItem, expands the bottom sheet and shows
 * that row's description. The Next button then checks the profile's gold saldo against the product
 * weight before it opens the next screen. The menu opens CetakEmasHist, and every dialog goes
 * through defaultDialog, which replaces the single sweetAlert.
 */
package com.norletia.tnsgadai.acts.goldie;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.DataProduk;
import com.norletia.tnsgadai.others.DataProfile;
import com.norletia.tnsgadai.others.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CetakEmas extends AppCompatActivity
{
    private static final String TAG = CetakEmas.class.getSimpleName();
    private List<DataProduk> dataProduks;
    private BottomSheetBehavior sheetBehavior;
    private EmasAdapter adapter;
    private DataProfile profile;
    private RecyclerView rvEmas;
    private LinearProgressIndicator indicator;
    private SweetAlertDialog sweetAlert;
    private String sendVia = "exp";
    /**
     * -1 means no row has been touched yet, and Next does nothing until a touch sets a real index.
     */
    int posItem = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cetak_emas);
        // The profile is captured once here, and each Next click reads its saldo from this same
        // object.
        profile = AppController.getDataProfile();
        initToolbar();
        initView();
        getProduk();
    }

    private void initView()
    {
        // This starts as a placeholder so that defaultDialog's isShowing check has an object on
        // its first call.
        sweetAlert = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);

        View v = findViewById(R.id.sheetBottom);
        sheetBehavior = BottomSheetBehavior.from(v);
        // The sheet stays hidden until a row is touched.
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        final Button btnNext = v.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The saldo is stored as text and parsed on each click. For example, a saldo of
                // "1.5" against a product weight of 2.0 shows the error dialog, while a weight of
                // 1.0 opens CetakEmasExp.
                double saldoEmas = Double.parseDouble(profile.getSaldoEmas());

                if(posItem>=0)
                {
                    DataProduk p = dataProduks.get(posItem);
                    if(saldoEmas < p.getBerat())
                    {
                        errorDialog("Cetak Emas","Saldo emas anda tidak mencukupi!");
                    }
                    else
                    {
                        Intent ask = new Intent(CetakEmas.this, CetakEmasExp.class);
                        // The whole product is passed as an extra, which compiles only because
                        // DataProduk is Serializable or Parcelable.
                        ask.putExtra("item", p);
                        startActivity(ask);
                    }
                }
            }
        });

        final TextView txBot = v.findViewById(R.id.txBottom);

        indicator = findViewById(R.id.indicator);

        rvEmas = findViewById(R.id.rvCetak);
        rvEmas.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Interception sees every touch event, so even a touch that starts a scroll
                // selects the row under the finger.
                View v = rv.findChildViewUnder(e.getX(), e.getY());
                if(v!=null)
                {
                    if(v.hasFocus()) v.clearFocus();
                    sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    int pos= rvEmas.getChildAdapterPosition(v);
                    // The index points into the activity's dataProduks list, which is the same
                    // list the current adapter shows after updateRecycler has run.
                    posItem = pos;
                    txBot.setText(dataProduks.get(pos).getDeskripsi());
                }
                // Returning false lets the RecyclerView go on scrolling and handling the touch
                // normally.
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });

        // The empty list lets an adapter be attached before the server reply arrives.
        dataProduks = new ArrayList<>();
        updateRecycler();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mnu_history, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if(id == R.id.ic_history)
        {
            Intent i = new Intent(this, CetakEmasHist.class);
            startActivity(i);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void setBusy(boolean b)
    {
        indicator.setVisibility(b ? View.VISIBLE : View.GONE);
    }

    private void initToolbar()
    {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * A new adapter is built over the current list each time, and attaching it is what makes newly
     * loaded rows appear.
     */
    private void updateRecycler()
    {
        adapter = new EmasAdapter(this, dataProduks);
        adapter.notifyDataSetChanged();
        rvEmas.setAdapter(adapter);
        rvEmas.setLayoutManager(new LinearLayoutManager(this));
    }

    private void getProduk()
    {
        setBusy(true);

        JSONObject param = new JSONObject();
        try
        {
            param.put("katid", 3);
            param.put("prefix", "");
        }
        catch (JSONException e){}
        finally
        {
            // This runs in finally, so the request is sent even if building the params failed. The
            // field now points to a fresh list, while the attached adapter keeps the old one until
            // updateRecycler runs on success.
            dataProduks = new ArrayList<>();
            Util.doPost("categories/getProduk", param, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    setBusy(false);
                    Log.e(TAG, "onResponse: "+s );

                    try
                    {
                        JSONObject ob = new JSONObject(s);
                        String sts = ob.getString("status");
                        String msg = ob.getString("msg");

                        if(sts.equalsIgnoreCase("00"))
                        {
                            JSONObject data = ob.getJSONObject("data");
                            String url = "";
                            // Without a url key, each icon path becomes a bare "/" followed by the
                            // icon name.
                            if (data.has("url")) url = data.getString("url");

                            JSONArray arr = data.getJSONArray("rows");
                            JSONObject item;

                            for (int i = 0; i < arr.length(); i++)
                            {
                                item = arr.getJSONObject(i);

                                DataProduk p = new DataProduk();
                                p.setKode(item.getString("kode"));
                                p.setDeskripsi(item.getString("keterangan"));
                                p.setShortdesc(item.optString("short_desc", ""));
                                // The fee and status are parsed from strings. A row with a missing
                                // key or non-numeric text throws, which ends the loop and skips
                                // updateRecycler, so the rows added so far are not shown.
                                p.setHarga(Double.parseDouble(item.getString("bea_cetak")));
                                p.setOperator(item.getString("opr"));
                                p.setStatus(Integer.parseInt(item.getString("status")));
                                p.setIcon(url + "/" + item.getString("icon"));
                                p.setJenis("Emas");
                                p.setBerat(item.getDouble("qty"));

                                dataProduks.add(p);
                            }

                            // -- refresh ---
                            updateRecycler();
                        }
                        else
                        {
                            // Any status other than "00" shows the server's msg as a toast and
                            // leaves the list as it was.
                            Toast.makeText(CetakEmas.this, msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                    catch (JSONException e){}
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // A network failure only hides the indicator, and the list stays as it was.
                    setBusy(false);
                }
            }, TAG);
        }
    }

    private void loaderDialog()
    {
        defaultDialog("Processing...", null, SweetAlertDialog.PROGRESS_TYPE);
    }

    private void succedDialog(String title, String content)
    {
        defaultDialog(title, content, SweetAlertDialog.SUCCESS_TYPE);
    }

    private void errorDialog(String title, String content)
    {
        defaultDialog(title, content, SweetAlertDialog.ERROR_TYPE);
    }

    private void defaultDialog(String title, String content, int type)
    {
        // Dismissing the current dialog before replacing it keeps at most one of these dialogs on
        // screen.
        if(sweetAlert.isShowing()) sweetAlert.dismiss();
        sweetAlert = new SweetAlertDialog(this, type);
        sweetAlert.setTitleText(title);
        sweetAlert.setContentText(content);
        sweetAlert.setCancelable(true);
        sweetAlert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
            }
        });
        sweetAlert.show();
    }

    /**
     * The adapter's own dataProduks field hides the activity's field, so it keeps showing the list
     * it was built with even after the activity's field points to a new list.
     */
    class EmasAdapter extends RecyclerView.Adapter<EmasAdapter.MyViewHolder> {

        private List<DataProduk> dataProduks;
        private Context ctx;

        public EmasAdapter(Context c, List<DataProduk> list)
        {
            ctx=c;
            dataProduks = list;
        }

        class MyViewHolder extends RecyclerView.ViewHolder
        {
            public TextView judul, konten, biaya;
            public ImageView icon;

            public MyViewHolder(View v)
            {
                super(v);
                icon = (ImageView) v.findViewById(R.id.emasPic);
                judul = (TextView) v.findViewById(R.id.emasTitle);
                konten = (TextView) v.findViewById(R.id.emasDesc);
                biaya = (TextView) v.findViewById(R.id.emasFee);
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup p, int i)
        {
            View vu = LayoutInflater.from(p.getContext()).inflate(R.layout.row_cetak, p, false);
            return new MyViewHolder(vu);
        }

        @Override
        public void onBindViewHolder(EmasAdapter.MyViewHolder holder, int i)
        {
            DataProduk p = dataProduks.get(i);
            holder.judul.setText(p.getDeskripsi());
            holder.konten.setText(p.getShortdesc());
            // Each row shows the print fee (harga, taken from bea_cetak) with a "Biaya Cetak"
            // prefix.
            holder.biaya.setText("Biaya Cetak " + Util.formatRupiah(p.getHarga()));

            // Loading through the application context means Glide does not tie the load to this
            // activity's lifecycle. btn_goldie shows until the image arrives.
            Glide.with(getApplicationContext())
                    .load(p.getIcon())
                    .placeholder(R.drawable.btn_goldie)
                    .into(holder.icon);
        }

        @Override
        public int getItemCount() {
            return dataProduks.size();
        }
    }
}
