/*
 * Lets the user buy a mobile top-up product for a phone number, within a category passed in the
 * starting intent. Products come from the server either at once for a "topup" action or, for a
 * "reload" action, once the typed number has four characters, which are sent as a prefix; the rows
 * fill a one-column RecyclerView. Tapping an available card opens a detail dialog, then a
 * confirmation, then a PIN screen, and the PIN it returns is posted with the product's mapcode and
 * the number. The response leads to a transaction detail screen, an error dialog or a result
 * screen. dataProduks and posisiCard are shared by the list, the dialogs and the purchase
 * callbacks.
 */
package com.norletia.tnsgadai.acts;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.acts.ppob.PpobDetailAct;
import com.norletia.tnsgadai.others.DataCategory;
import com.norletia.tnsgadai.others.DataProduk;
import com.norletia.tnsgadai.others.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BeliPulsaActivity extends AppCompatActivity {

    /**
     * Used as the log tag and passed as the last argument of both Util.doPost calls.
     */
    private static final String TAG = BeliPulsaActivity.class.getSimpleName();

    private RecyclerView rcPro;
    /**
     * Backing list of the current adapter; it is replaced, not cleared, in getProduk and in the
     * text watcher, so a new ProductAdapter is built each time it changes, and the purchase steps
     * index it by posisiCard.
     */
    private List<DataProduk> dataProduks;
    private ProductAdapter mAdapter;
    private TextInputEditText txtNohp;
    private ImageView imgOpr;
    private Button btnData, btnReg;
    private MaterialButton btnBuy;
    private TextInputLayout lblNohp;
    private BottomSheetBehavior sheetBehavior;
    private TextView txBottom;

    /**
     * Category read from the "item" extra; its action chooses how products load, and its cid is
     * sent as "katid".
     */
    private DataCategory item;
    /**
     * Last four-character prefix of the typed number; it starts as "none" so the first four typed
     * characters count as a new prefix.
     */
    private String lastPrefix = "none";
    private String kategori, action, tipe = "pulsa";
    /**
     * Adapter position of the last row touched, -1 until a touch; the confirmation, pinLauncher
     * and beliPulsa all read the product through it, so it must point into dataProduks by then.
     */
    private int posisiCard = -1;
    /**
     * Created in initView as a progress dialog and then reused by defaultDialog for every dialog
     * type.
     */
    private SweetAlertDialog sweetAlert;
    /**
     * True while a purchase request is in flight; beliPulsa does nothing while it is set, and both
     * of its listeners clear it.
     */
    private boolean sibuk = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The intent must carry "item": initToolbar, initView and the action check below all
        // dereference it. initAdapter runs after setInputHP, but the watcher only touches rcPro
        // and dataProduks once text changes.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beli_pulsa);

        item = (DataCategory) getIntent().getSerializableExtra("item");
        initToolbar();
        initView();
        setInputHP();
        initAdapter();
        // "topup" loads the whole category at once with an empty prefix; "reload" waits for the
        // text watcher; any other action loads nothing here.
        if (item.getAction().equalsIgnoreCase("topup")) {
            getProduk("");
        }

    }

    /**
     * Copies the category fields, prepares the progress dialog and binds the phone field.
     */
    private void initView() {
        kategori = item.getTitel();
        action = item.getAction();
        sweetAlert = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        txtNohp = (TextInputEditText) findViewById(R.id.txtNohp);
        lblNohp = (TextInputLayout) findViewById(R.id.lblNohp);

        lblNohp.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The end icon on the phone field picks the number from the contacts.
                contactLauncher.launch(null);
            }
        });
    }

    /**
     * Starts with an empty list in a one-column grid; rows arrive later through getProduk.
     */
    private void initAdapter() {
        rcPro = (RecyclerView) findViewById(R.id.rvProdukPulsa);
        dataProduks = new ArrayList<>();
        mAdapter = new ProductAdapter(this, dataProduks);
        mAdapter.notifyDataSetChanged();

        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(this, 1);
        rcPro.setLayoutManager(mLayoutManager);
        rcPro.setAdapter(mAdapter);

        // Records the row under the finger on every intercepted event and returns false so the
        // touch still reaches the card; this is how posisiCard holds the tapped row before the
        // card's click handler runs.
        rcPro.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                View childView = rv.findChildViewUnder(e.getX(), e.getY());
                if (childView != null) {
                    // getChildAdapterPosition returns RecyclerView.NO_POSITION (-1) for a child
                    // that has no adapter position.
                    int position = rv.getChildAdapterPosition(childView);
                    posisiCard = position;
                }
                return false;
            }

            @Override
            public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
                //noop
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
                //noops
            }
        });

        rcPro.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    private void setInputHP(){
        // Same view as txtNohp, looked up again as a plain EditText.
        final EditText edNohp = (EditText) findViewById(R.id.txtNohp);
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                //noops
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Reads the field itself rather than the charSequence argument; onTextChanged runs
                // before afterTextChanged, so lastPrefix here is still the prefix from the
                // previous edit.
                String txt = edNohp.getText().toString();
                // Fewer than four characters means no operator prefix is known yet, and another
                // prefix means another operator, so a product list loaded for "reload" is dropped
                // and replaced by an empty adapter.
                if (txt.length() < 4 || !txt.trim().startsWith(lastPrefix)) {
                    // Example: rows loaded for "0812…", the user deletes down to "081" and the
                    // list is emptied; typing "0813" then fails the startsWith check, and
                    // afterTextChanged sees an empty list and fetches for the new prefix.
                    if(dataProduks.size() > 0 && item.getAction().equalsIgnoreCase("reload")){
                        dataProduks = new ArrayList<>();
                        mAdapter = new ProductAdapter(BeliPulsaActivity.this, dataProduks);
                        mAdapter.notifyDataSetChanged();
                        rcPro.setAdapter(mAdapter);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The trimmed number; its first four characters become the prefix.
                String nohp = edNohp.getText().toString().trim();
                if (nohp.length() >=4) {
                    String pre = nohp.substring(0, 4);
                    if (lastPrefix != pre) {
                        lastPrefix = pre;
                        // Products are only fetched when the list is empty and the category action
                        // is "reload"; once loaded, typing more digits does not refetch until the
                        // list is cleared by going below four characters or by another prefix.
                        if(dataProduks.size() == 0 && item.getAction().equalsIgnoreCase("reload")){
                            // Passes the whole number; getProduk cuts it to four characters before
                            // sending.
                            getProduk(nohp);
                        }
                    }
                }
            }
        };

        edNohp.addTextChangedListener(textWatcher);
        // Gaining focus passes false, so showKeyboard takes its HIDE_IMPLICIT_ONLY branch; losing
        // focus takes the SHOW_IMPLICIT branch.
        edNohp.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                showKeyboard(!focused);
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home/up item is handled, through onBackPressed; any other item returns false.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * Titles the toolbar with the category name; its navigation icon finishes the activity
     * directly.
     */
    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(item.getTitel());
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Shows the product at position with name, price, HTML description and cashback. "Beli" opens
     * a confirmation; "Ya" closes both dialogs and starts the PIN screen, and the purchase
     * continues in pinLauncher.
     */
    private void dialogBeli(int position) {
        DataProduk p = dataProduks.get(position);
        if (p != null) {
            LayoutInflater inflater = getLayoutInflater();
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            View dialogView = inflater.inflate(R.layout.dialog_produk, null);

            TextView itemName = (TextView) dialogView.findViewById(R.id.itemName);
            itemName.setText(p.getJudul());

            TextView itemPrice = (TextView) dialogView.findViewById(R.id.itemPrice);
            itemPrice.setText(Util.formatRupiah(p.getHarga()));

            TextView deskripsi = (TextView) dialogView.findViewById(R.id.itemDeskripsi);
            deskripsi.setText(Util.fromHTML(p.getDeskripsi()));

            TextView cashback = (TextView) dialogView.findViewById(R.id.itemCashback);
            cashback.setText("Cashback " + Util.formatRupiah(p.getCashback()));

            dialogBuilder.setView(dialogView)
                    .setPositiveButton("Beli", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Reads the product again through posisiCard, which the touch listener
                            // set for the same tap that opened this dialog.
                            DataProduk p = dataProduks.get(posisiCard);
                            // The text carries <b> markup and goes through Util.fromHTML before
                            // display.
                            String txt = "Beli <b>" + p.getJudul() + "</b> dengan harga " + Util.formatRupiah(p.getHarga()) + " sekarang ?";
                            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(BeliPulsaActivity.this)
                                    .setTitle("Top Up")
                                    .setMessage(Util.fromHTML(txt))
                                    .setPositiveButton("Ya", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dlg, int i) {
                                    dlg.dismiss();
                                    // The detail dialog is closed too, so no dialog remains while
                                    // the PIN screen is open.
                                    dialogInterface.dismiss();
                                    Intent intent = new Intent(BeliPulsaActivity.this, PinTransaksi.class);
                                    pinLauncher.launch(intent);
                                }
                            })
                                    .setNegativeButton("Tidak", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dlg, int i) {
                                    dialogInterface.dismiss();
                                    dlg.dismiss();
                                }
                            });
                            builder.show();
                        }
                    }).setNegativeButton("Batal", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
            dialogBuilder.show();
        }
    }

    private void getProduk(String prefix) {
        // The field gets a new empty list at once; the view keeps showing its current adapter
        // until a successful response installs a new one.
        dataProduks = new ArrayList<>();
        JSONObject param = new JSONObject();
        try {
            param.put("katid", item.getCid());
            // Example: "081234567" is sent as "0812"; the empty prefix from onCreate is sent
            // unchanged.
            param.put("prefix", prefix.length() >= 4 ? prefix.substring(0, 4) : prefix);
        } catch (JSONException e) {
            // the request is still sent with whatever was filled in
        } finally {
            // Sent from finally, so the request goes out even if a put failed.
            Util.doPost("categories/getProduk", param, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.e(TAG, "onResponse: " + response);
                    try {
                        JSONObject ob = new JSONObject(response);
                        // getString throws JSONException when "status" or "msg" is missing; the
                        // catch below then leaves the list empty and the view unchanged.
                        String sts = ob.getString("status");
                        String msg = ob.getString("msg");
                        // Only status "00" fills the list; any other status leaves it empty.
                        if (sts.equalsIgnoreCase("00")) {
                            dataProduks.clear();
                            JSONObject data = ob.getJSONObject("data");
                            String url = "";
                            // "url" is optional: with url "base" and icon "a.png" the icon becomes
                            // "base/a.png", and without it "/a.png".
                            if(data.has("url"))
                                url = data.getString("url");
                            JSONArray arr = data.getJSONArray("rows");
                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject item = arr.getJSONObject(i);
                                DataProduk p = new DataProduk();
                                p.setKode(item.getString("kode"));
                                p.setJudul(item.getString("keterangan"));
                                p.setShortdesc(item.getString("short_desc"));
                                p.setMapcode(item.getString("mapcode"));
                                p.setDeskripsi(item.getString("deskripsi"));
                                // harga arrives as a string and is parsed with Double.parseDouble;
                                // a non-numeric value throws NumberFormatException, which the
                                // JSONException catch does not cover.
                                p.setHarga(Double.parseDouble(item.getString("harga")));
                                p.setOperator(item.getString("opr"));
                                // A row without "ada" counts as 1, so its card is shown enabled
                                // and clickable.
                                p.setStatus(item.optInt("ada", 1));
                                p.setIcon(url +"/" + item.getString("icon"));
                                // org.json's getDouble accepts a number or a numeric string here.
                                p.setCashback(item.getDouble("cashback"));
                                dataProduks.add(p);
                            }
                            // A new adapter and layout manager are installed instead of notifying
                            // the old adapter, because the old adapter may hold a different list
                            // object than dataProduks.
                            mAdapter = new ProductAdapter(BeliPulsaActivity.this, dataProduks);
                            mAdapter.notifyDataSetChanged();

                            RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(BeliPulsaActivity.this, 1);
                            rcPro.setLayoutManager(mLayoutManager);
                            rcPro.setAdapter(mAdapter);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    //noops
                }
            }, TAG);
        }

    }

    /**
     * For request code 1 with RESULT_OK, runs the same contact lookup as contactLauncher and
     * writes the first phone number into txtNohp.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case (1):
                if (resultCode == Activity.RESULT_OK) {
                    Uri contactData = data.getData();
                    Cursor c = getContentResolver().query(contactData, null, null, null, null);
                    // moveToNext on a fresh cursor moves to its first row, so only the first
                    // matching contact is used.
                    if (c.getCount() > 0) {
                        if (c.moveToNext()) {
                            String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                            String name = c.getString(c.getColumnIndex(
                                    ContactsContract.Contacts.DISPLAY_NAME));
                            Log.e("Names", name);
                            // HAS_PHONE_NUMBER is read as a string and parsed as an integer; only
                            // a positive value leads to the phone query.
                            if (Integer.parseInt(c.getString(c.getColumnIndex(
                                    ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                                // Looks up phone rows by CONTACT_ID; only the first row's NUMBER
                                // is used.
                                Cursor pCur = getContentResolver().query(
                                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                        null,
                                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                        new String[]{id}, null);
                                if(pCur.moveToNext()){
                                    String phoneNumber = pCur.getString(
                                            pCur.getColumnIndex(
                                                    ContactsContract.CommonDataKinds.Phone.NUMBER));
                                    // Setting the text fires the text watcher, which may load
                                    // products for a "reload" category.
                                    txtNohp.setText(phoneNumber);
                                }
                                pCur.close();
                            }
                        }

                    }
                    c.close();
                }
                break;
        }
    }

    /**
     * PickContact hands back the chosen contact's Uri, or null when the user cancels, and null is
     * skipped.
     */
    ActivityResultLauncher<Void> contactLauncher = registerForActivityResult(
            new ActivityResultContracts.PickContact(), new ActivityResultCallback<Uri>() {
                @Override
                public void onActivityResult(Uri result) {
                    if (result != null){
                        Cursor c = getContentResolver().query(result, null, null, null, null);
                        if (c.getCount() > 0){
                            if(c.moveToNext()){
                                String id = c.getString(c.getColumnIndex(ContactsContract.Contacts._ID));
                                String name = c.getString(c.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                                if(Integer.parseInt(c.getString(c.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0){
                                    Cursor pCur = getContentResolver().query(
                                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                            null,
                                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                            new String[]{id}, null);
                                    if(pCur.moveToNext()){
                                        String phoneNumber = pCur.getString(
                                                pCur.getColumnIndex(
                                                        ContactsContract.CommonDataKinds.Phone.NUMBER));
                                        // As with typing, this fires the text watcher and can
                                        // start a product load.
                                        txtNohp.setText(phoneNumber);
                                    }
                                    pCur.close();
                                }
                            }
                        }
                        c.close();
                    }
                }
            });

    /**
     * Only RESULT_OK continues: the PIN comes from the "pin" extra, the number from the field, and
     * the product from posisiCard, whose mapcode is trimmed before sending. Any other result does
     * nothing, since both dialogs are already closed.
     */
    ActivityResultLauncher<Intent> pinLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK){
                        DataProduk p = dataProduks.get(posisiCard);
                        if(p != null) {
                            // ambil nohp dulu dari box nohp
                            // eksekusi transaksi...
                            String nohp = txtNohp.getText().toString().trim();
                            String pin = result.getData().getStringExtra("pin");
                            beliPulsa(p.getMapcode().trim(), nohp, pin);
                        }
                    }
                }
            }
    );

    /**
     * Guarded by sibuk so a second call during a request is dropped; shows the progress dialog and
     * posts epin, mapcode and msisdn to "transaction/topup".
     */
    private void beliPulsa(String code, String mdn, String pin){
        if(!sibuk){
            setBusy(true);
            loaderDialog();
            JSONObject prm = new JSONObject();
            try {
                prm.put("epin", pin);
                prm.put("mapcode", code);
                prm.put("msisdn", mdn);
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                Util.doPost("transaction/topup", prm, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e(TAG, "onResponse: " + response );
                        try{
                            // Wrapped so that a failing dismiss cannot stop the response from
                            // being handled.
                            sweetAlert.dismiss();
                        }catch (Exception ex){
                            // noops
                        }

                        try {
                            JSONObject ob = new JSONObject(response);
                            // Missing fields become empty strings instead of throwing.
                            String sts = ob.has("status") ? ob.getString("status") : "";
                            String msg = ob.has("msg") ? ob.getString("msg") : "";
                            String trxid = "";
                            // A trxid is read only for status "00", and success is decided by a
                            // non-empty trxid; so "00" without "trxid" goes to the else branch
                            // like a failure.
                            if(sts.equalsIgnoreCase("00")){
                                trxid = ob.optString("trxid", "");
                            }
                            // jika berhasil..
                            if(trxid.length() > 0){
                                String poin = ob.optString("msgPoin","");
                                detailTrx(trxid, poin);
                            }else{
                                // cek apakah PIN salah?
                                if(msg.indexOf("Member PIN") >= 0){
                                    errorDialog("Pembelian", msg);
                                }else{
                                    DataProduk p = dataProduks.get(posisiCard);
                                    if(p != null){
                                        Intent intent = new Intent(BeliPulsaActivity.this, BeliPulsaHasil.class);
                                        intent.putExtra("response", response);
                                        intent.putExtra("produk", p);
                                        intent.putExtra("nopel", mdn);
                                        startActivity(intent);
                                        finish(); // go close;
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A body that is not JSON is shown as-is in the error dialog.
                            errorDialog("Pembelian", response);
                        }
                        // Runs after every JSON path, including the ones that just called finish,
                        // so sibuk is cleared for any further purchase.
                        setBusy(false);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network error the busy flag and loader are cleared, and no message
                        // is shown.
                        setBusy(false);
                        try{
                            sweetAlert.dismiss();
                        }catch (Exception ex){
                            // noops
                        }
                    }
                }, TAG);
            }
        }

    }

    /**
     * Opens the transaction detail with "refid" and the points message as "info", then finishes so
     * Back does not return to the purchase form.
     */
    private void detailTrx(String id, String msg){
        Intent intent = new Intent(BeliPulsaActivity.this, PpobDetailAct.class);
        intent.putExtra("refid", id);
        intent.putExtra("info", msg);
        startActivity(intent);
        finish();
    }

    private void setBusy(boolean sibuk){
        this.sibuk = sibuk;
    }

    /**
     * toggleSoftInput flips the keyboard's state: true passes SHOW_IMPLICIT, false passes
     * HIDE_IMPLICIT_ONLY.
     */
    private void showKeyboard(boolean status) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (status) {
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        } else {
            imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
        }
    }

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
     * One SweetAlertDialog instance is reused for progress, success and error; each call sets its
     * type.
     */
    private void defaultDialog(String title, String text, int type) {
        // initView already sets sweetAlert, so this branch runs only if the field is still null.
        if(sweetAlert == null){
            sweetAlert = new SweetAlertDialog(getApplicationContext(), type);
        }
        // An open dialog is dismissed before its type and texts are changed, then shown again
        // below.
        if(sweetAlert.isShowing()){
            sweetAlert.dismiss();
        }
        sweetAlert.changeAlertType(type);
        sweetAlert.setTitleText(title);
        sweetAlert.setContentText(text);
        sweetAlert.setCancelable(true);
        // The confirm button only dismisses; none of these dialogs trigger any further step.
        sweetAlert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            public void onClick(SweetAlertDialog dlg) {
                dlg.dismiss();
            }
        });
        sweetAlert.show();
    }


    /**
     * An inner class, so its card clicks call the activity's dialogBeli directly.
     */
    class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.MyViewHolder> {

        private Context context;
        private List<DataProduk> listData;

        /**
         * Holds the row's text views and the card that takes the click.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            private TextView judul, shortdesc,harga, cashback, detail;
            private CardView card;

            public MyViewHolder(View v) {
                super(v);
                judul = (TextView) v.findViewById(R.id.proTitle);
                shortdesc = (TextView) v.findViewById(R.id.proShort);
                harga = (TextView) v.findViewById(R.id.proPrice);
                cashback = (TextView) v.findViewById(R.id.proCashback);
                detail = (TextView) v.findViewById(R.id.proDetail);
                card = (CardView) v.findViewById(R.id.proCard);
            }
        }

        public ProductAdapter(Context context, List<DataProduk> produkList) {
            this.context = context;
            listData = produkList;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row view itself.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item_produk, parent, false);
            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            DataProduk p = listData.get(position);
            holder.judul.setText(p.getJudul());
            holder.shortdesc.setText(p.getShortdesc());
            holder.harga.setText(Util.formatRupiah(p.getHarga()));
            holder.cashback.setText("Cashback " + Util.formatRupiah(p.getCashback()));

            // Status 1 enables the card and sets its click handler; any other value disables it,
            // and a disabled card performs no click even if a recycled holder still carries an old
            // listener.
            if (p.getStatus() == 1) {
                holder.card.setEnabled(true);
                holder.card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is fixed when the row is bound and is used to pick the
                        // product shown in the detail dialog.
                        dialogBeli(position);
                    }
                });
            } else {
                holder.card.setEnabled(false);
            }
        }

        @Override
        public int getItemCount() {
            // Counts the list given to the constructor, which may no longer be the same object as
            // dataProduks.
            return listData.size();
        }


    }

}
