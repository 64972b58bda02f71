/*
 * Part of the backend stand-in (see Backend): top-up deposits (banks, virtual accounts, transfer
 * tickets, their list and detail) and the rupiah balance history. The customer's bank is played
 * here too: payVa and transfer are what the bank reports of a payment, and they credit the balance.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DepositApi {
    static final int PAGE = 10;
    static final String DEPOSITS = "deposit";

    DepositApi(Backend b) {
        b.secured("deposit/banks", (req, m, arg) -> {
            JSONArray trf = new JSONArray();
            for (JSONObject bank : list(b, "transfer")) {
                trf.put(new JSONObject().put("bank", bank.getString("bank")).put("kodebank", bank.getString("kodebank"))
                        .put("icon", bank.getString("icon")).put("norek", bank.getString("norek"))
                        .put("pemilik", bank.getString("pemilik")));
            }
            JSONArray va = new JSONArray();
            for (JSONObject bank : list(b, "va")) {
                va.put(new JSONObject().put("bank", bank.getString("bank")).put("kodebank", bank.getString("kodebank"))
                        .put("icon", bank.getString("icon")).put("norek", vaNumber(bank, m))
                        .put("pemilik", bank.getString("pemilik")).put("admin_bank", bank.getInt("admin_bank")));
            }
            return Backend.ok("OK").put("url", b.baseUrl() + conf(b).getString("icon_path"))
                    .put("data", new JSONObject().put("Transfer Bank", trf).put("Transfer Virtual Account", va));
        });
        b.secured("deposit/det_banks", (req, m, arg) -> {
            JSONObject bank = find(b, "va", req.optString("kodebank"));
            if (bank == null) return Backend.status("01", "Bank tidak dikenal");
            int admin = bank.getInt("admin_bank");
            String nama = m.datadiri.optString("nama_lengkap");
            String cara = bank.getString("cara").replace("{va}", vaNumber(bank, m))
                    .replace("{min}", rupiah(conf(b).getLong("min_topup")))
                    .replace("{nama}", nama.isEmpty() ? m.phone : nama)
                    .replace("{admin}", admin > 0 ? ", dipotong biaya admin " + rupiah(admin) : "");
            return Backend.ok("OK").put("data", cara);
        });
        b.secured("deposit/topup_saldo", (req, m, arg) -> {
            JSONObject bank = find(b, "transfer", req.optString("kodebank"));
            if (bank == null) return Backend.status("01", "Bank tidak dikenal");
            String amount = req.optString("amount").trim();
            if (!amount.matches("\\d{1,12}")) return Backend.status("02", "Nominal tidak valid");
            long min = conf(b).getLong("min_topup");
            if (Long.parseLong(amount) < min) return Backend.status("03", "Nominal minimal " + rupiah(min));
            JSONObject dep = ticket(b, m, bank.getString("kodebank"), Long.parseLong(amount));
            return Backend.ok("Silahkan transfer " + rupiah(total(dep)) + " ke rekening " + bank.getString("bank")
                    + " " + bank.getString("norek") + " a/n " + bank.getString("pemilik"))
                    .put("id_deposit", dep.getString("id"));
        });
        b.secured("deposit/det_deposit", (req, m, arg) -> {
            JSONObject dep = deposit(m, req.optString("id_deposit"));
            if (dep == null) return Backend.status("01", "Deposit tidak ditemukan");
            return Backend.ok("OK").put("data", new JSONObject().put("bank", dep.getString("bank"))
                    .put("norek", dep.getString("norek")).put("owner", dep.getString("owner"))
                    .put("jumlah", dep.getLong("jumlah")).put("notiket", dep.getLong("notiket"))
                    .put("status", status(dep)));
        });
        b.secured("deposit/list_dep", (req, m, arg) -> {
            JSONArray all = m.records(DEPOSITS), rows = new JSONArray();
            int page = Math.max(1, req.optInt("page", 1));
            for (int i = all.length() - 1 - (page - 1) * PAGE; i >= 0 && rows.length() < PAGE; i--) {
                JSONObject dep = all.getJSONObject(i);
                rows.put(new JSONArray().put(dep.getString("id")).put(dep.getString("tanggal"))
                        .put(dep.getString("bank")).put(rupiah(total(dep))).put(status(dep)));
            }
            return Backend.ok("OK").put("next", all.length() > page * PAGE).put("data", rows);
        });
        b.secured("history/mutasi_rp", (req, m, arg) -> {
            JSONArray all = m.records("mutasi_rp"), rows = new JSONArray();
            int page = Math.max(1, req.optInt("page", 1));
            for (int i = all.length() - 1 - (page - 1) * PAGE; i >= 0 && rows.length() < PAGE; i--) {
                JSONObject r = all.getJSONObject(i);
                long amount = r.getLong("amount"), saldo = r.getLong("saldo");
                // id, agenid, date, D(ebit)/K(redit), description, debit, credit, balance before, balance
                rows.put(new JSONArray().put(r.get("id")).put(m.agenid).put(r.getString("tanggal"))
                        .put(amount < 0 ? "D" : "K").put(r.getString("keterangan"))
                        .put(amount < 0 ? -amount : 0).put(amount < 0 ? 0 : amount)
                        .put(saldo - amount).put(saldo));
            }
            return Backend.ok("OK").put("next", all.length() > page * PAGE).put("data", rows);
        });
    }

    // ---- the bank's side ------------------------------------------------------------------------

    /**
     * A payment of this amount into a virtual account, as its bank reports it: the member whose
     * account it is gets the amount less the bank's admin fee, booked as a paid deposit. Gives the
     * deposit id, or null when the bank refuses it (no such account, less than the minimum).
     */
    public static String payVa(Backend b, String va, long amount) throws JSONException {
        synchronized (b) {
            for (JSONObject bank : list(b, "va")) {
                for (Member m : b.members.values()) {
                    if (!vaNumber(bank, m).equals(va)) continue;
                    if (amount < conf(b).getLong("min_topup")) return null;
                    long admin = bank.getInt("admin_bank");
                    JSONObject dep = book(b, m, bank, vaNumber(bank, m), amount - admin, 0);
                    paid(b, m, dep, "Topup " + bank.getString("bank") + " " + va
                            + (admin > 0 ? " (admin " + rupiah(admin) + ")" : ""));
                    return dep.getString("id");
                }
            }
            return null;
        }
    }

    /**
     * A transfer of this sum into the company's account at this bank, as the bank reports it: the
     * waiting ticket of exactly this sum (amount plus its unique code) is paid and the sum credited.
     * Gives the deposit id, or null when no waiting ticket has this sum.
     */
    public static String transfer(Backend b, String kodebank, long sum) throws JSONException {
        synchronized (b) {
            for (Member m : b.members.values()) {
                JSONArray deps = m.records(DEPOSITS);
                for (int i = 0; i < deps.length(); i++) {
                    JSONObject dep = deps.getJSONObject(i);
                    if (dep.getString("kodebank").equalsIgnoreCase(kodebank) && status(dep) == 0 && total(dep) == sum) {
                        paid(b, m, dep, "Topup Transfer " + dep.getString("bank") + " #" + dep.getString("id"));
                        return dep.getString("id");
                    }
                }
            }
            return null;
        }
    }

    /**
     * A waiting transfer ticket of this member: the amount plus a unique code (1-999) that no other
     * waiting ticket at that bank has in its sum, so the transfer can be told apart.
     */
    public static JSONObject ticket(Backend b, Member m, String kodebank, long amount) throws JSONException {
        synchronized (b) {
            JSONObject bank = find(b, "transfer", kodebank);
            long code;
            do {
                code = 1 + Backend.RANDOM.nextInt(999);
            } while (waiting(b, bank.getString("kodebank"), amount + code));
            JSONObject dep = book(b, m, bank, bank.getString("norek"), amount, code);
            dep.put("expires", System.currentTimeMillis() + conf(b).getLong("expire_hours") * 3600000L);
            return dep;
        }
    }

    // ---- deposits ---------------------------------------------------------------------------------

    private static JSONObject book(Backend b, Member m, JSONObject bank, String norek, long jumlah, long notiket)
            throws JSONException {
        JSONObject dep = new JSONObject().put("id", b.nextId("DEP")).put("tanggal", Backend.now())
                .put("kodebank", bank.getString("kodebank")).put("bank", bank.getString("bank"))
                .put("norek", norek).put("owner", bank.getString("pemilik"))
                .put("jumlah", jumlah).put("notiket", notiket).put("status", 0);
        m.records(DEPOSITS).put(dep);
        return dep;
    }

    /** Marks the deposit paid, credits its sum and tells the member in a notification. */
    private static void paid(Backend b, Member m, JSONObject dep, String keterangan) throws JSONException {
        dep.put("status", 1);
        m.moveRupiah(total(dep), keterangan);
        m.records("notif").put(new JSONObject().put("id", b.nextId("NTF")).put("tipe", "deposit")
                .put("refid", dep.getString("id")).put("tanggal", Backend.now()).put("urlimg", "")
                .put("msg", "Top up " + rupiah(total(dep)) + " via " + dep.getString("bank")
                        + " berhasil, saldo anda " + rupiah(m.rupiah)));
    }

    private static boolean waiting(Backend b, String kodebank, long sum) throws JSONException {
        for (Member m : b.members.values()) {
            JSONArray deps = m.records(DEPOSITS);
            for (int i = 0; i < deps.length(); i++) {
                JSONObject dep = deps.getJSONObject(i);
                if (dep.getString("kodebank").equals(kodebank) && status(dep) == 0 && total(dep) == sum) return true;
            }
        }
        return false;
    }

    private static JSONObject deposit(Member m, String id) throws JSONException {
        JSONArray deps = m.records(DEPOSITS);
        for (int i = 0; i < deps.length(); i++) {
            if (deps.getJSONObject(i).getString("id").equals(id)) return deps.getJSONObject(i);
        }
        return null;
    }

    /** 0 waiting for payment, 1 paid, 2 expired (a waiting ticket past its time). */
    static int status(JSONObject dep) {
        if (dep.optInt("status") == 0 && dep.has("expires") && System.currentTimeMillis() > dep.optLong("expires")) return 2;
        return dep.optInt("status");
    }

    static long total(JSONObject dep) {
        return dep.optLong("jumlah") + dep.optLong("notiket");
    }

    // ---- banks ------------------------------------------------------------------------------------

    /** The member's virtual account at this bank: the bank's prefix and the phone number. */
    static String vaNumber(JSONObject bank, Member m) throws JSONException {
        return bank.getString("prefix") + m.phone.replaceFirst("^0", "");
    }

    private static JSONObject conf(Backend b) throws JSONException {
        return b.data.getJSONObject("deposit");
    }

    private static List<JSONObject> list(Backend b, String kind) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = conf(b).getJSONArray(kind);
        for (int i = 0; i < a.length(); i++) out.add(a.getJSONObject(i));
        return out;
    }

    private static JSONObject find(Backend b, String kind, String kodebank) throws JSONException {
        for (JSONObject bank : list(b, kind)) {
            if (bank.getString("kodebank").equalsIgnoreCase(kodebank)) return bank;
        }
        return null;
    }

    static String rupiah(long n) {
        DecimalFormatSymbols s = new DecimalFormatSymbols(Locale.US);
        s.setGroupingSeparator('.');
        s.setDecimalSeparator(',');
        return "Rp" + new DecimalFormat("#,##0", s).format(n);
    }
}
