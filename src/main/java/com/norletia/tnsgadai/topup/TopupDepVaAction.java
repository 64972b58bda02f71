/*
 * Shows the virtual account number passed in the "nova" extra, lets the user copy it, and loads
 * payment instructions for the bank code in the "kode" extra. onCreate splits the number into
 * groups for display. getDetail then posts the code to deposit/det_banks and puts the returned
 * HTML into the vaInfo view.
 */
package com.norletia.tnsgadai.topup;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.others.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class TopupDepVaAction extends AppCompatActivity {
    private static final String TAG = TopupDepVaAction.class.getSimpleName();

    private TextInputEditText txNova;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_topup_dep_va_action);
        //initialise toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Topup Virtual Account");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // setSupportActionBar was just called, so getSupportActionBar returns this toolbar's
        // action bar here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        txNova = findViewById(R.id.vaNumber);
        Intent i = getIntent();
        final String nova = i.getStringExtra("nova");
        String kode = i.getStringExtra("kode");
        // The number is shown as the pieces from Util.splitToNChar with width 4, joined by single
        // spaces. For example, pieces 1234, 5678 and 90 give "1234 5678 90".
        String[] arr = Util.splitToNChar(nova, 4);
        txNova.setText(String.join(" ",arr));
        getDetail(kode);

        TextInputLayout lbl = findViewById(R.id.vaLabel);
        lbl.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The raw nova value is copied, not the field text, so the pasted number has no
                // spaces.
                ClipData clip = ClipData.newPlainText("label", nova);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(TopupDepVaAction.this, "Copied!!", Toast.LENGTH_SHORT).show();
            }
        });


    }

    /**
     * The request is sent from the finally block, so it goes out even if building the parameter
     * fails.
     */
    private void getDetail(String kode) {
        JSONObject prm = new JSONObject();
        try {
            prm.put("kodebank", kode);
        } catch (JSONException e) {

        } finally {
            Util.doPost("deposit/det_banks", prm, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.e(TAG, "onResponse: "+response );
                    try {
                        JSONObject ob = new JSONObject(response);

                        // Any other status, bad JSON or a network error leaves vaInfo as the
                        // layout set it, and the user is shown nothing.
                        if (ob.getString("status").equalsIgnoreCase("00")) {
                            // data is read as a string and rendered as HTML.
                            String data = ob.getString("data");
                            TextView info = findViewById(R.id.vaInfo);
                            info.setText(Util.fromHTML(data));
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
    }

}
