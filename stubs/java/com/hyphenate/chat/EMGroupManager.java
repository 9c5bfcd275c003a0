/**
 * Stand-in for the vendor chat SDK's group manager. getGroup reads a local cache that the server
 * calls fill; the other calls block (worker threads only) and throw HyphenateException when the
 * server answers {"error"} or can't be reached.
 */
package com.hyphenate.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hyphenate.EMGroupChangeListener;
import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMGroupManager {

    private final EMClient client;
    private final Map<String, EMGroup> groups = new ConcurrentHashMap<>();
    private final List<EMGroupChangeListener> changeListeners = new CopyOnWriteArrayList<>();

    EMGroupManager(EMClient client) {
        this.client = client;
    }

    public void addGroupChangeListener(EMGroupChangeListener listener) {
        changeListeners.add(listener);
    }

    /** The groups that others added the user to, from the chat poll (main thread). */
    void addedTo(JsonArray groupIds) {
        for (JsonElement groupId : groupIds) {
            for (EMGroupChangeListener listener : changeListeners) {
                listener.onAddedToGroup(groupId.getAsString());
            }
        }
    }

    /** The cached group, or null when it was never loaded. */
    public EMGroup getGroup(String groupId) {
        return groups.get(groupId);
    }

    public EMGroup getGroupFromServer(String groupId) throws HyphenateException {
        return keep(client.gson.fromJson(call("chat/group", groupId).get("group"), EMGroup.class));
    }

    /** The user's groups; they replace the cache and their last messages are fetched. */
    public List<EMGroup> getJoinedGroupsFromServer() throws HyphenateException {
        JsonArray array = client.postSync("chat/groups", client.userBody()).getAsJsonArray("groups");
        List<EMGroup> result = new ArrayList<>();
        for (JsonElement element : array) {
            result.add(keep(client.gson.fromJson(element, EMGroup.class)));
        }
        groups.values().retainAll(result);
        EMChatManager chat = client.chatManager();
        for (EMGroup group : result) {
            chat.getConversation(group.getGroupId()).setLastMessage(chat.fetchLastMessage(group.getGroupId()));
        }
        return result;
    }

    /** The stand-in server adds the applicant at once. */
    public void applyJoinToGroup(String groupId, String reason) throws HyphenateException {
        JsonObject body = client.userBody();
        body.addProperty("groupId", groupId);
        body.addProperty("reason", reason);
        client.postSync("chat/join", body);
    }

    public void leaveGroup(String groupId) throws HyphenateException {
        call("chat/leave", groupId);
        groups.remove(groupId);
    }

    public void destroyGroup(String groupId) throws HyphenateException {
        call("chat/destroy", groupId);
        groups.remove(groupId);
    }

    public void changeGroupName(String groupId, String name) throws HyphenateException {
        JsonObject body = client.userBody();
        body.addProperty("groupId", groupId);
        body.addProperty("name", name);
        client.postSync("chat/rename", body);
        EMGroup group = groups.get(groupId);
        if (group != null) {
            group.setGroupName(name);
        }
    }

    public void addUsersToGroup(String groupId, String[] newMembers) throws HyphenateException {
        JsonObject body = client.userBody();
        body.addProperty("groupId", groupId);
        JsonArray members = new JsonArray();
        for (String member : newMembers) {
            members.add(member);
        }
        body.add("members", members);
        client.postSync("chat/addMembers", body);
    }

    /** One object per group: a known group is updated in place, so the screens holding it see changes. */
    private EMGroup keep(EMGroup fresh) {
        EMGroup known = groups.get(fresh.getGroupId());
        if (known == null) {
            groups.put(fresh.getGroupId(), fresh);
            return fresh;
        }
        known.update(fresh);
        return known;
    }

    void clear() {
        groups.clear();
    }

    private JsonObject call(String path, String groupId) throws HyphenateException {
        JsonObject body = client.userBody();
        body.addProperty("groupId", groupId);
        return client.postSync(path, body);
    }
}
