/**
 * Stand-in for the vendor chat SDK's chat manager: sends messages, keeps one conversation per
 * group (its last message), and while logged in polls <server>/chat/poll every 2 s, handing new
 * messages to the listeners on the main thread.
 */
package com.hyphenate.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hyphenate.EMError;
import com.hyphenate.EMMessageListener;
import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {

    private static final long POLL_INTERVAL = 2000;

    private final EMClient client;
    private final List<EMMessageListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, EMConversation> conversations = new ConcurrentHashMap<>();
    // Bumped on every start/stop so replies of an ended session are dropped.
    private volatile int session;
    private String pollUser;
    private long since;

    EMChatManager(EMClient client) {
        this.client = client;
    }

    public void addMessageListener(EMMessageListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeMessageListener(EMMessageListener listener) {
        listeners.remove(listener);
    }

    /** Sends in the background; the message becomes its conversation's last message at once. */
    public void sendMessage(EMMessage message) {
        getConversation(message.getTo()).setLastMessage(message);
        // The message's fields are the server's Message JSON.
        client.postAsync("chat/send", client.gson.toJsonTree(message).getAsJsonObject(), null);
    }

    /** The conversation of a group (created empty when new). */
    public EMConversation getConversation(String id) {
        return conversations.computeIfAbsent(id, k -> new EMConversation());
    }

    /** Blocking: asks the server for a group's last message (null when it has none). */
    EMMessage fetchLastMessage(String groupId) throws HyphenateException {
        JsonObject body = client.userBody();
        body.addProperty("groupId", groupId);
        return client.gson.fromJson(client.postSync("chat/last", body).get("message"), EMMessage.class);
    }

    // ---- poll ----

    void startPolling(String user) {
        session++;
        pollUser = user;
        since = System.currentTimeMillis();
        schedulePoll(session);
    }

    /** Ends the poll and forgets the conversations (the session is over). */
    void stopPolling() {
        session++;
        pollUser = null;
        conversations.clear();
    }

    private void schedulePoll(final int forSession) {
        client.mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (forSession == session) {
                    poll(forSession);
                }
            }
        }, POLL_INTERVAL);
    }

    private void poll(final int forSession) {
        JsonObject body = new JsonObject();
        body.addProperty("user", pollUser);
        body.addProperty("since", since);
        client.postAsync("chat/poll", body, new EMClient.Reply() {
            @Override
            public void onReply(JsonObject reply, String error) {
                if (forSession != session) {
                    return;
                }
                if (reply != null && reply.has("loggedIn") && !reply.get("loggedIn").getAsBoolean()) {
                    client.sessionLost(EMError.USER_LOGIN_ANOTHER_DEVICE);
                    return;
                }
                if (error == null && reply.has("messages")) {
                    received(reply.getAsJsonArray("messages"));
                    client.groupManager().addedTo(reply.getAsJsonArray("addedTo"));
                }
                schedulePoll(forSession);
            }
        });
    }

    private void received(JsonArray array) {
        List<EMMessage> messages = new ArrayList<>();
        for (JsonElement element : array) {
            EMMessage message = client.gson.fromJson(element, EMMessage.class);
            messages.add(message);
            since = Math.max(since, message.getMsgTime());
            EMConversation conversation = getConversation(message.getTo());
            EMMessage last = conversation.getLastMessage();
            if (last == null || last.getMsgTime() <= message.getMsgTime()) {
                conversation.setLastMessage(message);
            }
        }
        if (messages.isEmpty()) {
            return;
        }
        for (EMMessageListener l : listeners) {
            l.onMessageReceived(messages);
        }
    }
}
