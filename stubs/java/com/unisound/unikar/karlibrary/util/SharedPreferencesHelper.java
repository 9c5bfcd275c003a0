/**
 * Stand-in for the robot vendor's library: its preferences helper over the "karrobot_shared" file
 * (current device, access token, account id), plus a named-file instance for plain strings.
 */
package com.unisound.unikar.karlibrary.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesHelper {

    static final String FILE = "karrobot_shared";

    private final SharedPreferences prefs;

    private SharedPreferencesHelper(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static SharedPreferencesHelper getInstance(Context context, String name) {
        return new SharedPreferencesHelper(context, name);
    }

    public String getStringValue(String key, String def) {
        return prefs.getString(key, def);
    }

    public void saveStringValue(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public static String getUdId(Context context) {
        return getInstance(context, FILE).getStringValue("udid", "");
    }

    public static void setUdId(Context context, String udid) {
        getInstance(context, FILE).saveStringValue("udid", udid);
    }

    public static String getAccessToken(Context context) {
        return getInstance(context, FILE).getStringValue("access_token", "");
    }

    public static void setAccessToken(Context context, String token) {
        getInstance(context, FILE).saveStringValue("access_token", token);
    }

    public static String getAccountId(Context context) {
        return getInstance(context, FILE).getStringValue("account_id", "");
    }

    public static void setAccountId(Context context, String accountId) {
        getInstance(context, FILE).saveStringValue("account_id", accountId);
    }
}
