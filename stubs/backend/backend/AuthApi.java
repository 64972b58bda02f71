/*
 * Part of the backend stand-in (see Backend): phone check, login with OTP, session and profile.
 */
package backend;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

class AuthApi {
    private final Backend b;
    /** OTP sessions of auth/login: sesid -> {phone, otp, channel}. */
    private final Map<String, String[]> otps = new HashMap<>();

    AuthApi(Backend b) {
        this.b = b;
        b.open("auth/checknohp", (req, m, arg) -> {
            String nohp = req.optString("nohp");
            if (!nohp.matches("0\\d{9,12}")) return Backend.status("01", "Nomor HP tidak valid");
            return b.member(nohp) != null ? Backend.status("555", "Nomor sudah terdaftar")
                    : Backend.ok("Nomor belum terdaftar, lanjutkan registrasi");
        });
        b.open("auth/login", (req, m, arg) -> {
            Member u = b.member(req.optString("username"));
            if (u == null) return Backend.status("02", "Nomor HP belum terdaftar");
            if (u.password == null || !u.password.equals(req.optString("password"))) {
                return Backend.status("01", "Password salah");
            }
            String sesid = Backend.token();
            otps.put(sesid, new String[]{u.phone, null, req.optString("tipe", "sms")});
            sendOtp(sesid);
            return Backend.ok(new JSONObject().put("sesid", sesid));
        });
        b.open("auth/ulang_otp", (req, m, arg) -> {
            if (!otps.containsKey(req.optString("sesid"))) return Backend.status("01", "Sesi OTP tidak dikenal");
            sendOtp(req.optString("sesid"));
            return Backend.ok("Kode OTP telah dikirim ulang");
        });
        b.open("auth/confirm", (req, m, arg) -> {
            String[] o = otps.get(req.optString("sesid"));
            if (o == null) return Backend.status("01", "Sesi OTP tidak dikenal");
            if (!o[1].equals(req.optString("mpin").trim())) return Backend.status("05", "Kode OTP salah");
            otps.remove(req.optString("sesid"));
            Member u = b.member(o[0]);
            return Backend.ok("Login berhasil").put("data", u.profile()).put("token", b.login(u));
        });
        b.secured("auth/ceksession", (req, u, arg) -> {
            JSONObject msg = new JSONObject()
                    .put("saldo_emas", String.valueOf(u.gold))
                    .put("saldo_rupiah", String.valueOf(u.rupiah))
                    .put("stspin", u.pinStatus())
                    .put("isaktif", "Y")
                    .put("txtshare", "Masukkan kode referral " + u.reffcode + " saat mendaftar di TNS Gold");
            if (u.pin != null) msg.put("pin", Member.sha1(u.pin));
            return Backend.ok(msg);
        });
        b.secured("member/profile", (req, u, arg) -> Backend.ok("OK").put("data", u.profile()));
        b.secured("auth/logout", (req, u, arg) -> {
            b.sessions.values().removeIf(s -> s == u);
            return Backend.ok("Logout berhasil");
        });
    }

    private void sendOtp(String sesid) {
        String[] o = otps.get(sesid);
        o[1] = Backend.digits(6);
        b.sendText(o[0], o[2], "Kode OTP TNS Gold anda: " + o[1] + ". Jangan berikan kode ini kepada siapapun.");
    }
}
