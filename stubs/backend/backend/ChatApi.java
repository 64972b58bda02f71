/*
 * Part of the backend stand-in (see Backend): notifications, message threads (topics) and the live
 * chat with support. Support's side is played by the public methods here: notify raises a
 * notification for a member, openTopic/replyTopic write in a message thread, supportReply answers
 * in the live chat.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ChatApi {
    /** Who support is in the live chat and in the threads. */
    public static final String CS_ID = "1", CS_NAME = "CS TNS Gold", SYSTEM = "system";
    static final int TOPICS_PER_PAGE = 10, MESSAGES_PER_PAGE = 10, CHATS_PER_PAGE = 20;
    private final Backend b;

    ChatApi(Backend b) {
        this.b = b;
        // new notifications since the member's last one seen, oldest first
        b.secured("notif/getnotif", (req, u, arg) -> {
            String last = req.optString("lastdate");
            JSONArray out = new JSONArray();
            JSONArray all = u.records("notif");
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getString("tanggal").compareTo(last) > 0) out.put(all.getJSONObject(i));
            }
            return Backend.ok("OK").put("data", out);
        });
        // topics, latest activity first: [tgl, id, topik, count]
        b.secured("chat/list_chat", (req, u, arg) -> {
            JSONArray rows = new JSONArray();
            JSONArray topics = u.records("topik");
            for (int i = topics.length() - 1; i >= 0; i--) {
                JSONObject t = topics.getJSONObject(i);
                rows.put(new JSONArray().put(t.getString("tgl")).put(t.getString("id")).put(t.getString("judul"))
                        .put(t.getJSONArray("pesan").length()));
            }
            return Backend.ok("OK").put("data", page(rows, req.optInt("page", 1), TOPICS_PER_PAGE));
        });
        b.secured("chat/chatbyid", (req, u, arg) -> {
            JSONObject t = topic(u, req.optString("idmst"));
            if (t == null) return Backend.status("01", "Pesan tidak ditemukan");
            return Backend.ok("OK").put("data", new JSONObject().put("id", t.getString("id"))
                    .put("judul", t.getString("judul")).put("tgl", t.getString("tgl")));
        });
        // a thread's messages, newest first: [id, tgl, sender, receiver, pesan]
        b.secured("chat/detail_chat", (req, u, arg) -> {
            JSONObject t = topic(u, req.optString("mid"));
            if (t == null) return Backend.status("01", "Pesan tidak ditemukan");
            JSONArray msgs = t.getJSONArray("pesan"), rows = new JSONArray();
            for (int i = msgs.length() - 1; i >= 0; i--) rows.put(msgs.get(i));
            return Backend.ok("OK").put("data", page(rows, req.optInt("page", 1), MESSAGES_PER_PAGE));
        });
        b.secured("chat/replyChat", (req, u, arg) -> {
            JSONObject t = topic(u, req.optString("mid"));
            if (t == null) return Backend.status("01", "Pesan tidak ditemukan");
            if (req.optString("pesan").trim().isEmpty()) return Backend.status("02", "Pesan kosong");
            addMessage(u, t, u.agenid, SYSTEM, req.optString("pesan").trim());
            return Backend.ok("Pesan terkirim");
        });
        // the live chat: a member's message, then its history and what came after a chat id
        b.secured("chat/chating", (req, u, arg) -> {
            if (req.optString("pesan").trim().isEmpty()) return Backend.status("02", "Pesan kosong");
            String nama = u.datadiri.optString("nama_lengkap");
            int id = addChat(u, u.agenid, nama.isEmpty() ? u.agenid : nama, req.optString("pesan").trim());
            return Backend.ok("Pesan terkirim").put("chatid", id);
        });
        b.secured("chat/listchating", (req, u, arg) -> {
            // page 1 holds the latest messages, each page oldest first as the chat shows them
            JSONArray all = u.records("chat"), out = new JSONArray();
            int end = all.length() - (Math.max(req.optInt("page", 1), 1) - 1) * CHATS_PER_PAGE;
            for (int i = Math.max(end - CHATS_PER_PAGE, 0); i < end; i++) out.put(all.get(i));
            return Backend.ok("OK").put("data", out);
        });
        b.secured("chat/getbystartid", (req, u, arg) -> {
            JSONArray all = u.records("chat"), after = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getInt("chatid") > req.optInt("lastid")) after.put(all.get(i));
            }
            return Backend.ok("OK").put("data", page(after, req.optInt("page", 1), CHATS_PER_PAGE));
        });
    }

    // ---- support's side ----------------------------------------------------------------------

    /**
     * Raises a notification for a member, as the backend does when something of theirs happens.
     * tipe: chatme (refid = topic id), pulsa/ppob (transaction id), gadai (pawn id), deposit
     * (deposit id), broadcast, or anything else (opens the home screen).
     */
    public void notify(Member m, String tipe, String refid, String msg) {
        synchronized (b) {
            try {
                JSONArray all = m.records("notif");
                String tgl = Backend.now();
                // every notification of a member gets a later date than the one before, so the
                // app's "lastdate" cursor never skips one made in the same second
                if (all.length() > 0 && tgl.compareTo(all.getJSONObject(all.length() - 1).getString("tanggal")) <= 0) {
                    tgl = nextSecond(all.getJSONObject(all.length() - 1).getString("tanggal"));
                }
                all.put(new JSONObject().put("id", b.nextId("")).put("msg", msg).put("tipe", tipe)
                        .put("refid", refid).put("tanggal", tgl).put("urlimg", ""));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Support starts a message thread for a member; the member is notified. Gives its id. */
    public String openTopic(Member m, String judul, String pesan) {
        synchronized (b) {
            try {
                String id = b.nextId("");
                JSONObject t = new JSONObject().put("id", id).put("judul", judul).put("pesan", new JSONArray());
                addMessage(m, t, SYSTEM, m.agenid, pesan);
                notify(m, "chatme", id, judul + ": " + pesan);
                return id;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Support writes in a member's thread; the member is notified. */
    public void replyTopic(Member m, String topikId, String pesan) {
        synchronized (b) {
            try {
                JSONObject t = topic(m, topikId);
                addMessage(m, t, SYSTEM, m.agenid, pesan);
                notify(m, "chatme", topikId, t.getString("judul") + ": " + pesan);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Support answers in the member's live chat. Gives the chat id. */
    public int supportReply(Member m, String pesan) {
        synchronized (b) {
            try {
                return addChat(m, CS_ID, CS_NAME, pesan);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    // ---- state -------------------------------------------------------------------------------

    private static JSONObject topic(Member m, String id) throws JSONException {
        JSONArray topics = m.records("topik");
        for (int i = 0; i < topics.length(); i++) {
            if (topics.getJSONObject(i).getString("id").equals(id)) return topics.getJSONObject(i);
        }
        return null;
    }

    /** Adds a message to a thread and moves the thread to the end of the member's topics. */
    private void addMessage(Member m, JSONObject t, String sender, String receiver, String pesan) throws JSONException {
        String tgl = Backend.now();
        t.getJSONArray("pesan").put(new JSONArray().put(b.nextId("")).put(tgl).put(sender).put(receiver).put(pesan));
        t.put("tgl", tgl);
        JSONArray topics = m.records("topik");
        for (int i = 0; i < topics.length(); i++) if (topics.opt(i) == t) topics.remove(i);
        topics.put(t);
    }

    private int addChat(Member m, String userid, String name, String pesan) throws JSONException {
        int id = Integer.parseInt(b.nextId(""));
        m.records("chat").put(new JSONObject().put("chatid", id).put("sender_userid", userid)
                .put("sender_name", name).put("message", pesan)
                .put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US).format(new Date())));
        return id;
    }

    private static JSONArray page(JSONArray rows, int page, int size) {
        JSONArray out = new JSONArray();
        for (int i = (Math.max(page, 1) - 1) * size; i < rows.length() && out.length() < size; i++) out.put(rows.opt(i));
        return out;
    }

    private static String nextSecond(String tgl) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        try {
            return f.format(new Date(f.parse(tgl).getTime() + 1000));
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }
}
