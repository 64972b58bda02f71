/*
 * Third registration step: collects the member's full name and email. The button checks, in order,
 * that the name is filled, that the email is filled, and that the email matches Android's email
 * pattern, and stops at the first failure with a toast. simpanData then packs username, agenid,
 * name and email into one JSON string, stores it through PrefManager and moves to Reg4Act, closing
 * this screen.
 */
package com.norletia.tnsgadai.acts;

import android.content.Intent;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.others.PrefManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Third registration step: the member's full name and email are kept with username and agenid as
 * the registration data that Reg4Act sends along with the password and the PIN.
 */
public class Reg3Activity extends AppCompatActivity {
    /**
     * Both come from the launching intent in onCreate and are null when the extra is absent; put
     * with a null value leaves that key out of the JSON.
     */
    private String username = "";
    private String agenid = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reg3);
        Intent i = getIntent();
        username = i.getStringExtra("username");
        agenid = i.getStringExtra("agenid");

        final TextInputEditText txNama = findViewById(R.id.regNama);
        final TextInputEditText txEmail = findViewById(R.id.regEmail);
        Button btnNext = findViewById(R.id.btnReg3);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String nama = txNama.getText().toString().trim();
                String email = txEmail.getText().toString().trim();
                if (nama.length() == 0) {
                    snackShow("Nama lengkap harus diisi");
                } else if (email.length() == 0) {
                    snackShow("Email harus diisi");
                } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    snackShow("Format email tidak valid");
                } else {
                    simpanData(nama, email);
                }
            }
        });
    }

    /**
     * A failed put only prints the trace; the data is saved and the flow goes on with whatever
     * keys were set.
     */
    private void simpanData(String nama, String email) {
        JSONObject reg = new JSONObject();
        try {
            reg.put("username", username);
            reg.put("agenid", agenid);
            reg.put("nama", nama);
            reg.put("email", email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PrefManager pm = new PrefManager(getApplicationContext());
        pm.setDataReg(reg.toString());

        Intent i = new Intent(Reg3Activity.this, Reg4Act.class);
        startActivity(i);
        // Finishing removes this step from the back stack, so going back from Reg4Act does not
        // return here.
        finish();
    }

    private void snackShow(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
