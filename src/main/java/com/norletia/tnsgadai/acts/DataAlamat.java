/*
 * Edits a member's home and mailing addresses through chained dropdowns: province, then city or
 * regency, then district. Lists come from AppController's cache when it holds a non-empty copy.
 * Otherwise they are fetched from the area/ endpoints, and each non-empty reply is cached under
 * its parent id. Home lists use tipe 0 and mailing lists use tipe 1, so the two sides never
 * overwrite each other. Saving builds the request into the prm field and asks for confirmation. It
 * then launches PinTransaksi, and the pinLauncher callback posts prm to member/setalamat only when
 * the returned PIN hashes to the stored value. Every dialog shares the single sweetAlert field.
 */
package com.norletia.tnsgadai.acts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.DataAddress;
import com.norletia.tnsgadai.others.DataProfile;
import com.norletia.tnsgadai.others.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataAlamat extends AppCompatActivity {

    /**
     * Used as the log tag and also as the request tag passed to each Util.doPost call.
     */
    private static final String TAG = DataAlamat.class.getSimpleName();

    /**
     * Null when AppController has no cached profile; onCreate then prefills from empty DataAddress
     * objects.
     */
    private DataProfile profile;

    /**
     * Each province or city box gets a TextWatcher once its list loads, and that watcher loads the
     * next level down for the same side.
     */
    private MaterialAutoCompleteTextView vwHomeProp, vwMailProp, vwHomeKabKota,
            vwMailKabKota, vwHomeKec, vwMailKec;
    private TextInputEditText vwHomeKodepos, vwMailKodepos, vwHomeAddr, vwMailAddr;
    /**
     * Read only by initView to prefill the form; edits are never written back into these objects.
     */
    private DataAddress homeAddr, mailAddr;
    /**
     * When it becomes checked, the home fields are copied to the mail fields once. Its state is
     * also sent as is_korespondensi.
     */
    private CheckBox cekIdem;
    /**
     * defaultDialog replaces this with a new dialog each time. initView creates the first one so
     * that the isShowing check there never meets null.
     */
    private SweetAlertDialog sweetAlert;
    /**
     * Built by the save button and read later by the PIN callback, so it has to outlive the round
     * trip through PinTransaksi. A second press of save replaces it.
     */
    private JSONObject prm;

    // data
    private List<Propinsi> dataProp;
    /**
     * Each parse method replaces these lists rather than clearing them, and the lookup methods
     * read whichever list is current.
     */
    private List<KabKota> dataKabkota, dataKabkotaMail;
    private List<Kecamatan> dataKec, dataKecMail;

    /**
     * Registered as a field initializer so that registration happens before the activity starts,
     * which the Activity Result API requires.
     */
    ActivityResultLauncher<Intent> pinLauncher =  registerForActivityResult(new ActivityResultContracts
            .StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {

            // Any other result code, such as back from the PIN screen, does nothing and leaves prm
            // unsent.
            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent data = result.getData();
                String pin = data.getStringExtra("pin");
                // go simpan data alamat, only with the PIN whose hash the session stored
                if (Util.SHA1(pin).equalsIgnoreCase(AppController.getPin())) {
                    simpanAlamat(prm);
                } else {
                    errorDialog("Data Alamat", "PIN Salah!");
                }
            }
        }
    });


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_alamat);

        // The saved home and mailing addresses fill the form, so they must be read before
        // initView; with no cached profile the form starts empty.
        profile = AppController.getDataProfile();
        homeAddr = profile != null ? profile.getHomeAddr() : new DataAddress();
        mailAddr = profile != null ? profile.getMailAddr() : new DataAddress();

        // The lists must exist before any lookup runs, and initView must create the views before
        // getProp runs. A cached province list is parsed synchronously and immediately attaches
        // adapters and watchers to those views.
        initVar();
        initToolbar();
        initView();
        getProp();

    }

    private void initView() {

        sweetAlert=new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);

        vwHomeKodepos = findViewById(R.id.txHomeKodepos);
        vwHomeKodepos.setText(homeAddr.getPostCode());

        vwHomeAddr = findViewById(R.id.txHomeAddr);
        vwHomeAddr.setText(homeAddr.getStreet());

        vwMailKodepos = findViewById(R.id.txMailKodepos);
        vwMailKodepos.setText(mailAddr.getPostCode());

        vwMailAddr = findViewById(R.id.txMailAddr);
        vwMailAddr.setText(mailAddr.getStreet());

        vwHomeProp = findViewById(R.id.txHomeProp);
        // Text is set before any TextWatcher is attached, because onCreate runs initView before
        // getProp; setHomeProp and the set…Kabkota methods set it again once their watchers exist,
        // so the lists of these saved values load.
        vwHomeProp.setText(homeAddr.getPropName());

        vwHomeKabKota = findViewById(R.id.txHomeKabkota);
        vwHomeKabKota.setText(homeAddr.getCityName());
        vwHomeKabKota.setTag("HomeKab");

        vwHomeKec = findViewById(R.id.txHomeCamat);
        vwHomeKec.setText(homeAddr.getCamatName());
        vwHomeKec.setTag("HomeCamat");

        // mail
        vwMailProp = findViewById(R.id.txMailProp);
        vwMailProp.setText(mailAddr.getPropName());

        vwMailKabKota = findViewById(R.id.txMailKabkota);
        vwMailKabKota.setText(mailAddr.getCityName());
        vwMailKabKota.setTag("MailKab");

        vwMailKec = findViewById(R.id.txMailCamat);
        vwMailKec.setText(mailAddr.getCamatName());
        vwMailKec.setTag("MailCamat");

        cekIdem = findViewById(R.id.cekIdem);
        // Unchecking restores nothing. Each copy goes through setText, so any watcher already on a
        // mail field reacts as if the user had picked the copied value.
        cekIdem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton btn, boolean b) {
                if (b) {
                    vwMailProp.setText(vwHomeProp.getText());
                    vwMailKabKota.setText(vwHomeKabKota.getText());
                    vwMailKec.setText(vwHomeKec.getText());
                    vwMailKodepos.setText(vwHomeKodepos.getText());
                    vwMailAddr.setText(vwHomeAddr.getText());
                }
            }
        });

        MaterialButton btnSave = findViewById(R.id.btnSaveAddr);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each ID is found by matching the visible text against the loaded lists. Text
                // that matches nothing, or a list not yet loaded, leaves that ID as "".
                prm = new JSONObject();
                String idHomeProp = "", idHomeKab = "", idHomeKec = "";
                Propinsi obProp = getPropOb(vwHomeProp.getText().toString());
                if (obProp != null) {
                    idHomeProp = obProp.getId();
                }

                KabKota obKab = getKabKotaHomeOb(vwHomeKabKota.getText().toString());
                if (obKab != null) {
                    idHomeKab = obKab.getId();
                }

                Kecamatan obKec = getKecamatanHomeOb(vwHomeKec.getText().toString());
                if (obKec != null) {
                    idHomeKec = obKec.getId();
                }

                String idMailProp = "", idMailKab = "", idMailKec = "";
                Propinsi obPropMail = getPropOb(vwMailProp.getText().toString());
                if (obPropMail != null) {
                    idMailProp = obPropMail.getId();
                }

                KabKota obKabMail = getKabKotaHomeOb(vwMailKabKota.getText().toString());
                if (obKabMail != null) {
                    idMailKab = obKabMail.getId();
                }

                Kecamatan obKecMail = getKecamatanMailOb(vwMailKec.getText().toString());
                if (obKecMail != null) {
                    idMailKec = obKecMail.getId();
                }

                try {
                    prm.put("prop", vwHomeProp.getText());
                    prm.put("kabkota", vwHomeKabKota.getText());
                    prm.put("kecamatan", vwHomeKec.getText());
                    // Only the district ID is sent. Province and city go as the displayed text.
                    prm.put("subdistrict_id", idHomeKec);
                    prm.put("kodepos", vwHomeKodepos.getText().toString());
                    prm.put("alamat", vwHomeAddr.getText().toString());

                    prm.put("is_korespondensi", cekIdem.isChecked() ? "Y" : "T");
                    prm.put("prop_kor", vwMailProp.getText());
                    prm.put("kabkota_kor", vwMailKabKota.getText());
                    prm.put("kecamatan_kor", vwMailKec.getText());
                    prm.put("subdistrict_id_kor", idMailKec);
                    prm.put("kodepos_kor", vwMailKodepos.getText().toString());
                    prm.put("alamat_kor", vwMailAddr.getText().toString());

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The confirm button is the only path to PIN entry. prm is already fixed at this
                // point, so the request carries the screen as it was when save was pressed.
                SweetAlertDialog dlg = new SweetAlertDialog(DataAlamat.this, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Apakah data sudah benar?")
                        .setConfirmText("Ya")
                        .setCancelText("Tidak")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                                Intent intent = new Intent(DataAlamat.this, PinTransaksi.class);
                                pinLauncher.launch(intent);
                            }
                        });
                dlg.show();
            }
        });

    }

    /**
     * Posts the address to the server, showing a non-cancelable progress dialog until the reply.
     * Status "00" counts as success. Any other status shows the server's msg as an error. A reply
     * that is not JSON, or lacks msg or status, shows a parse error.
     */
    private void simpanAlamat(JSONObject prm) {

        // Replaces whatever dialog is open with a non-cancelable progress dialog; the reply
        // handlers then replace that in turn.
        loaderDialog();
        Util.doPost("member/setalamat", prm, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                Log.e(TAG, "onResponse: " + s);
                try {
                    JSONObject ob = new JSONObject(s);
                    String msg = ob.getString("msg");
                    String status = ob.getString("status");

                    if (status.equalsIgnoreCase("00")) {
                        succedDialog("Data Alamat", msg);
                        // Must come after succedDialog, because that call swaps sweetAlert for the
                        // new success dialog. This overrides its dismiss-only listener so that
                        // confirming also returns RESULT_OK and closes the screen.
                        sweetAlert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sweetAlertDialog) {
                                sweetAlertDialog.dismiss();
                                Intent intent = new Intent();
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            }
                        });
                    } else {
                        errorDialog("Data Alamat", msg);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    errorDialog("Data Alamat", "Parse Error!");
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Replaces the progress dialog with a cancelable error dialog that shows
                // AppController's text for the failure.
                errorDialog("Network Error", AppController.networkError(volleyError));
            }
        }, TAG);

    }

    /**
     * Starts every list empty, so a lookup made before a reply arrives finds no match instead of
     * hitting null.
     */
    private void initVar() {
        dataProp = new ArrayList<>();
        dataKabkota = new ArrayList<>();
        dataKabkotaMail = new ArrayList<>();
        dataKec = new ArrayList<>();
        dataKecMail = new ArrayList<>();
    }

    /**
     * Back navigation finishes without calling setResult, so the caller sees the default cancelled
     * result.
     */
    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * One adapter of province names serves both boxes. The watchers react only when the whole text
     * matches a province name, ignoring case, so partial typing triggers no request. A match loads
     * cities for home with tipe 0 or for mail with tipe 1.
     */
    private void setHomeProp() {
        String[] prop = new String[dataProp.size()];
        for (int i=0; i<dataProp.size(); i++) {
            prop[i] = dataProp.get(i).getNama();
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.select_dialog_item, prop);

        vwHomeProp.setAdapter(adapter);
        vwHomeProp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                Propinsi obProp = getPropOb(vwHomeProp.getText().toString());
                if (obProp != null) {
                    getKabkota(obProp.getId(), 0);
                }
            }
        });

        // mail
        vwMailProp.setAdapter(adapter);
        vwMailProp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                Propinsi obProp = getPropOb(vwMailProp.getText().toString());
                if (obProp != null) {
                    getKabkota(obProp.getId(), 1);
                }
            }
        });
        // Sets the same text again now that the watchers exist, so saved provinces load their city
        // lists. Passing false keeps the suggestion popup from opening.
        vwHomeProp.setText(vwHomeProp.getText().toString(), false);
        vwMailProp.setText(vwMailProp.getText().toString(), false);

    }

    /**
     * Labels are "Kota " plus the name when the type equals "kota" ignoring case, and "Kab. " plus
     * the name for any other type. Both prefixes are five characters long, and getKabKotaCoreOb
     * and getKabKotaCoreID depend on that length.
     */
    private void setHomeKabkota() {
        String[] prop = new String[dataKabkota.size()];
        for (int i=0; i<dataKabkota.size(); i++) {
            prop[i] = (dataKabkota.get(i).getTipe().equalsIgnoreCase("kota") ? "Kota " : "Kab. ") + dataKabkota.get(i).getNama();
        }
        Log.e(TAG, "setHomeKabkota: " + prop.length);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.select_dialog_item, prop);

        vwHomeKabKota.setAdapter(adapter);
        vwHomeKabKota.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // getKabKotaID returns "" when nothing matches, so no district request is made for
                // incomplete text.
                String strKabid = getKabKotaID(vwHomeKabKota.getText().toString());
                if (strKabid != null && strKabid.length() > 0) {
                    getKecamatan(strKabid,0);
                }
            }
        });
        // Re-sets the current text so that a saved or already-chosen city loads its districts
        // through the watcher just added.
        vwHomeKabKota.setText(vwHomeKabKota.getText().toString(), false);
    }

    /**
     * Mirrors setHomeKabkota, but uses the mail city list and loads districts with tipe 1.
     */
    private void setMailKabkota() {
        String[] prop = new String[dataKabkotaMail.size()];
        for (int i=0; i<dataKabkotaMail.size(); i++) {
            prop[i] = (dataKabkotaMail.get(i).getTipe().equalsIgnoreCase("kota") ? "Kota " : "Kab. ") + dataKabkotaMail.get(i).getNama();
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.select_dialog_item, prop);

        vwMailKabKota.setAdapter(adapter);
        vwMailKabKota.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                String strKabid = getKabKotaIDMail(vwMailKabKota.getText().toString());
                if (strKabid != null && strKabid.length() > 0) {
                    getKecamatan(strKabid, 1);
                }
            }
        });
        // a city set before this watcher existed (saved, or copied from home) loads its districts now
        vwMailKabKota.setText(vwMailKabKota.getText().toString(), false);
    }

    /**
     * Districts are the last level, so there is no watcher. The chosen name is resolved only when
     * save is pressed.
     */
    private void setHomeKecamatan() {
        String[] prop = new String[dataKec.size()];
        for (int i=0; i<dataKec.size(); i++) {
            prop[i] = dataKec.get(i).getNama();
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.select_dialog_item, prop);

        vwHomeKec.setAdapter(adapter);
    }

    private void setMailKecamatan() {
        String[] prop = new String[dataKecMail.size()];
        for (int i=0; i<dataKecMail.size(); i++) {
            prop[i] = dataKecMail.get(i).getNama();
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.select_dialog_item, prop);

        vwMailKec.setAdapter(adapter);
    }

    /**
     * tipe 0 fills the home districts and tipe 1 the mail districts. A cache hit is parsed at
     * once. On a miss, only a non-empty JSON array is cached and parsed, so an empty, malformed or
     * failed reply leaves the current district list and adapter unchanged.
     */
    private void getKecamatan(String kabid, final int tipe) {
        final String kabId = kabid;
        String data = AppController.getKecamatan(kabid);

        if (data != null && data.length() > 0) {
            parseResponseKecamatan(data, tipe);
        } else {
            JSONObject prm = new JSONObject();
            try {
                prm.put("kabkota", kabid);
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                // Placed in finally so the request is still sent even if building prm threw.
                Util.doPost("area/getKecamatan", prm, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        try {
                            JSONArray ar = new JSONArray(s);
                            if (ar.length() > 0) {
                                AppController.setKecamatan(kabId, s);
                                parseResponseKecamatan(s, tipe);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        volleyError.printStackTrace();
                    }
                }, TAG);
            }

        }
    }

    /**
     * Starts a fresh list for the chosen side. Each element needs all four keys, and a missing one
     * stops the loop with the entries read so far kept. finally refreshes the adapter even then.
     */
    private void parseResponseKecamatan(String s, int tipe) {
        Log.e(TAG, "parseResponseKecamatan: " + s);
        try {
            JSONArray arr = new JSONArray(s);
            if (tipe == 0) {
                dataKec = new ArrayList<>();
            } else {
                dataKecMail = new ArrayList<>();
            }

            for (int i=0; i<arr.length(); i++) {
                JSONObject dat = arr.getJSONObject(i);
                Kecamatan kk = new Kecamatan();
                kk.setId(dat.getString("subdistrict_id"));
                kk.setNama(dat.getString("subdistrict_name"));
                kk.setPropId(dat.getString("province_id"));
                kk.setKabId(dat.getString("city_id"));
                if (tipe == 0) {
                    dataKec.add(kk);
                } else {
                    dataKecMail.add(kk);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (tipe == 0) {
                setHomeKecamatan();
            } else {
                setMailKecamatan();
            }
        }
    }

    /**
     * Splits the label at the fixed prefix. For "Kab. Bogor", kotakab is "Kab" and namakab is
     * "Bogor", which matches an entry whose type starts with "kab" ignoring case and whose name is
     * "Bogor". Text shorter than five characters, or a null field, throws and is swallowed, so the
     * result is null.
     */
    private KabKota getKabKotaCoreOb(String st, List<KabKota> dataList) {
        try {
            String kotakab = st.substring(0, 3);
            String namakab = st.substring(5).trim();
            for (int i=0; i<dataList.size(); i++) {
                KabKota kab = dataList.get(i);
                if (kab.getTipe().substring(0, 3).equalsIgnoreCase(kotakab)
                        && kab.getNama().equalsIgnoreCase(namakab)) {
                    return dataList.get(i);
                }
            }
        } catch (Exception e) {}

        return null;
    }

    private KabKota getKabKotaHomeOb(String st) {
        return getKabKotaCoreOb(st, dataKabkota);
    }

    private KabKota getKabKotaMailOb(String st) {
        return getKabKotaCoreOb(st, dataKabkotaMail);
    }

    /**
     * Exact name match ignoring case; the first match wins. A null name throws, and that is
     * swallowed into null.
     */
    private Kecamatan getKecamatanCore(String st, List<Kecamatan> dataList) {

        try {
            for (int i=0; i<dataList.size(); i++) {
                if (dataList.get(i).getNama().equalsIgnoreCase(st)) {
                    return dataList.get(i);
                }
            }
        } catch (Exception e) {}
        return null;
    }

    private Kecamatan getKecamatanHomeOb(String st) {
        return getKecamatanCore(st, dataKec);
    }

    private Kecamatan getKecamatanMailOb(String st) {
        return getKecamatanCore(st, dataKecMail);
    }


    /**
     * Same matching as getKabKotaCoreOb, but returns the ID, or "" when nothing matches or parsing
     * fails.
     */
    private String getKabKotaCoreID(String st, List<KabKota> dataList) {
        String ret = "";
        try {
            String kotakab = st.substring(0, 3);
            String namakab = st.substring(5).trim();

            for (int i=0; i<dataList.size(); i++) {
                KabKota kab = dataList.get(i);
                if (kab.getTipe().substring(0, 3).equalsIgnoreCase(kotakab)
                        && kab.getNama().equalsIgnoreCase(namakab)) {
                    return dataList.get(i).getId();
                }
            }
        } catch (Exception e) {}

        return ret;
    }

    private String getKabKotaID(String st) {
        return getKabKotaCoreID(st, dataKabkota);
    }

    private String getKabKotaIDMail(String st) {
        return getKabKotaCoreID(st, dataKabkotaMail);
    }

    /**
     * A cached copy is parsed at once. Otherwise the reply is cached and parsed only when it is a
     * non-empty JSON array. Failures are ignored, which leaves both province boxes without an
     * adapter or watcher.
     */
    private void getProp() {

        String data = AppController.getPropinsi();

        if (data != null && data.length() > 0) {
            parseResponseProp(data);
        } else {
            Util.doPost("area/getProp", null, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    try {
                        JSONArray ar = new JSONArray(s);
                        if (ar.length() > 0) {
                            AppController.setPropinsi(s);
                            parseResponseProp(s);
                        }
                    } catch (JSONException je) {

                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {

                }
            }, TAG);
        }

    }

    /**
     * setHomeProp runs even after a parse error, because it sits outside the try. Adapters and
     * watchers are then built from whatever provinces were read.
     */
    private void parseResponseProp(String s) {
        try {
            JSONArray ar = new JSONArray(s);
            dataProp = new ArrayList<>();
            for (int i=0; i<ar.length(); i++) {
                JSONObject p = ar.getJSONObject(i);
                Propinsi prop = new Propinsi();
                prop.setId(p.getString("province_id"));
                prop.setNama(p.getString("province"));

                dataProp.add(prop);
            }
        } catch (JSONException je) {

        }
        setHomeProp();
    }

    /**
     * Cities are cached per province id, so home and mail share a cached reply while parsing into
     * separate lists chosen by tipe.
     */
    private void getKabkota(String id, final int tipe) {
        final String idProp = id;

        String data = AppController.getKabkota(id);
        if (data != null && data.length() > 0) {
            parseResponseKabkota(data, tipe);
        } else {
            JSONObject prm = new JSONObject();
            try {
                prm.put("prop", id);
            } catch (JSONException e) {

            } finally {

                Util.doPost("area/getKabKota", prm, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        try {
                            JSONArray ar = new JSONArray(s);
                            if (ar.length() > 0) {
                                AppController.setKabkota(idProp, s);
                                parseResponseKabkota(s, tipe);
                            }
                        } catch (JSONException e) {

                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {

                    }
                }, TAG);
            }

        }
    }

    /**
     * Each element needs city_id, city_name, type and province_id. The adapter refresh sits
     * outside the try, so it runs even on a partial list.
     */
    private void parseResponseKabkota(String strKabkota, int tipe) {
        try {
            JSONArray ar = new JSONArray(strKabkota);
            if (tipe == 0) {
                dataKabkota = new ArrayList<>();
            } else {
                dataKabkotaMail = new ArrayList<>();
            }

            for (int i=0; i<ar.length(); i++) {
                JSONObject dat = ar.getJSONObject(i);
                KabKota kk = new KabKota();
                kk.setId(dat.getString("city_id"));
                kk.setNama(dat.getString("city_name"));
                kk.setTipe(dat.getString("type"));
                kk.setPropId(dat.getString("province_id"));
                if (tipe == 0) {
                    dataKabkota.add(kk);
                } else {
                    dataKabkotaMail.add(kk);
                }

            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
        if (tipe == 0) {
            setHomeKabkota();
        } else {
            setMailKabkota();
        }
    }

    /**
     * Returns the ID of the first province whose name matches st ignoring case, or "" when none
     * matches.
     */
    private String getPropId(String st) {
        String ret = "";
        for (int i=0; i<dataProp.size(); i++) {
            if (dataProp.get(i).getNama().equalsIgnoreCase(st)) {
                return dataProp.get(i).getId();
            }
        }
        return ret;
    }

    /**
     * Returns the first case-insensitive name match, or null when none matches or the list is
     * still empty.
     */
    private Propinsi getPropOb(String st) {
        for (int i=0; i<dataProp.size(); i++) {
            if (dataProp.get(i).getNama().equalsIgnoreCase(st)) {
                return dataProp.get(i);
            }
        }
        return null;
    }

    // dialogs

    private void loaderDialog() {
        // The progress type is the one kind defaultDialog makes non-cancelable; it has no content
        // text.
        defaultDialog("Processing...", null, SweetAlertDialog.PROGRESS_TYPE);
    }

    private void succedDialog(String title, String content) {
        defaultDialog(title, content, SweetAlertDialog.SUCCESS_TYPE);
    }

    private void errorDialog(String title, String content) {
        defaultDialog(title, content, SweetAlertDialog.ERROR_TYPE);
    }

    /**
     * Every dialog passes through here. The open one is dismissed and a new one is stored in
     * sweetAlert, whose default confirm only dismisses it. Callers that need another action set it
     * on sweetAlert after this returns.
     */
    private void defaultDialog(String title, String content, int jenis) {
        if (sweetAlert.isShowing())
            sweetAlert.dismiss();

        sweetAlert=new SweetAlertDialog(this, jenis);
        sweetAlert.setTitleText(title);
        sweetAlert.setCancelable(jenis != SweetAlertDialog.PROGRESS_TYPE);
        sweetAlert.setContentText(content);
        sweetAlert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
            }
        });
        sweetAlert.show();
    }

    /**
     * Filled from the province_id and province keys of the province reply.
     */
    class Propinsi {
        private String id, nama;

        public void setId(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public void setNama(String nama) {
            this.nama = nama;
        }

        public String getNama() {
            return nama;
        }
    }

    /**
     * tipe decides the "Kota " or "Kab. " label and is matched by its first three characters
     * during lookup.
     */
    class KabKota {
        private String id, nama, kodepos, propId, tipe;

        public void setId(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public String getTipe() {
            return tipe;
        }

        public void setTipe(String tipe) {
            this.tipe = tipe;
        }

        public void setNama(String nama) {
            this.nama = nama;
        }

        public String getNama() {
            return nama;
        }

        public String getPropId() {
            return propId;
        }

        public void setPropId(String propId) {
            this.propId = propId;
        }

        public String getKodepos() {
            return kodepos;
        }

        public void setKodepos(String kodepos) {
            this.kodepos = kodepos;
        }
    }

    /**
     * Filled from subdistrict_id, subdistrict_name, province_id and city_id. Only the id and the
     * name are used in lookups and on save.
     */
    class Kecamatan {
        String id, propId, nama, kabId, tipe;

        public void setId(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public void setPropId(String propId) {
            this.propId = propId;
        }

        public String getPropId() {
            return propId;
        }

        public void setKabId(String kabId) {
            this.kabId = kabId;
        }

        public String getKabId() {
            return kabId;
        }

        public void setNama(String nama) {
            this.nama = nama;
        }

        public String getNama() {
            return nama;
        }
    }
}
