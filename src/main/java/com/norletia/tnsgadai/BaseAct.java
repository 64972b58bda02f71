package com.norletia.tnsgadai;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.norletia.tnsgadai.acts.PinTransaksi;
import com.norletia.tnsgadai.app.AppController;

/**
 * Base of the screens a logged-in member stays on (HomeActivity, ChatAct). Every touch refreshes
 * the last interaction time; a member who comes back after being away longer than IDLE_TIMEOUT
 * must enter the PIN (PinTransaksi in lock mode) before going on, or leaves the app.
 */
public class BaseAct extends AppCompatActivity {
    /**
     * 5 menit
     */
    public static final long IDLE_TIMEOUT = 5 * 60 * 1000;

    /**
     * True while the lock screen is open, so it is launched once only.
     */
    private boolean onLock = false;

    /**
     * Registered as a field initializer so it exists before the activity is started, which the
     * Activity Result API requires.
     */
    ActivityResultLauncher<Intent> lockLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    Intent data = result.getData();
                    if (result.getResultCode() == Activity.RESULT_OK && data != null
                            && data.getBooleanExtra("exit", false)) {
                        // onLock stays set, so onPause keeps the old time and the next start
                        // asks the PIN again
                        finishAffinity();
                        return;
                    }
                    // Any return from the lock screen other than exit lets touches refresh the
                    // time again.
                    onLock = false;
                    if (result.getResultCode() == Activity.RESULT_OK && data != null
                            && data.getStringExtra("pin") != null) {
                        // the server matched the PIN
                        AppController.setLastInteraction();
                    }
                    // Any other result leaves the time as it was, so onResume locks again.
                }
            }
    );

    @Override
    protected void onResume() {
        super.onResume();
        // Also runs when coming back from the background or from another screen, where the timeout
        // is usually crossed.
        cekIdle();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // leaving this screen counts as the last interaction
        if (!onLock) AppController.setLastInteraction();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // A touch after the timeout opens the lock screen instead of refreshing the time, so the
        // stale time is kept until the PIN matches.
        if (!onLock && !cekIdle()) AppController.setLastInteraction();
    }

    /**
     * Opens the lock screen when the last interaction is older than IDLE_TIMEOUT.
     *
     * @return true when the screen is locked
     */
    private boolean cekIdle() {
        // While the lock screen is open, touches and resumes neither relaunch it nor move the
        // time.
        if (onLock) return true;
        long last = AppController.getLastInteraction();
        if (last == 0) {
            // no interaction recorded yet: the count starts now
            AppController.setLastInteraction();
            return false;
        }
        // Strictly greater: last touch at 0 ms and now at 300000 ms stays unlocked, while 300001
        // ms locks.
        if (System.currentTimeMillis() - last > IDLE_TIMEOUT) {
            // Set before launching, because onPause runs as the lock screen covers this one and
            // must not overwrite the old time.
            onLock = true;
            Intent i = new Intent(this, PinTransaksi.class);
            // This extra opens PinTransaksi in lock mode.
            i.putExtra("gboleh", true);
            lockLauncher.launch(i);
            return true;
        }
        return false;
    }
}
