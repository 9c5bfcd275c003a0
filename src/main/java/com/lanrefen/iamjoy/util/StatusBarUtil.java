package com.lanrefen.iamjoy.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;

public class StatusBarUtil {

    /**
     * Makes the status-bar icons dark. Returns 1 when done, 0 when the system can't (before API 23).
     */
    public static int StatusBarLightMode(Activity activity) {
        if (Build.VERSION.SDK_INT >= 23) {
            View decor = activity.getWindow().getDecorView();
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            return 1;
        }
        return 0;
    }
}
