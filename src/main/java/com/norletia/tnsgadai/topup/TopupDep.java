/*
 * Entry screen for topping up a deposit. It fetches the bank list from "deposit/banks" once in
 * onCreate and keeps the raw reply in responseBanks only when its status is "00". Two cards hand
 * that raw reply, together with a "tipe" of "trf" or "va", to the bank transfer screen or the
 * virtual account screen. Until a good reply arrives, the cards only show a toast. The toolbar
 * menu opens the deposit history.
 */
package com.norletia.tnsgadai.topup;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.acts.HistoryDeposit;
import com.norletia.tnsgadai.others.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class TopupDep extends AppCompatActivity {

    private LinearProgressIndicator indicator;
    /**
     * Raw JSON of the successful bank reply. It is reset to empty when a fetch starts and stays
     * empty after an error or a non-"00" status, which the card handlers treat as not loaded.
     */
    private String responseBanks;

    protected final String TAG = TopupDep.class.getSimpleName();
    /**
     * Guards getBanks against overlapping requests; cleared in both callbacks.
     */
    private boolean sibuk = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topup_deposit);

        indicator = findViewById(R.id.progressBar);

        initToolbar();
        // getBanks sets responseBanks to "" here before any card can be tapped, so the length
        // checks in the click handlers never see null.
        getBanks();
        initCardview();
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Topup Deposit");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void initCardview() {

        CardView vwTrf = findViewById(R.id.vwTrf);
        vwTrf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The whole reply string is forwarded rather than a parsed list; TopupDepTrf
                // parses it itself and filters it by tipe.
                if (responseBanks.length() > 0) {
                    Intent i = new Intent(TopupDep.this, TopupDepTrf.class);
                    i.putExtra("tipe", "trf");
                    i.putExtra("banks", responseBanks);
                    startActivity(i);
                } else {
                    Toast.makeText(getApplicationContext(), "Data Bank belum tersedia", Toast.LENGTH_SHORT).show();
                }
            }
        });

        CardView vwVa = findViewById(R.id.vwVa);
        vwVa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (responseBanks.length() > 0) {
                    Intent i = new Intent(TopupDep.this, TopupDepVa.class);
                    i.putExtra("tipe", "va");
                    i.putExtra("banks", responseBanks);
                    startActivity(i);
                } else {
                    Toast.makeText(getApplicationContext(), "Data Bank belum tersedia", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Only the history icon from mnu_history is handled here; every other item goes to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.ic_history: {
                Intent i = new Intent(TopupDep.this, HistoryDeposit.class);
                startActivity(i);
                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mnu_history, menu);
        return true;
    }

    private void getBanks() {
        if (!sibuk) {
            sibuk = true;
            indicator.setVisibility(View.VISIBLE);
            responseBanks = "";
            // Posts with no body and makes no retry, so after a failure the cards keep showing the
            // toast until onCreate runs again.
            Util.doPost("deposit/banks", null, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    sibuk = false;
                    indicator.setVisibility(View.GONE);
                    try {
                        JSONObject ob = new JSONObject(response);
                        // getString throws when status is missing, and the empty catch then leaves
                        // responseBanks empty, the same as a failure status.
                        String sts = ob.getString("status");
                        if (sts.equalsIgnoreCase("00")) {
                            responseBanks = response;
                        }
                    } catch (JSONException e) {

                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    sibuk = false;
                    indicator.setVisibility(View.GONE);
                }
            }, TAG);
        }
    }
}
