package com.lanrefen.iamjoy.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own values in the shared "karrobot_shared" file.
 */
public class SharedPreferencesUtils {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("karrobot_shared", Context.MODE_PRIVATE);
    }

    /**
     * The last device-status list, as a JSON array.
     */
    public static String getDeviceStatus(Context context) {
        return prefs(context).getString("device_status", "");
    }

    public static void setDeviceStatus(Context context, String json) {
        prefs(context).edit().putString("device_status", json).apply();
    }

    /**
     * The udids of all bound devices, comma-joined.
     */
    public static String getUserUdid(Context context) {
        return prefs(context).getString("user_udid", "");
    }

    public static void setUserUdid(Context context, String udids) {
        prefs(context).edit().putString("user_udid", udids).apply();
    }
}
