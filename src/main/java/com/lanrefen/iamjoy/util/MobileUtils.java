/*
 * Screen-size helpers: the display width in pixels, and a dp-to-pixel conversion that hands off to
 * Utils.dip2px.
 */
package com.lanrefen.iamjoy.util;

import android.content.Context;

public class MobileUtils {

    /**
     * Screen width in pixels.
     */
    public static int getDeviceWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dip2px(Context context, float dp) {
        return Utils.dip2px(context, dp);
    }
}
