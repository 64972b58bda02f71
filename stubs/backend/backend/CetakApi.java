/*
 * Part of the backend stand-in (see Backend): gold print orders (cetak emas) — the print terms,
 * the pickup offices (KCP), the couriers and their rates, the order itself and its history. The
 * print office is played here too: kirim() hands an order to its courier (or to the member at the
 * office), as the office would report it.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CetakApi {
    static final int PAGE = 10;
    /** The last rates quoted to each member: the order is charged what the member was shown. */
    private final Map<Member, JSONArray> quotes = new HashMap<>();

    CetakApi(Backend b) {
        JSONObject d = b.data;
        b.secured("categories/get_setcetak", (req, m, arg) -> Backend.ok("OK").put("data", d.getJSONObject("setcetak")));
        b.secured("area/getKCP", (req, m, arg) -> CatalogApi.where(d.getJSONArray("kcp"), "aktif", "1"));
        b.secured("area/getKurir", (req, m, arg) -> Backend.ok("OK").put("data", CatalogApi.where(d.getJSONArray("couriers"), "aktif", "1")));
        b.secured("area/getOngkir", (req, m, arg) -> {
            JSONArray out = new JSONArray();
            JSONArray kurir = CatalogApi.where(d.getJSONArray("couriers"), "id", req.optString("courier"));
            if (kurir.length() == 0) return out;
            JSONArray camat = CatalogApi.where(d.getJSONArray("districts"), "subdistrict_id", req.optString("destination"));
            String prov = camat.length() > 0 ? camat.getJSONObject(0).getString("province_id") : null;
            double weight = req.optDouble("weight", 0);
            long kg = Math.max(1, (long) Math.ceil(weight / 1000));
            long asuransi = Math.round(weight * d.getJSONObject("gold").getDouble("harga") * d.getJSONObject("ongkir").getDouble("asuransi"));
            JSONArray costs = new JSONArray(), quoted = new JSONArray();
            JSONArray layanan = CatalogApi.where(d.getJSONObject("ongkir").getJSONArray("layanan"), "courier", kurir.getJSONObject(0).getString("id"));
            for (int i = 0; i < layanan.length(); i++) {
                JSONObject l = layanan.getJSONObject(i);
                if (prov == null || !l.getJSONObject("tarif").has(prov)) continue;
                long value = l.getJSONObject("tarif").getLong(prov) * kg + asuransi;
                costs.put(new JSONObject().put("service", l.getString("service")).put("description", l.getString("description"))
                        .put("cost", new JSONArray().put(new JSONObject().put("value", value).put("etd", l.getString("etd"))
                                .put("note", "Termasuk asuransi " + rp(asuransi)))));
                quoted.put(new JSONObject().put("kurir", kurir.getJSONObject(0).getString("code"))
                        .put("service", l.getString("service")).put("weight", weight).put("value", value));
            }
            quotes.put(m, quoted);
            return out.put(new JSONObject().put("code", kurir.getJSONObject(0).getString("code"))
                    .put("name", kurir.getJSONObject(0).getString("nama")).put("costs", costs));
        });
        b.secured("transaction/cetakgold", (req, m, arg) -> {
            if (!AccountApi.pinOk(m, req.optString("epin"))) return Backend.status("01", "PIN transaksi salah");
            double gram = req.optDouble("gram", 0);
            JSONObject produk = null;
            JSONArray rows = d.getJSONObject("produk").getJSONArray("3");
            for (int i = 0; i < rows.length(); i++) {
                if (rows.getJSONObject(i).getDouble("qty") == gram) produk = rows.getJSONObject(i);
            }
            if (produk == null) return Backend.status("02", "Produk cetak tidak ditemukan");
            long fee = Long.parseLong(produk.getString("bea_cetak"));
            boolean ktr = req.optString("tipe").equals("ktr");
            String kurir = ktr ? "cod" : req.optString("kurir"), service = req.optString("service");
            long ongkir = -1;
            if (ktr) {
                if (CatalogApi.where(d.getJSONArray("kcp"), "nama_kcp", service).length() > 0) ongkir = 0;
            } else {
                JSONArray q = quotes.containsKey(m) ? quotes.get(m) : new JSONArray();
                for (int i = 0; i < q.length(); i++) {
                    JSONObject o = q.getJSONObject(i);
                    if (o.getString("kurir").equals(kurir) && o.getString("service").equals(service) && o.getDouble("weight") == gram) {
                        ongkir = o.getLong("value");
                    }
                }
            }
            if (ongkir < 0) return Backend.status("03", ktr ? "Kantor pengambilan tidak ditemukan" : "Layanan kurir tidak ditemukan, silahkan cek ongkos kirim kembali");
            if (m.gold < gram) return Backend.status("04", "Saldo emas anda tidak mencukupi");
            if (m.rupiah < fee + ongkir) {
                return Backend.status("05", "Saldo rupiah anda tidak mencukupi untuk biaya cetak dan ongkos kirim " + rp(fee + ongkir));
            }
            String nama = produk.getString("keterangan");
            m.moveGold(-gram, Math.round(gram * d.getJSONObject("gold").getDouble("harga")), "Cetak " + nama);
            m.moveRupiah(-(fee + ongkir), "Biaya cetak " + nama + (ktr ? "" : " dan ongkos kirim " + kurir.toUpperCase() + " " + service));
            m.records("cetak").put(new JSONObject().put("id", b.nextId("CTK")).put("tanggal", Backend.now())
                    .put("produk", nama).put("gram", gram).put("alamat", req.optString("alamat")).put("kurir", kurir)
                    .put("service", service).put("bea_layanan", fee).put("ongkir", ongkir).put("noresi", "").put("status", 0));
            return Backend.ok("Pesanan cetak <b>" + nama + "</b> diterima. " + (ktr ? "Emas dapat diambil di " + service
                    + " dalam 3-5 hari kerja." : "Emas akan dikirim via " + kurir.toUpperCase() + " " + service + "."))
                    .put("gram", String.valueOf(m.gold)).put("balance", String.valueOf(m.rupiah));
        });
        b.secured("history/get_cetakemas", (req, m, arg) -> {
            JSONArray all = m.records("cetak"), page = new JSONArray();
            int from = (Math.max(1, req.optInt("page", 1)) - 1) * PAGE;
            for (int i = all.length() - 1 - from; i >= 0 && page.length() < PAGE; i--) page.put(all.getJSONObject(i));
            return Backend.ok("OK").put("next", all.length() > from + PAGE).put("data", page);
        });
    }

    static String rp(long x) {
        return "Rp" + String.format(Locale.US, "%,d", x).replace(',', '.');
    }

    /**
     * The print office finishes the member's order (0 = the first one): a courier order is handed
     * to the courier and gets its tracking number, a pickup order is collected at the office.
     */
    public static String kirim(Backend b, Member m, int order) throws Exception {
        synchronized (b) {
            JSONObject o = m.records("cetak").getJSONObject(order);
            o.put("status", 1);
            if (!o.getString("kurir").equals("cod")) o.put("noresi", o.getString("kurir").toUpperCase() + Backend.digits(10));
            return o.getString("noresi");
        }
    }
}
