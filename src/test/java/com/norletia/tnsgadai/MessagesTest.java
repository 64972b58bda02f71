package com.norletia.tnsgadai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.norletia.tnsgadai.acts.PesanDetilAct;
import com.norletia.tnsgadai.app.AppConfig;
import com.norletia.tnsgadai.fragment.PesanFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import backend.Member;

/** Messages: PesanFragment lists the topics, PesanDetilAct shows a thread and sends replies. */
public class MessagesTest extends AppTestBase {

    /** A finger lifted on the row, as PesanFragment's touch listener reads a tap. */
    private static void tap(RecyclerView list, View row) {
        // Both events share one down time, and the up comes 50 ms later, which reads as a tap
        // rather than a drag.
        long t = SystemClock.uptimeMillis();
        // getX/getY are relative to the list, the same coordinates the list's dispatchTouchEvent
        // expects.
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static PesanDetilAct thread(String topikId) {
        return start(PesanDetilAct.class, new Intent().putExtra("topikId", topikId));
    }

    @Test
    public void topicsArePagedAThreadOpensAndAReplyIsShown() throws Exception {
        Member m = loggedIn("081290000011", "123456");
        // Twelve topics: the first page shows 10, and reaching position 9 loads the other 2.
        for (int i = 1; i <= 12; i++) backend.chat.openTopic(m, "Topik " + i, "Isi pesan " + i);
        // nothing in the app hosts PesanFragment: a bare activity holds it here
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment right away, so rvNews can be found on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new PesanFragment()).commitNow();
        RecyclerView list = host.findViewById(R.id.rvNews);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);
        // Newest first. The trailing "\n" keeps "Topik 1" from matching "Topik 10" to "Topik 12".
        assertTrue(texts(list).indexOf("Topik 12\n") < texts(list).indexOf("Topik 11\n"));
        list.scrollToPosition(9);
        waitFor(() -> list.getAdapter().getItemCount() == 12);

        list.scrollToPosition(11);
        waitFor(() -> texts(list).contains("Topik 1\n"));
        // After scrolling to 11 the last child is the oldest topic.
        View row = list.getChildAt(list.getChildCount() - 1);
        assertTrue(texts(row).contains("Topik 1\n"));
        tap(list, row);
        PesanDetilAct act = (PesanDetilAct) next(host);
        waitFor(() -> texts(act.getWindow().getDecorView()).contains("Isi pesan 1\n"));
        assertTrue(texts(act.getWindow().getDecorView()).contains("Pesan - Topik 1\n"));

        // with the network down the reply stays in the field, to be sent again
        EditText box = act.findViewById(R.id.psnText);
        box.setText("Terima kasih, sudah saya baca");
        String url = AppConfig.BASE_URL;
        // Nothing answers on port 1 here, so the send fails.
        AppConfig.BASE_URL = "http://127.0.0.1:1/";
        act.findViewById(R.id.psnSend).performClick();
        long t0 = System.currentTimeMillis();
        // A full second lets the failing request finish before the real URL is restored.
        waitFor(() -> System.currentTimeMillis() > t0 + 1000);
        AppConfig.BASE_URL = url;
        assertEquals("Terima kasih, sudah saya baca", box.getText().toString());
        act.findViewById(R.id.psnSend).performClick();
        RecyclerView thread = act.findViewById(R.id.rvPesan);
        waitFor(() -> texts(thread).contains("Terima kasih, sudah saya baca") && box.getText().length() == 0);
        // stored as the member's, and the thread is now the latest topic
        JSONObject t = m.records("topik").getJSONObject(11);
        JSONArray psn = t.getJSONArray("pesan");
        assertEquals("Topik 1", t.getString("judul"));
        // Each message is an array, and element 2 holds the sender's id.
        assertEquals(m.agenid, psn.getJSONArray(psn.length() - 1).getString(2));
    }

    @Test
    public void aLongThreadLoadsItsOlderMessagesAtTheEnd() {
        Member m = loggedIn("081290000012", "123456");
        String id = backend.chat.openTopic(m, "Gadai", "Pesan ke-1");
        // the member's own message, among support's
        PesanDetilAct first = thread(id);
        ((EditText) first.findViewById(R.id.psnText)).setText("Pesan ke-2");
        first.findViewById(R.id.psnSend).performClick();
        // Waits until the member's message is stored, so it stays second of the 14.
        waitFor(() -> m.records("topik").optJSONObject(0).optJSONArray("pesan").length() == 2);
        for (int i = 3; i <= 14; i++) backend.chat.replyTopic(m, id, "Pesan ke-" + i);
        PesanDetilAct act = thread(id);
        RecyclerView list = act.findViewById(R.id.rvPesan);
        // First page of 10, newest first. The 4 oldest arrive once position 9 is reached.
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        assertTrue(texts(list).contains("Pesan ke-14\n"));
        list.scrollToPosition(9);
        waitFor(() -> list.getAdapter().getItemCount() == 14);
        list.scrollToPosition(13);
        // The refresh indicator going off marks the older page as fully loaded.
        waitFor(() -> texts(list).contains("Pesan ke-1\n") && !((SwipeRefreshLayout) act.findViewById(R.id.swipePesan)).isRefreshing());
        // scrolled up and down again, the member's row keeps its own look, not support's white
        list.scrollToPosition(0);
        waitFor(() -> list.getLayoutManager().findViewByPosition(0) != null);
        // Newest first, positions 0..13 hold ke-14..ke-1, so position 12 is "Pesan ke-2".
        list.scrollBy(0, 10000);
        TextView own = list.getLayoutManager().findViewByPosition(12).findViewById(R.id.psnInfo);
        assertEquals("Pesan ke-2", own.getText().toString());
        // The rows here have been recycled by the scrolling. The member's row must keep its own
        // colour after rebinding.
        assertTrue(own.getCurrentTextColor() != Color.WHITE);
    }

    @Test
    public void aTooShortReplyStaysUnsentAndAnUnknownThreadStaysEmpty() throws Exception {
        Member m = loggedIn("081290000013", "123456");
        String id = backend.chat.openTopic(m, "Info", "Selamat datang");
        PesanDetilAct act = thread(id);
        waitFor(() -> texts(act.getWindow().getDecorView()).contains("Selamat datang"));
        EditText box = act.findViewById(R.id.psnText);
        // Two characters are too few to send. The text stays and nothing is stored.
        box.setText("ok");
        act.findViewById(R.id.psnSend).performClick();
        assertEquals("ok", box.getText().toString());
        assertEquals(1, m.records("topik").getJSONObject(0).getJSONArray("pesan").length());

        // the stand-in knows no such thread: the screen stays "Pesan", empty
        PesanDetilAct none = thread("999999");
        RecyclerView list = none.findViewById(R.id.rvPesan);
        waitFor(() -> !((SwipeRefreshLayout) none.findViewById(R.id.swipePesan)).isRefreshing());
        assertEquals(0, list.getAdapter().getItemCount());
        // With no thread, the title gets no " - topic" suffix.
        assertEquals("Pesan", texts(none.findViewById(R.id.toolbar)).trim());

        // a success that holds no messages: the thread stays empty too
        backend.replyOnce("chat/detail_chat", "{\"status\":\"00\",\"msg\":\"OK\"}");
        PesanDetilAct empty = thread(id);
        waitFor(() -> !((SwipeRefreshLayout) empty.findViewById(R.id.swipePesan)).isRefreshing());
        assertEquals(0, ((RecyclerView) empty.findViewById(R.id.rvPesan)).getAdapter().getItemCount());
    }
}
