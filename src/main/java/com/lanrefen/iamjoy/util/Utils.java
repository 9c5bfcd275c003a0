/*
 * Static helpers used across the app: time formatting, a fallback device name, dp-to-pixel
 * conversion, a phone-number check, hiding the soft keyboard and a permission check. No method
 * keeps any state between calls.
 */
package com.lanrefen.iamjoy.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

    /**
     * Epoch milliseconds (as a string) to "yyyy-MM-dd HH:mm:ss", the server's time format.
     */
    public static String getTimeByLongStr(String ms) {
        // Formats in the device's default time zone. A non-numeric ms throws NumberFormatException
        // from Long.parseLong.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(ms)));
    }

    /**
     * A robot's name: its nickname, or "设备" and the udid's last four characters when unnamed.
     */
    public static String deviceName(String nickName, String udid) {
        if (!TextUtils.isEmpty(nickName)) {
            return nickName;
        }
        String id = udid == null ? "" : udid;
        // Math.max guards short ids: udid "123456789" gives "设备6789", "ab" gives "设备ab", and null
        // gives just "设备".
        return "设备" + id.substring(Math.max(0, id.length() - 4));
    }

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the cast rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, plus
        // 0.5 gives 5.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * A mainland mobile number: 11 digits starting with 1.
     */
    public static boolean checkPhoneNum(String phone) {
        return phone != null && phone.matches("1\\d{10}");
    }

    public static void hideInput(Activity activity) {
        View view = activity.getCurrentFocus();
        // With nothing focused there is no window token to hide against, so nothing is done.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static boolean selfPermissionGranted(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
