/*
 * Shows the outcome of a bill payment from the raw reply passed as "result". onCreate must run
 * initView, which finds the views, before initIntent reads the reply. Status "00" shows success
 * and enables the detail button, "68" shows pending, and any other status shows failure; for the
 * last two the server's message stays in the description. A non-empty msgPoin is shown in a dialog
 * three seconds later.
 */
package com.norletia.tnsgadai.acts.ppob;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.norletia.tnsgadai.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PpobResAct extends AppCompatActivity {

    private TextView txTitle, txDesk;
    private ImageView ivIcon;
    private Button btnEnd, btnDet;
    private String trxId;
    private String screen;
    private SweetAlertDialog sweetAlert;
    private String result;
    private String info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ppob_res);
        initToolbar();
        initView();
        initIntent();

    }

    private void initIntent(){
        Intent intn =getIntent();
        result=intn.getStringExtra("result");
        try{
            JSONObject ob= new JSONObject(result);
            // status and msg are required. If either is missing, the catch leaves the screen at
            // its layout defaults and no info dialog is scheduled.
            String sts= ob.getString("status");
            String msg= ob.getString("msg");
            txDesk.setText(msg);
            if(sts.equalsIgnoreCase("00")){
                ivIcon.setImageResource(R.drawable.ic_result_ok);
                txTitle.setText("Pembayaran Berhasil");
                // On success the message moves from the description into screen, to be passed to
                // the detail screen.
                txDesk.setText("");
                screen=msg;
                trxId=ob.optString("trxid");
                btnDet.setVisibility(View.VISIBLE);
            }else if(sts.equalsIgnoreCase("68")){ //pending
                ivIcon.setImageResource(R.drawable.ic_result_warning);
                txTitle.setText("Transaksi sedang diproses");
            }
            else{
                ivIcon.setImageResource(R.drawable.ic_result_warning);
                txTitle.setText("Pembayaran Gagal");
            }
            info=ob.optString("msgPoin","");
            showInfo();
        }catch (JSONException e){
            e.printStackTrace();
        }

    }

    private void loaderDialog(){
        defaultDialog("Processing...", null, SweetAlertDialog.PROGRESS_TYPE);
    }
    private void succedDialog(String title, String text) {
        defaultDialog(title, text, SweetAlertDialog.SUCCESS_TYPE);
    }
    private void normalDialog(String title, String text) {
        defaultDialog(title, text, SweetAlertDialog.NORMAL_TYPE);
    }
    private void errorDialog(String title, String text) {
        defaultDialog(title, text,  SweetAlertDialog.ERROR_TYPE);
    }
    /**
     * Reuses a single dialog. initView has already created sweetAlert with NORMAL_TYPE, so
     * alertType has no effect here and only the texts change. Any exception while showing is
     * swallowed.
     */
    private void defaultDialog(String title, String text, int alertType){
        try{
            if(sweetAlert==null)
                sweetAlert=new SweetAlertDialog(this, alertType);
            if(sweetAlert.isShowing())
                sweetAlert.dismiss();
            sweetAlert.setTitleText(title);
            sweetAlert.setContentText(text);
            sweetAlert.setCancelable(true);
            sweetAlert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog dlg) {
                    dlg.dismiss();
                }
            });
            sweetAlert.show();
        }catch (Exception e){

        }
    }

    private void initView(){
        sweetAlert=new SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE);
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
        btnDet = (Button) findViewById(R.id.resDet);
        // Hidden until a "00" reply, since only then is there a transaction id to show.
        btnDet.setVisibility(View.GONE);
        btnDet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i=new Intent(PpobResAct.this,PpobDetailAct.class);
                // The transaction id is sent under the "refid" key, together with the success
                // message.
                i.putExtra("refid",trxId);
                i.putExtra("screen",screen);
                startActivity(i);
            }
        });
    }
    private void showInfo(){
        if(info!=null) {
            if (info.length() > 0) {
                // The Handler uses the main thread's looper because showInfo runs from onCreate.
                // The post is not cancelled if the screen finishes within the three seconds.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        normalDialog("Info", info);
                    }
                }, 3000);
            }
        }
    }
    private void initToolbar(){
        Toolbar tool=(Toolbar)findViewById(R.id.toolbar);
        tool.setTitle("Pembayaran");
        setSupportActionBar(tool);
        tool.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
