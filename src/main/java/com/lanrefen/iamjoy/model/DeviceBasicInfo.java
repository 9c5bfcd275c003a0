package com.lanrefen.iamjoy.model;

/**
 * One device of the getDeviceStatus reply: {"udid","online"} (online 2 = offline).
 */
public class DeviceBasicInfo {

    private String udid;
    private int online;

    public String getUdid() {
        return udid;
    }

    public int getOnline() {
        return online;
    }
}
