/**
 * Stand-in for the vendor chat SDK's message (text messages only). Its fields match the chat
 * server's Message JSON {"msgId","from","to","chatType","text","attributes","time"}.
 */
package com.hyphenate.chat;

import java.util.HashMap;
import java.util.Map;

public class EMMessage {

    public enum ChatType {
        Chat, GroupChat, ChatRoom
    }

    private String msgId;
    private String from;
    private String to;
    private ChatType chatType = ChatType.Chat;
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
        getAttributes().put(key, value);
    }

    public String getStringAttribute(String key, String defaultValue) {
        String value = getAttributes().get(key);
        return value == null ? defaultValue : value;
    }

    Map<String, String> getAttributes() {
        if (attributes == null) {
            attributes = new HashMap<>();
        }
        return attributes;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public String getMsgId() {
        return msgId;
    }

    void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getFrom() {
        return from;
    }

    void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public long getMsgTime() {
        return time;
    }

    public EMTextMessageBody getBody() {
        return new EMTextMessageBody(text);
    }
}
