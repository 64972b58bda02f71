/*
 * Static helpers shared by the screens: a JSON POST through the app's Volley queue, dot-grouped
 * number and rupiah text, string padding and splitting, a view snapshot, a SHA-1 hex digest, and
 * date parsing and printing. The only shared state is SYMBOLS, which the static block sets up once
 * and formatNumber reads.
 */
package com.norletia.tnsgadai.others;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Html;
import android.text.Spanned;
import android.view.View;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.norletia.tnsgadai.app.AppConfig;
import com.norletia.tnsgadai.app.AppController;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import cn.pedant.SweetAlert.SweetAlertDialog;

public class Util {

    /**
     * Uses US symbols with the two separators swapped, so 1234567 prints as 1.234.567.
     */
    private static final DecimalFormatSymbols SYMBOLS = new DecimalFormatSymbols(Locale.US);
    static {
        SYMBOLS.setGroupingSeparator('.');
        SYMBOLS.setDecimalSeparator(',');
    }

    /**
     * Sends the body as UTF-8 JSON to BASE_URL plus path; a null params is sent as an empty
     * object. getHeaders runs when Volley sends the request, so x-token carries the token stored
     * at that moment. The tag lets the queue cancel the request.
     */
    public static void doPost(String path, JSONObject params, Response.Listener<String> listener,
                              Response.ErrorListener errorListener, String tag) {
        // params may hold live Editables: turn them into text now
        final String body = params == null ? "{}" : params.toString();
        StringRequest req = new StringRequest(Request.Method.POST, AppConfig.BASE_URL + path, listener, errorListener) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> h = AppController.getInstance().setHeaders();
                h.put("x-token", AppController.getInstance().getToken());
                return h;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                return body.getBytes(StandardCharsets.UTF_8);
            }

        };
        AppController.getInstance().addToRequestQueue(req, tag);
    }

    public static void doPost(String path, JSONObject params, Response.Listener<String> listener,
                              Response.ErrorListener errorListener) {
        doPost(path, params, listener, errorListener, AppController.TAG);
    }

    /**
     * Prints no decimals and rounds half-even, DecimalFormat's default. For example, 1234567.6
     * gives 1.234.568 and 2.5 gives 2.
     */
    public static String formatNumber(double angka) {
        return new DecimalFormat("#,##0", SYMBOLS).format(angka);
    }

    public static String formatNumber(int angka) {
        return formatNumber((double) angka);
    }

    public static String formatRupiah(double angka) {
        return "Rp" + formatNumber(angka);
    }

    /**
     * " 15000 " gives Rp15.000. Text that is not a number, or null, is appended as it is, so "abc"
     * gives Rpabc.
     */
    public static String formatRupiah(String angka) {
        try {
            return formatRupiah(Double.parseDouble(angka.trim()));
        } catch (NumberFormatException | NullPointerException e) {
            return "Rp" + angka;
        }
    }

    /**
     * Always prints four decimals with a dot, unlike formatNumber: 1.5f gives 1.5000.
     */
    public static String formatGram(float gram) {
        return new DecimalFormat("0.0000", DecimalFormatSymbols.getInstance(Locale.US)).format(gram);
    }

    public static Spanned fromHTML(String html) {
        return Html.fromHtml(html == null ? "" : html, Html.FROM_HTML_MODE_LEGACY);
    }

    /**
     * ("abc", 5) gives "abc  "; longer text is not cut.
     */
    public static String padRight(String s, int n) {
        return String.format("%-" + n + "s", s);
    }

    public static String repeat(String s, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(s);
        return sb.toString();
    }

    /**
     * Ceiling division counts the parts, so ("abcdefg", 3) gives abc, def and g. An empty text
     * gives no parts, and size must be above zero.
     */
    public static String[] splitToNChar(String text, int size) {
        int n = (text.length() + size - 1) / size;
        String[] parts = new String[n];
        for (int i = 0; i < n; i++) {
            parts[i] = text.substring(i * size, Math.min(text.length(), (i + 1) * size));
        }
        return parts;
    }

    public static Bitmap getBitmapFromView(View view, int color) {
        // Both sizes are raised to at least 1 because createBitmap rejects zero, which is the size
        // of a view not yet laid out. The color fill goes under the view, so its transparent parts
        // come out in that color.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Each of the 20 digest bytes becomes two lowercase hex digits, 40 characters in all. Any
     * failure, including a null text, returns an empty string.
     */
    public static String SHA1(String text) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The date-time pattern is tried first, because the date-only pattern would also accept the
     * start of a full timestamp and drop its time. A null s, or text that fits neither pattern,
     * gives null.
     */
    public static Date str2date(String s) {
        String[] formats = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
        for (String f : formats) {
            try {
                return new SimpleDateFormat(f, Locale.US).parse(s);
            } catch (Exception e) {
            }
        }
        return null;
    }

    public static String localTime() {
        // Uses the same pattern str2date tries first, in the device's time zone, so the result
        // parses back.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static void alertDialog(Context ctx, String title, String msg) {
        new SweetAlertDialog(ctx, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(title)
                .setContentText(msg)
                .show();
    }

    // the key stays as it is written in the code
    public static String Base64Decode(String s) {
        return s;
    }
}
