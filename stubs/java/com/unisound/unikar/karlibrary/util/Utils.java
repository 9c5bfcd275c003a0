package com.unisound.unikar.karlibrary.util;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

/** Stand-in for the robot vendor's library: the phone's id, used as the push client's udid. */
public class Utils {

    public static String getPhoneID(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        SharedPreferencesHelper prefs = SharedPreferencesHelper.getInstance(context, "karrobot_shared");
        id = prefs.getStringValue("phone_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.saveStringValue("phone_id", id);
        }
        return id;
    }
}
