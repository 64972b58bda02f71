/*
 * Part of the backend stand-in (see Backend): points and cashback. Points are redeemed for gold
 * (an inquiry gives a quote with a refid, the redeem books it), cashback is redeemed into the
 * rupiah balance; both keep their own history (mutasi_poin, mutasi_cashback). The rate table,
 * the minimums and which gold price points buy at are data.json "redeem".
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RedeemApi {
    private final Backend b;
    /** Quotes of redeem/inqredeem waiting for redeem/doredeem: refid -> {phone, poin, rupiah, gram}. */
    private final Map<String, Object[]> quotes = new HashMap<>();

    RedeemApi(Backend b) {
        this.b = b;
        b.secured("redeem/inqredeem", (req, u, arg) -> {
            JSONObject cfg = b.data.getJSONObject("redeem");
            long poin = req.optLong("poin");
            if (poin < cfg.getLong("poin_min")) {
                return Backend.status("01", "Minimal penukaran " + number(cfg.getLong("poin_min")) + " poin");
            }
            if (poin > u.poin) return Backend.status("02", "Poin anda tidak mencukupi, poin anda " + number(u.poin));
            long rate = 0;
            JSONArray rates = cfg.getJSONArray("nilai_tukar");
            for (int i = 0; i < rates.length() && rate == 0; i++) {
                if (poin >= rates.getJSONObject(i).getLong("poin")) rate = rates.getJSONObject(i).getLong("rupiah");
            }
            long price = b.data.getJSONObject("gold").getLong(cfg.getString("harga_emas"));
            long rupiah = poin * rate;
            double gram = Math.floor(rupiah * 10000.0 / price) / 10000.0;
            String refid = b.nextId("RDM");
            quotes.put(refid, new Object[]{u.phone, poin, rupiah, gram});
            String screen = "Poin ditukar  : " + number(poin) + "<br>"
                    + "Nilai tukar   : Rp " + number(rate) + " / poin<br>"
                    + "Nilai rupiah  : Rp " + number(rupiah) + "<br>"
                    + "Harga emas    : Rp " + number(price) + " / gram<br>"
                    + "Emas diterima : " + gram(gram) + " gram<br>"
                    + "Sisa poin     : " + number(u.poin - poin);
            return Backend.ok("Inquiry berhasil").put("data", new JSONObject().put("refid", refid).put("screen", screen));
        });
        b.secured("redeem/doredeem", (req, u, arg) -> {
            if (!AccountApi.pinOk(u, req.optString("epin"))) return Backend.status("01", "PIN transaksi salah");
            Object[] q = quotes.get(req.optString("refid"));
            if (q == null || !q[0].equals(u.phone) || (long) q[1] != req.optLong("poin")) {
                return Backend.status("02", "Data penukaran tidak dikenal, silahkan ulangi penukaran");
            }
            long poin = (long) q[1];
            if (poin > u.poin) return Backend.status("03", "Poin anda tidak mencukupi, poin anda " + number(u.poin));
            quotes.remove(req.optString("refid"));
            movePoin(u, -poin, "Tukar poin ke emas " + gram((double) q[3]) + " gram");
            u.moveGold((double) q[3], (long) q[2], "Tukar " + number(poin) + " poin");
            return Backend.ok("Penukaran " + number(poin) + " poin berhasil. Saldo emas anda bertambah "
                    + gram((double) q[3]) + " gram, sisa poin " + number(u.poin) + ".");
        });
        b.secured("redeem/tukarCB", (req, u, arg) -> {
            if (!AccountApi.pinOk(u, req.optString("epin"))) return Backend.status("01", "PIN transaksi salah");
            String amt = req.optString("cashback");
            if (!amt.matches("\\d{1,15}")) return Backend.status("02", "Nominal cashback tidak valid");
            long min = b.data.getJSONObject("redeem").getLong("cashback_min");
            long cashback = Long.parseLong(amt);
            if (cashback < min) return Backend.status("03", "Minimum penukaran adalah " + number(min));
            if (cashback > u.cashback) return Backend.status("04", "Saldo cashback Anda tidak mencukupi");
            moveCashback(u, -cashback, "Tukar cashback ke saldo dompet");
            u.moveRupiah(cashback, "Tukar cashback");
            return Backend.ok("Penukaran cashback Rp " + number(cashback) + " ke saldo dompet berhasil");
        });
        b.secured("history/mutasi_poin", (req, u, arg) -> history(u, "mutasi_poin", req.optInt("page", 1)));
        b.secured("history/mutasi_cashback", (req, u, arg) -> history(u, "mutasi_cashback", req.optInt("page", 1)));
    }

    /** Moves the member's points and books it in the point history, as any earning or use does. */
    public static void movePoin(Member m, long amount, String keterangan) throws JSONException {
        m.poin += amount;
        book(m.records("mutasi_poin"), amount, m.poin, keterangan);
    }

    /** Moves the member's cashback and books it in the cashback history. */
    public static void moveCashback(Member m, long amount, String keterangan) throws JSONException {
        m.cashback += amount;
        book(m.records("mutasi_cashback"), amount, m.cashback, keterangan);
    }

    private static void book(JSONArray records, long amount, long saldo, String keterangan) throws JSONException {
        records.put(new JSONObject().put("id", records.length() + 1).put("tanggal", Backend.now())
                .put("keterangan", keterangan).put("amount", amount).put("saldo", saldo));
    }

    /** One page, newest first, of rows [id, agenid, tanggal, jenis, keterangan, debit, credit, saldo awal, saldo]. */
    private JSONObject history(Member u, String kind, int page) throws JSONException {
        int size = b.data.getJSONObject("redeem").getInt("per_halaman");
        JSONArray records = u.records(kind), rows = new JSONArray();
        int from = records.length() - 1 - (Math.max(page, 1) - 1) * size;
        for (int i = from; i >= 0 && i > from - size; i--) {
            JSONObject r = records.getJSONObject(i);
            long amount = r.getLong("amount");
            rows.put(new JSONArray().put(r.getString("id")).put(u.agenid).put(r.getString("tanggal"))
                    .put(amount < 0 ? "D" : "K").put(r.getString("keterangan"))
                    .put(amount < 0 ? -amount : 0).put(amount < 0 ? 0 : amount)
                    .put(r.getLong("saldo") - amount).put(r.getLong("saldo")));
        }
        return Backend.ok("OK").put("next", from - size >= 0).put("data", rows);
    }

    private static String number(long n) {
        return String.format(Locale.US, "%,d", n).replace(',', '.');
    }

    private static String gram(double g) {
        return String.format(Locale.US, "%.4f", g);
    }
}
