/*
 * Loads a list of Kcp entries from the "area/getKCP" endpoint, shows them in a RecyclerView and,
 * after the user touches a row and confirms, sends a "transaction/cetakgold" request for the
 * product passed in the "item" extra. Control runs from the touch listener to the bottom sheet's
 * Next button, then to a confirmation dialog, then to PinTransaksi through pinLauncher, and
 * finally to doCetak. doCetak opens CetakEmasResAct with the raw response. posItem links the
 * touched row to doCetak. dataKcp is replaced by parseRespon, and sweetAlert is replaced by each
 * dialog helper, so the callbacks always act on the latest dialog.
 */
package com.norletia.tnsgadai.acts.goldie;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.acts.PinTransaksi;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.DataProduk;
import com.norletia.tnsgadai.others.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CetakEmasPick extends AppCompatActivity {
    /**
     * Used as the log tag and also passed as the request tag to Util.doPost.
     */
    private static final String TAG = CetakEmasPick.class.getSimpleName();
    /**
     * Starts hidden and is expanded by the touch listener when a valid row is touched.
     */
    private BottomSheetBehavior sheetBehavior;
    /**
     * parseRespon replaces this list rather than filling it, so the adapter only sees new data
     * after updateRecview builds an adapter over the new list.
     */
    private List<Kcp> dataKcp;
    private KcpAdapter adapter;
    private SweetAlertDialog sweetAlert;
    private DataProduk produk;
    /**
     * Stops getKCP from starting a second load while one is pending; only setBusy changes it.
     */
    private boolean onWork = false;
    private RecyclerView rcView;
    /**
     * Index into dataKcp of the last touched row, or -1 when no row is selected. The Next button
     * and doCetak read it.
     */
    private int posItem = -1;

    /**
     * Registered as a field initializer so registration happens before the activity starts, as
     * registerForActivityResult requires. Only RESULT_OK continues to doCetak with the "pin"
     * extra; any other result code does nothing.
     */
    ActivityResultLauncher<Intent> pinLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // There are no request codes
                        Intent data = result.getData();
                        String pin = data.getStringExtra("pin");
                        doCetak(pin);
                    }
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cetak_emas_pick);
        initToolbar();
        initView();
        initSheet();
        getKCP();
    }

    private void initSheet() {
        View v = findViewById(R.id.sheetBottom);
        sheetBehavior = BottomSheetBehavior.from(v);
        // Stays hidden until a row is touched.
        sheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        Button btnNext = v.findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no selected row (posItem -1) the button does nothing.
                if (posItem >= 0) {
                    MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(CetakEmasPick.this);
                    builder.setTitle("Cetak Emas")
                            .setMessage("Proses cetak emas " + produk.getDeskripsi() + " sekarang ?")
                            .setPositiveButton("Ya", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // The PIN screen's result comes back through the pinLauncher
                                    // callback.
                                    Intent intent = new Intent(CetakEmasPick.this, PinTransaksi.class);
                                    pinLauncher.launch(intent);
                                }
                            }).setNegativeButton("Tidak", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Choosing "Tidak" closes the whole activity, not only the
                                    // dialog.
                                    finish();
                                }
                            }).show();
                }
            }
        });
    }

    private void initView() {
        dataKcp = new ArrayList<>();
        rcView = findViewById(R.id.recView);
        // onInterceptTouchEvent sees every touch event, including moves, so the selection is
        // worked out again on each one. Example: touching the third of five rows sets posItem to 2
        // and expands the sheet. A touch below the last row leaves posItem at -1 and does not
        // change the sheet state.
        rcView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                View v = rv.findChildViewUnder(e.getX(), e.getY());
                // Reset on every event so that a touch outside any row clears the selection.
                posItem = -1;
                if (v != null) {
                    if (v.hasFocus()) {
                        v.clearFocus();
                    }
                    // getChildAdapterPosition returns -1 (NO_POSITION) for a view with no bound
                    // position; the range check rejects it.
                    int pos = rcView.getChildAdapterPosition(v);
                    if (pos >= 0 && pos < dataKcp.size()) {
                        posItem = pos;
                        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                }
                // Returning false never takes the touch stream, so scrolling and other handling
                // work as usual.
                return false;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });
        // Gives sweetAlert a dialog before setBusy or defaultDialog call isShowing on it.
        sweetAlert = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        // Attaches an adapter and layout manager over the still-empty list, so the RecyclerView is
        // set up before data arrives.
        updateRecview();
        produk = (DataProduk) getIntent().getSerializableExtra("item");
    }

    /**
     * setBusy(true) only sets the flag, and loaderDialog shows the dialog. setBusy(false) also
     * dismisses whichever dialog sweetAlert currently holds.
     */
    private void setBusy(boolean b) {
        onWork = b;
        if (!b) {
            if (sweetAlert.isShowing()) {
                sweetAlert.dismiss();
            }
        }
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Cetak Emas");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void getKCP() {
        if (!onWork) {
            loaderDialog();
            setBusy(true);
            // Both callbacks clear the busy flag. On error the list keeps what it showed before.
            Util.doPost("area/getKCP", null, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.e(TAG, "onResponse getKCP: " + response);
                    setBusy(false);
                    parseRespon(response);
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
     * Expects a JSON array of objects, and optString gives "" for any missing key. An empty array
     * leaves both the list and the adapter unchanged. If parsing throws, updateRecview is never
     * reached, so the adapter keeps its earlier list.
     */
    private void parseRespon(String str) {
        try {
            JSONArray arr = new JSONArray(str);
            if (arr.length() > 0) {
                // A new list is created, and the adapter keeps showing the old one until
                // updateRecview runs.
                dataKcp = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject dt = arr.getJSONObject(i);
                    Kcp kcp = new Kcp();

                    kcp.setId(dt.optString("id"));
                    kcp.setNama(dt.optString("nama_kcp"));
                    kcp.setAlamat(dt.optString("alamat"));
                    kcp.setProp(dt.optString("propinsi"));
                    kcp.setKabkota(dt.optString("kabkota"));
                    kcp.setCamat(dt.optString("kecamatan"));
                    kcp.setSubid(dt.optString("subdistrict_id"));
                    kcp.setKodepos(dt.optString("kodepos"));
                    kcp.setAktif(dt.optString("aktif"));
                    dataKcp.add(kcp);
                }
                updateRecview();
            }
        } catch (JSONException e) {

        }
    }

    /**
     * Setting a new adapter makes the RecyclerView rebind every row from the given list.
     */
    private void updateRecview() {
        adapter = new KcpAdapter(this, dataKcp);
        adapter.notifyDataSetChanged();
        rcView.setAdapter(adapter);
        rcView.setLayoutManager(new LinearLayoutManager(this));
    }

    private void loaderDialog() {
        defaultDialog("Processing...", null, SweetAlertDialog.PROGRESS_TYPE);
    }

    private void succedDialog(String head, String text) {
        defaultDialog(head, text, SweetAlertDialog.SUCCESS_TYPE);
    }

    private void errorDialog(String head, String text) {
        defaultDialog(head, text, SweetAlertDialog.ERROR_TYPE);
    }

    /**
     * Each call dismisses the current dialog and replaces sweetAlert with a new one. Later
     * isShowing, dismiss or listener calls therefore act on the newest dialog. The confirm button
     * only dismisses.
     */
    private void defaultDialog(String head, String text, int tipeAlert) {
        if (sweetAlert.isShowing()) {
            sweetAlert.dismiss();
        }
        sweetAlert = new SweetAlertDialog(this, tipeAlert);
        sweetAlert.setTitleText(head);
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
     * Builds the request from the selected row and produk: the row's alamat and nama, produk's
     * berat and harga, the PIN, and fixed values for tipe, ongkir and kurir. The request is sent
     * in finally, so it goes out even if a put threw; in that case prm holds only the keys added
     * before the failure.
     */
    private void doCetak(String pin) {
        // posItem must still point at a valid row. It holds the last touched row, checked against
        // dataKcp's size when it was set.
        Kcp kcp = dataKcp.get(posItem);
        JSONObject prm = new JSONObject();
        try {
            prm.put("tipe", "ktr");
            prm.put("gram", produk.getBerat());
            prm.put("admin", produk.getHarga());
            prm.put("ongkir", 0);
            prm.put("alamat", kcp.getAlamat());
            prm.put("kurir", "");
            prm.put("service", kcp.getNama());
            prm.put("epin", pin);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Replaces sweetAlert with a progress dialog, so the dismiss calls in both callbacks
            // close that dialog.
            loaderDialog();
            Util.doPost("transaction/cetakgold", prm, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.e(TAG, "onResponse cetakGold: " + response);
                    sweetAlert.dismiss();
                    // The result screen gets the raw response under "result". Finishing here means
                    // back navigation does not return to this screen.
                    Intent intent = new Intent(CetakEmasPick.this, CetakEmasResAct.class);
                    intent.putExtra("result", response);
                    startActivity(intent);
                    finish();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    sweetAlert.dismiss();
                    // errorDialog replaces sweetAlert, so the dismiss listener is attached to the
                    // new error dialog. Closing that dialog ends the activity.
                    errorDialog("Network Error", AppController.networkError(error));
                    sweetAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            finish();
                        }
                    });
                }
            }, TAG);
        }
    }

    /**
     * Shows each entry's nama and alamat in a row_alamat layout, reading from the list reference
     * it was constructed with.
     */
    class KcpAdapter extends RecyclerView.Adapter<KcpAdapter.MyHolder> {
        private Context ctx;
        private List<Kcp> listKcp;

        public KcpAdapter(Context ctx, List<Kcp> listKcp) {
            this.ctx = ctx;
            this.listKcp = listKcp;
        }

        @NonNull
        @Override
        public MyHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_alamat, parent, false);
            return new MyHolder(view);
        }

        @Override
        public int getItemCount() {
            return listKcp.size();
        }

        @Override
        public void onBindViewHolder(@NonNull MyHolder holder, int position) {
            // The RecyclerView supplies position in the range 0 to getItemCount()-1.
            Kcp kcp = listKcp.get(position);
            holder.nama.setText(kcp.getNama());
            holder.info.setText(kcp.getAlamat());
        }

        class MyHolder extends RecyclerView.ViewHolder {
            public TextView nama;
            public TextView info;

            public MyHolder(@NonNull View v) {
                super(v);
                nama = v.findViewById(R.id.infoName);
                info = v.findViewById(R.id.infoAddr);
            }
        }
    }

    /**
     * Holds one entry parsed from the getKCP response. Every field is a String filled by
     * parseRespon from the JSON key of the matching setter, and is "" when that key is absent.
     */
    class Kcp {
        private String id;
        private String nama;
        private String aktif;
        private String alamat;
        private String kodepos;
        private String prop;
        private String camat;
        private String kabkota;
        private String subid;

        public String getId() {
            return id;
        }

        public String getNama() {
            return nama;
        }

        public String getAlamat() {
            return alamat;
        }

        public String getKodepos() {
            return kodepos;
        }

        public String getProp() {
            return prop;
        }

        public String getAktif() {
            return aktif;
        }

        public String getCamat() {
            return camat;
        }

        public String getKabkota() {
            return kabkota;
        }

        public String getSubid() {
            return subid;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setNama(String nama) {
            this.nama = nama;
        }

        public void setAktif(String aktif) {
            this.aktif = aktif;
        }

        public void setKodepos(String kodepos) {
            this.kodepos = kodepos;
        }

        public void setAlamat(String alamat) {
            this.alamat = alamat;
        }

        public void setCamat(String camat) {
            this.camat = camat;
        }

        public void setKabkota(String kabkota) {
            this.kabkota = kabkota;
        }

        public void setProp(String prop) {
            this.prop = prop;
        }

        public void setSubid(String subid) {
            this.subid = subid;
        }
    }
}
