package com.norletia.tnsgadai.acts;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.others.PrefManager;

/**
 * Launcher: shows the app's name and logo while it sends a logged-in member to UserCheck and
 * anyone else to LoginActivity.
 */
public class WelcomeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        PrefManager prefManager = new PrefManager(this);
        Intent intent;
        // Only the stored login flag decides the route. Nothing is checked with the server here.
        if (prefManager.isLogin()) {
            intent = new Intent(WelcomeActivity.this, UserCheck.class);
        } else {
            intent = new Intent(WelcomeActivity.this, LoginActivity.class);
        }
        startActivity(intent);
        // Finished so back from the next screen leaves the app instead of showing this screen
        // again.
        finish();
    }
}
