package com.unisound.unikar.karlibrary.model;

/** Stand-in for the robot vendor's library: the stored user info (JSON under "user_info"). */
public class UserInfo {

    private String karAccount;
    private String nickName;
    private String avatarURL;

    public String getKarAccount() {
        return karAccount;
    }

    public String getNickName() {
        return nickName;
    }

    public String getAvatarURL() {
        return avatarURL;
    }
}
