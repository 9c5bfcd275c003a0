package com.lanrefen.iamjoy.model;

/**
 * The app's user info: {"karAccount","nickName","avatarURL"}, stored as JSON under "user_info".
 */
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
