/** Stand-in for the robot vendor's library: reads the stored user info ("user_info", JSON). */
package com.unisound.unikar.karlibrary.util;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.unisound.unikar.karlibrary.model.UserInfo;

public class UserInfoUtils {

    public static UserInfo getUserInfo(Context context) {
        String json = SharedPreferencesHelper.getInstance(context, SharedPreferencesHelper.FILE)
                .getStringValue("user_info", null);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        return new Gson().fromJson(json, UserInfo.class);
    }
}
