/**
 * Stand-in for the vendor chat SDK's message (text messages in groups only). Its fields match the
 * chat server's Message JSON {"from","to","chatType","text","attributes","time"}.
 */
package com.hyphenate.chat;

import java.util.HashMap;
import java.util.Map;

public class EMMessage {

    public enum ChatType {
        /**
         * Only GroupChat exists here; the SDK's enum also has Chat and ChatRoom.
         */
        GroupChat
    }

    private String from;
    private String to;
    private ChatType chatType;
    private String text;
    private Map<String, String> attributes = new HashMap<>();
    private long time;

    public static EMMessage createTxtSendMessage(String content, String toChatUsername) {
        EMMessage message = new EMMessage();
        message.from = EMClient.getInstance().getCurrentUser();
        message.to = toChatUsername;
        message.text = content;
        message.time = System.currentTimeMillis();
        return message;
    }

    public void setAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public long getMsgTime() {
        return time;
    }

    /**
     * Typed as the text body here; the SDK returns a general body that callers cast.
     */
    public EMTextMessageBody getBody() {
        return new EMTextMessageBody(text);
    }
}
