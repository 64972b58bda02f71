/*
 * Polls a server once a minute while the service lives, and turns each new notice into a system
 * notification and a stored row. onCreate registers the stop receiver and starts a Timer whose
 * MyTask calls getNotif. getNotif posts the last seen date, and for each returned item with text
 * it calls createNotif and saves a NotifMsg through SQLiteHandler. The static isRunning flag and
 * notifCount are shared across instances. A broadcast carrying RQS_STOP_SERVICE stops the service
 * and clears its notifications, and onDestroy cancels the timer and unregisters the receiver.
 */
package com.norletia.tnsgadai;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.norletia.tnsgadai.acts.HomeActivity;
import com.norletia.tnsgadai.acts.NotifHist;
import com.norletia.tnsgadai.acts.PesanDetilAct;
import com.norletia.tnsgadai.acts.goldie.GadaiDetailAct;
import com.norletia.tnsgadai.acts.ppob.PpobDetailAct;
import com.norletia.tnsgadai.helpers.SQLiteHandler;
import com.norletia.tnsgadai.others.DataNews;
import com.norletia.tnsgadai.others.NotifMsg;
import com.norletia.tnsgadai.others.PrefManager;
import com.norletia.tnsgadai.others.Util;
import com.norletia.tnsgadai.topup.TopupDetAct;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyService extends Service {
    /**
     * Static, so other code can check it through isRunning() without a reference to the service;
     * set true in onCreate and false in onDestroy.
     */
    private static boolean isRunning = false;
    /**
     * A Timer runs its tasks on its own background thread, so getNotif starts off the main thread.
     */
    private Timer mTimer = new Timer();
    private static final String TAG = MyService.class.getSimpleName();
    public static final String CHANNEL_ID = "channel_tns";

    private PrefManager prefManager;
    private SQLiteHandler dbHandler;
    /**
     * Shared notification id and PendingIntent request code. createNotif increments it before use,
     * so the first notification gets id 2 and ids keep growing for as long as the process lives.
     */
    private static int notifCount = 1;

    // for close action
    private static final String ACTION = "TNSNotifyServiceAction";
    /**
     * Name of the int extra read by MyServiceReceiver; only the value RQS_STOP_SERVICE (1)
     * triggers a stop.
     */
    private static final String STOP_SERVICE_BROADCAST_KEY = "StopTNSBroadcastKey";
    static final int RQS_STOP_SERVICE = 1;
    MyServiceReceiver myServiceReceiver;

    @Override
    public void onCreate() {
        // The receiver is created and registered here: the service is only bound (HomeActivity), so
        // onStartCommand never runs. It is unregistered in onDestroy.
        myServiceReceiver = new MyServiceReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION);
        // From Android 13 a receiver says whether other apps may reach it (required on target 34).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(myServiceReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(myServiceReceiver, intentFilter);
        super.onCreate();
        isRunning = true;
        // First poll after one minute, then every 60 000 ms. The task uses prefManager and
        // dbHandler, which are assigned just below, well before the first run.
        mTimer.scheduleAtFixedRate(new MyTask(), 1 * 60 * 1000L,
                1 * 60 * 1000L);

        prefManager = new PrefManager(getApplicationContext());
        dbHandler = new SQLiteHandler(getApplicationContext());
    }

    public static boolean isRunning() {
        return isRunning;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate a started service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding still creates the service and runs onCreate, but the client gets no binder to
        // call.
        return null;
    }

    private void createNotif(String msg, String tipe, String ref, String urlimg) {
        Intent inten;
        int subcase = -1;
        // Maps the server's tipe to a case number. Any other text, such as the "all" default from
        // getNotif, leaves -1, and the notification then opens HomeActivity.
        switch (tipe) {
            case "chatme" :
                subcase = 0;
                break;
            case "pulsa":
                subcase = 1;
                break;
            case "ppob" :
                subcase = 2;
                break;
            case "gadai" :
                subcase = 3;
                break;
            case "deposit" :
                subcase = 4;
                break;
            case "broadcast" :
                subcase = 5;
                break;

        }
        Notification notification;
        // A notification is built and posted only on Android 8.0 (API 26) and above, where
        // Notification.Builder takes the CHANNEL_ID channel; below that this method posts nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // With channelId
            switch (subcase) {
                // A chat notice opens PesanDetilAct with a DataNews whose only field set is the
                // ref id, passed as the "topik" extra.
                case 0:
                    inten = new Intent(this, PesanDetilAct.class);
                    DataNews psn = new DataNews();
                    psn.setId(ref);
                    inten.putExtra("topik", psn);
                    break;
                // Pulsa and ppob notices both open PpobDetailAct.
                case 1:
                case 2:
                    inten = new Intent(this, PpobDetailAct.class);
                    inten.putExtra("refid", ref);
                    break;
                case 3:
                    inten = new Intent(this, GadaiDetailAct.class);
                    inten.putExtra("refid", ref);
                    break;
                case 4:
                    inten = new Intent(this, TopupDetAct.class);
                    inten.putExtra("refid", ref);
                    break;
                case 5:
                    inten = new Intent(this, NotifHist.class);
                    inten.putExtra("refid", ref);
                    break;
                default:
                    inten = new Intent(this, HomeActivity.class);
                    break;
            }
            // The notification id is the request code, so each notification keeps its own
            // PendingIntent and extras.
            notifCount += 1;
            // Apps targeting Android 12 and above must state PendingIntent mutability, hence
            // FLAG_IMMUTABLE.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, notifCount, inten, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // BigTextStyle lets a long message expand, and setAutoCancel removes the notification
            // once it is tapped.
            notification = new Notification.Builder(this, CHANNEL_ID)
                    .setStyle(new Notification.BigTextStyle().bigText(msg))
                    .setAutoCancel(true)
                    .setContentText(msg)
                    .setSmallIcon(R.drawable.logo_tns_alpha)
                    .setContentIntent(pendingIntent).build();
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.notify(notifCount, notification);
        }
    }

    private void getNotif() {
        JSONObject prm = new JSONObject();
        try {
            // If this put fails, the request is still sent, just without lastdate.
            prm.put("lastdate",prefManager.getLastNotif());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Util.doPost("notif/getnotif", prm, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject ob = new JSONObject(response);
                    // A missing status defaults to "404", so only an explicit "00" leads to the
                    // data array being read.
                    String sts = ob.optString("status", "404");
                    if (sts.equalsIgnoreCase("00")) {
                        JSONArray arr = ob.getJSONArray("data");
                        for (int i = 0; i < arr.length(); i ++) {
                            JSONObject dt = arr.getJSONObject(i);
                            String msg = dt.optString("msg", "");
                            String tipe = dt.optString("tipe", "all");
                            String ref = dt.optString("refid", "");
                            String tgl = dt.optString("tanggal", "");
                            String img = dt.optString("urlimg");
                            // Each item with a tanggal overwrites the saved date, so the last one
                            // in array order wins: items dated A then B leave B, which the next
                            // poll sends as lastdate.
                            if (tgl.length() > 0) prefManager.setLastNotif(tgl);
                            // An item with an empty msg still updates the date, but produces
                            // neither a notification nor a stored row.
                            if (msg.length() > 0) {
                                createNotif(msg, tipe, ref, img);
                                try {
                                    NotifMsg notif = new NotifMsg();
                                    notif.setId(dt.optString("id"));
                                    notif.setTanggal(dt.optString("tanggal"));
                                    notif.setMsg(dt.optString("msg"));
                                    notif.setIsRead(0);
                                    notif.setTipe(dt.optString("tipe"));
                                    notif.setRefid(dt.optString("refid"));
                                    notif.setUrlimg(dt.optString("urlimg"));
                                    // The row is stored as unread. A failure while saving is
                                    // ignored, and the notification for it has already been
                                    // posted.
                                    dbHandler.addNotif(notif);
                                } catch (Exception e) {}
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A parse error ends the loop, so later items in the same response are
                    // skipped, while date updates from earlier items remain.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // Network errors are dropped, and the next tick retries with the same lastdate.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }, TAG);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mTimer != null) {
            // cancel stops future runs; a run that is already executing still finishes.
            mTimer.cancel();
        }
        // Pairs with the registration in onCreate.
        unregisterReceiver(myServiceReceiver);
        isRunning = false;

    }

    /**
     * Runs on the Timer thread once per period.
     */
    private class MyTask extends TimerTask {
        @Override
        public void run() {
            getNotif();
        }
    }

    public class MyServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0, which does nothing.
            int rqs = intent.getIntExtra(STOP_SERVICE_BROADCAST_KEY, 0);
            if (rqs == RQS_STOP_SERVICE) {
                stopSelf();
                NotificationManager nManager
                        = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // cancelAll removes every notification this app has posted, including those from
                // createNotif.
                nManager.cancelAll();
            }
        }
    }
}
