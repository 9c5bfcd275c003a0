package com.lanrefen.iamjoy.model;

/**
 * One device of the getDeviceStatus reply: {"udid","nickName","online"} (online 2 = offline).
 */
public class DeviceBasicInfo {

    private String udid;
    private String nickName;
    private int online;

    public String getUdid() {
        return udid;
    }

    public String getNickName() {
        return nickName;
    }

    public int getOnline() {
        return online;
    }
}
