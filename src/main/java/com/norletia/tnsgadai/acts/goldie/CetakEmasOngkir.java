/*
 * Lets the user choose a shipping address, a courier and one of that courier's rate services for
 * the product passed in the "item" extra, then hands the choice to CetakEmasProses. On start,
 * courier names are fetched from area/getKurir into the dropdown. Picking a courier, or returning
 * with a new address while rates are listed, calls getOngkir. getOngkir posts the address's
 * camatId, the product's getBerat value and the courier id to area/getOngkir, and fills dataSvc
 * for LayananAdapter. Touching a service row records its index in posItem and shows the product
 * fee plus the rate as a total in the bottom sheet. All dialogs go through the single sweetAlert
 * field, which setBusy closes when a request ends.
 */
package com.norletia.tnsgadai.acts.goldie;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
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
import com.norletia.tnsgadai.others.CourierSvc;
import com.norletia.tnsgadai.others.DataAddress;
import com.norletia.tnsgadai.others.DataProduk;
import com.norletia.tnsgadai.others.DataProfile;
import com.norletia.tnsgadai.others.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CetakEmasOngkir extends AppCompatActivity {

    /**
     * Used as the log tag and also passed as the last argument of every Util.doPost call here.
     */
    private static final String TAG = CetakEmasOngkir.class.getSimpleName();
    private LinearProgressIndicator indicator;
    private DataProduk produk;
    private DataProfile profile;
    private DataAddress obAddr;
    private TextView txAddr;
    private String alamat;
    private RecyclerView recView;
    private AutoCompleteTextView txKurir;
    private String kurir;
    /**
     * Filled only by a successful getKurir response, and null until then; getChosenCourier
     * searches it by name to find the id to post.
     */
    private List<Courier> dataKurir;
    /**
     * Replaced with a new list, not cleared, on each rate request, so setRecadapter must build a
     * new adapter for the change to show.
     */
    private List<CourierSvc> dataSvc;
    private LayananAdapter recAdapt;
    private SweetAlertDialog sweetAlert;
    private Button btnNext;

    /**
     * Index into dataSvc of the touched service, with -1 meaning none. getOngkir resets it
     * whenever dataSvc is replaced, so a stale index never points into a new list.
     */
    private int posItem = -1;
    /**
     * The product fee plus the chosen service's rate, recomputed on each row touch and sent as the
     * "total" extra.
     */
    double total = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cetak_emas_ongkir);
        initToolbar();
        initView();

        // Runs after initView, because the asynchronous response writes its adapter into txKurir,
        // which must already be looked up.
        getKurir();
    }

    /**
     * On finish it dismisses whatever dialog sweetAlert holds at that moment. That is the loader,
     * because defaultDialog replaces the field each time it shows a dialog.
     */
    private void setBusy(boolean busy) {
        indicator.setVisibility(busy ? View.VISIBLE : View.GONE);
        if (!busy) {
            sweetAlert.dismiss();
        }
    }

    /**
     * Hidden until a service row is touched, and hidden again whenever rates are reloaded.
     */
    private BottomSheetBehavior sheetBehavior;

    private void initView() {
        produk = (DataProduk) getIntent().getSerializableExtra("item");
        profile = AppController.getDataProfile();
        // An unshown dialog, so setBusy and defaultDialog have a non-null sweetAlert to call
        // before the first real dialog exists.
        sweetAlert = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
        indicator = findViewById(R.id.progresLine);

        View v = findViewById(R.id.sheetBottom);
        sheetBehavior = BottomSheetBehavior.from(v);
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        TextView lblPilih = (TextView) findViewById(R.id.lblPilih);
        // Opens the address picker; the chosen address comes back through addLauncher.
        lblPilih.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(CetakEmasOngkir.this, CetakEmasAddrAct.class);
                addLauncher.launch(i);
            }
        });

        ImageView imgEmas = (ImageView)findViewById(R.id.emasPic);
        Glide.with(getApplicationContext()).load(produk.getIcon())
                .placeholder(R.drawable.btn_goldie)
                .into(imgEmas);
        TextView emasGr = (TextView) findViewById(R.id.emasTitle);
        emasGr.setText(produk.getDeskripsi());
        TextView emasFee = (TextView) findViewById(R.id.emasFee);
        emasFee.setText("Biaya cetak " + Util.formatRupiah(produk.getHarga()));

        // Starts from the profile's mail address; addLauncher may later replace obAddr. txAddr is
        // looked up before setAddr because setAddr writes into it.
        obAddr = profile.getMailAddr();
        txAddr = (TextView)findViewById(R.id.txAddr);
        setAddr();

        txKurir = (AutoCompleteTextView)findViewById(R.id.txKurir);
        txKurir.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                getOngkir("");
            }
        });


        // An empty list, so the RecyclerView has an adapter before any rates arrive.
        dataSvc = new ArrayList<>();
        recAdapt = new LayananAdapter(this, dataSvc);
        recView = (RecyclerView)findViewById(R.id.recOngkir);
        recView.setAdapter(recAdapt);

        TextView txBot = (TextView)v.findViewById(R.id.txBottom);
        recView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {

            // Called for every touch event on the list (down, move and up), so a gesture that
            // merely starts on a row already selects it. Returning false leaves scrolling and the
            // rows' own handling unchanged.
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                View v = rv.findChildViewUnder(e.getX(), e.getY());
                if (v != null) {
                    sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    // getChildAdapterPosition gives -1 for a row whose position is not yet known,
                    // for example while the adapter is being swapped. That case, and any index
                    // past dataSvc, hides the sheet instead of reading a row, and posItem keeps
                    // its last value.
                    int pos = recView.getChildAdapterPosition(v);
                    if (pos >= 0 && pos < dataSvc.size()) {
                        posItem = pos;
                        CourierSvc c = dataSvc.get(pos);
                        if (c != null) {
                            // Example: a fee of 500000 and a rate of 18000 give a total of 518000,
                            // shown through Util.formatRupiah.
                            total = produk.getHarga() + c.getOngkir();
                            String rp = Util.formatRupiah(total);
                            txBot.setText("Total Biaya " + rp);
                        }
                    }
                    else {
                        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                    }
                }
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });

        btnNext = (Button)findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does nothing until a row has been touched since the last rate request.
                if (posItem >= 0) {
                    CourierSvc svc = dataSvc.get(posItem);
                    Intent i = new Intent(CetakEmasOngkir.this, CetakEmasProses.class);
                    i.putExtra("item", produk);
                    // This is the HTML string built by setAddr, not the DataAddress object.
                    i.putExtra("alamat", alamat);
                    i.putExtra("kurir", svc);
                    i.putExtra("total", total);
                    startActivity(i);
                }
            }
        });
    }

    /**
     * Builds the text as HTML: the bold name, the phone number in parentheses, a line break, then
     * obAddr.toString(), as in "<b>nama</b> (nohp)<br/>address". The raw HTML is kept in alamat
     * for the next screen and shown rendered via Util.fromHTML. Needs profile, its getDataDiri
     * result and obAddr to be set.
     */
    private void setAddr() {
        alamat = "<b>" + profile.getDataDiri().getNama() + "</b> (" + profile.getNohp() + ")";
        alamat += "<br/>" + obAddr.toString();
        txAddr.setText(Util.fromHTML(alamat));
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Pengiriman");
        setSupportActionBar(toolbar);
        // The navigation arrow just closes this screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

    /**
     * Matches the text in txKurir case-insensitively against each courier's nama, also stores that
     * text in kurir, and returns the first match's id, or an empty string if nothing matches.
     * dataKurir is filled whenever this runs, because the dropdown only has entries after getKurir
     * built it.
     */
    private String getChosenCourier() {
        String ret = "";
        kurir = txKurir.getText().toString();
        for (int i=0; i<dataKurir.size(); i++) {
            if (dataKurir.get(i).getNama().equalsIgnoreCase(kurir)) {
                ret = dataKurir.get(i).getId();
                break;
            }
        }

        return ret;
    }

    /**
     * Shown while rates load. setBusy(false) later closes it, because it is then the dialog held
     * in sweetAlert.
     */
    private void loaderDialog() {
        defaultDialog("Processing...", null, SweetAlertDialog.PROGRESS_TYPE);
    }

    private void succedDialog(String title, String text) {
        defaultDialog(title, text, SweetAlertDialog.SUCCESS_TYPE);
    }

    private void errorDialog(String title, String text) {
        defaultDialog(title, text, SweetAlertDialog.ERROR_TYPE);
    }

    /**
     * Closes any visible dialog before building the new one, so at most one is on screen and
     * sweetAlert always holds the latest. The confirm button only closes the dialog, and
     * setCancelable lets back close it too.
     */
    private void defaultDialog(String title, String text, int alertType) {
        if (sweetAlert.isShowing()) {
            sweetAlert.dismiss();
        }
        sweetAlert = new SweetAlertDialog(this, alertType);
        sweetAlert.setTitleText(title);
        sweetAlert.setContentText(text);
        sweetAlert.setCancelable(true);
        sweetAlert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog dlg) {
                dlg.dismiss();
            }
        });

        sweetAlert.show();
    }

    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the activity is started.
     */
    ActivityResultLauncher<Intent> addLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            // Only an OK result carries the new address in the "addr" extra; a cancelled pick
            // keeps the current obAddr.
            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent intent = result.getData();
                obAddr = (DataAddress) intent.getSerializableExtra("addr");
                setAddr();
                // Rates already listed were for the old address, so they are asked again.
                if (dataSvc.size() > 0)
                    getOngkir("");
            }
        }
    });

    /**
     * The response must be a JSON object with status "00" and a data array of objects holding id,
     * nama and aktif. Any other status, a parse error or a network error leaves dataKurir null and
     * the dropdown without entries, with no message shown.
     */
    private void getKurir() {
        Util.doPost("area/getKurir", null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(TAG, "onResponse: " + response);
                try {
                    JSONObject ob = new JSONObject(response);
                    // A response without a status keeps this default, so it is treated like any
                    // status other than "00".
                    String sts = "99";
                    if (ob.has("status")) {
                        sts = ob.getString("status");
                    }
                    if (sts.equalsIgnoreCase("00")) {
                        dataKurir = new ArrayList<>();
                        JSONArray data = ob.getJSONArray("data");
                        for (int i=0; i < data.length(); i++) {
                            JSONObject it = data.getJSONObject(i);
                            Courier kurir = new Courier();
                            kurir.setId(it.getString("id"));
                            kurir.setNama(it.getString("nama"));
                            kurir.setAktif(it.getString("aktif"));
                            dataKurir.add(kurir);
                        }

                        // The names are copied in dataKurir order. The dropdown shows and filters
                        // these strings, and getChosenCourier maps the picked one back to an id.
                        String[] kurirs = new String[dataKurir.size()];
                        for (int i=0; i<dataKurir.size(); i++) {
                            kurirs[i] = dataKurir.get(i).getNama();
                        }

                        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                                CetakEmasOngkir.this,
                                android.R.layout.simple_list_item_1,
                                kurirs
                        );
                        txKurir.setAdapter(adapter);
                    }
                } catch (JSONException e) {

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, TAG);
    }

    private void getOngkir(String kota) {
        String camatId = obAddr.getCamatId();
        // The list is cleared and rebound first, so no old services or old totals stay visible
        // while new rates load, or once an address without a district id is chosen. Any earlier
        // choice is dropped because its index would no longer match the new rate list.
        dataSvc = new ArrayList<>();
        setRecadapter();
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        posItem = -1;
        // Without a camatId no rates can be requested, so the user is told to pick a destination
        // and the list stays empty.
        if (camatId != null) {
            loaderDialog();

            setBusy(true);
            JSONObject param = new JSONObject();
            try {
                param.put("destination", obAddr.getCamatId());
                param.put("weight", produk.getBerat());
                param.put("courier", getChosenCourier());
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // Sending inside finally means the request still goes out if a put throws,
                // carrying only the fields added before the failure.
                Util.doPost("area/getOngkir", param, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, "onResponse getOngkir : " + response);
                        setBusy(false);
                        try {
                            // The response is a JSON array whose first element holds a costs
                            // array, and each cost becomes one service. "service" becomes the id
                            // and "description" the desc. The first entry of the inner "cost"
                            // array supplies etd, value as the rate, and note; when that array is
                            // empty, those fields are left unset.
                            JSONArray oba = new JSONArray(response);

                            JSONArray costs = oba.getJSONObject(0).getJSONArray("costs");
                            dataSvc = new ArrayList<>();
                            for (int i=0; i<costs.length(); i++) {
                                JSONObject cost = costs.getJSONObject(i);
                                CourierSvc svc = new CourierSvc();
                                // The courier id is read back from the request parameters, so each
                                // service records which courier it belongs to.
                                svc.setKurir(param.getString("courier"));
                                svc.setId(cost.getString("service"));
                                svc.setDesc(cost.getString("description"));
                                JSONArray details = cost.getJSONArray("cost");
                                if (details.length() >0) {
                                    JSONObject c = details.getJSONObject(0);
                                    svc.setEtd(c.getString("etd"));
                                    svc.setOngkir(c.getDouble("value"));
                                    svc.setNote(c.getString("note"));
                                }
                                dataSvc.add(svc);
                            }
                            // Rebinds so the parsed list replaces the empty one bound before the
                            // request.
                            setRecadapter();
                            if (dataSvc.size() == 0) {
                                errorDialog("Kurir", "Layanan kurir tidak tersedia untuk area ini");
                                sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
                            }
                            // The next button is enabled exactly when at least one service is
                            // listed.
                            btnNext.setEnabled(dataSvc.size() > 0);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        } catch (Exception ex) {
                            // Any other error during parsing is also caught and printed, leaving
                            // the list as it was cleared before the request.
                            ex.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure only closes the loader; the list stays empty from the
                        // reset above and no message is shown.
                        setBusy(false);
                    }
                }, TAG);
            }
        }
        else {
            Toast.makeText(this, "Pilih kota tujuan terlebih dahulu", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Builds a new adapter on the current dataSvc every time, because getOngkir assigns new lists
     * and an earlier adapter would still hold the old one. The layout manager is also set again on
     * each call.
     */
    private void setRecadapter() {
        recAdapt = new LayananAdapter(this, dataSvc);
        recAdapt.notifyDataSetChanged();
        recView.setAdapter(recAdapt);
        recView.setLayoutManager(new LinearLayoutManager(this));
        recView.setHasFixedSize(true);
    }

    /**
     * Shows one row per CourierSvc in the list it was given. It keeps that list reference, so it
     * shows only the list that was current when it was built.
     */
    class LayananAdapter extends RecyclerView.Adapter<LayananAdapter.MyHolder> {
        private Context context;
        private List<CourierSvc> svcList;

        public LayananAdapter(Context context, List<CourierSvc> svcList) {
            this.context = context;
            this.svcList = svcList;
        }


        @Override
        public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view  = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_ongkir, parent, false);
            return new MyHolder(view);
        }

        @Override
        public void onBindViewHolder(MyHolder holder, int position) {
            CourierSvc c = svcList.get(position);
            // The title is the service id with its formatted rate in parentheses.
            holder.title.setText(c.getId() + " ("+Util.formatRupiah(c.getOngkir())+")");
            // " Hari" is appended only when etd does not already contain "hari" in any case. For
            // example, etd "2-3" shows "Estimasi 2-3 Hari", while "1-2 HARI" shows "Estimasi 1-2
            // HARI".
            holder.desc.setText("Estimasi "+ c.getEtd() + (!c.getEtd().toLowerCase().contains("hari") ? " Hari" : ""));
        }

        @Override
        public int getItemCount() {
            return svcList.size();
        }

        class MyHolder extends RecyclerView.ViewHolder {

            private TextView title;
            private TextView desc;


            public MyHolder(View v) {
                super(v);
                title = (TextView)v.findViewById(R.id.txSvc);
                desc = (TextView)v.findViewById(R.id.txDesc);
            }
        }
    }

    /**
     * Plain holder for one entry of the getKurir data array, with all three fields kept as the
     * strings received.
     */
    class Courier {
        private String id;
        private String nama;
        private String aktif;

        public void setId(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public String getAktif() {
            return aktif;
        }

        public void setAktif(String aktif) {
            this.aktif = aktif;
        }

        public String getNama() {
            return nama;
        }

        public void setNama(String nama) {
            this.nama = nama;
        }
    }
}
