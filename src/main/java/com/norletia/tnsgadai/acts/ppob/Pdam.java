/*
 * Opens the Pdam screen and, on creation, requests the product list for the pam category from
 * categories/getProduk. The reply is only written to the log, and the error listener does nothing
 * with a failure. The toolbar back arrow closes the screen.
 */
package com.norletia.tnsgadai.acts.ppob;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.others.DataProduk;
import com.norletia.tnsgadai.others.Util;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Pdam extends AppCompatActivity {

    private static final String TAG = Pdam.class.getSimpleName();
    private List<DataProduk> dataProduk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdam);
        initToolbar();
        getProduk();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Builds the request body with action and kategori both set to "pam" and an empty prefix. The
     * body is posted from finally, so the call goes out even if a put threw, and TAG is passed as
     * the last argument to Util.doPost.
     */
    private void getProduk() {
        JSONObject prm = new JSONObject();
        try {
            prm.put("action", "pam");
            prm.put("kategori", "pam");
            prm.put("prefix", "");
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            Util.doPost("categories/getProduk", prm, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.e(TAG, "onResponse: " + response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }, TAG);
        }
    }
}
