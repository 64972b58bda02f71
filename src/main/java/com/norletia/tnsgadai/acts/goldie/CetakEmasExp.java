/*
 * Lets the user choose between a courier and pickup at an office for the product passed in as
 * "item", and sends the product, the address, the total and the chosen option on to
 * CetakEmasProses. At start the office list and the courier list come from the cached strings in
 * PrefManager, or from the server when nothing is cached. Notes for both options come from a
 * separate request. Choosing a courier asks the server for shipping costs, using the address's
 * subdistrict id and the product weight, and lists the returned services. Touching a service, or
 * choosing pickup, sets the shared fields total (and posItem for a service) and expands the bottom
 * sheet whose button moves on.
 */
package com.norletia.tnsgadai.acts.goldie;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.Courier;
import com.norletia.tnsgadai.others.CourierSvc;
import com.norletia.tnsgadai.others.DataAddress;
import com.norletia.tnsgadai.others.DataProduk;
import com.norletia.tnsgadai.others.DataProfile;
import com.norletia.tnsgadai.others.Kcp;
import com.norletia.tnsgadai.others.PrefManager;
import com.norletia.tnsgadai.others.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CetakEmasExp extends AppCompatActivity {
    /**
     * The label and note views are shown and hidden together by showAddr; they stay hidden until a
     * delivery option is chosen.
     */
    private TextView txSkb,lblKirim,lblSkb;
    private RecyclerView recOngkir;
    private SweetAlertDialog sweetAlert;
    private DataProduk produk;
    private TextView txAddr;
    /**
     * The first entries of the delivery field, used until a courier list is parsed and
     * setComboPick replaces them with the courier names plus the pickup entry.
     */
    private String[] stringArray = {"PTPOS", "Ambil di Kantor"};
    /**
     * Set by setBusy. getKCP does nothing while it is true, so a second office request cannot
     * start while one is flagged.
     */
    private boolean onWork = false;
    private PrefManager prefManager;
    /**
     * addKantor and expedisi hold the cached raw JSON of the office and courier lists. skb_ktr and
     * skb_exp hold HTML notes for pickup and for courier delivery, filled by getSkb; until its
     * reply arrives they stay null.
     */
    private String addKantor, expedisi,skb_ktr,skb_exp;
    private static final String TAG = CetakEmasExp.class.getSimpleName();
    private AutoCompleteTextView comboPick;
    private List<Kcp> kcpList = new ArrayList<>();
    private List<Courier> courierList = new ArrayList<>();
    /**
     * Services of the last shipping-cost reply. The touch listener and the next button index this
     * field, so parseOngkir must replace it before setAdapter is called.
     */
    private List<CourierSvc> svcList;
    private SvcAdapter svcAdapter;
    private DataProfile profile;
    private DataAddress obAddr;
    /**
     * Controls the bottom sheet with the total and the next button; it starts hidden and is
     * expanded only after a price is known.
     */
    private BottomSheetBehavior sheetBehavior;


    private void showSheet() {
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    private void hideSheet() {
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The product must be read before any listener runs, because every total and the cost
        // request use its price and weight.
        produk = (DataProduk) getIntent().getSerializableExtra("item");
        setContentView(R.layout.activity_cetak_emas_exp);
        // initToolbar creates prefManager and reads the saved profile address, so it must run
        // before the cached lists are read below.
        initToolbar();
        initView();
        addKantor = prefManager.getKantor();
        Log.e(TAG, "onCreate KCP:" + addKantor);
        // An empty cache means no office list has parsed yet, so it is fetched; otherwise the
        // cached JSON is parsed without a request.
        if (addKantor.length() == 0) {
            getKCP();
        } else {
            parseKantor(addKantor);
        }

        expedisi = prefManager.getExpedisi();
        Log.e(TAG, "onCreate Exp:" + expedisi);
        if (expedisi.length() == 0) {
            getKurir();
        } else {
            parseExpedisi(expedisi);
        }
        // The notes are always fetched again; they are never cached.
        getSkb();

    }

    /**
     * Shows or hides the delivery label, the note label and the note text as one group.
     */
    private void showAddr(boolean b) {
        if (b) {
            lblKirim.setVisibility(View.VISIBLE);
            lblSkb.setVisibility(View.VISIBLE);
            txSkb.setVisibility(View.VISIBLE);
        } else {
            lblKirim.setVisibility(View.GONE);
            lblSkb.setVisibility(View.GONE);
            txSkb.setVisibility(View.GONE);
        }
    }

    private void initView() {
        lblKirim = (TextView) findViewById(R.id.lblKirim);
        lblSkb = (TextView) findViewById(R.id.lbSkb);
        txSkb = (TextView) findViewById(R.id.txSkb);
        comboPick = (AutoCompleteTextView) findViewById(R.id.txKurir);
        recOngkir = (RecyclerView) findViewById(R.id.recOngkir);
        txAddr = (TextView) findViewById(R.id.txAddr);

        sweetAlert = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        View bottomSheet = findViewById( R.id.sheetBottom );
        sheetBehavior = BottomSheetBehavior.from(bottomSheet);
        // The sheet starts hidden so no total or next button is shown before a choice is made.
        sheetBehavior.setState( BottomSheetBehavior.STATE_HIDDEN);
        TextView txBot = (TextView) bottomSheet.findViewById(R.id.txBottom) ;
        TextView lblPilih = (TextView) findViewById(R.id.lblPilih);
        CardView cardOngkir = (CardView)  findViewById(R.id.cardOngkir);


        // The field starts with the fixed two entries; when the courier list parses, setComboPick
        // swaps in its own adapter.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, stringArray);
        comboPick.setAdapter(adapter);
        showAddr(false);

        comboPick.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                String selectedItem = (String) adapter.getItemAtPosition(position);
                hideSheet();
                // Counts as pickup only when "kantor" appears after the first character of the
                // lowercased entry; "ambil di kantor" gives index 9, while a courier name gives -1
                // and takes the courier path.
                if (selectedItem.toLowerCase().indexOf("kantor") > 0) {
                    showAddr(true);
                    lblPilih.setVisibility(View.GONE);
                    cardOngkir.setVisibility(View.GONE);
                    lblKirim.setText("Alamat pengambilan");
                    Log.e(TAG, "onItemClick: " + kcpList.size());
                    // With no parsed office the pickup choice shows the note and label but sets no
                    // address, total or sheet. Otherwise the first office in the list is always
                    // the one used.
                    if (kcpList.size() > 0) {
                        txSkb.setText(Util.fromHTML(skb_ktr));
                        Kcp kcp = kcpList.get(0);
                        txAddr.setText(kcp.getAlamat());
                        txBot.setText("Ambil di Kantor ");
                        // For pickup the total is the product price with no shipping cost.
                        total = produk.getHarga() + 0;
                        showSheet();
                    }
                } else {
                    lblPilih.setVisibility(View.VISIBLE);
                    cardOngkir.setVisibility(View.VISIBLE);
                    lblKirim.setText("Alamat pengiriman");
                    txAddr.setText(getAddr());
                    // A courier needs a saved address with a subdistrict id, since that id is the
                    // destination of the cost request; without it the field is cleared so no
                    // courier stays chosen.
                    if (obAddr != null) {
                        if (obAddr.getCamatId()!=null){
                            txSkb.setText(Util.fromHTML(skb_exp));
                            showAddr(true);
                            getOngkir();
                        }else {
                            comboPick.setText("");
                            snackIt("Pastikan isian alamat pengiriman dengan benar");
                        }
                    } else {
                        comboPick.setText("");
                        snackIt("Pastikan isian alamat pengiriman dengan benar");
                    }
                }
            }
        });

        lblPilih.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(CetakEmasExp.this, CetakEmasAddrAct.class);
                // The address screen's result comes back through addLauncher, which shows the new
                // address and fetches costs again.
                addLauncher.launch(i);
            }
        });
        // The list starts empty and is filled by parseOngkir through setAdapter.
        svcList = new ArrayList<>();
        svcAdapter = new SvcAdapter(CetakEmasExp.this, svcList);
        svcAdapter.notifyDataSetChanged();
        recOngkir.setAdapter(svcAdapter);
        recOngkir.setLayoutManager(new LinearLayoutManager(CetakEmasExp.this));
        recOngkir.setHasFixedSize(true);
        // Chooses a service from the touch itself instead of a click on the row.
        recOngkir.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {

            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                // Runs for every touch event the list sees, such as down, move and up, not just a
                // completed tap, so touching a row while scrolling also selects it.
                View view = rv.findChildViewUnder(e.getX(), e.getY());
                if (view != null) {
                    int position = recOngkir.getChildAdapterPosition(view);
                    // A position outside svcList, such as one left from an older adapter, hides
                    // the sheet instead of showing a price.
                    if ((position>=0)&&(position<svcList.size())){
                        posItem = position;
                        CourierSvc c = svcList.get(position);
                        if (c!=null){
                            // The total is the product price plus the service's shipping cost; a
                            // service whose cost array was empty keeps the cost that CourierSvc
                            // starts with.
                            total = produk.getHarga() + c.getOngkir();
                            String rp  = Util.formatRupiah(total);
                            txBot.setText("Total Biaya "+rp);
                        }
                        showSheet();
                    }else{
                        hideSheet();
                    }
                }
                // Returning false leaves the touch with the list, so scrolling and row views still
                // get it.
                return false;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });

        Button btnNext = (Button) bottomSheet.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String metod = comboPick.getText().toString();
                Intent i = new Intent(CetakEmasExp.this, CetakEmasProses.class);
                i.putExtra("item", produk);
                i.putExtra("alamat",txAddr.getText().toString());
                // total was set last by the pickup choice or by the last touched service.
                i.putExtra("total",total);
                // The pickup path is chosen only when the field text equals "Ambil di Kantor",
                // ignoring case. Any other text goes down the courier path, which passes the touched
                // entry of svcList.
                if (metod.equalsIgnoreCase("Ambil di Kantor")){
                    i.putExtra("tipe", "ktr");
                    // The first office is sent, the same one whose address was shown.
                    i.putExtra("kcp",kcpList.get(0));
                }else {
                    i.putExtra("kurir",svcList.get(posItem));
                    i.putExtra("tipe", "exp");
                }
                startActivity(i);
                finish();
            }
        });
    }

    /**
     * Builds the delivery entries from the parsed couriers in list order and adds the pickup entry
     * last, so a courier list of two names gives three entries.
     */
    private void setComboPick() {
        List<String> strings = new ArrayList<>();
        for (Courier c : courierList
        ) {
            strings.add(c.getNama());
        }
        strings.add("Ambil di Kantor");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, strings);
        comboPick.setAdapter(adapter);
    }

    /**
     * Besides the toolbar, this sets up prefManager and takes the delivery address from the stored
     * profile, which stays null when there is no profile.
     */
    private void initToolbar() {
        prefManager = new PrefManager(this);
        profile = AppController.getDataProfile();
        if (profile!=null)
            obAddr = profile.getMailAddr();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Pengiriman");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back arrow closes the screen without a result.
                finish();
            }
        });
    }

    private void getKCP() {
        // When busy the call is dropped, not queued.
        if (!onWork) {
            setBusy(true);
            Util.doPost("area/getKCP", null, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.e(TAG, "onResponse getKCP: " + response);
                    // Both callbacks clear the busy flag. On error nothing is cached, so the list
                    // stays empty for this visit.
                    setBusy(false);
                    parseKantor(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    setBusy(false);
                }
            }, TAG);
        }

    }

    /**
     * Parses a JSON array of offices into a fresh kcpList. Missing fields become empty strings
     * through optString.
     */
    private void parseKantor(String response) {
        Log.e(TAG, "parseKantor  " + response);
        // The list is replaced before parsing, so a reply that fails to parse leaves it empty, not
        // stale.
        kcpList = new ArrayList<>();
        try {
            // The raw response is cached once it parses as an array, so a bad reply is fetched
            // again on the next start.
            JSONArray arr = new JSONArray(response);
            prefManager.setKantor(response);
            // An array entry that is no object throws, stops the loop, and keeps the offices
            // parsed before it.
            for (int i = 0; i < arr.length(); i++) {
                JSONObject dt = arr.getJSONObject(i);
                Kcp k = new Kcp();
                k.setId(dt.optString("id"));
                k.setNama(dt.optString("nama_kcp"));
                k.setAlamat(dt.optString("alamat"));
                k.setProp(dt.optString("propinsi"));
                k.setKabkota(dt.optString("kabkota"));
                k.setCamat(dt.optString("kecamatan"));
                k.setSubid(dt.optString("subdistrict_id"));
                k.setKodepos(dt.optString("kodepos"));
                k.setAktif(dt.optString("aktif"));
                kcpList.add(k);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setBusy(boolean b) {
        onWork = b;
    }

    /**
     * Unlike getKCP this has no busy check, and an error leaves the courier list and the field's
     * entries as they are.
     */
    private void getKurir() {
        Util.doPost("area/getKurir", null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(TAG, "onResponse getKurir: " + response);
                parseExpedisi(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, TAG);
    }

    /**
     * Accepts only an object whose "status" is "00" (ignoring case). A missing status counts as
     * "404", so the reply is neither cached nor parsed.
     */
    private void parseExpedisi(String response) {
        courierList = new ArrayList<>();
        Log.e(TAG, "parseExpedisi: "+response );
        try {
            JSONObject ob = new JSONObject(response);
            if (ob.optString("status", "404").equalsIgnoreCase("00")) {
                // The raw reply is cached only after its status passes, so the next start reads it
                // without a request.
                prefManager.setExpedisi(response);
                JSONArray data = ob.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject dt = data.getJSONObject(i);
                    Courier c = new Courier();
                    c.setId(dt.optString("id"));
                    c.setNama(dt.optString("nama"));
                    c.setAktif(dt.optString("aktif"));
                    courierList.add(c);
                }
                // The field's entries change only when the status passes; a failed parse after
                // some items skips this step.
                setComboPick();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the HTML address: the bold name and the phone in parentheses, then a line break and
     * the address text. It gives null when the profile or the address is missing.
     */
    private Spanned getAddr() {
        if (profile!=null && obAddr!=null){
            String alamat = "<b>"+profile.getDataDiri().getNama()+"</b> ("+profile.getNohp()+")";
            alamat +="<br/>"+obAddr.toString();
            return Util.fromHTML(alamat);
        }
       return null;
    }

    /**
     * Asks the server for the shipping services of the courier named in the field to the saved
     * address.
     */
    private void getOngkir() {
        Courier curKurir = getChosenCourier();
        String camatid = obAddr.getCamatId();
        Log.e(TAG, "getOngkir: "+obAddr.getCamatId() );
        // The request goes out only when the field names a parsed courier and the address has a
        // subdistrict id; the pickup entry or a courier list that has not loaded yet gives no
        // courier and shows the toast instead.
        if ((camatid != null)&&(curKurir!=null)) {
            // The loader is shown once the request is sure to go out. Only its callbacks dismiss it.
            loaderDialog();
            setBusy(true);
            JSONObject param = new JSONObject();
            try {
                param.put("destination", obAddr.getCamatId());
                param.put("dest_name", obAddr.getCamatName());
                // The weight is sent as the product gives it; no unit conversion is done here.
                param.put("weight", produk.getBerat());
                param.put("courier", curKurir.getId());
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // Placed in finally, so the request is sent even if building the parameters
                // failed.
                Util.doPost("area/getOngkir", param, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // sweetAlert at this point is the loader made by defaultDialog, so this
                        // dismisses it.
                        sweetAlert.dismiss();
                        parseOngkir(response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        sweetAlert.dismiss();
                    }
                }, TAG);

            }
        }else {
            Toast.makeText(this,"Pastikan alamat yang diisikan sudah benar!",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Expects an array of courier objects, each with a "code" and a "costs" array. Each cost gives
     * one service, whose estimate, price and note are taken from the first entry of its own "cost"
     * array.
     */
    private void parseOngkir(String response) {
        Log.e(TAG, "parseOngkir: " + response);
        svcList = new ArrayList<>();
        // A new list hides the total of the old one until one of its services is touched.
        hideSheet();
        try {
            JSONArray arr = new JSONArray(response);
            for (int i=0; i<arr.length();i++){
                JSONObject ob = arr.getJSONObject(i);
                JSONArray acost = ob.getJSONArray("costs");
                for (int n=0;n<acost.length();n++){
                    CourierSvc svc = new CourierSvc();
                    JSONObject cost = acost.getJSONObject(n);
                    svc.setKurir(ob.optString("code"));
                    svc.setId(cost.optString("service"));
                    svc.setDesc(cost.optString("description"));
                    JSONArray det = cost.getJSONArray("cost");
                    if (det.length()>0){
                        JSONObject o = det.getJSONObject(0);
                        svc.setEtd(o.optString("etd"));
                        // A missing or non-numeric value gives a shipping cost of 0.
                        svc.setOngkir(o.optDouble("value",0));
                        svc.setNote(o.optString("note"));
                    }
                    svcList.add(svc);
                }
                // Runs once per courier object, so with two couriers the adapter is rebuilt twice.
                // An empty array never reaches it, so no toast is shown.
                setAdapter();
            }
        }catch (JSONException je){
            je.printStackTrace();
            // A reply that is no list of services still replaces the old list, and says so.
            setAdapter();
        }
    }

    /**
     * Makes a new adapter and layout manager over the current svcList instead of updating the old
     * adapter, because parseOngkir replaces the list object.
     */
    private void setAdapter() {
        svcAdapter = new SvcAdapter(CetakEmasExp.this, svcList);
        svcAdapter.notifyDataSetChanged();
        recOngkir.setAdapter(svcAdapter);
        recOngkir.setLayoutManager(new LinearLayoutManager(CetakEmasExp.this));
        recOngkir.setHasFixedSize(true);
        // An empty service list usually means the destination gave no costs, so the user is asked
        // to check the address.
        if (svcList.size()<=0){
            Toast.makeText(this,"Pastikan alamat kirim sudah benar",Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows one row per shipping service with its name, price and time estimate.
     */
    class SvcAdapter extends RecyclerView.Adapter<SvcAdapter.MyHolder> {
        private Context context;
        /**
         * The adapter keeps the list it was given; a later replacement of the activity's field
         * needs a new adapter.
         */
        private List<CourierSvc> svcList;

        public SvcAdapter(Context context, List<CourierSvc> svcList) {
            this.context = context;
            this.svcList = svcList;
        }

        @NonNull
        @Override
        public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_ongkir, parent, false);
            return new MyHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MyHolder holder, int position) {
            CourierSvc c = svcList.get(position);
            holder.title.setText(c.getId()+" ("+Util.formatRupiah(c.getOngkir())+")");
            // Adds " Hari" unless the estimate already contains "hari" in any case: "2-3" shows as
            // "Estimasi 2-3 Hari", while "2-3 HARI" stays as it is.
            holder.desc.setText("Estimasi "+ c.getEtd()+(!c.getEtd().toLowerCase().contains("hari")?" Hari":""));
        }

        @Override
        public int getItemCount() {
            return svcList.size();
        }

        class MyHolder extends RecyclerView.ViewHolder {
            private TextView title, desc;

            public MyHolder(@NonNull View v) {
                super(v);
                title = (TextView) v.findViewById(R.id.txSvc);
                desc = (TextView) v.findViewById(R.id.txDesc);

            }
        }
    }

    /**
     * Returns the first parsed courier whose name equals the field text, ignoring case, or null
     * when none matches, as for the pickup entry.
     */
    private Courier getChosenCourier(){
        Courier hsl =null;
        for (int i=0; i<courierList.size();i++){
            if (comboPick.getText().toString().equalsIgnoreCase(courierList.get(i).getNama())){
                hsl = courierList.get(i);
                break;
            }
        }
        if (hsl!=null)
        Log.e(TAG, "getChosenCourier: "+hsl.getId());
        return hsl;
    }

    /**
     * Registered as a field initializer so it exists before the activity starts, which the
     * activity result API needs.
     */
    ActivityResultLauncher<Intent> addLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Any result other than OK, such as backing out of the address screen, keeps
                    // the current address and services.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        // The returned address replaces the one from the profile for this screen,
                        // and costs are fetched again for it.
                        obAddr = (DataAddress) data.getSerializableExtra("addr");
                        txAddr.setText(getAddr());
                        getOngkir();
                    }
                }
            });

    private void loaderDialog() {
        defaultDialog("Processing...", null, SweetAlertDialog.PROGRESS_TYPE);
    }

    private void succedDialog(String title, String msg) {
        defaultDialog(title, msg, SweetAlertDialog.SUCCESS_TYPE);
    }

    private void errorDialog(String title, String msg) {
        defaultDialog(title, msg, SweetAlertDialog.ERROR_TYPE);
    }

    /**
     * Any showing dialog is closed first, then a new one replaces the field, so later dismiss
     * calls reach the dialog shown last.
     */
    private void defaultDialog(String title, String msg, int type) {
        if (sweetAlert.isShowing())
            sweetAlert.dismiss();
        sweetAlert = new SweetAlertDialog(this, type);
        sweetAlert.setTitleText(title);
        sweetAlert.setContentText(msg);
        // The dialog can be closed with back, and its confirm button just closes it.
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
     * The short message is anchored to the delivery field.
     */
    private void snackIt(String msg) {
        Snackbar.make(comboPick, msg, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Fetches the HTML notes for courier delivery and for pickup. Only a status of "00" sets them,
     * and a missing key gives an empty string.
     */
    private void getSkb() {
        Util.doPost("categories/get_setcetak", null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject ob = new JSONObject(response);
                    if (ob.optString("status", "404").equalsIgnoreCase("00")) {
                        JSONObject data = ob.getJSONObject("data");
                        skb_exp = data.optString("skbexp","");
                        skb_ktr = data.optString("skbktr","");
                    }
                } catch (JSONException je) {

                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, TAG);
    }

    /**
     * Index into svcList of the last touched service; it is -1 until a service row is touched.
     */
    int posItem=-1;
    /**
     * The price passed on as "total": the product price alone for pickup, or the price plus the
     * touched service's shipping cost.
     */
    double total = 0;
}
