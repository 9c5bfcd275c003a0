package com.lanrefen.iamjoy.util;

import android.content.Context;

import com.lanrefen.iamjoy.model.UserInfo;

/**
 * The logged-in user's info, stored as JSON under "user_info" (the karlibrary helper reads the same key).
 */
public class UserInfoUtils {

    /**
     * Never null: an empty UserInfo when nothing is stored.
     */
    public static UserInfo getUserInfo(Context context) {
        String json = context.getSharedPreferences("karrobot_shared", Context.MODE_PRIVATE).getString("user_info", "");
        UserInfo userInfo = JsonParseUtil.json2Object(json, UserInfo.class);
        return userInfo == null ? new UserInfo() : userInfo;
    }

    public static void setUserInfo(Context context, UserInfo userInfo) {
        context.getSharedPreferences("karrobot_shared", Context.MODE_PRIVATE).edit()
                .putString("user_info", JsonParseUtil.object2Json(userInfo)).apply();
    }
}
