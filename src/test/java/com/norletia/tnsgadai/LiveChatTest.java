package com.norletia.tnsgadai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.norletia.tnsgadai.acts.ChatAct;
import com.norletia.tnsgadai.app.AppController;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import backend.Member;

/** Live chat with support (ChatAct): history, sending, and support's replies by the 5 s refresh. */
public class LiveChatTest extends AppTestBase {

    /** A logged-in member whose profile the app holds, as after login. */
    private static Member member(String phone) {
        Member m = loggedIn(phone, "123456");
        // reloadProfile finishes later, so the wait keeps tests from opening screens before the
        // profile is there.
        AppController.reloadProfile();
        waitFor(() -> AppController.getDataProfile() != null);
        return m;
    }

    /**
     * Depth-first search that returns the first match, the view itself included, and null when
     * nothing in the tree matches.
     */
    private static <T extends View> T find(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), cls);
            if (t != null) return t;
        }
        return null;
    }

    /**
     * Uses the first EditText and the first ImageButton found under chat_view, so a layout with
     * more of either would target the first one.
     */
    private static void send(ChatAct act, String text) {
        find(act.findViewById(R.id.chat_view), EditText.class).setText(text);
        find(act.findViewById(R.id.chat_view), ImageButton.class).performClick();
    }

    /**
     * Every stored message ends with '\n', in record order, so endsWith checks the newest one.
     */
    private static String stored(Member m) throws Exception {
        StringBuilder sb = new StringBuilder();
        JSONArray all = m.records("chat");
        for (int i = 0; i < all.length(); i++) sb.append(all.getJSONObject(i).getString("message")).append('\n');
        return sb.toString();
    }

    @Test
    public void helpOnAPawnIsSentAndSupportsReplyAppearsByTheRefresh() throws Exception {
        Member m = member("081290000021");
        backend.chat.supportReply(m, "Selamat datang di layanan CS");
        // GadaiDetailAct's "Bantuan" opens the chat with the pawn filled in
        ChatAct act = start(ChatAct.class, new Intent().putExtra("text", "GadaiID GD5 5.0gram 30 hari"));
        View screen = act.getWindow().getDecorView();
        // Two records: support's welcome and the "text" extra, which the screen sends by itself
        // when it opens.
        waitFor(() -> texts(screen).contains("Selamat datang di layanan CS") && m.records("chat").length() == 2);
        assertTrue(texts(screen).contains("CS TNS Gold\nSelamat datang di layanan CS"));
        assertTrue(texts(screen).contains("Anda\nGadaiID GD5 5.0gram 30 hari"));
        // Index 1 is the member's message, stored after support's reply. It carries the member's
        // agenid.
        assertEquals(m.agenid, m.records("chat").getJSONObject(1).getString("sender_userid"));

        // support writes before the next refresh, then the member sends
        backend.chat.supportReply(m, "Sebentar, saya cek dulu");
        // Support's reply exists before this send, so it must still show up after the member's own
        // message.
        send(act, "Kapan jatuh temponya?");
        assertTrue(texts(screen).contains("Anda\nKapan jatuh temponya?"));
        waitFor(() -> m.records("chat").length() == 4);
        assertTrue(stored(m).endsWith("Kapan jatuh temponya?\n"));
        waitFor(() -> texts(screen).contains("CS TNS Gold\nSebentar, saya cek dulu"));
        // The first and last index match only if the sent message appears once. The refresh must
        // not add a second copy of the row shown on sending.
        assertEquals(texts(screen).indexOf("Kapan jatuh"), texts(screen).lastIndexOf("Kapan jatuh"));

        backend.chat.supportReply(m, "Tanggal 20 Desember, Bapak");
        waitFor(() -> texts(screen).contains("CS TNS Gold\nTanggal 20 Desember, Bapak"));
        act.finish();
    }

    @Test
    public void aTurnedScreenSendsItsTextOnceAndLeavesNoRefreshBehind() throws Exception {
        Member m = member("081290000023");
        ActivityController<ChatAct> c = Robolectric.buildActivity(ChatAct.class, new Intent().putExtra("text", "Cek saldo emas saya")).setup();
        waitFor(() -> m.records("chat").length() == 1);
        // Counts the refresh timers before the turn. After recreate the count must come back to
        // this number, so the old screen's timer must be gone.
        long timers = timers();
        c.recreate();
        View screen = c.get().getWindow().getDecorView();
        waitFor(() -> texts(screen).contains("Anda\nCek saldo emas saya") && timers() == timers);
        backend.chat.supportReply(m, "Saldo anda 0 gram");
        waitFor(() -> texts(screen).contains("CS TNS Gold\nSaldo anda 0 gram"));
        // Two records: the "text" extra was sent once despite the recreate, and support's reply is
        // the other.
        assertEquals(2, m.records("chat").length());
        c.get().finish();
    }

    /** The refresh timers' threads running. */
    private static long timers() {
        // java.util.Timer names its thread "Timer-" plus a number by default.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void anyNonBlankTextIsSentByTheButtonOrEnter() throws Exception {
        Member m = member("081290000022");
        ChatAct act = start(ChatAct.class, null);
        View screen = act.getWindow().getDecorView();
        // A blank text sends nothing. "ok" goes by the button, and the trailing newline below
        // sends like Enter.
        send(act, "   ");
        send(act, "ok");
        find(act.findViewById(R.id.chat_view), EditText.class).setText("Halo CS\n");
        waitFor(() -> m.records("chat").length() == 2);
        assertTrue(stored(m).contains("ok\n") && stored(m).contains("Halo CS\n"));
        // With limit -1 the trailing empty piece is kept, so pieces minus one counts every
        // "Anda\n". Two means "ok" and "Halo CS" only.
        assertEquals(2, texts(screen).split("Anda\n", -1).length - 1);
        act.finish();
    }
}
