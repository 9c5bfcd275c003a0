/**
 * Stand-in for the robot vendor's library: its cloud API. Each method posts a JSON object to
 * server/methodName holding its arguments under their names, plus accountId, token and the current
 * device udid (a udid argument takes its place).
 */
package com.unisound.unikar.karlibrary.okhttp;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.unisound.unikar.karlibrary.model.AlarmInfoBean;
import com.unisound.unikar.karlibrary.model.MusicCommonInfo;
import com.unisound.unikar.karlibrary.util.SharedPreferencesHelper;

public class HttpUtils {

    private static final Gson GSON = new Gson();

    private static void post(Context ctx, String method, String tag, OkHttpUtils.OkCallBack cb, Object... pairs) {
        JsonObject body = new JsonObject();
        body.addProperty("accountId", SharedPreferencesHelper.getAccountId(ctx));
        body.addProperty("token", SharedPreferencesHelper.getAccessToken(ctx));
        body.addProperty("udid", SharedPreferencesHelper.getUdId(ctx));
        for (int i = 0; i < pairs.length; i += 2) {
            body.add((String) pairs[i], GSON.toJsonTree(pairs[i + 1]));
        }
        OkHttpUtils.postJson(ctx, method, GSON.toJson(body), tag, cb);
    }

    public static void login(Context ctx, String account, String password, String tag, OkHttpUtils.OkCallBack cb) {
        post(ctx, "login", tag, cb, "account", account, "password", password);
    }

    public static void getMyBindDevice(Context ctx, String tag, OkHttpUtils.OkCallBack cb) {
        post(ctx, "getMyBindDevice", tag, cb);
    }

    public static void getDeviceInfo(Context ctx, String tag, String udids, OkHttpUtils.OkCallBack cb) {
        post(ctx, "getDeviceInfo", tag, cb, "udids", udids);
    }

    public static void getDeviceStatus(Context ctx, String tag, String udids, OkHttpUtils.OkCallBack cb) {
        post(ctx, "getDeviceStatus", tag, cb, "udids", udids);
    }

    public static void queryDeviceStatus(Context ctx, String udids, String tag, OkHttpUtils.OkCallBack cb) {
        post(ctx, "queryDeviceStatus", tag, cb, "udids", udids);
    }

    public static void bindDevice(Context ctx, String udid, String ssid, String wifiPassword, String tag,
                                  OkHttpUtils.OkCallBack cb) {
        post(ctx, "bindDevice", tag, cb, "udid", udid, "ssid", ssid, "wifiPassword", wifiPassword);
    }

    public static void renameDevice(Context ctx, String udid, String nickName, String tag, OkHttpUtils.OkCallBack cb) {
        post(ctx, "renameDevice", tag, cb, "udid", udid, "nickName", nickName);
    }

    public static void unbindDevice(Context ctx, String udid, String tag, OkHttpUtils.OkCallBack cb) {
        post(ctx, "unbindDevice", tag, cb, "udid", udid);
    }

    public static void getTagList(Context ctx, String type, String parent, String tag, OkHttpUtils.OkCallBack cb) {
        post(ctx, "getTagList", tag, cb, "type", type, "parent", parent);
    }

    public static void play(long fid, Context ctx, String tag, OkHttpUtils.OkCallBack cb) {
        post(ctx, "play", tag, cb, "fid", fid);
    }

    public static void getInteract(Context ctx, int offset, String startTime, String udidList, String tag,
                                   OkHttpUtils.OkCallBack cb) {
        post(ctx, "getInteract", tag, cb, "offset", offset, "startTime", startTime, "udidList", udidList);
    }

    public static void getAudio(Context ctx, String album, int pageIndex, int pageSize, String tag,
                                OkHttpUtils.OkCallBack cb) {
        post(ctx, "getAudio", tag, cb, "album", album, "pageIndex", pageIndex, "pageSize", pageSize);
    }

    public static void getFavoriteList(Context ctx, String tag, OkHttpUtils.OkCallBack cb) {
        post(ctx, "getFavoriteList", tag, cb);
    }

    public static void searchAudio(Context ctx, String keyword, String tag, OkHttpUtils.OkCallBack cb) {
        post(ctx, "searchAudio", tag, cb, "keyword", keyword);
    }

    public static void resetPasswordNew(int type, String phone, String code, String password, Context ctx, String tag,
                                        OkHttpUtils.OkCallBack cb) {
        post(ctx, "resetPasswordNew", tag, cb, "type", type, "phone", phone, "code", code, "password", password);
    }

    public static void getVeriCodeNew(int type, String phone, Context ctx, String tag, OkHttpUtils.OkCallBack cb) {
        post(ctx, "getVeriCodeNew", tag, cb, "type", type, "phone", phone);
    }

    public static void checkAccount(String account, Context ctx, String tag, OkHttpUtils.OkCallBack cb) {
        post(ctx, "checkAccount", tag, cb, "account", account);
    }

    public static void searchAlarmByUdid(String udid, Context ctx, String tag, OkHttpUtils.OkCallBack cb) {
        post(ctx, "searchAlarmByUdid", tag, cb, "udid", udid);
    }

    public static void searchAlarmMusicList(String udid, Context ctx, String tag, OkHttpUtils.OkCallBack cb) {
        post(ctx, "searchAlarmMusicList", tag, cb, "udid", udid);
    }

    public static void addAlarm(String udid, AlarmInfoBean.ResultBean.AlarmClockListBean alarm, Context ctx, String tag,
                                OkHttpUtils.OkCallBack cb) {
        post(ctx, "addAlarm", tag, cb, "udid", udid, "alarm", alarm);
    }

    public static void editAlarm(String udid, AlarmInfoBean.ResultBean.AlarmClockListBean alarm, Context ctx, String tag,
                                 OkHttpUtils.OkCallBack cb) {
        post(ctx, "editAlarm", tag, cb, "udid", udid, "alarm", alarm);
    }

    public static void deleteAlarm(String udid, String[] ids, Context ctx, String tag, OkHttpUtils.OkCallBack cb) {
        post(ctx, "deleteAlarm", tag, cb, "udid", udid, "ids", ids);
    }

    public static void searchUserInfo(Context ctx, String tag, String karAccounts, OkHttpUtils.OkCallBack cb) {
        post(ctx, "searchUserInfo", tag, cb, "karAccounts", karAccounts);
    }

    public static void deleteGroup(Context ctx, String tag, String groupId, OkHttpUtils.OkCallBack cb) {
        post(ctx, "deleteGroup", tag, cb, "groupId", groupId);
    }

    public static void queryDevice(Context ctx, String tag, String groupId, OkHttpUtils.OkCallBack cb) {
        post(ctx, "queryDevice", tag, cb, "groupId", groupId);
    }

    public static void addGroupDevice(Context ctx, String tag, String groupId, String udids, OkHttpUtils.OkCallBack cb) {
        post(ctx, "addGroupDevice", tag, cb, "groupId", groupId, "udids", udids);
    }

    public static void removeGroupDevice(Context ctx, String tag, String groupId, String udids,
                                         OkHttpUtils.OkCallBack cb) {
        post(ctx, "removeGroupDevice", tag, cb, "groupId", groupId, "udids", udids);
    }

    public static void addFavorite(Context ctx, String tag, MusicCommonInfo info, OkHttpUtils.OkCallBack cb) {
        post(ctx, "addFavorite", tag, cb, "info", info);
    }

    public static void deleteFavorite(Context ctx, String tag, MusicCommonInfo info, OkHttpUtils.OkCallBack cb) {
        post(ctx, "deleteFavorite", tag, cb, "info", info);
    }

    public static void jumpToPlay(Context ctx, MusicCommonInfo info, String udid, int index, String tag,
                                  OkHttpUtils.OkCallBack cb) {
        post(ctx, "jumpToPlay", tag, cb, "info", info, "udid", udid, "index", index);
    }

    public static void getMusicListByType(Context ctx, MusicCommonInfo info, String udid, int type, int cts, String tag,
                                          OkHttpUtils.OkCallBack cb) {
        post(ctx, "getMusicListByType", tag, cb, "info", info, "udid", udid, "type", type, "cts", cts);
    }

    public static void operateMusic(Context ctx, int type, String tag, OkHttpUtils.OkCallBack cb) {
        post(ctx, "operateMusic", tag, cb, "type", type);
    }
}
