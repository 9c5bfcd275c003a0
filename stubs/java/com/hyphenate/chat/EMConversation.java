/**
 * Stand-in for the vendor chat SDK's conversation: one group's last message. It is filled by
 * sent and polled messages and by EMGroupManager's server calls; read off the main thread before
 * it is known, it asks the server (<server>/chat/last).
 */
package com.hyphenate.chat;

import com.hyphenate.exceptions.HyphenateException;

public class EMConversation {

    private final String id;
    private volatile EMMessage lastMessage;
    private volatile boolean known;

    EMConversation(String id) {
        this.id = id;
    }

    public String conversationId() {
        return id;
    }

    /** The last message, or null when the group has none. */
    public EMMessage getLastMessage() {
        if (!known && !EMChatManager.onMainThread()) {
            try {
                setLastMessage(EMClient.getInstance().chatManager().fetchLastMessage(id));
            } catch (HyphenateException e) {
                return lastMessage;
            }
        }
        return lastMessage;
    }

    void setLastMessage(EMMessage message) {
        lastMessage = message;
        known = true;
    }
}
