package com.norletia.tnsgadai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.norletia.tnsgadai.acts.HomeActivity;
import com.norletia.tnsgadai.acts.NotifHist;
import com.norletia.tnsgadai.acts.PesanDetilAct;
import com.norletia.tnsgadai.acts.goldie.GadaiDetailAct;
import com.norletia.tnsgadai.helpers.SQLiteHandler;
import com.norletia.tnsgadai.others.DataNews;
import com.norletia.tnsgadai.others.NotifMsg;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Method;
import java.time.Duration;

import backend.Member;

/** Notifications: MyService polls notif/getnotif, posts and stores them; NotifHist lists them. */
public class NotificationTest extends AppTestBase {

    /** One poll of the service, as its timer runs it every minute. */
    private static void poll(MyService s) throws Exception {
        // getNotif is private. Reflection runs one poll without waiting a minute for the timer.
        Method m = MyService.class.getDeclaredMethod("getNotif");
        m.setAccessible(true);
        m.invoke(s);
    }

    private static NotificationManager manager() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    /** What tapping the posted notification with this text opens. */
    private static Intent tap(String text) {
        for (Notification n : shadowOf(manager()).getAllNotifications()) {
            // String.valueOf turns a CharSequence into a String so equals can match, and it makes
            // a missing text "null" instead of throwing.
            if (text.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) {
                // getSavedIntent gives the Intent the PendingIntent would start.
                return shadowOf(n.contentIntent).getSavedIntent();
            }
        }
        throw new AssertionError("no notification " + text);
    }

    @Test
    public void newNotificationsArePostedStoredAndOpenTheirScreen() throws Exception {
        Member m = loggedIn("081290000001", "123456");
        backend.chat.notify(m, "gadai", "GD1", "Gadai GD1 jatuh tempo besok");
        backend.chat.notify(m, "gadai", "GD2", "Gadai GD2 jatuh tempo besok");
        String topik = backend.chat.openTopic(m, "Verifikasi", "KTP anda sudah terverifikasi");

        HomeActivity home = start(HomeActivity.class, null);
        // HomeActivity binds to MyService when it opens.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().contains(home));
        // Built separately so the test holds the instance it polls.
        ServiceController<MyService> svc = Robolectric.buildService(MyService.class).create();
        poll(svc.get());
        // Three: the two pawns and the topic.
        waitFor(() -> shadowOf(manager()).size() == 3);

        // each notification opens its own item, the older pawn too
        Intent gd1 = tap("Gadai GD1 jatuh tempo besok");
        assertEquals(GadaiDetailAct.class.getName(), gd1.getComponent().getClassName());
        assertEquals("GD1", gd1.getStringExtra("refid"));
        assertEquals("GD2", tap("Gadai GD2 jatuh tempo besok").getStringExtra("refid"));
        // A topic's notification reads "judul: message".
        Intent chat = tap("Verifikasi: KTP anda sudah terverifikasi");
        assertEquals(topik, ((DataNews) chat.getSerializableExtra("topik")).getId());
        PesanDetilAct thread = start(PesanDetilAct.class, chat);
        waitFor(() -> texts(thread.getWindow().getDecorView()).contains("KTP anda sudah terverifikasi"));
        assertTrue(texts(thread.getWindow().getDecorView()).contains("Pesan - Verifikasi"));

        // the next poll brings only what is new
        backend.chat.notify(m, "deposit", "DP7", "Deposit DP7 berhasil");
        poll(svc.get());
        waitFor(() -> shadowOf(manager()).size() == 4);
        // A poll with nothing new: the sleep and idle give any result time to post, and no fifth
        // notification may appear.
        poll(svc.get());
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, shadowOf(manager()).size());

        // the bell lists the inbox, newest first
        home.findViewById(R.id.imgNotif).performClick();
        String inbox = texts(next(home).getWindow().getDecorView());
        int dep = inbox.indexOf("Deposit DP7"), ver = inbox.indexOf("Verifikasi: KTP"),
                g2 = inbox.indexOf("Gadai GD2"), g1 = inbox.indexOf("Gadai GD1");
        // The inbox text goes in as the failure message, to show the order when the assertion
        // fails.
        assertTrue(inbox, dep >= 0 && dep < ver && ver < g2 && g2 < g1);
        svc.destroy();
    }

    @Test
    public void theStopBroadcastEndsThePollerAndClearsItsNotifications() throws Exception {
        Member m = loggedIn("081290000002", "123456");
        backend.chat.notify(m, "broadcast", "", "Promo emas akhir tahun");
        ServiceController<MyService> svc = Robolectric.buildService(MyService.class).create();
        poll(svc.get());
        waitFor(() -> shadowOf(manager()).size() == 1);
        assertEquals(NotifHist.class.getName(), tap("Promo emas akhir tahun").getComponent().getClassName());

        // Without StopTNSBroadcastKey the broadcast changes nothing: the one notification stays.
        Intent stop = new Intent("TNSNotifyServiceAction");
        RuntimeEnvironment.getApplication().sendBroadcast(stop);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(manager()).size());
        // With the key, the service stops itself and its notifications are cancelled.
        RuntimeEnvironment.getApplication().sendBroadcast(stop.putExtra("StopTNSBroadcastKey", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
        assertEquals(0, shadowOf(manager()).size());
        svc.destroy();
    }

    @Test
    public void theInboxLoadsTwentyAtATimeAndTheRestAtTheEnd() {
        SQLiteHandler db = new SQLiteHandler(RuntimeEnvironment.getApplication());
        for (int i = 1; i <= 25; i++) {
            NotifMsg n = new NotifMsg();
            n.setId(String.valueOf(i));
            // Seconds 11..35 make time order the same as id order, with 25 the newest.
            n.setTanggal("2026-12-01 10:00:" + (10 + i));
            n.setMsg("Pesan nomor " + i);
            db.addNotif(n);
        }
        NotifHist hist = start(NotifHist.class, null);
        RecyclerView list = hist.findViewById(R.id.recView);
        assertEquals(20, list.getAdapter().getItemCount());
        // The smooth scroll needs the looper clock to run, so 5 s are idled to reach row 19 and
        // load the last 5.
        list.smoothScrollToPosition(19);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(25, list.getAdapter().getItemCount());
        list.scrollToPosition(24);
        shadowOf(Looper.getMainLooper()).idle();
        // "Pesan nomor 1" is the oldest, at position 24. The "\n" keeps it from matching 10 to 19.
        assertTrue(texts(list).contains("Pesan nomor 1\n"));
    }
}
