/*
 * Part of the backend stand-in (see Backend): one member and all it holds, in memory.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class Member {
    public final String phone, agenid;
    public String password, pin, username, email = "", foto = "", reffcode;
    public long rupiah, cashback, poin;
    public double gold;
    /** The member who brought this one in (an invitation to its phone), or null. */
    public Member upline;
    /** datadiri, ktp, bank, npwp, alamat, korespondensi: as member/profile gives them. */
    public final JSONObject datadiri = new JSONObject(), ktp = new JSONObject(), bank = new JSONObject(),
            npwp = new JSONObject(), alamat = new JSONObject(), korespondensi = new JSONObject();
    /** What the member has done, by kind (mutasi_rp, mutasi_emas, ...), oldest first. */
    private final Map<String, JSONArray> records = new HashMap<>();

    Member(String phone, String agenid) throws JSONException {
        this.phone = phone;
        this.agenid = agenid;
        this.username = agenid;
        this.reffcode = "REF" + agenid;
        ktp.put("status", 0);
        bank.put("sts", 0);
        npwp.put("sts", 0);
        datadiri.put("agenid", agenid).put("nama_lengkap", "").put("jk", "L").put("tmp_lahir", "")
                .put("tgl_lahir", "").put("merital", "").put("agama", "").put("sts", "T");
    }

    public JSONArray records(String kind) {
        return records.computeIfAbsent(kind, k -> new JSONArray());
    }

    /** Moves the rupiah balance and books it in the rupiah history (mutasi_rp). */
    public void moveRupiah(long amount, String keterangan) throws JSONException {
        rupiah += amount;
        records("mutasi_rp").put(new JSONObject().put("id", records("mutasi_rp").length() + 1)
                .put("tanggal", Backend.now()).put("keterangan", keterangan)
                .put("amount", amount).put("saldo", rupiah));
    }

    /** Moves the gold balance (grams) and books it in the gold history (mutasi_emas). */
    public void moveGold(double gram, long rupiahValue, String keterangan) throws JSONException {
        gold = Math.round((gold + gram) * 10000) / 10000.0;
        records("mutasi_emas").put(new JSONObject().put("id", records("mutasi_emas").length() + 1)
                .put("tanggal", Backend.now()).put("keterangan", keterangan)
                .put("gram", gram).put("rupiah", rupiahValue).put("saldo", gold));
    }

    String pinStatus() {
        return pin == null ? "notset" : "ready";
    }

    static String sha1(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    JSONObject profile() throws JSONException {
        JSONObject d = new JSONObject()
                .put("saldo_rp", String.valueOf(rupiah))
                .put("saldo_emas", String.valueOf(gold))
                .put("saldo_cb", String.valueOf(cashback))
                .put("poin", String.valueOf(poin))
                .put("reffcode", reffcode)
                .put("foto", foto)
                .put("hp", phone)
                .put("stspin", pinStatus())
                .put("kasta", "Member")
                .put("isaktif", "Y")
                .put("datadiri", datadiri)
                .put("email", new JSONObject().put("email", email).put("sts", "T"))
                .put("ktp", ktp)
                .put("bank", bank)
                .put("npwp", npwp);
        if (pin != null) d.put("pin", sha1(pin));
        if (alamat.length() > 0) d.put("alamat", alamat);
        if (korespondensi.length() > 0) d.put("korespondensi", korespondensi);
        return d;
    }
}
