/*
 * Shows the activity_saldo_emas layout and does no further setup of its own.
 */
package com.norletia.tnsgadai.acts;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.norletia.tnsgadai.R;

public class SaldoEmasActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saldo_emas);
    }
}
