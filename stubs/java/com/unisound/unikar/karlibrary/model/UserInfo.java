/** Stand-in for the robot vendor's library: the stored user info (JSON under "user_info"). */
package com.unisound.unikar.karlibrary.model;

public class UserInfo {

    private String nickName;

    public String getNickName() {
        return nickName;
    }
}
