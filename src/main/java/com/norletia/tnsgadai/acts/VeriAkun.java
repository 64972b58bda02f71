/*
 * Shows the verification state of three profile items (KTP, bank account and NPWP) from the
 * profile cached in AppController. Each status text gets a background chosen by its numeric
 * status: 1 uses the info style, 2 the success style and any other value the warning style.
 * Tapping a row opens that item's form when the status is 0, shows a toast for 1 or 2, and does
 * nothing for other values. onCreate sets profile before initView because the row listeners read
 * it, and the ktp field they pass is filled later by initVar.
 */
package com.norletia.tnsgadai.acts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.DataKtp;
import com.norletia.tnsgadai.others.DataProfile;
import com.norletia.tnsgadai.others.MyBank;
import com.norletia.tnsgadai.others.MyNpwp;

public class VeriAkun extends AppCompatActivity {

    private static final String TAG = VeriAkun.class.getSimpleName();

    /**
     * Filled in initVar and read by the KTP row listener only at tap time, so it is set by then
     * even though initView runs first.
     */
    private DataKtp ktp;
    /**
     * Set once in onCreate; each row listener reads the status from this object when tapped, not
     * from a fresh fetch.
     */
    private DataProfile profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_veri_akun);

        profile = AppController.getDataProfile();

        initToolbar();

        initView();

        initVar();
    }

    private void initVar(){
        // This local shadows the field and fetches the profile from AppController again.
        DataProfile profile = AppController.getDataProfile();

        ktp = profile.getKtp();
        TextView txStsktp = (TextView) findViewById(R.id.akunDataKTP);
        txStsktp.setText(ktp.getStatusText());

        // Converts 20 dp to pixels with rounding, e.g. a density of 2.0 gives 20 * 2.0 + 0.5 =
        // 40.5, cast to 40.
        float scale = getResources().getDisplayMetrics().density;
        int pad = (int)(20 * scale + 0.5f);

        // Status 1 uses the info background, 2 the success background, and every other value,
        // including 0, the warning background.
        if (ktp.getStatus() == 1) {
            txStsktp.setBackground(getResources().getDrawable(R.drawable.rounded_info));

        }else if (ktp.getStatus() == 2) {
            txStsktp.setBackground(getResources().getDrawable(R.drawable.rounded_succes));

        }else{
            txStsktp.setBackground(getResources().getDrawable(R.drawable.rounded_warning));
        }

        // The bank status uses the same mapping from status to background as the KTP.
        MyBank bank = profile.getBank();
        TextView txStsbnk = (TextView) findViewById(R.id.akunStsrek);
        txStsbnk.setText(bank.getStatusText());
        if (bank.getStatus() == 1) {
            txStsbnk.setBackground(getResources().getDrawable(R.drawable.rounded_info));

        } else if (bank.getStatus() == 2) {
            txStsbnk.setBackground(getResources().getDrawable(R.drawable.rounded_succes));

        }else{
            txStsbnk.setBackground(getResources().getDrawable(R.drawable.rounded_warning));
        }

        // The NPWP status uses the same mapping again.
        MyNpwp npwp = profile.getNpwp();
        TextView txStsnpwp = (TextView) findViewById(R.id.akunStsnpwp);
        txStsnpwp.setText(npwp.getStatusText());
        if (npwp.getStatus() == 1) {
            txStsnpwp.setBackground(getResources().getDrawable(R.drawable.rounded_info));

        } else if (npwp.getStatus() == 2) {
            txStsnpwp.setBackground(getResources().getDrawable(R.drawable.rounded_succes));

        }else{
            txStsnpwp.setBackground(getResources().getDrawable(R.drawable.rounded_warning));
        }

    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initView() {
        RelativeLayout layKtp = (RelativeLayout) findViewById(R.id.layKTP);
        layKtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only status 0 opens the KTP form, which gets the DataKtp from initVar as the
                // "ktp" extra; statuses 1 and 2 only show a toast.
                if(profile.getKtp().getStatus() == 0){
                    Intent intent = new Intent(VeriAkun.this, VeriAkunKtp.class);
                    intent.putExtra("ktp", ktp);
                    startActivity(intent);

                }else if(profile.getKtp().getStatus() == 1){
                    Toast.makeText(VeriAkun.this, "KTP Anda dalam proses verifikasi.", Toast.LENGTH_SHORT).show();

                }else if(profile.getKtp().getStatus() == 2){
                    Toast.makeText(VeriAkun.this, "KTP Anda sudah ter-verifikasi.", Toast.LENGTH_SHORT).show();

                }
            }
        });

        RelativeLayout layNpwp = (RelativeLayout) findViewById(R.id.layNPWP);
        layNpwp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The NPWP form opens with no extra; any status other than 0, 1 or 2 leaves the
                // tap without effect.
                if(profile.getNpwp().getStatus() == 0){
                    Intent intent = new Intent(VeriAkun.this, VeriAkunNpwp.class);
                    startActivity(intent);

                }else if(profile.getNpwp().getStatus() == 1){
                    Toast.makeText(VeriAkun.this, "NPWP Anda dalam proses verifikasi.", Toast.LENGTH_SHORT).show();

                }else if(profile.getNpwp().getStatus() == 2){
                    Toast.makeText(VeriAkun.this, "NPWP Anda sudah ter-verifikasi.", Toast.LENGTH_SHORT).show();

                }
            }
        });

        RelativeLayout layRek = (RelativeLayout) findViewById(R.id.layRek);
        layRek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The bank form opens with no extra and follows the same status rules as the other
                // two rows.
                if(profile.getBank().getStatus() == 0){
                    Intent intent = new Intent(VeriAkun.this, VeriAkunRek.class);
                    startActivity(intent);

                }else if(profile.getBank().getStatus() == 1){
                    Toast.makeText(VeriAkun.this, "Data rekening BANK dalam proses verifikasi.", Toast.LENGTH_SHORT).show();

                }else if(profile.getBank().getStatus() == 2){
                    Toast.makeText(VeriAkun.this, "Data rekening BANK Anda sudah ter-verifikasi.", Toast.LENGTH_SHORT).show();

                }
            }
        });
    }
}
