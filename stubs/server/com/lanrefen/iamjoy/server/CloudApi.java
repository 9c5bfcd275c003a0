/*
 * Stand-in for the vendor's cloud (it commands the robots): the HTTP methods that the app's
 * HttpUtils posts to <server>/<methodName>, served from StandInServer's in-memory state.
 * Request bodies hold the method's arguments under their parameter names plus accountId, token, udid.
 */
package com.lanrefen.iamjoy.server;

import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import static com.lanrefen.iamjoy.server.StandInServer.*;

class CloudApi {

    private static final int PAGE = 20;
    private final StandInServer s;
    final Map<String, String> smsCodes = new HashMap<>();   // phone -> code
    private final Map<String, String> playerUdids = new HashMap<>();   // account id -> robot its player announced last
    private final Random random = new Random();

    CloudApi(StandInServer s) {
        this.s = s;
    }

    /** The reply for method m, or null when there is no such method. */
    String handle(String m, JsonObject b) {
        Account acc = s.accountById(str(b, "accountId"));
        JsonObject r;
        switch (m) {
            case "login": r = login(b); break;
            case "getMyBindDevice": r = myDevices(acc); break;
            case "getDeviceInfo": r = deviceInfo(b); break;
            case "getDeviceStatus":
            case "queryDeviceStatus": r = deviceStatus(b); break;
            case "bindDevice": r = bind(acc, b); break;
            case "renameDevice": r = rename(b); break;
            case "unbindDevice": r = unbind(acc, b); break;
            case "getTagList": r = tagList(b); break;
            case "getAudio": r = albumPage(b); break;
            case "searchAudio": r = search(b); break;
            case "getFavoriteList": r = favorites(acc); break;
            case "play": r = play(str(b, "udid"), s.audio(num(b, "fid")), -1); break;
            case "jumpToPlay": r = jumpToPlay(b); break;
            case "getMusicListByType": r = playingList(acc, b); break;
            case "operateMusic": r = operate(b); break;
            case "addFavorite": r = addFavorite(acc, b); break;
            case "deleteFavorite": r = deleteFavorite(acc, b); break;
            case "getInteract": r = interact(b); break;
            case "searchAlarmByUdid": r = alarms(str(b, "udid")); break;
            case "searchAlarmMusicList": r = rings(); break;
            case "addAlarm": r = saveAlarm(b, true); break;
            case "editAlarm": r = saveAlarm(b, false); break;
            case "deleteAlarm": r = deleteAlarm(b); break;
            case "checkAccount": r = checkAccount(b); break;
            case "getVeriCodeNew": r = veriCode(b); break;
            case "resetPasswordNew": r = resetPassword(b); break;
            case "searchUserInfo": r = userInfo(b); break;
            case "queryDevice": r = groupDevices(b); break;
            case "deleteGroup": r = deleteGroup(acc, b); break;
            case "addGroupDevice": r = groupDevice(b, true); break;
            case "removeGroupDevice": r = groupDevice(b, false); break;
            default: return null;
        }
        return GSON.toJson(r);
    }

    private static JsonObject done(int errorCode, String message) {
        return obj("errorCode", errorCode, "message", message);
    }

    // ---- account ----
    private JsonObject login(JsonObject b) {
        Account a = s.accountByName(str(b, "account"));
        if (a == null || !a.password.equals(str(b, "password"))) {
            return obj("returnCode", "0301", "message", "账号或密码错误");
        }
        long now = System.currentTimeMillis();
        return obj("returnCode", "0000", "message", "登录成功", "accountId", a.accountId,
                "token", "token-" + a.accountId + "-" + now, "flushToken", "flush-" + a.accountId + "-" + now,
                "userInfo", userJson(a));
    }

    private static JsonObject userJson(Account a) {
        return obj("karAccount", a.account, "nickName", a.nickName, "avatarURL", a.avatarURL);
    }

    private JsonObject checkAccount(JsonObject b) {
        if (s.accountByName(str(b, "account")) != null) {
            return obj("returnCode", "0206", "message", "账号已存在");
        }
        return obj("returnCode", "0207", "message", "账号不存在");
    }

    private JsonObject veriCode(JsonObject b) {
        String phone = str(b, "phone");
        String code = String.valueOf(1000 + random.nextInt(9000));
        smsCodes.put(phone, code);
        System.out.println("[sms] " + phone + " code " + code);
        return obj("returnCode", "0000", "message", "验证码已发送");
    }

    private JsonObject resetPassword(JsonObject b) {
        String phone = str(b, "phone");
        Account a = s.accountByName(phone);
        if (a == null) {
            return obj("returnCode", "0207", "message", "账号不存在");
        }
        String code = str(b, "code");
        if (code.isEmpty() || !code.equals(smsCodes.get(phone))) {
            return obj("returnCode", "0102", "message", "验证码错误");
        }
        smsCodes.remove(phone);
        a.password = str(b, "password");
        return obj("returnCode", "0000", "message", "密码修改成功");
    }

    private JsonObject userInfo(JsonObject b) {
        List<JsonObject> out = new ArrayList<>();
        for (String k : list(b, "karAccounts")) {
            Account a = s.accountByName(k);
            if (a != null) out.add(userJson(a));
        }
        return obj("userInfo", out);
    }

    // ---- devices ----
    private JsonObject myDevices(Account acc) {
        List<JsonObject> set = new ArrayList<>();
        if (acc != null) for (String u : acc.devices) set.add(obj("udid", u));
        return obj("set", set);
    }

    private JsonObject deviceInfo(JsonObject b) {
        List<JsonObject> out = new ArrayList<>();
        for (String u : list(b, "udids")) {
            Device d = s.device(u);
            if (d != null) out.add(obj("udid", d.udid, "nickName", d.nickName, "avatarURL", d.avatarURL));
        }
        return obj("devInfoList", out);
    }

    /** getDeviceStatus and queryDeviceStatus: online 2 = offline, playing 1 = playing, 2 = not. */
    private JsonObject deviceStatus(JsonObject b) {
        List<JsonObject> out = new ArrayList<>();
        for (String u : list(b, "udids")) {
            Device d = s.device(u);
            if (d != null) out.add(obj("udid", d.udid, "online", d.online, "playing", d.playing, "volume", d.volume));
        }
        return obj("err", 0, "list", out);
    }

    private JsonObject bind(Account acc, JsonObject b) {
        String udid = str(b, "udid");
        if (s.device(udid) == null) return done(1001, "设备不存在");
        if (acc == null) return done(1002, "账号不存在");
        if (!acc.devices.contains(udid)) acc.devices.add(udid);
        return done(0, "绑定成功");
    }

    private JsonObject rename(JsonObject b) {
        Device d = s.device(str(b, "udid"));
        if (d == null) return done(1001, "设备不存在");
        d.nickName = str(b, "nickName");
        return done(0, "修改成功");
    }

    private JsonObject unbind(Account acc, JsonObject b) {
        if (acc != null) acc.devices.remove(str(b, "udid"));
        return done(0, "解绑成功");
    }

    // ---- albums and audio ----
    private JsonObject tagList(JsonObject b) {
        String type = str(b, "type");
        String parent = str(b, "parent");
        List<Tag> tags = new ArrayList<>();
        if (!parent.isEmpty()) {
            for (Tag t : s.data.albums) if (t.category.equals(parent)) tags.add(t);
        } else if (type.equals("banner")) {
            tags = s.data.banners;
        } else if (type.equals("category")) {
            tags = s.data.categories;
        } else if (type.equals("album")) {
            tags = s.data.albums;
        }
        List<JsonObject> out = new ArrayList<>();
        for (Tag t : tags) out.add(obj("name", t.name, "uri", t.uri, "position", t.position));
        return obj("err", 0, "list", out);
    }

    private static JsonObject audioJson(Audio a) {
        return obj("fid", a.fid, "n", a.n, "artist", a.artist);
    }

    private static JsonObject audioPage(List<Audio> all, int from, int size) {
        List<JsonObject> out = new ArrayList<>();
        for (int i = from; i < all.size() && i < from + size; i++) out.add(audioJson(all.get(i)));
        return obj("err", 0, "counter", all.size(), "list", out);
    }

    private JsonObject albumPage(JsonObject b) {
        int page = (int) num(b, "pageIndex");
        int size = (int) num(b, "pageSize");
        return audioPage(s.albumAudio(str(b, "album")), (page - 1) * size, size);
    }

    private JsonObject search(JsonObject b) {
        String key = str(b, "keyword");
        List<Audio> found = new ArrayList<>();
        if (!key.isEmpty()) {
            for (Audio a : s.data.audio) if (a.n.contains(key) || a.artist.contains(key)) found.add(a);
        }
        return audioPage(found, 0, found.size());
    }

    private JsonObject favorites(Account acc) {
        List<Audio> found = new ArrayList<>();
        if (acc != null) {
            for (Long fid : acc.favorites) {
                Audio a = s.audio(fid);
                if (a != null) found.add(a);
            }
        }
        return audioPage(found, 0, found.size());
    }

    /** The audio id of the MusicCommonInfo sent as "info". */
    private static long infoFid(JsonObject b) {
        return num(b.getAsJsonObject("info"), "fID");
    }

    private JsonObject addFavorite(Account acc, JsonObject b) {
        long fid = infoFid(b);
        if (acc == null) return done(1002, "账号不存在");
        if (acc.favorites.contains(fid)) return done(6000, "已经收藏过了");
        acc.favorites.add(0, fid);
        return done(0, "收藏成功");
    }

    private JsonObject deleteFavorite(Account acc, JsonObject b) {
        if (acc != null) acc.favorites.remove(Long.valueOf(infoFid(b)));
        return done(0, "已取消收藏");
    }

    // ---- playing on a robot ----
    private JsonObject jumpToPlay(JsonObject b) {
        return play(str(b, "udid"), s.audio(infoFid(b)), (int) num(b, "index"));
    }

    /** Plays a (or, when null, item index of the current list) on the device; pushes 1008 then 1003. */
    private JsonObject play(String udid, Audio a, int index) {
        Device d = s.device(udid);
        if (d == null) return obj("err", 1001, "message", "设备不存在");
        if (d.online == 2) return obj("err", 2001, "message", "设备离线");
        if (a != null) {
            d.album = a.album;
            d.index = s.albumAudio(a.album).indexOf(a);
        } else if (index >= 0 && index < s.albumAudio(d.album).size()) {
            d.index = index;
        } else {
            return obj("err", 1004, "message", "音频不存在");
        }
        d.playing = 1;
        push(d, true);
        return obj("err", 0, "message", "成功");
    }

    void playerOpened(String accountId, String udid) {
        Device d = s.device(udid);
        Account acc = s.accountById(accountId);
        playerUdids.put(accountId, udid);
        if (d != null && d.online != 2 && acc != null && acc.devices.contains(udid)) push(d, true);
    }

    /** Queues 1008 (playing list changed, when listChanged) and 1003 (current item) for the accounts whose player announced d last. */
    private void push(Device d, boolean listChanged) {
        List<Audio> list = s.albumAudio(d.album);
        if (d.index < 0 || d.index >= list.size()) return;
        Audio cur = list.get(d.index);
        for (Account a : s.data.accounts) {
            if (!d.udid.equals(playerUdids.get(a.accountId))) continue;
            if (listChanged) s.enqueue(a.accountId, obj("id", 1008, "udid", d.udid, "plType", 1));
            s.enqueue(a.accountId, obj("id", 1003, "udid", d.udid, "name", cur.n, "index", d.index,
                    "fa", a.favorites.contains(cur.fid), "artist", cur.artist, "fileID", cur.fid));
        }
    }

    private JsonObject playingList(Account acc, JsonObject b) {
        Device d = s.device(str(b, "udid"));
        if (d == null) return done(1001, "设备不存在");
        List<Audio> list = s.albumAudio(d.album);
        List<JsonObject> out = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            Audio a = list.get(i);
            out.add(obj("id", a.fid, "name", a.n, "artist", a.artist,
                    "fa", acc != null && acc.favorites.contains(a.fid), "index", i));
        }
        return obj("errorCode", 0, "result", obj("playingList", out, "finished", true));
    }

    /** 1 next, 2 previous, 3 volume up, 4 volume down, 5 play, 6 pause on the current device. */
    private JsonObject operate(JsonObject b) {
        Device d = s.device(str(b, "udid"));
        if (d == null) return obj("err", 1001, "message", "设备不存在");
        if (d.online == 2) return obj("err", 2001, "message", "设备离线");
        int size = s.albumAudio(d.album).size();
        int type = (int) num(b, "type");
        switch (type) {
            case 1:
            case 2:
                if (size == 0) return obj("err", 1004, "message", "没有播放列表");
                d.index = type == 1 ? Math.min(d.index + 1, size - 1) : Math.max(d.index - 1, 0);
                d.playing = 1;
                push(d, false);
                break;
            case 3: d.volume = Math.min(100, d.volume + 10); break;
            case 4: d.volume = Math.max(0, d.volume - 10); break;
            case 5: d.playing = 1; break;
            case 6: d.playing = 2; break;
            default: return obj("err", 1005, "message", "不支持的操作");
        }
        return obj("err", 0, "message", "成功");
    }

    // ---- interact ----
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** 20 a page, newest first; with startTime only older moments, else skipping offset. */
    private JsonObject interact(JsonObject b) {
        List<String> udids = list(b, "udidList");
        String startTime = str(b, "startTime");
        long before = startTime.isEmpty() ? Long.MAX_VALUE
                : LocalDateTime.parse(startTime, TIME).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        List<Moment> all = new ArrayList<>();
        for (Moment m : s.data.interact) if (udids.contains(m.udid) && m.time < before) all.add(m);
        all.sort((x, y) -> Long.compare(y.time, x.time));
        int from = startTime.isEmpty() ? (int) num(b, "offset") : 0;
        List<JsonObject> out = new ArrayList<>();
        long oldest = -1;
        for (int i = from; i < all.size() && i < from + PAGE; i++) {
            Moment m = all.get(i);
            out.add(obj("udid", m.udid, "time", m.time, "content", m.content));
            oldest = m.time;
        }
        String pageStart = oldest < 0 ? startTime : Instant.ofEpochMilli(oldest).atZone(ZoneId.systemDefault()).format(TIME);
        return obj("err", 0, "startTime", pageStart, "lastPage", from + PAGE >= all.size(), "list", out);
    }

    // ---- alarms ----
    private JsonObject alarms(String udid) {
        List<JsonObject> out = new ArrayList<>();
        for (Alarm a : s.data.alarms) {
            if (!a.udid.equals(udid)) continue;
            JsonObject o = GSON.toJsonTree(a).getAsJsonObject();
            o.remove("udid");
            o.addProperty("expireTime", nextRing(a));
            out.add(o);
        }
        if (out.isEmpty()) return done(3018, "该设备没有闹钟");
        JsonObject r = done(0, "成功");
        r.add("result", obj("alarmClockList", out));
        return r;
    }

    /** The next time the alarm rings, from its "HH:mm" and week days (0 = Sunday; none = the next occurrence). */
    private static String nextRing(Alarm a) {
        LocalTime t = LocalTime.parse(a.expireTime, DateTimeFormatter.ofPattern("H:mm"));
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime at = now.toLocalDate().atTime(t);
        for (int i = 0; i < 8; i++, at = at.plusDays(1)) {
            if (at.isAfter(now) && (a.weekList.isEmpty() || a.weekList.contains(at.getDayOfWeek().getValue() % 7))) break;
        }
        return at.format(TIME);
    }

    private JsonObject rings() {
        List<JsonObject> out = new ArrayList<>();
        for (Ring r : s.data.rings) out.add(obj("id", r.id, "name", r.name));
        JsonObject r = done(0, "成功");
        r.add("result", obj("ringList", out));
        return r;
    }

    private JsonObject saveAlarm(JsonObject b, boolean add) {
        String udid = str(b, "udid");
        if (s.device(udid) == null) return done(1001, "设备不存在");
        Alarm in = GSON.fromJson(b.get("alarm"), Alarm.class);
        in.udid = udid;
        // "HH:mm" from the editor, or "yyyy-MM-dd HH:mm:ss" echoed back by the on/off switch.
        if (in.expireTime.length() >= 16) in.expireTime = in.expireTime.substring(11, 16);
        if (in.ringAudioName.isEmpty()) {
            for (Ring r : s.data.rings) if (r.id == in.ringAudioId) in.ringAudioName = r.name;
        }
        if (add) {
            int max = 0;
            for (Alarm a : s.data.alarms) max = Math.max(max, a.alarmClockId);
            in.alarmClockId = max + 1;
            s.data.alarms.add(in);
            return done(0, "添加成功");
        }
        for (int i = 0; i < s.data.alarms.size(); i++) {
            if (s.data.alarms.get(i).alarmClockId == in.alarmClockId) {
                s.data.alarms.set(i, in);
                return done(0, "修改成功");
            }
        }
        return done(3019, "闹钟不存在");
    }

    private JsonObject deleteAlarm(JsonObject b) {
        List<String> ids = list(b, "ids");
        for (Iterator<Alarm> it = s.data.alarms.iterator(); it.hasNext(); ) {
            if (ids.contains(String.valueOf(it.next().alarmClockId))) it.remove();
        }
        return done(0, "删除成功");
    }

    // ---- groups (robots of a family group) ----
    private JsonObject groupDevices(JsonObject b) {
        List<JsonObject> result = new ArrayList<>();
        Group g = s.group(str(b, "groupId"));
        if (g != null) {
            List<JsonObject> devices = new ArrayList<>();
            for (String u : g.devices) {
                Device d = s.device(u);
                if (d != null) devices.add(obj("udid", d.udid, "nickname", d.nickName, "icon", d.avatarURL));
            }
            result.add(obj("groupId", g.groupId, "devices", devices));
        }
        return obj("result", result);
    }

    /** The app calls it after the owner dissolves the group; only the owner's call removes it. */
    private JsonObject deleteGroup(Account acc, JsonObject b) {
        Group g = s.group(str(b, "groupId"));
        if (g != null && (acc == null || !g.owner.equals(acc.account))) return done(1004, "只有群主可以解散群组");
        s.data.groups.remove(g);
        return done(0, "群组已解散");
    }

    private JsonObject groupDevice(JsonObject b, boolean add) {
        Group g = s.group(str(b, "groupId"));
        if (g == null) return done(1003, "群组不存在");
        for (String u : list(b, "udids")) {
            if (!add) {
                g.devices.remove(u);
            } else if (s.device(u) != null && !g.devices.contains(u)) {
                g.devices.add(u);
            }
        }
        return done(0, add ? "添加成功" : "移除成功");
    }
}
