/*
 * Part of the backend stand-in (see Backend): registration, forgotten password, the transaction
 * PIN (set, match, change, forgotten) and the password change.
 */
package backend;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

class AccountApi {
    static final int MIN_PASSWORD = 8;
    private final Backend b;
    /** Codes sent and waiting for their confirmation: id -> {phone, code, extra}. */
    private final Map<String, String[]> pending = new HashMap<>();

    AccountApi(Backend b) {
        this.b = b;
        b.open("auth/pre_daftar", (req, m, arg) -> {
            String nohp = req.optString("nohp");
            if (!nohp.matches("0\\d{9,12}")) return Backend.status("01", "Nomor HP tidak valid");
            if (b.member(nohp) != null) return Backend.status("02", "Nomor HP sudah terdaftar");
            String regid = Backend.token();
            pending.put(regid, new String[]{nohp, null, req.optString("tipe", "sms")});
            send(regid, "Kode verifikasi pendaftaran TNS Gold: ");
            return Backend.ok("Kode verifikasi telah dikirim").put("regid", regid);
        });
        b.open("auth/resend_otp", (req, m, arg) -> {
            if (!pending.containsKey(req.optString("regid"))) return Backend.status("01", "Registrasi tidak dikenal");
            send(req.optString("regid"), "Kode verifikasi pendaftaran TNS Gold: ");
            return Backend.ok("Kode verifikasi telah dikirim ulang");
        });
        b.open("auth/do_verify", (req, m, arg) -> {
            String[] p = pending.get(req.optString("regid"));
            if (p == null || !p[0].equals(req.optString("nohp"))) return Backend.status("01", "Registrasi tidak dikenal");
            if (!p[1].equals(req.optString("code").trim())) return Backend.status("05", "Kode verifikasi salah");
            pending.remove(req.optString("regid"));
            Member u = b.addMember(p[0], null, null);
            return Backend.ok("Verifikasi berhasil").put("data",
                    new JSONObject().put("username", u.username).put("agenid", u.agenid));
        });
        b.open("auth/step_pin", (req, m, arg) -> {
            Member u = byAgenid(req.optString("agenid"));
            if (u == null || u.pin != null) return Backend.status("01", "Registrasi tidak dikenal");
            String pass = req.optString("pin");
            if (pass.length() < MIN_PASSWORD) return Backend.status("02", "Password minimal 8 karakter");
            if (!pass.equals(req.optString("kpin"))) return Backend.status("03", "Konfirmasi password tidak sama");
            u.password = pass;
            u.datadiri.put("nama_lengkap", req.optString("nama", u.datadiri.optString("nama_lengkap")));
            u.email = req.optString("email", u.email);
            return Backend.ok("Password berhasil disimpan");
        });
        b.open("auth/step_pintrx", (req, m, arg) -> {
            Member u = byAgenid(req.optString("agenid"));
            if (u == null || u.password == null || u.pin != null) return Backend.status("01", "Registrasi tidak dikenal");
            String err = newPin(req.optString("pin"), req.optString("kpin"));
            if (err != null) return Backend.status("02", err);
            u.pin = req.optString("pin");
            return Backend.ok("Registrasi berhasil, selamat datang di TNS Gold").put("token", b.login(u));
        });
        b.open("auth/forgot_pass", (req, m, arg) -> {
            Member u = b.member(req.optString("nohp"));
            if (u == null || u.pin == null || !u.pin.equals(req.optString("pin"))) {
                return Backend.status("01", "Nomor HP atau PIN salah");
            }
            String xtoken = Backend.token();
            pending.put(xtoken, new String[]{u.phone, null, req.optString("tipe", "sms")});
            send(xtoken, "Kode OTP ganti password TNS Gold: ");
            return Backend.ok("Kode OTP telah dikirim").put("xtoken", xtoken);
        });
        b.open("auth/create_pass", (req, m, arg) -> {
            String[] p = pending.get(req.optString("xtoken"));
            if (p == null) return Backend.status("01", "Permintaan tidak dikenal");
            if (!p[1].equals(req.optString("mpin").trim())) return Backend.status("05", "Kode OTP salah");
            if (req.optString("newpass").length() < MIN_PASSWORD) return Backend.status("02", "Password minimal 8 karakter");
            pending.remove(req.optString("xtoken"));
            b.member(p[0]).password = req.optString("newpass");
            return Backend.ok("Password berhasil diganti, silahkan login");
        });
        b.secured("member/setpin_trx", (req, u, arg) -> {
            String err = newPin(req.optString("pin"), req.optString("kpin"));
            if (err != null) return Backend.status("02", err);
            String refid = Backend.token();
            pending.put(refid, new String[]{u.phone, null, req.optString("tipe", "sms"), req.optString("pin")});
            send(refid, "Kode OTP pembuatan PIN TNS Gold: ");
            return Backend.ok("Kode OTP telah dikirim").put("refid", refid);
        });
        b.secured("member/confirm_pintrx", (req, u, arg) -> {
            String[] p = pending.get(req.optString("refid"));
            if (p == null || !p[0].equals(u.phone)) return Backend.status("01", "Permintaan tidak dikenal");
            if (!p[1].equals(req.optString("otp"))) return Backend.status("05", "Kode OTP salah");
            pending.remove(req.optString("refid"));
            u.pin = p[3];
            return Backend.ok("PIN berhasil dibuat").put("data", new JSONObject()
                    .put("saldo_emas", String.valueOf(u.gold)).put("saldo_rupiah", String.valueOf(u.rupiah))
                    .put("stspin", u.pinStatus()).put("isaktif", "Y")
                    .put("txtshare", "Masukkan kode referral " + u.reffcode + " saat mendaftar di TNS Gold"));
        });
        b.secured("member/matchPIN", (req, u, arg) -> pinOk(u, req.optString("epin")) ? Backend.ok("PIN benar")
                : Backend.status("01", "PIN salah"));
        b.open("auth/remember_pin", (req, m, arg) -> {
            Member u = b.member(req.optString("username"));
            if (u == null || u.password == null || !u.password.equals(req.optString("password"))) {
                return Backend.status("01", "Nomor HP atau password salah");
            }
            u.pin = Backend.digits(6);
            b.sendText(u.phone, req.optString("tipe", "sms"), "PIN baru TNS Gold anda: " + u.pin);
            return Backend.ok(new JSONObject().put("pin", Member.sha1(u.pin)));
        });
        b.secured("member/renewpin", (req, u, arg) -> {
            if (!pinOk(u, req.optString("oldpass"))) return Backend.status("01", "PIN lama salah");
            String err = newPin(req.optString("newpass"), req.optString("newpass"));
            if (err != null) return Backend.status("02", err);
            u.pin = req.optString("newpass");
            return Backend.ok("PIN berhasil diganti");
        });
        b.secured("member/gantipass", (req, u, arg) -> {
            if (!req.optString("oldpass").equals(u.password)) return Backend.status("01", "Password lama salah");
            if (req.optString("newpass").length() < MIN_PASSWORD) return Backend.status("02", "Password minimal 8 karakter");
            if (!req.optString("newpass").equals(req.optString("kpass"))) return Backend.status("03", "Konfirmasi password tidak sama");
            u.password = req.optString("newpass");
            return Backend.ok("Password berhasil diganti");
        });
    }

    /** Whether the PIN is the member's: the transaction screens check it with this. */
    static boolean pinOk(Member u, String pin) {
        return u.pin != null && u.pin.equals(pin);
    }

    private static String newPin(String pin, String kpin) {
        if (!pin.matches("\\d{6}")) return "PIN harus 6 angka";
        if (!pin.equals(kpin)) return "Konfirmasi PIN tidak sama";
        return null;
    }

    private Member byAgenid(String agenid) {
        for (Member u : b.members.values()) if (u.agenid.equals(agenid)) return u;
        return null;
    }

    private void send(String id, String text) {
        String[] p = pending.get(id);
        p[1] = Backend.digits(6);
        b.sendText(p[0], p[2], text + p[1]);
    }
}
