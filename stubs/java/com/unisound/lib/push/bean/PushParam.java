/** Stand-in for the vendor's push client: its start parameters; extras carry "ka=<account id>". */
package com.unisound.lib.push.bean;

public class PushParam {

    private String appKey;
    private String appSecret;
    private String token;
    private String udid;
    private String extras;

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUdid(String udid) {
        this.udid = udid;
    }

    public String getExtras() {
        return extras;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }
}
