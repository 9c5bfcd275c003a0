/*
 * Stand-in for the vendor's cloud (it commands the robots), its push channel and the chat server:
 * one small HTTP server on 127.0.0.1, state in memory, loaded at start from stubs/server/seed.json.
 * CloudApi serves the HTTP methods, ChatApi the chat endpoints; push, /help and /audio are here.
 */
package com.lanrefen.iamjoy.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandInServer {

    static final Gson GSON = new Gson();

    // ---- state (field names follow seed.json) ----
    static class Account {
        String accountId, account, password, nickName, avatarURL = "";
        List<String> devices = new ArrayList<>();
        List<Long> favorites = new ArrayList<>();
    }

    static class Device {
        String udid, nickName = "", avatarURL = "", album = "";
        int online = 1, playing = 2, volume = 50, index;
    }

    static class Tag {
        String name, uri = "", category = "";
        int position;
    }

    static class Audio {
        long fid;
        String n, artist, album;
    }

    static class Ring {
        int id;
        String name;
    }

    static class Alarm {
        String udid;
        int alarmClockId, isOpen, repeatTimes, ringAudioId;
        String label = "", expireTime = "", ringAudioName = "";
        List<Integer> weekList = new ArrayList<>();
    }

    static class Moment {
        String udid, content;
        long time;
    }

    static class Group {
        String groupId, groupName, owner;
        List<String> members = new ArrayList<>();
        List<String> devices = new ArrayList<>();
    }

    static class Message {
        String from, to, chatType, text;
        Map<String, String> attributes = new HashMap<>();
        long time;
    }

    static class Seed {
        List<Account> accounts = new ArrayList<>();
        List<Device> devices = new ArrayList<>();
        List<Tag> banners = new ArrayList<>(), categories = new ArrayList<>(), albums = new ArrayList<>();
        List<Audio> audio = new ArrayList<>();
        List<Ring> rings = new ArrayList<>();
        List<Alarm> alarms = new ArrayList<>();
        List<Moment> interact = new ArrayList<>();
        List<Group> groups = new ArrayList<>();
        List<Message> messages = new ArrayList<>();
    }

    final Seed data;
    private final Map<String, List<String>> pushQueues = new HashMap<>();     // accountId -> queued messages
    private final HttpServer http;
    private final CloudApi cloud;
    private final ChatApi chat;

    private StandInServer(int port, Seed data) throws IOException {
        this.data = data;
        cloud = new CloudApi(this);
        chat = new ChatApi(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on 127.0.0.1 with the state of stubs/server/seed.json (relative to the project folder, where the tests run). */
    public static StandInServer start(int port) {
        try (Reader r = new InputStreamReader(Files.newInputStream(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8)) {
            return new StandInServer(port, GSON.fromJson(r, Seed.class));
        } catch (IOException e) {
            throw new RuntimeException("stand-in server: " + e, e);
        }
    }

    public void stop() {
        http.stop(0);
    }

    /** For tests: the code last sent to the phone (the SMS that the console prints). */
    public synchronized String smsCode(String phone) {
        return cloud.smsCodes.get(phone);
    }

    /** For tests (and the cloud part): queues a push message, as it is, for the account. */
    public synchronized void pushRaw(String accountId, String message) {
        List<String> q = pushQueues.get(accountId);
        if (q == null) pushQueues.put(accountId, q = new ArrayList<>());
        q.add(message);
    }

    void enqueue(String accountId, JsonObject message) {
        pushRaw(accountId, GSON.toJson(message));
    }

    /** For tests: a robot hears something. */
    public synchronized void addMoment(String udid, long time, String content) {
        Moment m = new Moment();
        m.udid = udid;
        m.time = time;
        m.content = content;
        data.interact.add(m);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.equals("/help")) {
                reply(ex, 200, "text/html; charset=utf-8", HELP.getBytes(StandardCharsets.UTF_8));
                return;
            }
            if (path.startsWith("/audio/")) {
                reply(ex, 200, "audio/wav", silentWav());
                return;
            }
            JsonObject b = JsonParser.parseString(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            String name = path.substring(path.lastIndexOf('/') + 1);
            String out;
            if (path.startsWith("/chat/")) {
                out = chat.handle(name, b);
            } else if (path.startsWith("/push/")) {
                out = push(name, b);
            } else {
                out = cloud.handle(name, b);
            }
            if (out == null) {
                reply(ex, 404, "application/json; charset=utf-8",
                        "{\"err\":404,\"errorCode\":404,\"message\":\"未知接口\"}".getBytes(StandardCharsets.UTF_8));
            } else {
                reply(ex, 200, "application/json; charset=utf-8", out.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "application/json; charset=utf-8",
                    "{\"err\":500,\"errorCode\":500,\"message\":\"服务器错误\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---- push channel ----
    private String push(String name, JsonObject b) {
        if (name.equals("poll")) {
            List<String> q = pushQueues.remove(str(b, "ka"));
            return GSON.toJson(obj("messages", q == null ? new ArrayList<String>() : q));
        }
        if (name.equals("send")) {
            // {"ka":1,"status":1|2,"udid":..}: the player screen opened or closed; on opening the
            // robot answers with its playing list and current item (1008, 1003).
            if (str(b, "status").equals("1")) cloud.playerOpened(str(b, "ka"), str(b, "udid"));
            return GSON.toJson(obj("ok", true));
        }
        return null;
    }

    // ---- lookups ----
    Account accountById(String id) {
        for (Account a : data.accounts) if (a.accountId.equals(id)) return a;
        return null;
    }

    Account accountByName(String account) {
        for (Account a : data.accounts) if (a.account.equals(account)) return a;
        return null;
    }

    Device device(String udid) {
        for (Device d : data.devices) if (d.udid.equals(udid)) return d;
        return null;
    }

    Audio audio(long fid) {
        for (Audio a : data.audio) if (a.fid == fid) return a;
        return null;
    }

    List<Audio> albumAudio(String album) {
        List<Audio> list = new ArrayList<>();
        for (Audio a : data.audio) if (a.album.equals(album)) list.add(a);
        return list;
    }

    Group group(String groupId) {
        for (Group g : data.groups) if (g.groupId.equals(groupId)) return g;
        return null;
    }

    // ---- JSON helpers ----
    /** The primitive under the key as a string; "" when it is missing or null. */
    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : "";
    }

    static long num(JsonObject o, String key) {
        return o.get(key).getAsLong();
    }

    /** The list under the key: a JSON array, a string holding one, or a comma list. */
    static List<String> list(JsonObject o, String key) {
        List<String> out = new ArrayList<>();
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return out;
        if (e.isJsonPrimitive()) {
            String s = e.getAsString().trim();
            if (!s.startsWith("[")) {
                for (String p : s.split(",")) if (!p.trim().isEmpty()) out.add(p.trim());
                return out;
            }
            e = JsonParser.parseString(s);
        }
        for (JsonElement x : e.getAsJsonArray()) out.add(x.getAsString());
        return out;
    }

    /** A JSON object from key/value pairs; values (lists of JsonObjects too) go through Gson. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        }
        return o;
    }

    // ---- plumbing ----
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    /** One second of silence: 8 kHz, 8-bit, mono PCM. */
    private static byte[] silentWav() {
        int n = 8000;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
        for (int i = 0; i < n; i++) b.put((byte) 128);
        return b.array();
    }

    private static final String HELP = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width\"><title>帮助</title></head><body>"
            + "<h3>使用帮助</h3>"
            + "<p><b>绑定设备：</b>在“设备”页点“添加”，输入机器人所连的 Wi-Fi 名称和密码，再输入机器人的设备号完成绑定。</p>"
            + "<p><b>播放故事：</b>在“故事”页选择专辑和故事，故事会在当前选中的机器人上播放；也可以选择“手机播放”。</p>"
            + "<p><b>收藏与历史：</b>播放页点心形图标收藏故事，收藏和播放历史在“故事”页的对应标签里。</p>"
            + "<p><b>闹钟：</b>在设备信息页打开“闹钟”，可以添加、修改、开关和删除机器人的闹钟。</p>"
            + "<p><b>互动：</b>“互动”页显示孩子和机器人说过的话，下拉可查看更早的记录。</p>"
            + "<p><b>家庭群：</b>扫描群二维码加入家庭群，群里可以邀请家人、添加设备。</p>"
            + "</body></html>";
}
