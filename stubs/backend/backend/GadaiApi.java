/*
 * Part of the backend stand-in (see Backend): pawning gold (gadai). The settings ("gadai" in
 * data.json) and the buy-back price ("gold".beli) value the gold; a pawn holds the grams out of the
 * gold balance and pays the valuation less rent and admin fee into the rupiah balance; instalments
 * come from the rupiah balance, and once the loan (plus the fine when overdue) is paid the gold
 * comes back. Records are the member's records("gadai"), newest last.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class GadaiApi {
    static final int ACTIVE = 0, LUNAS = 4;
    private final Backend b;
    /** Quotes (pregadai) and payments (prepaygadai) waiting for their PIN: refid -> what was asked. */
    private final Map<String, JSONObject> pending = new HashMap<>();

    GadaiApi(Backend b) {
        this.b = b;
        b.secured("categories/get_setgadai", (req, m, arg) -> {
            JSONObject s = setting();
            if (!s.getString("durasi").equals(req.optString("durasi", s.getString("durasi")))) {
                return Backend.status("01", "Jangka waktu gadai tidak tersedia");
            }
            return Backend.ok("OK").put("data", s);
        });
        b.secured("notif/cntgadai", (req, m, arg) -> {
            int n = 0;
            JSONArray list = m.records("gadai");
            for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).getInt("status") == ACTIVE) n++;
            return Backend.ok("OK").put("count", n);
        });
        b.secured("gadai/pregadai", (req, m, arg) -> {
            JSONObject s = setting();
            if (!s.getString("id").equals(req.optString("setid"))) return Backend.status("01", "Setting gadai tidak dikenal");
            double perGram = perGram(s), gram;
            try {
                gram = "rupiah".equals(req.optString("convertby")) ? Long.parseLong(req.optString("nominal")) / perGram
                        : Double.parseDouble(req.optString("gram"));
            } catch (NumberFormatException e) {
                return Backend.status("02", "Jumlah gadai tidak valid");
            }
            gram = Math.round(gram * 10000) / 10000.0;
            if (gram < s.getDouble("min_gram")) return Backend.status("03", "Minimal gadai emas " + s.getDouble("min_gram") + " gram");
            if (gram > m.gold) return Backend.status("04", "Saldo emas anda tidak mencukupi (" + m.gold + " gram)");
            long nilai = Math.round(gram * perGram), cair = cair(s, gram * perGram);
            String refid = b.nextId("PG");
            pending.put(refid, new JSONObject().put("kind", "gadai").put("phone", m.phone).put("gram", gram));
            String screen = "Gadai emas " + gram + " gram selama " + s.getString("durasi") + " hari, jatuh tempo "
                    + expiry(new Date(), s).substring(0, 10) + ". Nilai taksiran " + rp(nilai) + ", dana diterima "
                    + rp(cair) + " masuk ke saldo rupiah anda.";
            return Backend.ok("OK").put("data", new JSONObject().put("refid", refid).put("screen", screen));
        });
        b.secured("gadai/dogadai", (req, m, arg) -> {
            JSONObject q = pending.get(req.optString("refid"));
            if (q == null || !"gadai".equals(q.getString("kind")) || !m.phone.equals(q.getString("phone"))
                    || !setting().getString("id").equals(req.optString("setid"))) {
                return Backend.status("01", "Transaksi gadai tidak dikenal");
            }
            if (!AccountApi.pinOk(m, req.optString("epin"))) return Backend.status("05", "PIN transaksi salah");
            double gram = q.getDouble("gram");
            if (Math.abs(req.optDouble("gram", 0) - gram) > 0.00005) return Backend.status("02", "Jumlah gram tidak sesuai");
            if (gram > m.gold) return Backend.status("04", "Saldo emas anda tidak mencukupi (" + m.gold + " gram)");
            pending.remove(req.optString("refid"));
            JSONObject s = setting();
            double perGram = perGram(s);
            long nilai = Math.round(gram * perGram), cair = cair(s, gram * perGram);
            Date now = new Date();
            String id = b.nextId("GD");
            m.records("gadai").put(new JSONObject().put("id", id).put("tanggal", Backend.now()).put("gram", gram)
                    .put("nominal", nilai).put("bayar", 0L).put("expiry", expiry(now, s)).put("status", ACTIVE)
                    .put("durasi", s.getString("durasi")).put("taksir", perGram).put("denda", s.getDouble("denda")));
            m.moveGold(-gram, nilai, "Gadai emas " + id);
            m.moveRupiah(cair, "Pencairan gadai " + id);
            return Backend.ok("Gadai emas " + gram + " gram berhasil (ID " + id + ").<br>Dana " + rp(cair)
                    + " telah masuk ke saldo rupiah anda.<br>Jatuh tempo " + expiry(now, s).substring(0, 10)
                    + ", tagihan " + rp(nilai) + ".")
                    .put("gram", String.valueOf(m.gold)).put("balance", String.valueOf(m.rupiah));
        });
        b.secured("gadai/getlists", (req, m, arg) -> {
            JSONArray list = m.records("gadai"), data = new JSONArray();
            for (int i = list.length() - 1; i >= 0; i--) {
                JSONObject g = list.getJSONObject(i);
                data.put(new JSONArray().put(g.getString("id")).put(g.getString("tanggal")).put(g.getDouble("gram"))
                        .put(g.getLong("nominal")).put(g.getLong("bayar")).put(denda(g)).put(g.getString("expiry"))
                        .put(g.getInt("status")));
            }
            return Backend.ok("OK").put("data", data);
        });
        b.secured("gadai/gadaibyid", (req, m, arg) -> {
            JSONObject g = find(m, req.optString("idgadai"));
            if (g == null) return Backend.status("01", "Data gadai tidak ditemukan");
            return Backend.ok("OK").put("data", new JSONObject().put("gadai_amount", g.getLong("nominal"))
                    .put("gadai_bayar", g.getLong("bayar")).put("denda_amount", denda(g))
                    .put("expiry_at", g.getString("expiry")).put("gram_gadai", g.getDouble("gram"))
                    .put("durasi", g.getString("durasi")).put("harga_taksir_pergram", g.getDouble("taksir"))
                    .put("status", g.getInt("status")));
        });
        b.secured("gadai/prepaygadai", (req, m, arg) -> {
            JSONObject g = find(m, req.optString("idgadai"));
            if (g == null) return Backend.status("01", "Data gadai tidak ditemukan");
            if (g.getInt("status") != ACTIVE) return Backend.status("02", "Gadai sudah lunas");
            long jml;
            try {
                jml = Math.round(Double.parseDouble(req.optString("jmlbayar")));
            } catch (NumberFormatException e) {
                jml = 0;
            }
            if (jml <= 0) return Backend.status("03", "Jumlah bayar tidak valid");
            if (jml > sisa(g)) return Backend.status("04", "Jumlah bayar melebihi sisa tagihan " + rp(sisa(g)));
            String refid = b.nextId("PB");
            pending.put(refid, new JSONObject().put("kind", "bayar").put("phone", m.phone).put("id", g.getString("id"))
                    .put("jml", jml));
            return Backend.ok("Bayar gadai " + g.getString("id") + " sejumlah " + rp(jml))
                    .put("data", new JSONObject().put("refid", refid));
        });
        b.secured("gadai/paygadai", (req, m, arg) -> {
            JSONObject p = pending.get(req.optString("refid"));
            if (p == null || !"bayar".equals(p.getString("kind")) || !m.phone.equals(p.getString("phone"))
                    || !p.getString("id").equals(req.optString("idgadai"))) {
                return Backend.status("01", "Transaksi bayar gadai tidak dikenal");
            }
            if (!AccountApi.pinOk(m, req.optString("epin"))) return Backend.status("05", "PIN transaksi salah");
            JSONObject g = find(m, p.getString("id"));
            long jml = p.getLong("jml");
            if (g.getInt("status") != ACTIVE || jml > sisa(g)) return Backend.status("04", "Sisa tagihan gadai telah berubah");
            if (jml > m.rupiah) return Backend.status("03", "Saldo rupiah anda tidak mencukupi");
            pending.remove(req.optString("refid"));
            m.moveRupiah(-jml, "Bayar gadai " + g.getString("id"));
            g.put("bayar", g.getLong("bayar") + jml);
            if (sisa(g) > 0) {
                return Backend.ok("Pembayaran gadai " + rp(jml) + " berhasil. Sisa tagihan " + rp(sisa(g)) + ".");
            }
            g.put("status", LUNAS);
            m.moveGold(g.getDouble("gram"), g.getLong("nominal"), "Gadai lunas " + g.getString("id"));
            return Backend.ok("Pembayaran gadai " + rp(jml) + " berhasil. Gadai lunas, emas " + g.getDouble("gram")
                    + " gram kembali ke saldo emas anda.");
        });
    }

    private JSONObject setting() throws JSONException {
        return b.data.getJSONObject("gadai");
    }

    /** What one gram is lent at: the buy-back price times the taksiran. */
    private double perGram(JSONObject s) throws JSONException {
        return b.data.getJSONObject("gold").getDouble("beli") * Double.parseDouble(s.getString("taksiran"));
    }

    /** The valuation less rent and admin fee, rounded once as the app's quote shows it. */
    private static long cair(JSONObject s, double taksiran) throws JSONException {
        double sewa = Double.parseDouble(s.getString("sewa_modal")) * taksiran;
        double admin = Double.parseDouble(s.getString("admin")) * taksiran;
        return (long) Math.rint(taksiran - sewa - admin);
    }

    private static String expiry(Date from, JSONObject s) throws JSONException {
        Calendar c = Calendar.getInstance();
        c.setTime(from);
        c.add(Calendar.DAY_OF_MONTH, Integer.parseInt(s.getString("durasi")));
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(c.getTime());
    }

    private static boolean overdue(JSONObject g) throws JSONException {
        return Backend.now().compareTo(g.getString("expiry")) >= 0;
    }

    /** The fine owed: its rate times the loan, once an active pawn is past its due date. */
    private static long denda(JSONObject g) throws JSONException {
        return g.getInt("status") == ACTIVE && overdue(g) ? Math.round(g.getLong("nominal") * g.getDouble("denda")) : 0;
    }

    private static long sisa(JSONObject g) throws JSONException {
        return g.getLong("nominal") + denda(g) - g.getLong("bayar");
    }

    private static JSONObject find(Member m, String id) throws JSONException {
        JSONArray list = m.records("gadai");
        for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).getString("id").equals(id)) return list.getJSONObject(i);
        return null;
    }

    static String rp(long amount) {
        DecimalFormatSymbols sy = new DecimalFormatSymbols(Locale.US);
        sy.setGroupingSeparator('.');
        return "Rp" + new DecimalFormat("#,##0", sy).format(amount);
    }
}
