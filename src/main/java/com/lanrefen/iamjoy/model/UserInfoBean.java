/*
 * Wraps the searchUserInfo result as a list of UserInfo that may hold several matches or none.
 */
package com.lanrefen.iamjoy.model;

import java.util.List;

/**
 * Reply of searchUserInfo: {"userInfo":[UserInfo]}.
 */
public class UserInfoBean {

    private List<UserInfo> userInfo;

    public List<UserInfo> getUserInfo() {
        return userInfo;
    }
}
