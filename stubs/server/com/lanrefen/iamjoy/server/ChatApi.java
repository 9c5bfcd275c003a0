/*
 * Stand-in for the vendor's chat server: sessions, family groups and group messages behind
 * <server>/chat/..., served from StandInServer's in-memory state (groups shared with the cloud part).
 */
package com.lanrefen.iamjoy.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.lanrefen.iamjoy.server.StandInServer.*;

class ChatApi {

    private final StandInServer s;
    private final Set<String> sessions = new HashSet<>();
    private final Map<String, List<String>> addedTo = new HashMap<>();   // user -> groups others added them to
    private long lastTime;

    ChatApi(StandInServer s) {
        this.s = s;
        for (Message m : s.data.messages) lastTime = Math.max(lastTime, m.time);
    }

    /** The reply for /chat/<name>, or null when there is no such endpoint. */
    String handle(String name, JsonObject b) {
        String user = str(b, "user");
        Group g = s.group(str(b, "groupId"));
        switch (name) {
            case "login":
                sessions.add(user);
                return ok();
            case "logout":
                sessions.remove(user);
                return ok();
            case "groups": {
                List<JsonObject> out = new ArrayList<>();
                for (Group x : s.data.groups) if (x.members.contains(user)) out.add(groupJson(x));
                return GSON.toJson(obj("groups", out));
            }
            case "group":
                return g == null ? noGroup() : GSON.toJson(obj("group", groupJson(g)));
            case "join":
                if (g == null) return noGroup();
                if (!g.members.contains(user)) g.members.add(user);
                return ok();
            case "leave":
                if (g == null) return noGroup();
                if (g.owner.equals(user)) return error("群主不能退出群组");
                g.members.remove(user);
                return ok();
            case "destroy":
                if (g == null) return noGroup();
                if (!g.owner.equals(user)) return error("只有群主可以解散群组");
                s.data.groups.remove(g);
                return ok();
            case "addMembers": {
                if (g == null) return noGroup();
                List<String> members = list(b, "members");
                for (String m : members) if (s.accountByName(m) == null) return error("用户不存在");
                for (String m : members) {
                    if (g.members.contains(m)) continue;
                    g.members.add(m);
                    if (!addedTo.containsKey(m)) addedTo.put(m, new ArrayList<String>());
                    addedTo.get(m).add(g.groupId);
                }
                return ok();
            }
            case "rename":
                if (g == null) return noGroup();
                if (!g.owner.equals(user)) return error("只有群主可以修改群名称");
                g.groupName = str(b, "name");
                return ok();
            case "send":
                return send(b);
            case "poll":
                return poll(user, num(b, "since"));
            case "last": {
                Message last = null;
                for (Message m : s.data.messages) if (m.to.equals(str(b, "groupId"))) last = m;
                return last == null ? "{\"message\":null}" : GSON.toJson(obj("message", last));
            }
            default:
                return null;
        }
    }

    /** The body is a Message; its time becomes the server's. */
    private String send(JsonObject b) {
        Message m = GSON.fromJson(b, Message.class);
        if (s.group(m.to) == null) return noGroup();
        // Server time, strictly increasing, so that "since" never skips or repeats a message.
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        m.time = lastTime;
        s.data.messages.add(m);
        return ok();
    }

    private String poll(String user, long since) {
        if (!sessions.contains(user)) return GSON.toJson(obj("loggedIn", false));
        Set<String> mine = new HashSet<>();
        for (Group x : s.data.groups) if (x.members.contains(user)) mine.add(x.groupId);
        List<Message> out = new ArrayList<>();
        for (Message m : s.data.messages) {
            if (m.time > since && mine.contains(m.to) && !m.from.equals(user)) out.add(m);
        }
        List<String> added = addedTo.remove(user);
        return GSON.toJson(obj("loggedIn", true, "messages", out, "addedTo", added == null ? new ArrayList<String>() : added));
    }

    private static JsonObject groupJson(Group g) {
        return obj("groupId", g.groupId, "groupName", g.groupName, "owner", g.owner, "members", g.members);
    }

    private static String ok() {
        return GSON.toJson(obj("ok", true));
    }

    private static String error(String message) {
        return GSON.toJson(obj("error", message));
    }

    private static String noGroup() {
        return error("群组不存在");
    }
}
