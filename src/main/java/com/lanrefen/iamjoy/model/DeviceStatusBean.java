/*
 * Parsed queryDeviceStatus reply: err, plus one entry per device giving its udid, its online code
 * and its playing code. Callers read the codes as the header describes.
 */
package com.lanrefen.iamjoy.model;

import java.util.List;

/**
 * Reply of queryDeviceStatus: {"err":0,"list":[{"udid","online","playing"}]}.
 * online 2 = offline; playing 1 = playing, 2 = not playing.
 */
public class DeviceStatusBean {

    private int err;
    private List<DeviceStatus> list;

    public int getErr() {
        return err;
    }

    public List<DeviceStatus> getList() {
        return list;
    }

    public static class DeviceStatus {
        private String udid;
        private int online;
        /**
         * An int the reply leaves out stays 0, which is neither the playing value 1 nor the
         * not-playing value 2.
         */
        private int playing;

        public String getUdid() {
            return udid;
        }

        public int getOnline() {
            return online;
        }

        public int getPlaying() {
            return playing;
        }
    }
}
