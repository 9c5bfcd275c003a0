/*
 * Parsed getDeviceInfo reply: one list of device entries, each keyed by udid with a display name
 * and an avatar address. Callers walk devInfoList and match entries to devices by udid.
 */
package com.lanrefen.iamjoy.model;

import java.util.List;

/**
 * Reply of getDeviceInfo: {"devInfoList":[{"udid","nickName","avatarURL"}]}.
 */
public class DeviceInfoBean {

    private List<DeviceInfo> devInfoList;

    public List<DeviceInfo> getDevInfoList() {
        return devInfoList;
    }

    /**
     * udid and nickName have setters, so an entry can be re-keyed or renamed locally after
     * parsing. avatarURL has only a getter and keeps the parsed value.
     */
    public static class DeviceInfo {
        private String udid;
        private String nickName;
        private String avatarURL;

        public String getUdid() {
            return udid;
        }

        public void setUdid(String udid) {
            this.udid = udid;
        }

        public String getNickName() {
            return nickName;
        }

        public void setNickName(String nickName) {
            this.nickName = nickName;
        }

        public String getAvatarURL() {
            return avatarURL;
        }
    }
}
