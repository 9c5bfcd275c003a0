/*
 * Extends ResponseBean, so a login reply carries returnCode and message next to the account id,
 * the two tokens and the nested UserInfo. Every field here is read-only and is filled from the
 * parsed JSON.
 */
package com.lanrefen.iamjoy.model;

/**
 * Reply of login: {"returnCode":"0000","message","accountId","token","flushToken","userInfo":{...}}.
 */
public class LoginBean extends ResponseBean {

    private String accountId;
    private String token;
    private String flushToken;
    private UserInfo userInfo;

    public String getAccountId() {
        return accountId;
    }

    public String getToken() {
        return token;
    }

    public String getFlushToken() {
        return flushToken;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }
}
