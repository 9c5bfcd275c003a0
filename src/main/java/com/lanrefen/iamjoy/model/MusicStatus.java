package com.lanrefen.iamjoy.model;

/**
 * Push message 1008, a device's playing list changed: {"id":1008,"udid","plType"}.
 */
public class MusicStatus {

    private String udid;
    private int plType;

    public String getUdid() {
        return udid;
    }

    public int getPlType() {
        return plType;
    }
}
