/*
 * Shows the outcome of a point redemption from the raw server reply passed in the "result" extra.
 * The reply's msg is rendered as HTML. A status of "00" selects the success title and icon and
 * asks AppController to reload the profile, while any other status shows the failure title and a
 * warning icon. The end button and the toolbar back arrow both just close the screen.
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

public class RedeemPoinResAct extends AppCompatActivity {

    private static final String TAG = RedeemPoinResAct.class.getSimpleName();

    private TextView txTitle, txDesk;
    private ImageView ivIcon;
    private Button btnEnd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem_poin_res);
        initToolbar();
        initView();
        // Runs after initView because it writes into the views bound there.
        parseIntent();
    }

    private void initView() {
        txTitle = (TextView) findViewById(R.id.resTitle);
        txDesk = (TextView) findViewById(R.id.resDesk);
        ivIcon = (ImageView) findViewById(R.id.resImg);
        btnEnd = (Button) findViewById(R.id.resBtn);
        btnEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void parseIntent() {
        String result = getIntent().getStringExtra("result");
        try {
            JSONObject ob = new JSONObject(result);
            // status is read before msg, so if either is missing or result is not JSON, the
            // exception is only printed and the views keep their layout contents.
            String sts = ob.getString("status");
            String msg = ob.getString("msg");
            txDesk.setText(Util.fromHTML(msg));
            // The check compares text, so only "00" succeeds; a numeric 0 in the JSON is read by
            // getString as "0" and falls to the failure branch.
            if (sts.equalsIgnoreCase("00")) {
                txTitle.setText("Tukar Poin Berhasil!");
                ivIcon.setImageResource(R.drawable.ic_result_ok);
                // The profile is reloaded only on the success branch; a failed exchange leaves it
                // untouched.
                AppController.getInstance().reloadProfile();
            } else {
                txTitle.setText("TukarPoin Gagal!");
                ivIcon.setImageResource(R.drawable.ic_result_warning);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Tukar Poin");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
