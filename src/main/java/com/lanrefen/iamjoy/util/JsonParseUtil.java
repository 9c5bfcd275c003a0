package com.lanrefen.iamjoy.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanrefen.iamjoy.model.DeviceStatusBean;

import java.util.List;

/**
 * JSON to beans and back, with Gson.
 */
public class JsonParseUtil {

    private static final Gson gson = new Gson();

    /**
     * Returns null for empty or malformed JSON.
     */
    public static <T> T json2Object(String json, Class<T> cls) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return gson.fromJson(json, cls);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Parses the cached device-status array; null for empty or malformed JSON.
     */
    public static List<DeviceStatusBean.DeviceStatus> json2DeviceStatusArray(String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return gson.fromJson(json, new TypeToken<List<DeviceStatusBean.DeviceStatus>>() {
            }.getType());
        } catch (Exception e) {
            return null;
        }
    }

    public static String object2Json(Object object) {
        return gson.toJson(object);
    }
}
