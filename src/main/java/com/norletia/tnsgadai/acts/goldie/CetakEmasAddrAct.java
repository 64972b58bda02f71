/*
 * An Android screen where the user builds a postal address by picking a province, then a city,
 * then a subdistrict from dropdowns, and types the street. Province lists come from AppController
 * when cached there, or from a POST to "area/getProp". Picking a province loads its cities from
 * the cache keyed by province id, or from the server. Picking a city fills the postcode and always
 * requests that city's subdistricts. Each choice is written into one shared DataAddress, which a
 * confirmation dialog returns to the caller as the activity result under the extra "addr".
 */
package com.norletia.tnsgadai.acts.goldie;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.DataAddress;
import com.norletia.tnsgadai.others.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CetakEmasAddrAct extends AppCompatActivity {

    /**
     * Passed as the last argument of every Util.doPost call here and used as the log tag.
     */
    private static final String TAG = CetakEmasAddrAct.class.getSimpleName();
    private AutoCompleteTextView txProp;
    private AutoCompleteTextView txKab;
    private AutoCompleteTextView txCam;
    private TextView txPost;
    /**
     * Parsed provinces in dropdown order, shifted by one because the dropdown has a placeholder at
     * index 0. Listeners find the chosen entry by name here, not by position.
     */
    private List<Propinsi> dataProp;
    private LinearProgressIndicator indicator;
    private List<KabKota> dataKota;
    private List<Kecamatan> dataCmt;
    private TextView txAddr;
    /**
     * Collects the ids and names chosen so far. Province picks replace it, city picks update it,
     * and the confirm button sends it back as the result.
     */
    private DataAddress addr;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cetak_emas_addr);
        initToolbar();
        initView();
        getProp();
        // addr is created after getProp(), but only the item and button listeners read it, and
        // those run on later user input.
        addr = new DataAddress();
    }

    private void initView() {
        indicator = findViewById(R.id.indicator);
        txProp = findViewById(R.id.txProp);
        txProp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The picked entry is found by its text rather than by position, because the
                // AutoCompleteTextView filters its list and position counts the placeholder.
                // Picking "Pilih Propinsi" matches no province, so nothing changes. With duplicate
                // names, the first match wins.
                String nmProp = txProp.getText().toString();
                for (Propinsi p : dataProp)
                {
                    if(p.getNama().equalsIgnoreCase(nmProp))
                    {
                        // A new province drops the city and subdistrict picked for the old one.
                        addr = new DataAddress();
                        addr.setPropId(p.getId());
                        addr.setPropName(p.getNama());
                        // The city list may be set at once from the cache, or later when the
                        // server answers.
                        getKabkota(p.getId());
                        break;
                    }
                }
            }
        });

        txKab = findViewById(R.id.txKabkota);

        txKab.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String sKota = txKab.getText().toString();
                for (KabKota k : dataKota)
                {
                    if(k.getNama().equalsIgnoreCase(sKota))
                    {
                        // The subdistrict request is asynchronous, so its reply arrives after addr
                        // has been updated below.
                        getKecamatan(k.getId());
                        addr.setCityId(k.getId());
                        addr.setCityName(k.getNama());
                        addr.setCityTipe(k.getTipe());
                        // A new city drops the subdistrict picked for the old one.
                        addr.setCamatId(null);
                        addr.setCamatName(null);
                        // An empty string when the city had no "postal_code", which clears the
                        // field.
                        txPost.setText(k.getKodepos());
                        break;
                    }
                }
            }
        });

        txCam = findViewById(R.id.txCamat);
        txCam.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String cam = txCam.getText().toString();
                for (Kecamatan c : dataCmt)
                {
                    if(c.getNama().equalsIgnoreCase(cam))
                    {
                        // Only the subdistrict fields change, so the province and city chosen
                        // earlier stay in addr.
                        addr.setCamatId(c.getId());
                        addr.setCamatName(c.getNama());
                        break;
                    }
                }
            }
        });

        txPost = findViewById(R.id.txKodepos);
        txAddr = findViewById(R.id.txAddr);
        Button btnSet = findViewById(R.id.btnSet);
        btnSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The address is returned only after the user confirms it.
                new MaterialAlertDialogBuilder(CetakEmasAddrAct.this)
                        .setTitle("Set Alamat")
                        .setMessage("Apakah alamat yang anda masukkan sudah benar?")
                        .setPositiveButton("Ya", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Postcode and street are read at confirm time, so any edit the
                                // user makes to the filled-in postcode is what gets returned.
                                addr.setPostCode(txPost.getText().toString());
                                addr.setStreet(txAddr.getText().toString());

                                Intent intent = new Intent();
                                // Passing DataAddress as an extra requires it to be Serializable
                                // or Parcelable for this call to compile.
                                intent.putExtra("addr", addr);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        })
                        .setNegativeButton("Tidak", new DialogInterface.OnClickListener() {
                            // No action here; the dialog closes and addr stays as it is, so the
                            // user can keep editing.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .show();


            }
        });

    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing without setResult leaves the caller with RESULT_CANCELED and no address.
                finish();
            }
        });
    }

    private void getProp() {
        // A non-empty cached string is parsed directly and skips the network call.
        String propinsi = AppController.getPropinsi();
        if(propinsi != null && propinsi.length() > 0)
        {
            parseResponseProp(propinsi);
        }else {
            Util.doPost("area/getProp", null,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {

                            try {
                                JSONArray ar = new JSONArray(response);
                                // Only a non-empty array is cached and shown. An empty array or
                                // malformed JSON leaves the province field without an adapter.
                                if(ar.length() > 0)
                                {
                                    AppController.setPropinsi(response);
                                    parseResponseProp(response);
                                }
                            } catch (JSONException e) {
                            }

                        }
                    },
                    new Response.ErrorListener() {
                        // Errors are ignored, so the province dropdown simply stays empty.
                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    },
                    TAG);
        }
    }

    private void parseResponseProp(String propinsi) {
        try {
             JSONArray ar = new JSONArray(propinsi);
             dataProp = new ArrayList<>();
             // One slot is added for the placeholder. For example, 3 provinces give 4 entries:
             // "Pilih Propinsi" at 0 and province i at i+1.
             String[] arrProp = new String[ar.length()+1];
            arrProp[0] = "Pilih Propinsi";

             for (int i = 0; i < ar.length(); i++)
             {
                 JSONObject p = ar.getJSONObject(i);
                 Propinsi prop = new Propinsi();
                 // getString throws if a key is missing. That ends the parse with dataProp only
                 // partly filled and the previous adapter still in place.
                 prop.setId(p.getString("province_id"));
                 prop.setNama(p.getString("province"));
                 dataProp.add(prop);
                 arrProp[i+1] = prop.getNama();
             }

             ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                     android.R.layout.simple_list_item_1, arrProp);
             txProp.setAdapter(adapter);
        } catch (JSONException e) {
        }
    }

    private void getKabkota(final String id)
    {
        // Cities are cached per province id, so each province needs a request only once while its
        // cache entry exists.
        String strKabkota = AppController.getKabkota(id);
        if(strKabkota != null && strKabkota.length() > 0)
        {
            parseResponseKabkota(strKabkota);
        }else{
            JSONObject prm = new JSONObject();

            try {
                prm.put("prop", id);
            } catch (JSONException e) {
            } finally {
                // The request is sent from finally, so it goes out even if building prm threw.
                Util.doPost("area/getKabKota", prm,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                Log.e(TAG, "onResponse: kabKota"+response );

                                try {
                                    JSONArray ar = new JSONArray(response);
                                    if(ar.length() > 0)
                                    {
                                        // The cache is keyed by the province id captured when the
                                        // request was made, not by whatever is selected when the
                                        // reply comes.
                                        AppController.setKabkota(id, response);
                                        parseResponseKabkota(response);
                                    }
                                } catch (JSONException e) {
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {

                            }
                        },
                        TAG);
            }
        }

    }

    private void parseResponseKabkota(String strKabkota)
    {
        try {
            JSONArray ar = new JSONArray(strKabkota);
            dataKota = new ArrayList<>();
            // Same layout as the province list: "Pilih Kota" at index 0 and city i at i+1,
            // matching dataKota[i].
            String[] arKota = new String[ar.length()+1];

            arKota[0] = "Pilih Kota";

            for(int i = 0; i < ar.length(); i++)
            {
                JSONObject dat = ar.getJSONObject(i);
                KabKota kk = new KabKota();
                kk.setId(dat.getString("city_id"));
                kk.setNama(dat.getString("city_name"));
                kk.setTipe(dat.getString("type"));
                kk.setPropId(dat.getString("province_id"));
                // optString lets a city without "postal_code" still be added, with an empty code,
                // where getString would abort the whole list.
                kk.setKodepos(dat.optString("postal_code"));
                dataKota.add(kk);
                arKota[i+1] = kk.getNama();
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_1, arKota);
            txKab.setAdapter(adapter);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds one province entry: id from "province_id" and nama from "province". nama is the text
     * shown in the dropdown and matched on selection.
     */
    class Propinsi{

        private String id;
        private String nama;

        public Propinsi()
        {

        }

        public void setId(String id)
        {
            this.id = id;
        }

        public String getId()
        {
            return this.id;
        }

        public void setNama(String nama)
        {
            this.nama = nama;
        }

        public String getNama()
        {
            return this.nama;
        }
    }

    /**
     * Holds one city entry. kodepos, from the city's "postal_code", fills the postcode field when
     * the city is picked.
     */
    class KabKota{
        private String id;
        private String nama;
        private String propId;
        /**
         * Read from the city's "type" and copied into the address as the city type.
         */
        private String tipe;
        private String kodepos;

        public void setId(String id)
        {
            this.id = id;
        }

        public String getId()
        {
            return this.id;
        }

        public String getTipe() {
            return tipe;
        }

        public void setTipe(String tipe) {
            this.tipe = tipe;
        }

        public void setNama(String nama)
        {
            this.nama = nama;
        }

        public String getNama()
        {
            return this.nama;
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
     * Unlike provinces and cities, the cache is not read here: each city pick sends a new request,
     * and a non-empty reply is stored under the city id. Failures are only printed, which leaves
     * the previous subdistrict list in place.
     */
    private void getKecamatan(final String kabid)
    {
        JSONObject prm = new JSONObject();
        try {
            prm.put("kabkota", kabid);
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {

            Util.doPost("area/getKecamatan", prm,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONArray ar = new JSONArray(response);
                                if(ar.length() > 0)
                                {
                                    // The key is the city id this request was made for.
                                    AppController.setKecamatan(kabid, response);
                                    parseResponseKecamatan(response);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            error.printStackTrace();
                        }
                    }, TAG);
        }
    }

    private void parseResponseKecamatan(String response)
    {
        Log.e(TAG, "parseResponseKecamatan: "+response );
        try {
            JSONArray arr = new JSONArray(response);
            // One extra slot for "Pilih Kecamatan" at index 0; subdistrict i goes to i+1 and to
            // dataCmt[i].
            String[] arCam = new String[arr.length()+1];
            arCam[0] = "Pilih Kecamatan";
            dataCmt = new ArrayList<>();
            Kecamatan kk;
            for (int i = 0; i < arr.length(); i++)
            {
                JSONObject dat = arr.getJSONObject(i);
                kk = new Kecamatan();
                kk.setId(dat.getString("subdistrict_id"));
                kk.setNama(dat.getString("subdistrict_name"));
                kk.setPropId(dat.getString("province_id"));
                kk.setKabId(dat.getString("city_id"));
                dataCmt.add(kk);
                arCam[i+1] = kk.getNama();
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_1, arCam);
            txCam.setAdapter(adapter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds one subdistrict entry parsed from "subdistrict_id", "subdistrict_name", "province_id"
     * and "city_id". Only id and nama reach the address.
     */
    class Kecamatan{
        String id;
        String nama;
        String propId;
        String kabId;
        String tipe;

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
