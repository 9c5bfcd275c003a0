/*
 * Short-duration toast helpers, taking either a literal message or a string resource id.
 */
package com.lanrefen.iamjoy.util;

import android.content.Context;
import android.widget.Toast;

public class Toaster {

    public static void showShortToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showShortToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }
}
