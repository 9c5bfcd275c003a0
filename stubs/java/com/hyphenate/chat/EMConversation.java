/**
 * Stand-in for the vendor chat SDK's conversation: one group's last message, filled by sent and
 * polled messages and by EMGroupManager.getJoinedGroupsFromServer (<server>/chat/last).
 */
package com.hyphenate.chat;

public class EMConversation {

    private volatile EMMessage lastMessage;

    /** The last message, or null when the group has none. */
    public EMMessage getLastMessage() {
        return lastMessage;
    }

    void setLastMessage(EMMessage message) {
        lastMessage = message;
    }
}
