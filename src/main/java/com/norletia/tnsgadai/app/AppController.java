/*
 * Holds process-wide state for the app: a single shared Volley request queue, a notification
 * channel, and many small getters and setters over one private SharedPreferences file. onCreate
 * stores the instance and application context in static fields, so every static accessor here
 * needs onCreate to have run first. Server responses come in through setSession, setEmasRate and
 * reloadProfile. Those responses are split into individual preference entries, or kept whole as
 * JSON that getDataProfile later parses into DataProfile objects. Network failures are turned into
 * user-facing text by networkError, and the request tag lets pending calls be cancelled as a
 * group.
 */
package com.norletia.tnsgadai.app;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.others.DataAddress;
import com.norletia.tnsgadai.others.DataDiriku;
import com.norletia.tnsgadai.others.DataKtp;
import com.norletia.tnsgadai.others.DataProfile;
import com.norletia.tnsgadai.others.MyBank;
import com.norletia.tnsgadai.others.MyNpwp;
import com.norletia.tnsgadai.others.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppController extends Application {

    /**
     * TAG is the default request tag, so cancelPendingRequests(TAG) cancels every request queued
     * without an explicit tag; CHANNEL_ID must match the id used when posting notifications to
     * this channel.
     */
    public static final String TAG = AppController.class.getSimpleName(), CHANNEL_ID = "channel_tns";

    /**
     * Set once in onCreate; getInstance returns null if called before the Application object is
     * created.
     */
    private static AppController mInstance;
    /**
     * Created lazily by getRequestQueue and reused for every request so all calls share one cache
     * and one dispatcher pool.
     */
    private RequestQueue mRequestQueue;
    public static final String SECRET_KEY = Util.Base64Decode("X0JvriBvMGQuusueD1DBmfJvFvUdQOWVD6tBl3rsmpMkAQc4R2vaFizzRcRpLalX");

    /**
     * Application context kept statically so the static preference helpers can open the
     * preferences file without a caller-supplied Context.
     */
    private static Context context;
    /**
     * Every key below addresses the same private preferences file named by MY_APP. Renaming a key
     * string orphans the value already stored under the old name on installed devices.
     */
    private static String
            MY_APP = "TNS Gold",
            KEY_AGEN = "agen",
            KEY_NAMA = "nama",
            KEY_KOTA = "kota",
            KEY_NOHP = "nohp",
            KEY_SALDO = "balance",
            KEY_BONUS = "bonus",
            KEY_IMAGE = "image",
            KEY_DATEREG = "datereg",
            KEY_LASTUPD = "dateact",
            KEY_UNREAD_INFO = "unread_info",
            KEY_LASTGET = "lastget",
            KEY_EMAS_SELL = "emas_sell",
            KEY_EMAS_BUYB = "emas_buyb",
            KEY_EMAS_SELLSEN = "emas_sell_persen",
            KEY_EMAS_BUYBSEN = "emas_buyb_persen",
            KEY_EMAS_DATECEK = "emas_last_check",
            KEY_LOKET_NAMA = "struk_name",
            KEY_LOKET_ADDR = "struk_addr",
            KEY_LOKET_INFO = "struk_info",
            KEY_STRUK_HEADER = "struk_header",
            KEY_STRUK_FOOTER = "struk_footer",
            KEY_PRINTER_NAME = "printer_name",
            KEY_PRINTER_ADDR = "printer_addr",
            KEY_SALDO_EMAS = "saldo_emas",
            KEY_SALDO_CASHBACK = "saldo_cashback",
            KEY_MAIN_CAT = "category",
            KEY_PROFILE = "profile",
            KEY_PROPINSI = "propinsi",
            KEY_KABKOTA = "kabkota_",
            KEY_STSPIN = "status_pin",
            KEY_AKTIF = "is_aktif",
            KEY_PIN = "pin_hash",
            KEY_SP_LAST_INTERACTION_TIME = "last_interation",
            KEY_SHARE = "txt_share";


    /**
     * Runs before any activity or service of the process, which is what makes the static context
     * and instance usable everywhere else.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Both statics must be set before createNotificationChannel and before any other component
        // calls the static accessors.
        mInstance = this;
        context = getApplicationContext();
        createNotificationChannel();
    }

    /**
     * Called from onCreate on every launch; re-registering an existing channel id does not
     * duplicate it.
     */
    public void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /* GET APPLICATION CONTEXT */
    public static Context getAppContext() {
        return AppController.context;
    }

    /**
     * Returns whatever onCreate stored; the synchronized keyword only guards the read, and nothing
     * here creates an instance on demand.
     */
    public static synchronized AppController getInstance() {
        return mInstance;
    }

    /**
     * Builds a new map on each call, so callers may add their own entries without affecting other
     * requests.
     */
    public Map<String, String> setHeaders()
    {
        Map<String, String> data = new HashMap<String, String>();
        data.put("User-agent", AppConfig.USER_AGENT);
        data.put("appkey", "YOUR_APP_KEY");
        return data;
    }

    /* VOLLEY SETTING */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return mRequestQueue;
    }

    /**
     * A null or empty tag falls back to TAG so the request can still be cancelled as part of the
     * default group.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        // Sets a 30 000 ms initial timeout with a max retry count of -1. Volley only retries while
        // the retry count is at most the maximum, so each request is attempted once before its
        // error listener fires.
        req.setRetryPolicy(new DefaultRetryPolicy(
            30000,
            -1,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        addToRequestQueue(req, TAG);
    }

    /**
     * Does nothing if no request has ever been queued, because the queue is only created on first
     * use.
     */
    public void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    /**
     * Stores the current wall-clock time in milliseconds under the last-interaction key;
     * getLastInteraction reads it back.
     */
    public static void setLastInteraction(){
        SharedPreferences pref = context.getSharedPreferences(MY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(KEY_SP_LAST_INTERACTION_TIME, System.currentTimeMillis()).apply();

        editor.commit();
    }

    /**
     * After removal, getLastInteraction reports 0 again, the same as a fresh install.
     */
    public static void removeLastInteration(){
        SharedPreferences pref = context.getSharedPreferences(MY_APP, Context.MODE_PRIVATE);
        pref.edit().remove(KEY_SP_LAST_INTERACTION_TIME).apply();
    }

    /**
     * Returns 0 when no interaction has been recorded, so callers comparing elapsed time see a
     * very large gap in that case.
     */
    public static Long getLastInteraction(){
        SharedPreferences pref = context.getSharedPreferences(MY_APP, Context.MODE_PRIVATE);
        return pref.getLong(KEY_SP_LAST_INTERACTION_TIME, 0);

    }
    /**
     * Written synchronously with commit, so a token saved here is visible to the very next
     * getToken call.
     */
    public static void setToken(String token)
    {
        SharedPreferences pref = context.getSharedPreferences(MY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("x-token", token);
        editor.commit();
    }

    /**
     * Returns an empty string when no token has been saved, for example before setSession has seen
     * a successful response.
     */
    public String getToken()
    {
        SharedPreferences pref = context.getSharedPreferences(MY_APP, Context.MODE_PRIVATE);
        return pref.getString("x-token", "");
    }

    /* GET / SET LASTGET TRANSACTION DATE*/
    public String getLastget() {
        SharedPreferences pref = context.getSharedPreferences(MY_APP, Context.MODE_PRIVATE);
        return pref.getString(KEY_LASTGET, "2020-01-01");
    }
    public void setLastget(String tanggal) {
        SharedPreferences pref = context.getSharedPreferences(MY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_LASTGET, tanggal);
        editor.commit();
    }

    /**
     * The price is stored as text and only parsed on read, so a non-numeric value is accepted here
     * but makes getEmasSell throw NumberFormatException.
     */
    public static void setEmasSell(String keyEmasSell)
    {
        SharedPreferences pref = context.getSharedPreferences(MY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_EMAS_SELL, keyEmasSell);
        editor.commit();
    }
    /**
     * Parses the stored text as a float, defaulting to 800000 when unset; for example, a stored
     * "812000" comes back as 812000.0f.
     */
    public static Float getEmasSell()
    {
        SharedPreferences pref = context.getSharedPreferences(MY_APP, Context.MODE_PRIVATE);
        return Float.parseFloat(pref.getString(KEY_EMAS_SELL, "800000"));
    }

    /**
     * Percentage is kept as raw text and returned as text by getEmasSellSen, without any parsing.
     */
    public static void setEmasSellSen(String persen)
    {
        SharedPreferences pref = context.getSharedPreferences(MY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_EMAS_SELLSEN, persen);
        editor.commit();
    }
    public static String getEmasSellSen()
    {
        SharedPreferences pref = context.getSharedPreferences(MY_APP, Context.MODE_PRIVATE);
        return pref.getString(KEY_EMAS_SELLSEN, "0");
    }

    public static void setEmasBuyb(String keyEmasBuyb)
    {
        SharedPreferences pref = context.getSharedPreferences(MY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_EMAS_BUYB, keyEmasBuyb);
        editor.commit();
    }
    /**
     * Same storage pattern as getEmasSell, with its own key and the same 800000 default when
     * nothing is stored.
     */
    public static Float getEmasBuyb()
    {
        SharedPreferences pref = context.getSharedPreferences(MY_APP, Context.MODE_PRIVATE);
        return Float.parseFloat(pref.getString(KEY_EMAS_BUYB, "800000"));
    }

    public static void setEmasBuybSen(String persen)
    {
        SharedPreferences pref = context.getSharedPreferences(MY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_EMAS_BUYBSEN, persen);
        editor.commit();
    }
    /**
     * Returns an empty string when no rate update has been recorded by setEmasRate.
     */
    public static String getEmasDate(){
        SharedPreferences pref = context.getSharedPreferences(MY_APP, Context.MODE_PRIVATE);
        return pref.getString(KEY_EMAS_DATECEK, "");
    }

    public static void setEmasDate(String date){
        SharedPreferences pref = context.getSharedPreferences(MY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_EMAS_DATECEK, date);
        editor.commit();
    }
    public static String getEmasBuybSen()
    {
        SharedPreferences pref = context.getSharedPreferences(MY_APP, Context.MODE_PRIVATE);
        return pref.getString(KEY_EMAS_BUYBSEN, "0");
    }

    /**
     * Parses before storing, so the value is kept as a float. Input that is not a plain decimal,
     * such as "1,5", throws NumberFormatException and nothing is written.
     */
    public static void setSaldoemas(String saldoEmas)
    {
        SharedPreferences pref = context.getSharedPreferences(MY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putFloat(KEY_SALDO_EMAS, Float.parseFloat(saldoEmas));
        editor.commit();
    }

    /**
     * Reads the float written by setSaldoemas, returning 0 when absent.
     */
    public static Float getSaldoemas()
    {

        SharedPreferences pref = context.getSharedPreferences(MY_APP, Context.MODE_PRIVATE);
        return pref.getFloat(KEY_SALDO_EMAS, 0);
    }

    /**
     * Long.parseLong accepts only digits with an optional sign, which is why setSession strips dot
     * separators first. For example, "1.250.000" must arrive as "1250000".
     */
    public static void setBalance(String saldo)
    {
        setBalance(Long.parseLong(saldo));
    }

    public static void setTxtshare(String info){
        SharedPreferences pref = context.getSharedPreferences(MY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_SHARE, info);
        editor.commit();
    }
    /*
    * Set Status
     */

    public  static  void setStspin(String sts){
        SharedPreferences pref = context.getSharedPreferences(MY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_STSPIN, sts);
        editor.commit();

    }

    public static String getStspin(){
        SharedPreferences pref = context.getSharedPreferences(MY_APP, Context.MODE_PRIVATE);
        return pref.getString(KEY_STSPIN, "");
    }

    public  static void setAktif(String sts){
        SharedPreferences pref = context.getSharedPreferences(MY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_AKTIF, sts);
        editor.commit();
    }

    public  static String getAktif(){
        SharedPreferences pref = context.getSharedPreferences(MY_APP, Context.MODE_PRIVATE);
        return pref.getString(KEY_AKTIF, "");
    }

    public static String getTxtShare(){
        SharedPreferences pref = context.getSharedPreferences(MY_APP, Context.MODE_PRIVATE);
        return pref.getString(KEY_SHARE, "");
    }
    /**
     * Stores the balance as a long; getBalance converts it back to text.
     */
    public static void setBalance(long saldo)
    {
        SharedPreferences pref = context.getSharedPreferences(MY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(KEY_SALDO, saldo);
        editor.commit();
    }
    /**
     * Stored as a long under its own key; no reader for this key appears in this class.
     */
    public void setUnread(long count)
    {
        SharedPreferences pref = context.getSharedPreferences(MY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(KEY_UNREAD_INFO, count);
        editor.commit();
    }
    /**
     * Returns the stored long as a decimal string with no grouping, e.g. 1250000 becomes
     * "1250000", and "0" when unset.
     */
    public static String getBalance()
    {

        SharedPreferences pref = context.getSharedPreferences(MY_APP, Context.MODE_PRIVATE);
        Long saldo = pref.getLong(KEY_SALDO, 0);

        return saldo.toString();
    }

    public static String getMaincat()
    {

        SharedPreferences pref = context.getSharedPreferences(MY_APP, Context.MODE_PRIVATE);

        return pref.getString(KEY_MAIN_CAT, "");
    }

    public static void setMaincat(String cat)
    {
        SharedPreferences pref = context.getSharedPreferences(MY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_MAIN_CAT, cat);
        editor.commit();
    }

    /**
     * Returns the full profile response JSON saved by setProfile, or an empty string;
     * getDataProfile parses this text.
     */
    public static String getProfile()
    {

        SharedPreferences pref = context.getSharedPreferences(MY_APP, Context.MODE_PRIVATE);

        return pref.getString(KEY_PROFILE, "");
    }

    public static String getPin(){
        SharedPreferences pref = context.getSharedPreferences(MY_APP, Context.MODE_PRIVATE);
        return pref.getString(KEY_PIN, "");
    }

    /**
     * Input of exactly six characters is passed through Util.SHA1 before storing; longer values,
     * such as a hash from setSession, are stored as given.
     */
    public static void setPin(String pin){

        // a 6-digit plain PIN is stored as its SHA1 hash
        if(pin.length() == 6){
            pin = Util.SHA1(pin);
        }
        // The comparison ignores case, so a hash differing only in hex letter case is not
        // rewritten.
        if(!getPin().equalsIgnoreCase(pin)){
            SharedPreferences pref = context.getSharedPreferences(MY_APP, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(KEY_PIN, pin).apply();
            editor.commit();

        }

    }

    /**
     * Saves the complete response text, not only its data section; getDataProfile later reaches
     * into its "data" object.
     */
    public static void setProfile(String cat)
    {
        SharedPreferences pref = context.getSharedPreferences(MY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_PROFILE, cat);
        editor.commit();
    }

    public static String getPropinsi()
    {

        SharedPreferences pref = context.getSharedPreferences(MY_APP, Context.MODE_PRIVATE);

        return pref.getString(KEY_PROPINSI, "");
    }

    public static void setPropinsi(String cat)
    {
        SharedPreferences pref = context.getSharedPreferences(MY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_PROPINSI, cat);
        editor.commit();
    }

    /**
     * Each entry is keyed by the province key plus "_" and the id, so id "12" reads the entry
     * "propinsi_12".
     */
    public static String getKabkota(String id)
    {

        SharedPreferences pref = context.getSharedPreferences(MY_APP, Context.MODE_PRIVATE);

        return pref.getString(KEY_PROPINSI+"_"+id, "");
    }

    public static void setKabkota(String id, String kabkota)
    {
        SharedPreferences pref = context.getSharedPreferences(MY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Must build the same key as getKabkota, or stored lists would not be found on read.
        editor.putString(KEY_PROPINSI+"_"+id, kabkota);
        editor.commit();
    }

    /**
     * The key here is KEY_KABKOTA, which already ends in "_", plus another "_" and the id. Id "34"
     * therefore reads "kabkota__34", and setKecamatan must keep the same form.
     */
    public static String getKecamatan(String id)
    {

        SharedPreferences pref = context.getSharedPreferences(MY_APP, Context.MODE_PRIVATE);

        return pref.getString(KEY_KABKOTA+"_"+id, "");
    }

    public static void setKecamatan(String id, String kabkota)
    {
        SharedPreferences pref = context.getSharedPreferences(MY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_KABKOTA+"_"+id, kabkota);
        editor.commit();
    }

    /* GET BONUS */
    public String getBonus()
    {

        SharedPreferences pref = context.getSharedPreferences(MY_APP, Context.MODE_PRIVATE);

        return pref.getString(KEY_BONUS, "0");
    }

    /**
     * Uses the device's default locale for grouping and decimals. For example, 1250000.0 becomes
     * "1,250,000" in an English locale and "1.250.000" in an Indonesian one.
     */
    public String formatNumber(double angka)
    {
        java.text.NumberFormat formatter = java.text.NumberFormat.getNumberInstance(java.util.Locale.getDefault());
        return formatter.format(angka);
    }

    /* GET / SET IMAGE */
    public void setImage(String image)
    {
        SharedPreferences pref = context.getSharedPreferences(MY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_IMAGE, image);
        editor.commit();
    }

    /**
     * Prefixes a stored file name with the member photo path, e.g. "a.jpg" becomes
     * "photos/member/a.jpg". An empty stored name returns an empty string rather than a bare
     * prefix.
     */
    public String getImageProfile()
    {
        SharedPreferences pref = context.getSharedPreferences(MY_APP, Context.MODE_PRIVATE);
        String gbr = pref.getString(KEY_IMAGE, "");
        if (gbr.length() > 0)
            return "photos/member/" + gbr;

        return "";
    }

    /* STRUK TRX SETTING */
    public void setStruk(String header, String footer)
    {
        SharedPreferences pref = context.getSharedPreferences(MY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString(KEY_STRUK_HEADER, header);
        editor.putString(KEY_STRUK_FOOTER, footer);
        editor.commit();
    }

    /**
     * The map is keyed by the preference key names themselves, so callers must look up
     * KEY_STRUK_HEADER and KEY_STRUK_FOOTER values. The footer has a fixed default text when never
     * set.
     */
    public Map<String, String> getStruk()
    {
        SharedPreferences pref = context.getSharedPreferences(MY_APP, Context.MODE_PRIVATE);
        Map<String, String> struk = new HashMap<String, String>();

        struk.put(KEY_STRUK_HEADER, pref.getString(KEY_STRUK_HEADER, ""));
        struk.put(KEY_STRUK_FOOTER, pref.getString(KEY_STRUK_FOOTER, "TERIMA KASIH"));

        return struk;
    }

    /**
     * The checks run in a fixed order. In Volley NoConnectionError is a subclass of NetworkError,
     * so it must be tested first or it would get the generic network message. Any other error type
     * returns the literal fallback text.
     */
    public static String networkError(VolleyError err)
    {
        String result = "UNKNOWN ERROR";
        if (err instanceof TimeoutError)
            result = AppController.getInstance().getResources().getString(R.string.neterror_timeout);
        else if (err instanceof NoConnectionError)
            result = AppController.getInstance().getResources().getString(R.string.neterror_noinet);
        else if (err instanceof ServerError)
            result = AppController.getInstance().getResources().getString(R.string.neterror_server);
        else if (err instanceof NetworkError)
            result = AppController.getInstance().getResources().getString(R.string.neterror_network);

        return result;
    }

    /**
     * Returns null when no profile is stored or when the stored JSON has no "data" object. Once
     * "data" is read, a later JSONException is swallowed and the object filled so far is returned.
     */
    public static DataProfile getDataProfile()
    {
        String sProfile = AppController.getProfile();
        DataProfile p = null;

        if (sProfile!=null && sProfile.length() > 0) {
            try {
                JSONObject ob = new JSONObject(sProfile).getJSONObject("data");
                p = new DataProfile();
                p.setSaldoRp(ob.has("saldo_rp") ? ob.getString("saldo_rp") : "0");
                p.setSaldoEmas(ob.has("saldo_emas") ? ob.getString("saldo_emas") : "0");
                p.setSaldoCashback(ob.has("saldo_cb") ? ob.getString("saldo_cb") : "0");
                p.setSaldoPoin(ob.has("poin") ? ob.getString("poin") : "0");
                p.setReffCode(ob.has("reffcode") ? ob.getString("reffcode") : "");
                p.setFoto(ob.has("foto") ? ob.getString("foto") : "");
                p.setNohp(ob.has("hp") ? ob.getString("hp") : "");
                // Pin status is set here with an empty default and set again below when "stspin"
                // is present, so the later assignment decides the final value.
                p.setPinStatus(ob.optString("stspin", ""));
                p.setKasta(ob.optString("kasta", ""));

                DataAddress homeAddr = new DataAddress();
                if (ob.has("alamat")) {
                    JSONObject obAddr = ob.getJSONObject("alamat");
                    // A missing coordinate defaults to "0.0". The text "null" or an empty string
                    // maps to 0. Any other non-numeric text makes Double.parseDouble throw
                    // NumberFormatException, which the JSONException handler does not catch.
                    String lon = obAddr.has("longitude") ? obAddr.getString("longitude") : "0.0";
                    homeAddr.setLongitude((lon.equalsIgnoreCase("null") || lon.length() <= 0) ? 0 : Double.parseDouble(lon));

                    String lat = obAddr.has("latitude") ? obAddr.getString("latitude") : "0.0";
                    homeAddr.setLatitude((lat.equalsIgnoreCase("null") || lat.length() <= 0) ? 0 : Double.parseDouble(lat));

                    homeAddr.setPropName(obAddr.has("propinsi") ? obAddr.getString("propinsi") : "");
                    homeAddr.setCityName(obAddr.has("kabkota") ? obAddr.getString("kabkota") : "");
                    homeAddr.setCamatName(obAddr.has("kecamatan") ? obAddr.getString("kecamatan") : "");
                    homeAddr.setCamatId(obAddr.has("subdistrict_id") ? obAddr.getString("subdistrict_id") : "");
                    homeAddr.setPostCode(obAddr.has("kodepos") ? obAddr.getString("kodepos") : "");
                    homeAddr.setStreet(obAddr.has("alamat") ? obAddr.getString("alamat") : "");
                }
                p.setHomeAddr(homeAddr);

                // Parsed the same way as the home address. When the "korespondensi" block is
                // absent, an empty DataAddress is still attached, so callers never get a null mail
                // address.
                DataAddress mailAddr = new DataAddress();
                if (ob.has("korespondensi")) {
                    JSONObject obAddr = ob.getJSONObject("korespondensi");
                    String lon = obAddr.has("longitude") ? obAddr.getString("longitude") : "0.0";
                    mailAddr.setLongitude((lon.equalsIgnoreCase("null") || lon.length() <= 0) ? 0 : Double.parseDouble(lon));

                    String lat = obAddr.has("latitude") ? obAddr.getString("latitude") : "0.0";
                    mailAddr.setLatitude((lat.equalsIgnoreCase("null") || lat.length() <= 0) ? 0 : Double.parseDouble(lat));

                    mailAddr.setPropName(obAddr.has("propinsi") ? obAddr.getString("propinsi") : "");
                    mailAddr.setCityName(obAddr.has("kabkota") ? obAddr.getString("kabkota") : "");
                    mailAddr.setCamatName(obAddr.has("kecamatan") ? obAddr.getString("kecamatan") : "");
                    mailAddr.setCamatId(obAddr.has("subdistrict_id") ? obAddr.getString("subdistrict_id") : "");
                    mailAddr.setPostCode(obAddr.has("kodepos") ? obAddr.getString("kodepos") : "");
                    mailAddr.setStreet(obAddr.has("alamat") ? obAddr.getString("alamat") : "");
                }
                p.setMailAddr(mailAddr);

                DataDiriku aku = new DataDiriku();
                if (ob.has("datadiri")) {
                    JSONObject diri = ob.getJSONObject("datadiri");
                    // Unlike the other fields, agenid is read with getString. If it is missing,
                    // the JSONException ends parsing here and the remaining sections stay unset.
                    p.setAgenId(diri.getString("agenid"));

                    aku.setNama(diri.has("nama_lengkap") ? diri.getString("nama_lengkap") : "");
                    aku.setSex(diri.has("jk") ? diri.getString("jk") : "L");
                    aku.setTmpLahir(diri.has("tmp_lahir") ? diri.getString("tmp_lahir") : "");
                    aku.setTglLahir(diri.has("tgl_lahir") ? diri.getString("tgl_lahir") : "");
                    aku.setMarital(diri.has("merital") ? diri.getString("merital") : "");
                    aku.setAgama(diri.has("agama") ? diri.getString("agama") : "");
                    aku.setStatus(diri.has("sts") ? diri.getString("sts") : "T");
                }
                p.setDataDiri(aku);

                // Without an "email" block, setEmail and setEmailStatus are never called, so those
                // fields keep whatever defaults DataProfile gives them.
                if (ob.has("email")) {
                    JSONObject em = ob.getJSONObject("email");
                    p.setEmail(em.has("email") ? em.getString("email") : "");
                    p.setEmailStatus(em.has("sts") ? em.getString("sts") : "T");
                }

                // A KTP object is attached only when the block exists, unlike bank and NPWP, which
                // always get an object.
                if (ob.has("ktp")) {
                    JSONObject kt = ob.getJSONObject("ktp");
                    DataKtp ktp = new DataKtp();
                    ktp.setNik(kt.has("id") ? kt.getString("id") : "");
                    ktp.setNama(kt.has("nama") ? kt.getString("nama") : "");
                    ktp.setStatus(kt.has("status") ? kt.getInt("status") : 0);

                    p.setKtp(ktp);
                }

                MyBank bank = new MyBank();
                if (ob.has("bank")) {
                    JSONObject b = ob.getJSONObject("bank");
                    bank.setBank(b.has("bank") ? b.getString("bank") : "");
                    bank.setNama(b.has("nama") ? b.getString("nama") : "");
                    bank.setNorek(b.has("norek") ? b.getString("norek") : "");
                    // optInt returns 0 when "sts" is present but not numeric, so the status is 0
                    // in both the missing and the unparsable case.
                    bank.setStatus(b.has("sts") ? b.optInt("sts", 0) : 0);
                }
                p.setBank(bank);

                MyNpwp npwp = new MyNpwp();
                if (ob.has("npwp")) {
                    JSONObject np = ob.getJSONObject("npwp");
                    npwp.setNomor(np.has("nomor") ? np.getString("nomor") : "");
                    npwp.setPic(np.has("pic_npwp") ? np.getString("pic_npwp") : "");
                    npwp.setStatus(np.has("sts") ? np.optInt("sts", 0) : 0);
                }
                p.setNpwp(npwp);

                if(ob.has("stspin"))
                {
                    p.setPinStatus(ob.optString("stspin"));
                }

                if(ob.has("pin"))
                {
                    p.setPinHash(ob.optString("pin"));
                }

                if(ob.has("isaktif"))
                {
                    p.setIsAktif(ob.optString("isaktif"));
                }
            } catch (JSONException e) {

            }
        }

        return p;
    }

    /* LOADER DIALOG THEME */
    public AlertDialog LoaderDialog(Context ctx)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setCancelable(false);
        builder.setView(R.layout.loader);

        return builder.create();
    }

    /**
     * With a null response listener, a default one saves the raw response as the profile only when
     * its status is "00". A missing status is treated as "99" and ignored, and unparsable text is
     * dropped silently. A caller-supplied listener replaces this behaviour, so it must call
     * setProfile itself.
     */
    public static void reloadProfile(Response.Listener<String> respListener, Response.ErrorListener errorListener) {
        Response.Listener<String> resp = null == respListener ? new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject ob = new JSONObject(response);
                    String sts = ob.has("status") ? (ob.getString("status")) : "99";
                    if (sts.equalsIgnoreCase("00")) {
                        AppController.setProfile(response);
                    }
                } catch (JSONException e) {}
            }
        } : respListener;

        String url = "member/profile";
        // The error listener is passed through unchanged and may be null when called from the
        // no-argument overload.
        Util.doPost(url, null, resp, errorListener, TAG);
    }

    public static void reloadProfile() {
        reloadProfile(null, null);
    }

    /**
     * Acts only when the status is "00"; a missing status defaults to "400" and nothing is stored.
     * Each field inside "msg" is saved only if present and non-empty, so absent fields keep their
     * previously stored values.
     */
    public static void  setSession(String res)
    {
        try{
            JSONObject ob = new JSONObject(res);
            String s;

            s = ob.optString("status", "400");

            if(s.equalsIgnoreCase("00"))
            {

                JSONObject msg = ob.optJSONObject("msg");

                if(msg != null)
                {
                    s  = msg.optString("token", "");
                    if(s.length() > 0)
                    {
                        setToken(s);
                    }

                    s = msg.optString("saldo_emas", "");
                    if(s.length() > 0)
                    {
                        setSaldoemas(s);
                    }

                    s = msg.optString("saldo_rupiah", "");
                    if(s.length() > 0)
                    {
                        // Dot thousand separators are removed before parsing. For example,
                        // "2.500.000" is stored as the long 2500000.
                        setBalance(s.replace(".", ""));
                    }
                    s = msg.optString("stspin", "");
                    if(s.length() > 0)
                    {
                        setStspin(s);
                    }
                    s = msg.optString("isaktif", "");
                    if(s.length() > 0)
                    {
                        setAktif(s);
                    }
                    s = msg.optString("txtshare","");

                    if(s.length() > 0){
                        setTxtshare(s);
                    }
                    // Passing this through setPin means a six-character value would be hashed,
                    // while a full-length hash is stored as received.
                    String pinhash = msg.optString("pin","");
                    if(pinhash.length() > 0){
                        setPin(pinhash);
                    }


                }

            }
        } catch (JSONException e)
        {

        }
    }

    /**
     * Copies one rate object into the preferences. Missing prices default to "0", while missing
     * charges and date default to empty strings. Prices have dots stripped, so "1.050.000" is
     * stored as "1050000" and parses cleanly in getEmasSell and getEmasBuyb.
     */
    public static void setEmasRate(JSONObject dt)
    {
        String
                jual = dt.optString("harga", "0"),
                beli = dt.optString("beli", "0"),
                last = dt.optString("last_update",""),
                per_jual = dt.optString("charge_jual",""),
                per_beli = dt.optString("charge_beli","");

        AppController.setEmasSell(jual.replace(".", ""));
        AppController.setEmasBuyb(beli.replace(".", ""));
        AppController.setEmasBuybSen(per_beli);
        AppController.setEmasSellSen(per_jual);
        AppController.setEmasDate(last);
    }

    /**
     * Opens a chat link for the number and text through any app that handles it. Returns true only
     * if startActivity did not throw, for example when no app can handle the link.
     */
    public boolean chatWA(String numberWA, String txt) {
        boolean ret = false;
        String url = "https://api.whatsapp.com/send?phone=" + numberWA.trim() + "&text=" + txt;

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Starting an activity from the Application context, rather than an activity, requires
            // FLAG_ACTIVITY_NEW_TASK on Android.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setData(Uri.parse(url));
            startActivity(intent);
            ret = true;
        } catch (Exception e) {
        }

        return ret;
    }

    public void setPrinter(String nama, String addr) {
        SharedPreferences pref = context.getSharedPreferences(MY_APP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString(KEY_PRINTER_NAME, nama);
        editor.putString(KEY_PRINTER_ADDR, addr);
        editor.commit();
    }

    /**
     * Joins name and address with " | "; with nothing stored the result is just " | ", never an
     * empty string.
     */
    public String getPrinter() {
        SharedPreferences pref = context.getSharedPreferences(MY_APP, Context.MODE_PRIVATE);

        return pref.getString(KEY_PRINTER_NAME, "") + " | " + pref.getString(KEY_PRINTER_ADDR, "");
    }

}
