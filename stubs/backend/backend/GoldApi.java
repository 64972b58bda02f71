/*
 * Part of the backend stand-in (see Backend): buying and selling gold at the price of data.json
 * "gold" (harga = sell price per gram, beli = buy-back price per gram), the price chart from
 * "gold_history", and the member's gold history (mutasi_emas).
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

class GoldApi {
    static final int PAGE = 20;

    GoldApi(Backend b) {
        JSONObject price = b.data.optJSONObject("gold");
        b.secured("transaction/buygold", (req, m, arg) -> {
            if (!AccountApi.pinOk(m, req.optString("epin"))) return Backend.status("01", "PIN transaksi salah");
            long harga = price.getLong("harga");
            double gram;
            long rupiah;
            if (req.optString("convertby").equals("gram")) {
                gram = grams(req.optString("gram"));
                rupiah = Math.round(gram * harga);
            } else {
                rupiah = number(req.optString("nominal"));
                gram = round4((double) rupiah / harga);
            }
            if (rupiah <= 0 || gram <= 0) return Backend.status("02", "Nominal pembelian tidak valid");
            long cb = Math.min(Math.max(req.optLong("saldocb"), 0), Math.min(m.cashback, rupiah));
            if (rupiah - cb > m.rupiah) return Backend.status("03", "Saldo rupiah anda tidak mencukupi");
            String ket = "Beli emas " + gr(gram) + " gram @ " + rp(harga);
            if (cb > 0) RedeemApi.moveCashback(m, -cb, ket);
            if (rupiah - cb > 0) m.moveRupiah(-(rupiah - cb), ket);
            m.moveGold(gram, rupiah, ket);
            return Backend.ok("Pembelian emas " + gr(gram) + " gram senilai " + rp(rupiah) + " berhasil"
                    + (cb > 0 ? " (cashback " + rp(cb) + ")" : "") + ".<br>Saldo emas anda " + gr(m.gold) + " gram")
                    .put("gram", gr(m.gold)).put("balance", m.rupiah);
        });
        b.secured("transaction/sellgold", (req, m, arg) -> {
            if (!AccountApi.pinOk(m, req.optString("epin"))) return Backend.status("01", "PIN transaksi salah");
            long beli = price.getLong("beli");
            double gram;
            long rupiah;
            if (req.optString("convertby").equals("rupiah")) {
                rupiah = number(req.optString("nominal"));
                gram = round4((double) rupiah / beli);
            } else {
                gram = grams(req.optString("gram"));
                rupiah = Math.round(gram * beli);
            }
            if (rupiah <= 0 || gram <= 0) return Backend.status("02", "Jumlah penjualan tidak valid");
            if (gram > m.gold) return Backend.status("03", "Saldo emas anda tidak mencukupi");
            boolean transfer = req.optString("payto").equals("transfer");
            if (transfer && m.bank.optString("norek").isEmpty()) {
                return Backend.status("04", "Rekening bank anda belum terdaftar");
            }
            String ket = "Jual emas " + gr(gram) + " gram @ " + rp(beli);
            m.moveGold(-gram, rupiah, ket);
            String ke;
            if (transfer) {
                // the bank: the transfer out succeeds and is booked
                m.records("transfer_bank").put(new JSONObject().put("id", b.nextId("TRF")).put("tanggal", Backend.now())
                        .put("bank", m.bank.optString("bank")).put("norek", m.bank.optString("norek"))
                        .put("nama", m.bank.optString("nama")).put("amount", rupiah).put("keterangan", ket));
                ke = "rekening " + m.bank.optString("bank") + " " + m.bank.optString("norek");
            } else {
                m.moveRupiah(rupiah, ket);
                ke = "saldo rupiah";
            }
            return Backend.ok("Penjualan emas " + gr(gram) + " gram berhasil, " + rp(rupiah) + " masuk ke " + ke
                    + ". Saldo emas anda " + gr(m.gold) + " gram").put("gram", gr(m.gold)).put("balance", m.rupiah);
        });
        b.secured("member/get_chartemas", (req, m, arg) -> Backend.ok("OK").put("data", b.data.getJSONArray("gold_history")));
        b.secured("history/mutasi_emas", (req, m, arg) -> {
            JSONArray all = m.records("mutasi_emas");
            int page = Math.max(req.optInt("page", 1), 1);
            JSONArray rows = new JSONArray();
            // newest first: [id, -, tanggal, -, keterangan, out, in, saldo before, saldo after]
            for (int i = all.length() - 1 - (page - 1) * PAGE; i >= 0 && rows.length() < PAGE; i--) {
                JSONObject r = all.getJSONObject(i);
                double g = r.getDouble("gram");
                rows.put(new JSONArray().put(r.get("id")).put("").put(r.getString("tanggal")).put("")
                        .put(r.getString("keterangan")).put(g < 0 ? -g : 0).put(g > 0 ? g : 0)
                        .put(round4(r.getDouble("saldo") - g)).put(r.getDouble("saldo")));
            }
            return Backend.ok("OK").put("next", all.length() > page * PAGE).put("data", rows);
        });
    }

    static double round4(double g) {
        return Math.round(g * 10000) / 10000.0;
    }

    static double grams(String s) {
        try {
            return round4(Double.parseDouble(s.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static long number(String s) {
        try {
            return Long.parseLong(s.trim().replace(".", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String gr(double g) {
        return new DecimalFormat("0.####", DecimalFormatSymbols.getInstance(Locale.US)).format(g);
    }

    static String rp(long n) {
        return "Rp" + NumberFormat.getIntegerInstance(Locale.GERMANY).format(n);
    }
}
