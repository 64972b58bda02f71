/*
 * Wraps the private SharedPreferences file tns_pref in typed getters and setters for the login
 * flag, the registration JSON, the last notification time and two JSON caches. Every instance
 * opened on that name reads and writes the same store.
 */
package com.norletia.tnsgadai.others;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {
    private static final String PREF_NAME = "tns_pref",
            KEY_IS_LOGIN = "is_login",
            KEY_DATA_REG = "data_reg",
            KEY_LAST_NOTIF = "last_notif",
            KEY_KANTOR = "kantor",
            KEY_EXPEDISI = "expedisi";

    private final SharedPreferences pref;

    public PrefManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void setIsLogin(boolean isLogin) {
        // commit() writes to disk before it returns, so it blocks the calling thread.
        pref.edit().putBoolean(KEY_IS_LOGIN, isLogin).commit();
    }

    public boolean isLogin() {
        return pref.getBoolean(KEY_IS_LOGIN, false);
    }

    public void setDataReg(String json) {
        pref.edit().putString(KEY_DATA_REG, json).commit();
    }

    public String getDataReg() {
        // The default is an empty JSON object text rather than null, so the result can go straight
        // into new JSONObject(...).
        return pref.getString(KEY_DATA_REG, "{}");
    }

    public void setLastNotif(String tanggal) {
        pref.edit().putString(KEY_LAST_NOTIF, tanggal).commit();
    }

    public String getLastNotif() {
        return pref.getString(KEY_LAST_NOTIF, "");
    }

    public void setKantor(String json) {
        pref.edit().putString(KEY_KANTOR, json).commit();
    }

    public String getKantor() {
        return pref.getString(KEY_KANTOR, "");
    }

    public void setExpedisi(String json) {
        pref.edit().putString(KEY_EXPEDISI, json).commit();
    }

    public String getExpedisi() {
        return pref.getString(KEY_EXPEDISI, "");
    }
}
