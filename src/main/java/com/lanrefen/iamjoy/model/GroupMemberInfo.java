package com.lanrefen.iamjoy.model;

/**
 * One tile of the group detail list (a person or a device); a blank one is an action tile.
 */
public class GroupMemberInfo {

    private String avatarURL;
    private String nickName;

    public String getAvatarURL() {
        return avatarURL;
    }

    public void setAvatarURL(String avatarURL) {
        this.avatarURL = avatarURL;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }
}
