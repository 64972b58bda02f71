/*
 * Hosts the main screen: a toolbar, a bottom navigation bar that swaps fragments into
 * R.id.container, and a floating button that shares a referral text on click and opens an invite
 * sheet on long press. The imgNotif image opens NotifHist. onCreate builds these in order and
 * loads OmahFragment as the first page. It then binds MyService unless MyService.isRunning()
 * reports it running, and onDestroy unbinds only if this activity bound it. The invite sheet posts
 * a phone number to member/undangan and closes itself on a status of 00. Back presses need two
 * taps within two seconds to send the task to the background.
 */
package com.norletia.tnsgadai.acts;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.norletia.tnsgadai.BaseAct;
import com.norletia.tnsgadai.MyService;
import com.norletia.tnsgadai.NavigationHost;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.fragment.OmahFragment;
import com.norletia.tnsgadai.fragment.ProfileFragment;
import com.norletia.tnsgadai.fragment.RiwayatFragment;
import com.norletia.tnsgadai.others.DataProfile;
import com.norletia.tnsgadai.others.PrefManager;
import com.norletia.tnsgadai.others.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends BaseAct implements NavigationHost, ServiceConnection {
    private static final String TAG = HomeActivity.class.getSimpleName();
    /**
     * Set by the first back press and cleared by a runnable posted for 2000 ms later; while it is
     * true, the next back press sends the task to the background.
     */
    private boolean doubleBackpressed = false;
    private AppBarConfiguration mAppBarConfiguration;
    private PrefManager prefManager;
    private DataProfile profile;
    private BottomSheetDialog sheetDialog;
    private Button inviteBtn;
    private TextInputEditText inviteNohp;

    /**
     * True from the bindService call until unbindService runs. doUnbindService checks it, so an
     * activity that never bound, because the service was already running, does not try to unbind.
     */
    boolean mIsBound;
    private ServiceConnection mConnection = this;

    private String stsPin = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefManager = new PrefManager(this);

        setContentView(R.layout.activity_home_alt);

        setToolbar();
        setBottomBar();

        // Read once at creation. Later changes held by AppController are not seen here until the
        // activity is recreated, or the share button reads the profile again.
        profile = AppController.getDataProfile();
        stsPin  = AppController.getStspin();

        ImageView imgNotif = findViewById(R.id.imgNotif);
        imgNotif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(HomeActivity.this, NotifHist.class);
                startActivity(intent);
            }
        });

        // The first page goes in without a back stack entry, like every page the bottom bar opens,
        // so the stack holds no fragment pages to pop.
        navigateTo(new OmahFragment(), false);

        initSheet();
        automaticBind();
    }

    private void setPopupPin() {
        int LAYOUT_FLAG;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
        }

        WindowManager.LayoutParams parms = new WindowManager.LayoutParams(
                1024, 1024, LAYOUT_FLAG, WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT
        );

        WindowManager windowManager = (WindowManager) getApplication().getSystemService(Context.WINDOW_SERVICE);

        View mTopView = getLayoutInflater().inflate(R.layout.popup_screen, null);
        TextView txTitle = mTopView.findViewById(R.id.popupTitle);
        TextView txDesc  = mTopView.findViewById(R.id.popupDesc);

        txTitle.setText(R.string.dorman_title);
        txDesc.setText(Util.fromHTML(getResources().getString(R.string.dorman_konten)));
    }

    private void automaticBind() {
        // Binding uses BIND_AUTO_CREATE, so the service is created if needed; when
        // MyService.isRunning() is true nothing is bound and mIsBound stays false.
        if(!MyService.isRunning()) doBindService();
    }

    private void doBindService() {
        bindService(new Intent(HomeActivity.this, MyService.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    private void doUnbindService() {
        if(mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    /**
     * Both callbacks are empty and the binder is not kept, so the binding affects only the
     * service's lifetime.
     */
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {

    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            doUnbindService();
        } catch (Throwable t) {

        }
    }

    private void initSheet() {
        sheetDialog = new BottomSheetDialog(this);
        sheetDialog.setContentView(R.layout.sheet_invite);
        // Created hidden; it is only filled here, and shown by a long press on the FAB.
        sheetDialog.hide();

        // Lookups go through the dialog because setContentView above has already inflated
        // sheet_invite into it.
        inviteBtn = sheetDialog.findViewById(R.id.btnInvite);
        inviteNohp = sheetDialog.findViewById(R.id.inviteHp);

        inviteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String nohp = inviteNohp.getText().toString();
                // A leading 0 is prepended to the typed text, so typing 8123 sends 08123.
                doInvite("0"+nohp);
            }
        });

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A non-empty share text held by AppController is sent as is. Otherwise one is
                // built from the profile's referral code and the R.string.urlkampanye resource,
                // with an empty code when no profile is stored.
                String txtshare= AppController.getTxtShare();
                if(txtshare.length()>0){

                }
                else{
                    // The profile is read again here, as it may have been stored after onCreate.
                    profile = AppController.getDataProfile();
                    txtshare="Masukkan kode referral ini saat pendaftaran: "+(profile == null ? "" : profile.getReffCode())+" \n        \nDownload sekarang: "+getResources().getString(R.string.urlkampanye);

                }
                // ACTION_SEND with type text/plain lets the system offer the apps that accept
                // shared text; the intent is started directly, without a chooser.
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TITLE, "TNS Gold");
                intent.putExtra(Intent.EXTRA_TEXT, txtshare);
                intent.setType("text/plain");
                startActivity(intent);
            }
        });
        fab.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                sheetDialog.show();
                // Returning true consumes the long press, so the click listener's share does not
                // also fire.
                return true;
            }
        });
    }

    /**
     * Posts nohp to member/undangan through Util.doPost, tagged with TAG. Any msg in the reply is
     * toasted, and the sheet closes only on a status of 00, compared ignoring case. Otherwise, and
     * on a network error, the sheet stays open.
     */
    private void doInvite(String nohp) {
        JSONObject prm = new JSONObject();
        try {
            prm.put("nohp",nohp);
        } catch (JSONException e) {

        } finally {
            // The post sits in finally, so the request is sent even if putting the number into the
            // JSON fails.
            Util.doPost("member/undangan", prm, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject js = new JSONObject(response);
                        if (js.has("msg")) {
                            String msg  = js.getString("msg");
                            Toast.makeText(HomeActivity.this, msg, Toast.LENGTH_SHORT).show();
                        }
                        // optString does not throw when status is missing, so a reply with only
                        // msg still shows its toast and leaves the sheet open.
                        if (js.optString("status").equalsIgnoreCase("00")) sheetDialog.dismiss();
                    } catch (JSONException e) {
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }, TAG);
        }
    }

    private void setBottomBar() {
        BottomNavigationView botNav = findViewById(R.id.bottomNavigationView);
        botNav.setBackground(null);
        // Home, history and profile each build a new fragment that replaces the container. Chat
        // opens an outside chat through chatWA and leaves fragment null, so the listener returns
        // false and the bar does not mark chat as selected.
        botNav.setOnNavigationItemSelectedListener(item -> {
            Fragment fragment = null;
            switch (item.getItemId()) {
                case R.id.mnuHome:
                    fragment = new OmahFragment();
                    break;
                case R.id.mnuHistory:
                    fragment = new RiwayatFragment();
                    break;
                case R.id.mnuChat:
                    if (profile != null) {
                        // With a profile, the message carries profile.getAgenId(), and chatWA's
                        // boolean result chooses between a log line and a toast.
                        if(AppController.getInstance().chatWA(getResources().getString(R.string.nomer_wa_cs), "Halo, saya dgn ID "+profile.getAgenId())) Log.e(TAG, "setBottomBar: CHATWA");
                        else Toast.makeText(this,"Pastikan App WhatsApp sudah terinstall",Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // Without a profile, the message has no ID and chatWA's result is not
                        // checked.
                        AppController.getInstance().chatWA(getResources().getString(R.string.nomer_wa_cs), "Halo, saya dgn ");
                    }

                    break;
                case R.id.mnuProfile:
                    fragment = new ProfileFragment();
                    break;
                default:
                    return false;
            }
            if (fragment != null) {
                navigateTo(fragment, false);
                return true;
            }
            return false;
        });
    }

    private void setToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Snackbar.make(v, "BACK", Snackbar.LENGTH_LONG).show();
            }
        });

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);  // Turn off the back icon
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        NavController navController = Navigation.findNavController(this, R.id.container);
        return NavigationUI.navigateUp(navController, mAppBarConfiguration)
                || super.onSupportNavigateUp();
    }

    @Override
    public void navigateTo(Fragment fragment, boolean addToBackstack) {
        // replace removes whatever fragment R.id.container holds and adds the new one; without
        // addToBackstack the old one is not kept for back navigation.
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, fragment);

        if (addToBackstack) {
            transaction.addToBackStack(null);
        }

        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so back never finishes this activity; moveTaskToBack
        // keeps it alive and hides the whole task.
        if (doubleBackpressed) {
            moveTaskToBack(true);
            return;
        } else {
            doubleBackpressed = true;
            Toast.makeText(this, "Ketuk lagi untuk keluar", Toast.LENGTH_SHORT).show();

            // Example: a press at 0 ms sets the flag and posts a reset at 2000 ms. A press at 1500
            // ms finds it set and hides the task, while one at 2500 ms finds it cleared and starts
            // over.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackpressed = false;
                }
            }, 2000);
        }
    }

}
