/*
 * Tops up a Tapcash card. onCreate reads the category from the intent and asks
 * categories/getProduk for its products, which fill the list. Tapping an available product checks
 * the typed card number, asks for confirmation, then keeps the product and card in pilihan and
 * nokartu before opening PinTransaksi. The PIN that comes back through pinLauncher is posted with
 * the product's mapcode and the card number to transaction/topup, and sibuk blocks a second
 * request meanwhile. A transaction id opens PpobDetailAct, a PIN error keeps the member here, and
 * any other reply opens BeliPulsaHasil; both hand-offs close this screen.
 */
package com.norletia.tnsgadai.acts.tapcash;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.acts.BeliPulsaHasil;
import com.norletia.tnsgadai.acts.PinTransaksi;
import com.norletia.tnsgadai.acts.ppob.PpobDetailAct;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.DataCategory;
import com.norletia.tnsgadai.others.DataProduk;
import com.norletia.tnsgadai.others.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tapcash (prepaid card) top-up: card number, a product of the category, PIN, then
 * transaction/topup with the card number as the customer number.
 */
public class TapcashAct extends AppCompatActivity {
    /**
     * Tag for log lines, also passed with each Util.doPost call.
     */
    private static final String TAG = TapcashAct.class.getSimpleName();
    /**
     * A Tapcash card number has 16 digits.
     */
    private static final int PANJANG_KARTU = 16;

    /**
     * Category from the "item" extra; its title names the toolbar and dialogs, and its cid selects
     * the products.
     */
    private DataCategory item;
    private TextInputLayout lblKartu;
    private TextInputEditText txtKartu;
    private RecyclerView rvProduk;
    /**
     * Replaced by a new list on each successful load, and the adapter is rebuilt over it rather
     * than notified.
     */
    private List<DataProduk> dataProduks = new ArrayList<>();
    /**
     * Holds the single dialog kept by defaultDialog; a new dialog replaces the showing one.
     */
    private SweetAlertDialog sweetAlert;
    /**
     * Product and card number confirmed before the PIN screen opens.
     */
    private DataProduk pilihan;
    /**
     * Card number that passed the 16-digit check, later sent as msisdn.
     */
    private String nokartu;
    /**
     * Set from the start of a top-up post until its response or error arrives; isiTapcash returns
     * at once while it is true.
     */
    private boolean sibuk = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tapcash);
        item = (DataCategory) getIntent().getSerializableExtra("item");
        // Created so defaultDialog can call isShowing before any dialog exists; it is never shown
        // itself.
        sweetAlert = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        initToolbar();
        lblKartu = findViewById(R.id.lblKartu);
        txtKartu = findViewById(R.id.txtKartu);
        rvProduk = findViewById(R.id.rvProduk);
        rvProduk.setLayoutManager(new LinearLayoutManager(this));
        // Bound to the empty list so the RecyclerView has an adapter before the products arrive.
        rvProduk.setAdapter(new ProductAdapter(this, dataProduks));
        getProduk();
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // item is read before this call, so the intent must carry the category or the title lookup
        // fails.
        toolbar.setTitle(item.getTitel());
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void getProduk() {
        JSONObject param = new JSONObject();
        try {
            param.put("katid", item.getCid());
            // The prefix is sent empty here; only katid carries a value.
            param.put("prefix", "");
        } catch (JSONException e) {
            // the request is still sent with whatever was filled in
        } finally {
            Util.doPost("categories/getProduk", param, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.e(TAG, "onResponse: " + response);
                    try {
                        JSONObject ob = new JSONObject(response);
                        String sts = ob.optString("status", "99");
                        String msg = ob.optString("msg", "");
                        // Only "00", in any case, fills the list; otherwise the server's msg,
                        // which may be empty, is shown under the category title.
                        if (sts.equalsIgnoreCase("00")) {
                            dataProduks = new ArrayList<>();
                            JSONObject data = ob.getJSONObject("data");
                            // Base for icon paths: each row's icon name is added after a slash,
                            // e.g. url "x" and icon "a.png" give "x/a.png".
                            String url = data.optString("url", "");
                            JSONArray arr = data.getJSONArray("rows");
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject row = arr.getJSONObject(i);
                                DataProduk p = new DataProduk();
                                p.setKode(row.optString("kode"));
                                p.setJudul(row.optString("keterangan"));
                                p.setShortdesc(row.optString("short_desc"));
                                p.setMapcode(row.optString("mapcode"));
                                p.setDeskripsi(row.optString("deskripsi"));
                                // "harga" may come as a string: optDouble parses it too
                                p.setHarga(row.optDouble("harga", 0));
                                p.setOperator(row.optString("opr"));
                                // A missing "ada" counts as 1 (available); any other value
                                // disables the product's card in the adapter.
                                p.setStatus(row.optInt("ada", 1));
                                p.setIcon(url + "/" + row.optString("icon"));
                                p.setCashback(row.optDouble("cashback", 0));
                                dataProduks.add(p);
                            }
                            // A new adapter over the new list; the old adapter still points at the
                            // previous list object.
                            rvProduk.setAdapter(new ProductAdapter(TapcashAct.this, dataProduks));
                        } else {
                            errorDialog(item.getTitel(), msg);
                        }
                    } catch (JSONException e) {
                        // A malformed body, or a missing data or rows, leaves the shown list
                        // unchanged and shows no dialog.
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    errorDialog("NetError", AppController.networkError(error));
                }
            }, TAG);
        }
    }

    private void pilihProduk(final DataProduk p) {
        // Read when a product is tapped, so the number can change between choices.
        final String kartu = txtKartu.getText().toString().trim();
        // Needs exactly 16 characters, all digits: "1234" fails, and so does a 16-character value
        // with a space inside; outer spaces are already trimmed.
        if (kartu.length() != PANJANG_KARTU || !kartu.matches("[0-9]+")) {
            lblKartu.setError("Nomor kartu Tapcash harus " + PANJANG_KARTU + " digit");
            return;
        }
        // Clears an earlier error once the number is valid.
        lblKartu.setError(null);
        // HTML text with the product name in bold tags, turned into the dialog message by
        // Util.fromHTML.
        String txt = "Isi <b>" + p.getJudul() + "</b> ke kartu " + kartu + " dengan harga "
                + Util.formatRupiah(p.getHarga()) + " sekarang ?";
        new MaterialAlertDialogBuilder(TapcashAct.this)
                .setTitle("Top Up Tapcash")
                .setMessage(Util.fromHTML(txt))
                .setPositiveButton("Ya", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int i) {
                        dlg.dismiss();
                        // Stored only on "Ya", so the PIN result pairs with the last confirmed
                        // product and card.
                        pilihan = p;
                        nokartu = kartu;
                        Intent intent = new Intent(TapcashAct.this, PinTransaksi.class);
                        pinLauncher.launch(intent);
                    }
                })
                .setNegativeButton("Tidak", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int i) {
                        dlg.dismiss();
                    }
                })
                .show();
    }

    /**
     * Registered as a field initializer, which meets the result API's rule that registration
     * happens before the activity is started.
     */
    ActivityResultLauncher<Intent> pinLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Acts only on RESULT_OK with data and a confirmed product; a cancelled PIN
                    // screen does nothing and the list stays open.
                    if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null && pilihan != null) {
                        String pin = result.getData().getStringExtra("pin");
                        // The mapcode is trimmed before it is sent as the product code.
                        isiTapcash(pilihan.getMapcode().trim(), nokartu, pin);
                    }
                }
            }
    );

    private void isiTapcash(String code, final String kartu, String pin) {
        // Returns while an earlier top-up is still waiting for its reply.
        if (sibuk) return;
        sibuk = true;
        // The progress dialog replaces whatever dialog is showing.
        loaderDialog();
        JSONObject prm = new JSONObject();
        try {
            prm.put("epin", pin);
            prm.put("mapcode", code);
            prm.put("msisdn", kartu);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // In finally, so the request goes out even when a put threw.
            Util.doPost("transaction/topup", prm, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    sibuk = false;
                    Log.e(TAG, "onResponse: " + response);
                    try {
                        JSONObject ob = new JSONObject(response);
                        // Unlike getProduk, a missing status becomes empty instead of "99"; either
                        // way it is not "00".
                        String sts = ob.optString("status", "");
                        String msg = ob.optString("msg", "");
                        String trxid = "";
                        // trxid is read only on "00", so a "00" reply without one falls through to
                        // the other branches like a failure.
                        if (sts.equalsIgnoreCase("00")) {
                            trxid = ob.optString("trxid", "");
                        }
                        // Success: the detail screen gets the transaction id as refid and msgPoin
                        // as info, and this screen closes.
                        if (trxid.length() > 0) {
                            sweetAlert.dismiss();
                            Intent intent = new Intent(TapcashAct.this, PpobDetailAct.class);
                            intent.putExtra("refid", trxid);
                            intent.putExtra("info", ob.optString("msgPoin", ""));
                            startActivity(intent);
                            finish();
                        } else if (msg.indexOf("Member PIN") >= 0) {
                            // wrong PIN: the member stays here and can try again
                            errorDialog("Pembelian", msg);
                        } else {
                            sweetAlert.dismiss();
                            Intent intent = new Intent(TapcashAct.this, BeliPulsaHasil.class);
                            // The raw reply, the chosen product and the card number go to the
                            // result screen for every reply that is neither a transaction nor a
                            // PIN error.
                            intent.putExtra("response", response);
                            intent.putExtra("produk", pilihan);
                            intent.putExtra("nopel", kartu);
                            startActivity(intent);
                            finish();
                        }
                    } catch (JSONException e) {
                        // A body that is not JSON is shown as is, and the member stays on this
                        // screen.
                        errorDialog("Pembelian", response);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Cleared on a network error too, so a new PIN entry can send again.
                    sibuk = false;
                    errorDialog("NetError", AppController.networkError(error));
                }
            }, TAG);
        }
    }

    private void loaderDialog() {
        defaultDialog("Processing...", null, SweetAlertDialog.PROGRESS_TYPE);
    }

    private void errorDialog(String title, String text) {
        defaultDialog(title, text, SweetAlertDialog.ERROR_TYPE);
    }

    private void defaultDialog(String title, String text, int alertType) {
        // Dismissing first keeps one dialog at a time; this is how the progress dialog goes away
        // when an error dialog follows.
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
     * Inner (non-static) class, so a tap can call the activity's pilihProduk directly.
     */
    class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.MyViewHolder> {

        private List<DataProduk> listData;

        public class MyViewHolder extends RecyclerView.ViewHolder {
            private TextView judul, shortdesc, harga;
            private CardView card;

            public MyViewHolder(View v) {
                super(v);
                judul = (TextView) v.findViewById(R.id.proTitle);
                shortdesc = (TextView) v.findViewById(R.id.proShort);
                harga = (TextView) v.findViewById(R.id.proPrice);
                card = (CardView) v.findViewById(R.id.proCard);
            }
        }

        /**
         * Keeps the given list object itself, so getItemCount and binding read that same list.
         */
        public ProductAdapter(Context context, List<DataProduk> produkList) {
            listData = produkList;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with attachToRoot false; the RecyclerView attaches the row itself.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_produk, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, int position) {
            final DataProduk p = listData.get(position);
            holder.judul.setText(p.getJudul());
            holder.shortdesc.setText(p.getShortdesc());
            holder.harga.setText(Util.formatRupiah(p.getHarga()));
            // only available products can be bought
            holder.card.setEnabled(p.getStatus() == 1);
            holder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Status is checked again here, so a tap on an unavailable product does
                    // nothing whatever the card's enabled state.
                    if (p.getStatus() == 1) pilihProduk(p);
                }
            });
        }

        @Override
        public int getItemCount() {
            return listData.size();
        }
    }
}
