/*
 * Part of the backend stand-in (see Backend): sending money to bank accounts and transferring
 * balance between members. The receiving banks are played here: an account check finds the
 * holder's name in data.json "rekening", a transfer out succeeds and is booked at once.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

class MoneyApi {
    static final int PAGE = 10;
    private final Backend b;
    /** Account checks waiting for their transfer: reff -> {bank row, account row}. */
    private final Map<String, JSONObject[]> checks = new HashMap<>();
    /** Balance transfers waiting for the PIN: idkirim -> {sender, recipient, amount}. */
    private final Map<String, Object[]> pendingKirim = new HashMap<>();

    MoneyApi(Backend b) {
        this.b = b;
        b.secured("moneye/account_check", (req, m, arg) -> {
            JSONObject bank = find(b.data.getJSONArray("banks"), "id", req.optString("bank_id"));
            JSONObject rek = null;
            for (int i = 0; i < b.data.getJSONArray("rekening").length(); i++) {
                JSONObject r = b.data.getJSONArray("rekening").getJSONObject(i);
                if (r.getString("bank_id").equals(req.optString("bank_id"))
                        && r.getString("accno").equals(req.optString("bank_accno"))) rek = r;
            }
            if (bank == null || rek == null) return Backend.status("14", "Rekening tidak ditemukan");
            String reff = b.nextId("CHK");
            checks.put(reff, new JSONObject[]{bank, rek});
            return Backend.ok("Rekening ditemukan").put("nama", rek.getString("nama")).put("reff", reff)
                    .put("ticket", bank.getString("admin"));
        });
        b.secured("moneye/account_transfer", (req, m, arg) -> {
            JSONObject[] c = checks.get(req.optString("reff_id"));
            if (c == null) return Backend.status("01", "Rekening belum dicek");
            if (!AccountApi.pinOk(m, req.optString("epin"))) return Backend.status("02", "PIN salah");
            long amount = req.optLong("amount"), admin = c[0].getLong("admin");
            if (amount < 10000) return Backend.status("13", "Minimal kirim uang Rp10.000");
            if (m.rupiah < amount + admin) return Backend.status("51", "Saldo tidak mencukupi");
            checks.remove(req.optString("reff_id"));
            String id = b.nextId("TRF");
            m.moveRupiah(-(amount + admin), "Kirim uang ke " + c[0].getString("nama") + " " + c[1].getString("accno"));
            String screen = "<b>BUKTI KIRIM UANG</b><br/>Tanggal: " + Backend.now() + "<br/>Bank: " + c[0].getString("nama")
                    + "<br/>No. Rekening: " + c[1].getString("accno") + "<br/>Nama: " + c[1].getString("nama")
                    + "<br/>Nominal: Rp" + amount + "<br/>Biaya: Rp" + admin + "<br/>Berita: " + req.optString("note")
                    + "<br/>Reff: " + id;
            m.records("transfer").put(new JSONObject().put("id", id).put("agenid", m.agenid)
                    .put("recp_bank", c[0].getString("nama")).put("recp_accno", c[1].getString("accno"))
                    .put("recp_accnm", c[1].getString("nama")).put("amount", amount).put("admin", admin)
                    .put("note", req.optString("note")).put("status", 1).put("reff_bank", id)
                    .put("created_at", Backend.now()).put("updated_at", Backend.now()).put("screen", screen));
            return Backend.ok("Kirim uang berhasil").put("idtransfer", id);
        });
        b.secured("moneye/get_transferbyid", (req, m, arg) -> {
            JSONObject t = find(m.records("transfer"), "id", req.optString("idtransfer"));
            return t == null ? Backend.status("01", "Transaksi tidak ditemukan")
                    : Backend.ok("OK").put("data", new JSONArray().put(t));
        });
        b.secured("moneye/list_transfer", (req, m, arg) -> {
            JSONArray all = m.records("transfer"), rows = new JSONArray();
            int page = Math.max(1, req.optInt("page", 1));
            for (int i = all.length() - 1 - (page - 1) * PAGE; i >= 0 && rows.length() < PAGE; i--) rows.put(all.get(i));
            return new JSONObject().put("code", "00").put("next", all.length() > page * PAGE).put("data", rows);
        });
        b.secured("transaction/pre_transfer", (req, m, arg) -> {
            Member to = null;
            for (Member u : b.members.values()) {
                if (u.phone.equals(req.optString("penerima")) || u.agenid.equalsIgnoreCase(req.optString("penerima"))) to = u;
            }
            if (to == null) return Backend.status("01", "Penerima tidak ditemukan");
            if (to == m) return Backend.status("02", "Tidak dapat transfer ke akun sendiri");
            long amount = req.optLong("nominal");
            if (amount < 1000) return Backend.status("13", "Minimal transfer Rp1.000");
            if (m.rupiah < amount) return Backend.status("51", "Saldo tidak mencukupi");
            String id = b.nextId("KRM");
            pendingKirim.put(id, new Object[]{m, to, amount});
            return Backend.ok("Transfer saldo ke <b>" + to.datadiri.optString("nama_lengkap") + "</b> (" + to.agenid
                    + ")<br/>Nominal: Rp" + amount).put("idkirim", id);
        });
        b.secured("transaction/exec_transfer", (req, m, arg) -> {
            Object[] k = pendingKirim.get(req.optString("idkirim"));
            if (k == null || k[0] != m) return Backend.status("01", "Transfer tidak dikenal");
            if (!AccountApi.pinOk(m, req.optString("epin"))) return Backend.status("02", "PIN salah");
            long amount = (Long) k[2];
            if (m.rupiah < amount) return Backend.status("51", "Saldo tidak mencukupi");
            pendingKirim.remove(req.optString("idkirim"));
            Member to = (Member) k[1];
            m.moveRupiah(-amount, "Transfer saldo ke " + to.agenid);
            to.moveRupiah(amount, "Transfer saldo dari " + m.agenid);
            return Backend.ok("Transfer saldo <b>berhasil</b><br/>Penerima: " + to.agenid + "<br/>Nominal: Rp" + amount);
        });
        b.secured("transaction/cancel_transfer", (req, m, arg) -> pendingKirim.remove(req.optString("idkirim")) == null
                ? Backend.status("01", "Transfer tidak dikenal") : Backend.ok("Transfer dibatalkan"));
    }

    static JSONObject find(JSONArray rows, String field, String value) throws Exception {
        JSONArray r = CatalogApi.where(rows, field, value);
        return r.length() == 0 ? null : r.getJSONObject(0);
    }
}
