/*
 * Shows the outcome of a gold-printing order from the raw JSON string passed in the "result"
 * extra. Views are bound first and then filled by parseIntent. Status "00" shows success, stores
 * the returned gold and cash balances, and reloads the profile. Any other status shows a
 * "processed" warning instead. The end button and the toolbar navigation both just close the
 * screen.
 */
package com.norletia.tnsgadai.acts.goldie;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class CetakEmasResAct extends AppCompatActivity
{
    private TextView txDesk, txTitle;
    private ImageView ivIcon;
    private Button btnEnd;

    private static final String TAG = CetakEmasResAct.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cetak_emas_res);

        initToolbar();
        initView();
        // Must run after initView, because it writes into the views that initView binds.
        parseIntent();
    }

    private void parseIntent()
    {
        String result = getIntent().getStringExtra("result");
        // Malformed JSON or a missing "status" or "msg" ends parsing silently, leaving the
        // layout's default title and icon.
        try {
            JSONObject ob = new JSONObject(result);
            String sts = ob.getString("status");
            String msg = ob.getString("msg");
            txDesk.setText(Util.fromHTML(msg));
            if (sts.equalsIgnoreCase("00")) {
                txTitle.setText("Transaksi Berhasil!");
                ivIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_result_ok));

                // update local balance and gold balance
                String grm = ob.has("gram") ? ob.getString("gram") : "0";
                // A value must be longer than one character to be stored, so the "0" default is
                // skipped, and so is any single-digit value such as "5".
                if (grm.length() > 1) {
                    AppController.setSaldoemas(grm);
                }
                String bal = ob.has("balance") ? ob.getString("balance") : "0";
                if (bal.length() > 1) {
                    // The balance is stored as a whole number parsed from the string. For example,
                    // "150000" becomes 150000L.
                    AppController.setBalance(Long.parseLong(bal));
                }
                // Runs on every "00" response, whether or not either balance was stored.
                AppController.getInstance().reloadProfile();
            } else {
                txTitle.setText("Transaksi Diproses!");
                ivIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_result_warning));
            }
        } catch (JSONException e) {
        }
    }

    private void initToolbar()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void initView()
    {
        txTitle = findViewById(R.id.resTitle);
        txDesk = findViewById(R.id.resDesk);
        ivIcon = findViewById(R.id.resImg);
        btnEnd = findViewById(R.id.resBtn);
        btnEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
