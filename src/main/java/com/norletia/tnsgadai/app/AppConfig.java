package com.norletia.tnsgadai.app;

/**
 * Fields are not final, so any code may reassign them at runtime and readers see the current
 * value.
 */
public class AppConfig {
    public static String USER_AGENT = "TNSGold-Android/1.0";

    // the backend's address: this machine unless the setting "tns.baseurl" points elsewhere
    public static String BASE_URL = System.getProperty("tns.baseurl", "http://127.0.0.1:8080/");
}
