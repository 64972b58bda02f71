/*
 * Part of the backend stand-in (see Backend): what several screens read from its fixed data —
 * gold price, banners, the category tree, products, banks, and provinces, cities and districts.
 */
package backend;

import org.json.JSONArray;
import org.json.JSONObject;

class CatalogApi {

    CatalogApi(Backend b) {
        JSONObject d = b.data;
        b.secured("member/get_emasrate", (req, m, arg) -> Backend.ok("OK").put("data", d.getJSONObject("gold")));
        b.secured("banner/get_banner", (req, m, arg) -> Backend.ok("OK").put("url", b.baseUrl() + "img/")
                .put("data", d.getJSONArray("banners")));
        b.secured("categories/getallcat/*", (req, m, arg) -> Backend.ok("OK").put("data", new JSONObject()
                .put("url", b.baseUrl() + "img/")
                .put("rows", where(d.getJSONArray("categories"), "pid", arg))));
        b.secured("categories/getProduk", (req, m, arg) -> {
            String kat = req.has("katid") ? req.getString("katid") : req.optString("kategori");
            JSONArray rows = d.getJSONObject("produk").optJSONArray(kat);
            if (rows == null) return Backend.status("01", "Produk tidak ditemukan");
            String prefix = req.optString("prefix");
            if (prefix.length() >= 4 && d.getJSONObject("prefix").has(prefix)) {
                rows = where(rows, "opr", d.getJSONObject("prefix").getString(prefix));
            }
            return Backend.ok("OK").put("data", new JSONObject().put("url", b.baseUrl() + "img").put("rows", rows));
        });
        b.secured("member/get_listbank", (req, m, arg) -> Backend.ok("OK").put("url", b.baseUrl() + "img/")
                .put("data", d.getJSONArray("banks")));
        b.secured("area/getProp", (req, m, arg) -> d.getJSONArray("provinces"));
        b.secured("area/getKabKota", (req, m, arg) -> where(d.getJSONArray("cities"), "province_id", req.optString("prop")));
        b.secured("area/getKecamatan", (req, m, arg) -> where(d.getJSONArray("districts"), "city_id", req.optString("kabkota")));
    }

    /** The rows whose field has this value. */
    static JSONArray where(JSONArray rows, String field, String value) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).optString(field).equals(value)) out.put(rows.getJSONObject(i));
        }
        return out;
    }
}
