/**
 * Stand-in for the vendor chat SDK's group. Its fields match the chat server's Group JSON
 * {"groupId","groupName","owner","members"} (members include the owner).
 */
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

public class EMGroup {

    private String groupId;
    private String groupName;
    private String owner;
    private List<String> members;

    public String getGroupId() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    void update(EMGroup other) {
        groupName = other.groupName;
        owner = other.owner;
        members = other.members;
    }

    public String getOwner() {
        return owner;
    }

    /** The members other than the owner (the server's list holds the owner too). */
    public List<String> getMembers() {
        List<String> others = new ArrayList<>(members);
        others.remove(owner);
        return others;
    }

    public int getMemberCount() {
        return members.size();
    }
}
