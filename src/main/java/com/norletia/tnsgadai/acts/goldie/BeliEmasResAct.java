/*
 * Shows the result of a gold purchase that arrives as a JSON string in the "respon" intent extra.
 * onCreate sets up the toolbar and views, then prosesResponse parses the response. It caches any
 * gram saldo and any positive balance in AppController, shows msg as HTML, and picks the ok or
 * warning icon from the status. On status "00" it also reloads the profile. A non-empty msgPoin is
 * shown in a dialog about three seconds later.
 */
package com.norletia.tnsgadai.acts.goldie;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class BeliEmasResAct extends AppCompatActivity
{
    private TextView txScreen;
    private ImageView icnLogo;

    @Override
    protected void onCreate(Bundle b)
    {
        super.onCreate(b);
        setContentView(R.layout.activity_beli_emas_res);
        setToolbar();

        icnLogo = (ImageView) findViewById(R.id.icnLogo);
        txScreen = (TextView) findViewById(R.id.lblScreen);

        String respon = getIntent().getStringExtra("respon");
        prosesResponse(respon);
    }

    private void prosesResponse(String respon)
    {
        try
        {
            // Status and msg are read before anything is cached, so text that is not JSON or lacks
            // either key goes to the empty catch: nothing is cached and the label and icon keep
            // their layout defaults.
            JSONObject ob = new JSONObject(respon);
            String sts = ob.getString("status");
            String msg = ob.getString("msg");
            // The "0" fallback is never stored, because the value is cached only when the key
            // exists, so a response without gram keeps the earlier saldo.
            String grm = ob.optString("gram", "0");
            // Gold saldo is cached when the response carries one.
            if(ob.has("gram"))
            {
                AppController.setSaldoemas(grm);
            }

            Long bal = ob.optLong("balance", 0);
            // Zero, negative or absent balances (optLong gives 0) leave the cached balance
            // untouched.
            if(bal > 0)
            {
                AppController.setBalance(bal);
            }

            txScreen.setText(Util.fromHTML(msg));

            if(sts.equalsIgnoreCase("00"))
            {
                AppController.getInstance().reloadProfile();

                icnLogo.setImageResource(R.drawable.ic_result_ok);
            }
            else
            {
                icnLogo.setImageResource(R.drawable.ic_result_warning);
            }

            // Any non-empty msgPoin, for example a points notice, opens the delayed Info dialog.
            String poin = ob.optString("msgPoin", "");
            if(poin.length()>0)
            {
                showInfo(poin);
            }
        }
        catch (JSONException e){}
    }

    private void setToolbar()
    {
        final Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Beli Emas");
        setSupportActionBar(toolbar);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The dialog can be cancelled, and confirming only dismisses it, so the result screen stays
     * open underneath.
     */
    private void normalDialog(String title, String text)
    {
        SweetAlertDialog sw = new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE);
        sw.setTitleText(title);
        sw.setContentText(text);
        sw.setCancelable(true);
        sw.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
            }
        });
        sw.show();
    }

    private void showInfo(final String info)
    {
        if(info!=null && info.length()>0)
        {
            // The dialog is posted 3000 ms later on the current thread's looper; a screen that
            // is finishing or gone by then shows nothing.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing() && !isDestroyed()) normalDialog("Info", info);
                }
            }, 3000);
        }
    }
}
