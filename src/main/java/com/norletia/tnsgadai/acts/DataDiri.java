/*
 * Shows the signed-in member's personal data and contact details, read from
 * AppController.getDataProfile, and links to two editing screens. The personal-data link opens
 * DataDiriForm without waiting for a result. The address link goes through the updateAlamat
 * launcher, and an OK result from it reloads the profile and later refills the same views through
 * isiForm. The profile field is set by isiForm and read by the personal-data click handler, so the
 * edit screen gets the KTP extra from the most recent fill.
 */
package com.norletia.tnsgadai.acts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.DataAddress;
import com.norletia.tnsgadai.others.DataKtp;
import com.norletia.tnsgadai.others.DataProfile;

public class DataDiri extends AppCompatActivity {

    private DataProfile profile;
    private DataKtp ktp;
    private DataAddress homeAddr, mailAddr;
    private String strProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_diri);

        initToolbar();

        // isiForm runs before setLabelEdit installs its handlers, so the profile they read is
        // already set. With no cached profile, every view keeps its layout text and the edit
        // screen opens without the "ktp" extra.
        isiForm();
        setLabelEdit();
    }

    private void isiForm() {

        TextView txNama = (TextView) findViewById(R.id.akunNama);
        TextView txJkel = (TextView) findViewById(R.id.akunKelamin);
        TextView txTml = (TextView) findViewById(R.id.akunTmpLahir);
        TextView txTgl = (TextView) findViewById(R.id.akunTglLahir);
        TextView txMrit = (TextView) findViewById(R.id.akunStatus);
        TextView txAgama = (TextView) findViewById(R.id.akunAgama);

        TextView txEmail = (TextView) findViewById(R.id.akunEmail);
        TextView txHape = (TextView) findViewById(R.id.akunHp);
        TextView txHome = (TextView) findViewById(R.id.akunAddrHome);
        TextView txMail = (TextView) findViewById(R.id.akunAddrMail);

        profile = AppController.getDataProfile();
        // Contact and address lines are filled whenever a profile exists, even when getDataDiri is
        // null and the six personal-data views stay blank.
        if (profile != null) {
            if (profile.getDataDiri() != null) {
                txNama.setText(profile.getDataDiri().getNama());
                txJkel.setText(profile.getDataDiri().getSex());
                txTml.setText(profile.getDataDiri().getTmpLahir());
                txTgl.setText(profile.getDataDiri().getTglLahir());
                txMrit.setText(profile.getDataDiri().getMarital());
                txAgama.setText(profile.getDataDiri().getAgama());
            }

            txEmail.setText(profile.getEmail());
            txHape.setText(profile.getNohp());
            // Addresses are shown in their toString form, so the text on screen is whatever
            // DataAddress produces.
            txHome.setText(profile.getHomeAddr().toString());
            txMail.setText(profile.getMailAddr().toString());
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

    private void setLabelEdit() {
        TextView lblEditData = (TextView) findViewById(R.id.editDataDiri);
        lblEditData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DataDiri.this, DataDiriForm.class);
                // No "reqverified" extra is sent, so DataDiriForm opens with reqVerified false and
                // comes back here after saving instead of moving on to VeriAkunKtp.
                if (profile != null) intent.putExtra("ktp", profile.getKtp());
                startActivity(intent);
            }
        });
        TextView lblEditAddr = (TextView) findViewById(R.id.editAlamat);
        lblEditAddr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DataDiri.this, DataAlamat.class);
                updateAlamat.launch(intent);
            }
        });
    }

    /**
     * Registered as a field initializer so the launcher exists before the activity reaches
     * STARTED, which the AndroidX result API requires; registering later, for example inside a
     * click handler, would throw.
     */
    ActivityResultLauncher<Intent> updateAlamat
            = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // Only an OK result triggers a reload, so cancelling the address screen
                        // leaves the displayed data untouched.
                        AppController.reloadProfile();
                        Handler handler = new Handler();
                        // The refill runs 3000 ms later on the main thread and reads
                        // getDataProfile again at that moment, not right after reloadProfile
                        // returns.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isiForm();
                            }
                        }, 3000);
                    }
                }
            });
}
