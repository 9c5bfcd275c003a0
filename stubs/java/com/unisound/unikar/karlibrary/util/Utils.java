/** Stand-in for the robot vendor's library: the phone's id, used as the push client's udid. */
package com.unisound.unikar.karlibrary.util;

import android.content.Context;
import android.provider.Settings;

public class Utils {

    public static String getPhoneID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
