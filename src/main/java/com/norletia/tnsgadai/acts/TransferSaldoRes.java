/*
 * Shows the transfer result that TransferSaldoPay passes as the "screen" extra, rendered as HTML.
 * The end button and the toolbar arrow both just close the screen.
 */
package com.norletia.tnsgadai.acts;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.others.Util;

public class TransferSaldoRes extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_saldo_res);

        initToolbar();
        initVars();
    }

    private void initVars() {
        // This text is the msg field of the successful "transaction/exec_transfer" reply. It is
        // the only data this screen receives, and nothing is sent back to the server from here.
        String screen = getIntent().getStringExtra("screen");
        TextView txScreen = findViewById(R.id.resDesk);
        txScreen.setText(Util.fromHTML(screen));

        Button btnEnd = findViewById(R.id.resBtn);
        btnEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void initToolbar(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
