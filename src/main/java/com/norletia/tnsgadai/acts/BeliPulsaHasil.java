/*
 * Shows the result of a pulsa purchase from three extras: the raw server response, the customer
 * number and the chosen DataProduk. initView turns the response status into a coloured label, then
 * fills the operator icon, price, number and product description from the product. The try in
 * onCreate keeps any exception from that work from closing the screen.
 */
package com.norletia.tnsgadai.acts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.others.DataProduk;
import com.norletia.tnsgadai.others.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class BeliPulsaHasil extends AppCompatActivity {
    private String respon;
    private static final String TAG = BeliPulsaHasil.class.getSimpleName();
    private String msisdn;
    private DataProduk produk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beli_pulsa_hasil);
        Intent intent = getIntent();
        respon = intent.getStringExtra("response");
        msisdn = intent.getStringExtra("nopel");
        // If this extra is missing, the first produk call throws, and the catch in onCreate leaves
        // the remaining views unfilled.
        produk = (DataProduk) intent.getSerializableExtra("produk");
        initToolbar();
        try {
            initView();
        }  catch (Exception e) {

        }
    }

    private void initView() {
        TextView txStatus = (TextView) findViewById(R.id.beliStatus);
        TextView txOpr = (TextView) findViewById(R.id.beliOperator);
        TextView txDesk = (TextView) findViewById(R.id.beliDesk);
        try {
            JSONObject ob = new JSONObject(respon);
            // getString throws when status is absent, which skips the status label; the method
            // then continues after the catch with the product fields.
            String sts = ob.getString("status");
            String msg = ob.optString("msg", "");
            txDesk.setText(Util.fromHTML(msg));
            // The message is hidden by default and shown only in the failure branch below.
            txDesk.setVisibility(View.GONE);
            String status = "";
            // For example, "68" gives the pending label in the warning colour and "00" gives the
            // success label. Any other code, such as "14", counts as a failure and reveals the
            // server message.
            if (sts.equalsIgnoreCase("68")) {
                status = "Transaksi Sedang Diproses";
                txStatus.setTextColor(getResources().getColor(R.color.lteWarning));
            } else if (sts.equalsIgnoreCase("00")) {
                status = "Berhasil";
                txStatus.setTextColor(getResources().getColor(R.color.lteSuccess));
            } else {
                status = "Transaksi Gagal";
                txDesk.setVisibility(View.VISIBLE);
                txStatus.setTextColor(getResources().getColor(R.color.lteDanger));
            }
            txStatus.setText(status);
            // A null produk throws here rather than a JSONException, so it escapes this catch and
            // ends initView.
            txOpr.setText(produk.getOperator());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ImageView iconOpr = (ImageView) findViewById(R.id.beliIcon);
        Glide.with(getApplicationContext())
                .load(produk.getIcon())
                .into(iconOpr);
        TextView txHarga = (TextView) findViewById(R.id.beliAmount);
        txHarga.setText(Util.formatRupiah(produk.getHarga()));

        TextView txMdn = (TextView) findViewById(R.id.beliNopel);
        txMdn.setText(msisdn);
        TextView txVsn = (TextView) findViewById(R.id.beliVsn);
        // The VSN field always shows a fixed dash.
        txVsn.setText("-");
        TextView txVoc = (TextView) findViewById(R.id.beliVoucher);
        txVoc.setText(Util.fromHTML(produk.getDeskripsi()));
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
