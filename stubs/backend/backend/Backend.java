/*
 * Stand-in for the app's backend, which can't be had here: a small HTTP server on 127.0.0.1 (JDK
 * com.sun.net.httpserver) with its own state kept in memory. Each path the app posts to has a
 * handler (AuthApi and the other *Api files beside it) that answers from the request and the
 * state; fixed data (gold price, banks, areas, products ...) comes from data.json beside this
 * file. Outside parties are played here too: the SMS/WhatsApp gateway writes every message to
 * the log and keeps it (lastCode), banks and billers act through methods a test can call.
 * Run alone: java backend.Backend [port]
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class Backend {

    /** A handler: the request body and the member of the session (null where none is needed). */
    public interface Api {
        Object handle(JSONObject req, Member m, String arg) throws Exception;
    }

    static final SecureRandom RANDOM = new SecureRandom();
    static final String EXPIRED = "95";

    private final HttpServer server;
    private final Map<String, Api> open = new HashMap<>();
    private final Map<String, Api> secured = new HashMap<>();
    public final JSONObject data;
    public final Map<String, Member> members = new LinkedHashMap<>();
    final Map<String, Member> sessions = new HashMap<>();
    final List<String[]> gateway = new ArrayList<>();
    /** Phones invited (member/undangan) -> the member who invited them first. */
    final Map<String, Member> invites = new HashMap<>();
    /** Files served over HTTP GET (the profile photos), by path. */
    final Map<String, byte[]> files = new HashMap<>();
    private int seq = 1000;
    /** Notifications, messages and the live chat; its methods play support's side. */
    public final ChatApi chat;
    /** When set, the next POST is answered with this body as it is (a proxy's error page, say). */
    public volatile String raw;

    public Backend(int port) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/backend/data.json")), StandardCharsets.UTF_8));
        new AuthApi(this);
        new AccountApi(this);
        new ProfileApi(this);
        new CatalogApi(this);
        chat = new ChatApi(this);
        new GadaiApi(this);
        new RedeemApi(this);
        new DepositApi(this);
        new MoneyApi(this);
        new GoldApi(this);
        new HomeApi(this);
        new CetakApi(this);
        new PpobApi(this);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::serve);
        server.start();
    }

    public static void main(String[] args) throws Exception {
        Backend b = new Backend(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("backend stand-in on " + b.baseUrl());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** A path that anyone may call. */
    void open(String path, Api api) {
        open.put(path, api);
    }

    /** A path that needs the session token of the "x-token" header. */
    void secured(String path, Api api) {
        secured.put(path, api);
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        if ("GET".equals(ex.getRequestMethod())) {
            byte[] file;
            synchronized (this) {
                file = files.get(path);
            }
            if (file == null && path.startsWith("img/")) file = placeholder(path.substring(path.lastIndexOf('/') + 1));
            log("GET /" + path + " -> " + (file == null ? 404 : 200));
            ex.getResponseHeaders().set("Content-Type", "image/jpeg");
            ex.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
            try (OutputStream os = ex.getResponseBody()) {
                if (file != null) os.write(file);
            }
            return;
        }
        String reply;
        int code = 200;
        try {
            String body = read(ex.getRequestBody()).trim();
            JSONObject req = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            String arg = null;
            String key = path;
            if (!open.containsKey(key) && !secured.containsKey(key) && key.contains("/")) {
                arg = key.substring(key.lastIndexOf('/') + 1);
                key = key.substring(0, key.lastIndexOf('/')) + "/*";
            }
            Object out;
            synchronized (this) {
                if (raw != null) {
                    out = raw;
                    raw = null;
                } else if (open.containsKey(key)) {
                    out = open.get(key).handle(req, null, arg);
                } else if (secured.containsKey(key)) {
                    Member m = sessions.get(ex.getRequestHeaders().getFirst("x-token"));
                    out = m == null ? status(EXPIRED, "Sesi anda telah berakhir, silahkan login kembali")
                            : secured.get(key).handle(req, m, arg);
                } else {
                    code = 404;
                    out = status("404", "Not found: " + path);
                }
            }
            reply = out.toString();
        } catch (Exception e) {
            code = 500;
            reply = status("500", String.valueOf(e)).toString();
        }
        log("POST /" + path + " -> " + code + " " + (reply.length() > 300 ? reply.substring(0, 300) + "..." : reply));
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /**
     * A picture that the data names (banner, category tile, product, operator or bank logo), which
     * it holds no file for: a plain disc whose colour comes from the name. Null for any other name.
     */
    private byte[] placeholder(String name) throws IOException {
        if (name.isEmpty() || !data.toString().contains("\"" + name + "\"")) return null;
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((float) (name.hashCode() * 0.6180339887 % 1), 0.7f, 0.8f));
        g.fillOval(0, 0, 96, 96);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    static void log(String s) {
        System.out.println("[backend] " + s);
    }

    // ---- replies -----------------------------------------------------------------------------

    static JSONObject status(String sts, Object msg) {
        try {
            return new JSONObject().put("status", sts).put("msg", msg);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONObject ok(Object msg) {
        return status("00", msg);
    }

    // ---- the SMS / WhatsApp gateway --------------------------------------------------------------

    /** Sends a text to a phone through the gateway ("sms" or "wa"): it is logged and kept. */
    synchronized void sendText(String phone, String channel, String text) {
        gateway.add(new String[]{phone, channel, text});
        log("gateway " + channel + " to " + phone + ": " + text);
    }

    /** The digits of the last text the gateway sent to this phone (the OTP or new PIN in it). */
    public synchronized String lastCode(String phone) {
        for (int i = gateway.size() - 1; i >= 0; i--) {
            if (gateway.get(i)[0].equals(phone)) {
                return gateway.get(i)[2].replaceAll("\\D", "");
            }
        }
        return null;
    }

    /** How many texts the gateway has sent to this phone. */
    public synchronized int textsTo(String phone) {
        int n = 0;
        for (String[] t : gateway) if (t[0].equals(phone)) n++;
        return n;
    }

    static String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(RANDOM.nextInt(10));
        return sb.toString();
    }

    static String token() {
        return Long.toHexString(RANDOM.nextLong()) + Long.toHexString(RANDOM.nextLong());
    }

    synchronized String nextId(String prefix) {
        return prefix + (++seq);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    // ---- members -------------------------------------------------------------------------------

    /** Adds a member with a password and a PIN (null for none yet), as registration leaves one. */
    public synchronized Member addMember(String phone, String password, String pin) {
        Member m;
        try {
            m = new Member(phone, nextId("AG"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        m.password = password;
        m.pin = pin;
        m.upline = invites.get(phone);
        members.put(phone, m);
        return m;
    }

    public synchronized Member member(String phone) {
        return members.get(phone);
    }

    /** Opens a session for this member and gives its token. */
    public synchronized String login(Member m) {
        String t = token();
        sessions.put(t, m);
        return t;
    }

    /** Whether this member has a session open. */
    public synchronized boolean loggedIn(Member m) {
        return sessions.containsValue(m);
    }

    static JSONArray arr(JSONObject o, String key) {
        return o.optJSONArray(key) == null ? new JSONArray() : o.optJSONArray(key);
    }
}
