/*
 * Shows the outcome of one transfer from intent extras: a status line whose text and colour follow
 * the status code, the bank name from a serialized Bank, the account number and name, the amount,
 * the fee from the "ticket" extra, and their sum. initView looks up the views before initIntent
 * fills them. Any exception while reading the extras is caught in onCreate, so the fields after
 * the failing step stay unfilled.
 */
package com.norletia.tnsgadai.acts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.others.Bank;
import com.norletia.tnsgadai.others.Util;

public class KirimUangHasil extends AppCompatActivity {

    private static final String TAG = KirimUangHasil.class.getSimpleName();

    private TextView txStatus, txBank, txAccno, txAccnm, txAmount, txAdmin, txTotal;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kirim_uang_hasil);

        // initView must run before initIntent, because initIntent writes into the TextView fields
        // that initView assigns.
        initToolbar();
        initView();
        try {
            initIntent();

        } catch (Exception e) {

        }
    }

    private void initIntent() {
        Intent i = getIntent();
        Bank bank = (Bank) i.getSerializableExtra("bank");
        String status = i.getStringExtra("status");
        String msg = i.getStringExtra("msg");
        String accno = i.getStringExtra("accno");
        String accnm = i.getStringExtra("accnm");
        String amount = i.getStringExtra("amount");
        String ticket = i.getStringExtra("ticket");
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layStatus);

        // The "Rp" prefix is removed so the fee can be parsed as a number; "Rp2500" becomes
        // "2500".
        ticket = ticket.replace("Rp", "");

        // "00" gets the lteSuccess colour and "68" the lteWarning colour. Any other code gets
        // lteDanger and also reveals layStatus with the server's message.
        if (status.equalsIgnoreCase("00")) {
            txStatus.setText("Transfer Berhasil");
            txStatus.setTextColor(getResources().getColor(R.color.lteSuccess));
        } else if (status.equalsIgnoreCase("68")) {
            txStatus.setText("Transfer Sedang diproses");
            txStatus.setTextColor(getResources().getColor(R.color.lteWarning));
        } else {
            txStatus.setText("Transfer Gagal");
            txStatus.setTextColor(getResources().getColor(R.color.lteDanger));
            layout.setVisibility(View.VISIBLE);
            TextView txStsinfo = (TextView) findViewById(R.id.txStsinfo);
            txStsinfo.setText(msg);
        }

        txBank.setText(bank.getNama());
        txAccno.setText(accno);
        txAccnm.setText(accnm);
        txAmount.setText(Util.formatRupiah(amount));
        txAdmin.setText(Util.formatRupiah(ticket));
        // The total is the parsed amount plus the parsed fee; amount "100000" and ticket "2500"
        // give 102500.0 before formatting.
        double total = Double.parseDouble(amount) + Double.parseDouble(ticket);
        txTotal.setText(Util.formatRupiah(total));

    }

    private void initView() {
        txStatus = (TextView) findViewById(R.id.kirimStatus);
        txBank = (TextView) findViewById(R.id.kirimBank);
        txAccno = (TextView) findViewById(R.id.kirimAccno);
        txAccnm = (TextView) findViewById(R.id.kirimNama);
        txAmount = (TextView) findViewById(R.id.kirimAmount);
        txAdmin = (TextView) findViewById(R.id.kirimAdmin);
        txTotal = (TextView) findViewById(R.id.kirimTotal);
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

}
