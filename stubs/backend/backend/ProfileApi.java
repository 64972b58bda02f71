/*
 * Part of the backend stand-in (see Backend): account verification (KTP with a selfie, NPWP, bank
 * account) and personal data (datadiri, home and mailing address). A submission is kept on the
 * Member with status 1 (in review); the uploaded pictures are kept in its records("berkas").
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

class ProfileApi {
    private final Backend b;

    ProfileApi(Backend b) {
        this.b = b;
        b.secured("member/setktp", (req, u, arg) -> {
            if (u.ktp.optInt("status") != 0) return Backend.status("02", reviewed("KTP", u.ktp.optInt("status")));
            String nik = req.optString("nik"), nama = req.optString("nama").trim();
            if (!nik.matches("\\d{16}")) return Backend.status("01", "NIK harus 16 angka");
            if (nama.length() < 3) return Backend.status("01", "Nama sesuai KTP minimal 3 huruf");
            for (Member o : b.members.values()) {
                if (o != u && nik.equals(o.ktp.optString("id"))) return Backend.status("03", "NIK sudah terdaftar pada akun lain");
            }
            if (jpeg(req.optString("img_ktp")) == null) return Backend.status("04", "Foto KTP tidak terbaca");
            if (jpeg(req.optString("img_selfi")) == null) return Backend.status("04", "Foto diri dengan KTP tidak terbaca");
            keep(u, "ktp", req.optString("file_ktp"), req.optString("img_ktp"));
            keep(u, "selfi", req.optString("file_selfi"), req.optString("img_selfi"));
            u.ktp.put("id", nik).put("nama", nama).put("status", 1);
            return Backend.ok("Data KTP terkirim dan sedang diverifikasi");
        });
        b.secured("member/setnpwp", (req, u, arg) -> {
            if (u.npwp.optInt("sts") != 0) return Backend.status("02", reviewed("NPWP", u.npwp.optInt("sts")));
            String nomor = req.optString("npwp").trim();
            if (!nomor.replaceAll("[.\\- ]", "").matches("\\d{15,16}")) return Backend.status("01", "Nomor NPWP harus 15 atau 16 angka");
            if (jpeg(req.optString("image")) == null) return Backend.status("04", "Foto NPWP tidak terbaca");
            keep(u, "npwp", req.optString("namafile"), req.optString("image"));
            u.npwp.put("nomor", nomor).put("pic_npwp", req.optString("namafile")).put("sts", 1);
            return Backend.ok("Data NPWP terkirim dan sedang diverifikasi");
        });
        b.secured("member/setbank", (req, u, arg) -> {
            if (u.bank.optInt("sts") != 0) return Backend.status("02", reviewed("Rekening bank", u.bank.optInt("sts")));
            JSONObject bank = null;
            JSONArray banks = b.data.getJSONArray("banks");
            for (int i = 0; i < banks.length(); i++) {
                if (banks.getJSONObject(i).getString("nama").equalsIgnoreCase(req.optString("bank").trim())) bank = banks.getJSONObject(i);
            }
            if (bank == null) return Backend.status("01", "Bank tidak dikenal, pilih bank dari daftar");
            String owner = req.optString("owner").trim(), norek = req.optString("norek").trim();
            if (owner.length() < 3) return Backend.status("01", "Nama pemilik rekening minimal 3 huruf");
            if (!norek.matches("\\d{6,20}")) return Backend.status("01", "Nomor rekening harus 6 sampai 20 angka");
            u.bank.put("bank", bank.getString("nama")).put("nama", owner).put("norek", norek).put("sts", 1);
            return Backend.ok("Rekening " + bank.getString("nama") + " " + norek + " terkirim dan sedang diverifikasi");
        });
        b.secured("member/setprofile", (req, u, arg) -> {
            if ("Y".equalsIgnoreCase(u.datadiri.optString("sts"))) return Backend.status("02", "Data diri sudah ter-verifikasi");
            JSONObject pilihan = b.data.getJSONObject("datadiri");
            String nama = req.optString("nama").trim(), tmp = req.optString("tmplahir").trim(), tgl = req.optString("tgllahir").trim();
            if (nama.length() < 3) return Backend.status("01", "Nama lengkap minimal 3 huruf");
            if (!listed(pilihan, "jk", req.optString("jk"))) return Backend.status("01", "Pilih jenis kelamin");
            if (tmp.isEmpty()) return Backend.status("01", "Tempat lahir harus diisi");
            if (!pastDate(tgl)) return Backend.status("01", "Tanggal lahir tidak valid");
            if (!listed(pilihan, "merital", req.optString("marital"))) return Backend.status("01", "Pilih status pernikahan");
            if (!listed(pilihan, "agama", req.optString("agama"))) return Backend.status("01", "Pilih agama");
            u.datadiri.put("nama_lengkap", nama).put("jk", req.optString("jk")).put("tmp_lahir", tmp).put("tgl_lahir", tgl)
                    .put("merital", req.optString("marital")).put("agama", req.optString("agama"));
            return Backend.ok("Data diri berhasil disimpan");
        });
        b.secured("member/setalamat", (req, u, arg) -> {
            JSONObject home = address(req, "");
            if (home.has("error")) return Backend.status("01", "Alamat rumah: " + home.getString("error"));
            JSONObject mail = "Y".equals(req.optString("is_korespondensi")) ? new JSONObject(home.toString()) : address(req, "_kor");
            if (mail.has("error")) return Backend.status("01", "Alamat korespondensi: " + mail.getString("error"));
            for (Iterator<String> k = home.keys(); k.hasNext(); ) {
                String key = k.next();
                u.alamat.put(key, home.get(key));
                u.korespondensi.put(key, mail.get(key));
            }
            return Backend.ok("Data alamat berhasil disimpan");
        });
    }

    /** The refusal of a second submission while one is in review (1) or verified (2). */
    private static String reviewed(String what, int status) {
        return what + (status == 1 ? " anda sedang dalam proses verifikasi" : " anda sudah ter-verifikasi");
    }

    /** The bytes of a Base64 JPEG (line breaks allowed), or null if it is none. */
    static byte[] jpeg(String base64) {
        try {
            byte[] d = Base64.getMimeDecoder().decode(base64);
            return d.length > 4 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8 ? d : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static void keep(Member u, String jenis, String nama, String base64) throws Exception {
        u.records("berkas").put(new JSONObject().put("jenis", jenis).put("nama", nama).put("isi", base64)
                .put("tanggal", Backend.now()));
    }

    private static boolean listed(JSONObject pilihan, String key, String value) throws Exception {
        JSONArray a = pilihan.getJSONArray(key);
        for (int i = 0; i < a.length(); i++) if (a.getString(i).equals(value)) return true;
        return false;
    }

    private static boolean pastDate(String s) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        f.setLenient(false);
        try {
            return s.matches("\\d{4}-\\d{2}-\\d{2}") && f.parse(s).before(new Date());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * One address of setalamat (suffix "" for home, "_kor" for mailing) as member/profile gives it,
     * or {error}. The district is found by its id, or by its names when the screen sent no id; the
     * province and kab/kota texts must be those of that district.
     */
    private JSONObject address(JSONObject req, String sfx) throws Exception {
        String prop = req.optString("prop" + sfx).trim(), kab = req.optString("kabkota" + sfx).trim(),
                kec = req.optString("kecamatan" + sfx).trim(), id = req.optString("subdistrict_id" + sfx).trim();
        JSONArray districts = b.data.getJSONArray("districts");
        for (int i = 0; i < districts.length(); i++) {
            JSONObject d = districts.getJSONObject(i);
            JSONObject city = CatalogApi.where(b.data.getJSONArray("cities"), "city_id", d.getString("city_id")).getJSONObject(0);
            String label = ("kota".equalsIgnoreCase(city.getString("type")) ? "Kota " : "Kab. ") + city.getString("city_name");
            String province = CatalogApi.where(b.data.getJSONArray("provinces"), "province_id", d.getString("province_id"))
                    .getJSONObject(0).getString("province");
            boolean named = d.getString("subdistrict_name").equalsIgnoreCase(kec) && label.equalsIgnoreCase(kab)
                    && province.equalsIgnoreCase(prop);
            if (id.isEmpty() ? !named : !id.equals(d.getString("subdistrict_id"))) continue;
            if (!named) return new JSONObject().put("error", "propinsi, kab/kota dan kecamatan tidak sesuai");
            String kodepos = req.optString("kodepos" + sfx).trim(), alamat = req.optString("alamat" + sfx).trim();
            if (!kodepos.matches("\\d{5}")) return new JSONObject().put("error", "kode pos harus 5 angka");
            if (alamat.length() < 5) return new JSONObject().put("error", "isi alamat lengkap (jalan, nomor, RT/RW)");
            return new JSONObject().put("propinsi", province).put("kabkota", label).put("kecamatan", d.getString("subdistrict_name"))
                    .put("subdistrict_id", d.getString("subdistrict_id")).put("kodepos", kodepos).put("alamat", alamat);
        }
        return new JSONObject().put("error", kec.isEmpty() ? "pilih propinsi, kab/kota dan kecamatan" : "kecamatan tidak dikenal");
    }
}
