/*
 * Part of the backend stand-in (see Backend): bills (inquiry, payment, cancel), pulsa/data and
 * e-money top-ups, and the purchase history with its receipts. Billers and operators are played
 * here: their products come from data.json "produk" and the bills from "tagihan" (by mapcode, then
 * customer number); a paid bill stays paid.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

class PpobApi {
    static final int PAGE = 10;
    static final int INQOK = 1, GAGAL = 2, BERHASIL = 4;
    private final Backend b;
    /** Bills paid so far: mapcode + ":" + customer number. */
    private final Set<String> paid = new HashSet<>();

    PpobApi(Backend b) {
        this.b = b;
        JSONObject d = b.data;
        b.secured("transaction/ppob_inq", (req, m, arg) -> {
            String mapcode = req.optString("mapcode"), nopel = req.optString("msisdn").trim();
            JSONObject grp = d.getJSONObject("tagihan").optJSONObject(mapcode);
            if (grp == null) return Backend.status("01", "Silahkan pilih produk yang tersedia");
            JSONObject bill = grp.getJSONObject("pelanggan").optJSONObject(nopel);
            if (bill == null) return Backend.status("14", "Nomor pelanggan " + nopel + " tidak ditemukan");
            if (paid.contains(mapcode + ":" + nopel)) return Backend.status("88", "Tagihan " + nopel + " sudah lunas");
            long jumlah = bill.getLong("jumlah"), admin = grp.getLong("admin");
            JSONObject trx = new JSONObject().put("trxid", b.nextId("TRX")).put("refid", b.nextId("INQ"))
                    .put("tanggal", Backend.now()).put("msisdn", nopel).put("jenis", "ppob")
                    .put("keterangan", "Bayar " + grp.getString("biller")).put("produk", grp.getString("biller"))
                    .put("nama", bill.getString("nama")).put("harga", jumlah).put("admin", admin)
                    .put("total", jumlah + admin).put("status", INQOK).put("reff", "").put("icon", grp.getString("icon"))
                    .put("mapcode", mapcode);
            m.records("purchase").put(trx);
            String msg = grp.getString("biller") + "\nID Pelanggan : " + nopel + "\nNama : " + bill.getString("nama")
                    + "\nPeriode : " + bill.getString("periode") + "\nTagihan : " + rp(jumlah)
                    + "\nAdmin : " + rp(admin) + "\nTotal Bayar : " + rp(jumlah + admin);
            return Backend.ok(msg).put("trxid", trx.getString("trxid")).put("refid", trx.getString("refid"))
                    .put("nama", bill.getString("nama")).put("total", jumlah + admin);
        });
        b.secured("transaction/ppob_pay", (req, m, arg) -> {
            JSONObject trx = find(m, req.optString("trxid"));
            if (trx == null || !trx.getString("refid").equals(req.optString("refid"))) {
                return Backend.status("01", "Transaksi tidak ditemukan");
            }
            if (!AccountApi.pinOk(m, req.optString("epin"))) return Backend.status("02", "PIN tidak sesuai");
            if (trx.getInt("status") != INQOK) return Backend.status("03", "Transaksi sudah diproses sebelumnya");
            String bill = trx.getString("mapcode") + ":" + trx.getString("msisdn");
            long total = trx.getLong("total");
            String refused = paid.contains(bill) ? "Tagihan " + trx.getString("msisdn") + " sudah dibayar"
                    : m.rupiah < total ? "Saldo tidak mencukupi" : null;
            if (refused != null) {
                trx.put("status", GAGAL);
                return Backend.status("05", refused).put("trxid", trx.getString("trxid"));
            }
            m.moveRupiah(-total, trx.getString("keterangan") + " " + trx.getString("msisdn"));
            paid.add(bill);
            trx.put("status", BERHASIL).put("reff", Backend.digits(16)).put("tanggal", Backend.now());
            return Backend.ok("Pembayaran " + trx.getString("produk") + " " + trx.getString("msisdn") + " an "
                    + trx.getString("nama") + " sebesar " + rp(total) + " berhasil.\nReff: " + trx.getString("reff"))
                    .put("trxid", trx.getString("trxid"));
        });
        b.secured("transaction/ppob_cancelpay", (req, m, arg) -> {
            JSONObject trx = find(m, req.optString("trxid"));
            if (trx == null || trx.getInt("status") != INQOK) return Backend.status("01", "Transaksi tidak dapat dibatalkan");
            trx.put("status", GAGAL);
            return Backend.ok("Transaksi dibatalkan");
        });
        b.secured("transaction/topup", (req, m, arg) -> {
            String nomor = req.optString("msisdn").trim();
            JSONObject p = product(d, req.optString("mapcode"));
            if (p == null || p.optInt("ada", 1) != 1) return Backend.status("01", "Produk tidak tersedia");
            if (!AccountApi.pinOk(m, req.optString("epin"))) return Backend.status("02", "Member PIN tidak sesuai");
            String opr = p.getString("opr");
            JSONObject prefix = d.getJSONObject("prefix");
            boolean seluler = false;
            for (java.util.Iterator<String> it = prefix.keys(); it.hasNext(); ) seluler |= opr.equals(prefix.getString(it.next()));
            if (seluler ? nomor.length() < 10 || !opr.equals(prefix.optString(nomor.substring(0, 4)))
                    : !nomor.matches("\\d{16}")) {
                return Backend.status("01", "Nomor " + nomor + " tidak sesuai untuk " + p.getString("keterangan"));
            }
            long harga = Long.parseLong(p.getString("harga"));
            if (m.rupiah < harga) return Backend.status("51", "Saldo tidak mencukupi");
            m.moveRupiah(-harga, "Beli " + p.getString("keterangan") + " " + nomor);
            JSONObject trx = new JSONObject().put("trxid", b.nextId("TRX")).put("refid", "").put("tanggal", Backend.now())
                    .put("msisdn", nomor).put("jenis", seluler ? "pulsa" : "emoney")
                    .put("keterangan", "Beli " + p.getString("keterangan")).put("produk", p.getString("keterangan"))
                    .put("nama", "").put("harga", harga).put("admin", 0).put("total", harga).put("status", BERHASIL)
                    .put("reff", Backend.digits(16)).put("icon", p.getString("icon")).put("mapcode", p.getString("mapcode"));
            m.records("purchase").put(trx);
            return Backend.ok("Pembelian " + p.getString("keterangan") + " ke " + nomor + " berhasil")
                    .put("trxid", trx.getString("trxid"));
        });
        b.secured("history/trxbyid", (req, m, arg) -> {
            JSONObject trx = find(m, req.optString("idtrx"));
            if (trx == null) return Backend.status("01", "Transaksi tidak ditemukan");
            return Backend.ok("OK").put("url", b.baseUrl() + "img/").put("data", new JSONArray().put(row(trx)));
        });
        b.secured("history/getpurchase", (req, m, arg) -> {
            JSONArray all = m.records("purchase"), rows = new JSONArray();
            int page = Math.max(1, req.optInt("page", 1));
            for (int i = all.length() - 1 - (page - 1) * PAGE; i >= 0 && rows.length() < PAGE; i--) {
                rows.put(row(all.getJSONObject(i)));
            }
            return Backend.ok("OK").put("url", b.baseUrl() + "img/").put("data", rows)
                    .put("next", all.length() > page * PAGE);
        });
    }

    /** The member's purchase with this id, or null. */
    static JSONObject find(Member m, String trxid) throws Exception {
        JSONArray all = m.records("purchase");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("trxid").equals(trxid)) return all.getJSONObject(i);
        }
        return null;
    }

    /** The operator's product (a "produk" row with an "opr") with this mapcode, or null. */
    static JSONObject product(JSONObject d, String mapcode) throws Exception {
        JSONObject produk = d.getJSONObject("produk");
        for (java.util.Iterator<String> it = produk.keys(); it.hasNext(); ) {
            JSONArray rows = produk.optJSONArray(it.next());
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject p = rows.getJSONObject(i);
                if (p.has("opr") && p.optString("mapcode").equals(mapcode)) return p;
            }
        }
        return null;
    }

    /** A purchase as the lists and the receipt read it, by position. */
    static JSONArray row(JSONObject t) throws Exception {
        return new JSONArray().put(t.getString("trxid")).put(t.getString("tanggal")).put(t.getString("msisdn"))
                .put(t.getString("keterangan")).put(t.getString("jenis")).put(String.valueOf(t.getLong("total")))
                .put(t.getLong("harga")).put(t.getLong("admin")).put(t.getInt("status")).put(t.getString("reff"))
                .put(t.getString("icon")).put(t.getString("produk")).put(t.getString("nama")).put("");
    }

    static String rp(long n) {
        DecimalFormatSymbols s = DecimalFormatSymbols.getInstance(Locale.US);
        s.setGroupingSeparator('.');
        return "Rp" + new DecimalFormat("#,##0", s).format(n);
    }
}
