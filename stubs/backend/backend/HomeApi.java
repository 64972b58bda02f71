/*
 * Part of the backend stand-in (see Backend): the home and profile tabs — the level counts of the
 * members a member has brought in, the profile photo (stored here and served back over HTTP GET)
 * and the invitation of a phone number by text.
 */
package backend;

import org.json.JSONObject;

import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

class HomeApi {
    static final int LEVELS = 5;

    HomeApi(Backend b) {
        b.secured("member/countLevel", (req, u, arg) -> {
            JSONObject data = new JSONObject();
            Set<Member> level = new HashSet<>();
            level.add(u);
            for (int i = 1; i <= LEVELS; i++) {
                Set<Member> next = new HashSet<>();
                for (Member m : b.members.values()) if (level.contains(m.upline)) next.add(m);
                data.put("level" + i, next.size());
                level = next;
            }
            return Backend.ok("OK").put("data", data);
        });
        b.secured("member/setpicture", (req, u, arg) -> {
            byte[] image;
            try {
                image = Base64.getMimeDecoder().decode(req.optString("image"));
            } catch (IllegalArgumentException e) {
                image = new byte[0];
            }
            if (image.length == 0) return Backend.status("01", "Gambar tidak valid");
            if (u.foto.startsWith(b.baseUrl())) b.files.remove(u.foto.substring(b.baseUrl().length()));
            String path = "photos/member/" + u.agenid + "_" + b.nextId("") + ".jpg";
            b.files.put(path, image);
            u.foto = b.baseUrl() + path;
            return Backend.ok("Foto profil berhasil disimpan").put("foto", u.foto);
        });
        b.secured("member/undangan", (req, u, arg) -> {
            String nohp = req.optString("nohp");
            if (!nohp.matches("0\\d{9,12}")) return Backend.status("01", "Nomor HP tidak valid");
            if (b.member(nohp) != null) return Backend.status("02", "Nomor " + nohp + " sudah terdaftar");
            b.invites.putIfAbsent(nohp, u);
            b.sendText(nohp, "sms", "Anda diajak bergabung di TNS Gold oleh " + u.agenid
                    + ". Kode referral: " + u.reffcode);
            return Backend.ok("Undangan telah dikirim ke " + nohp);
        });
    }
}
