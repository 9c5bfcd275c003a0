/*
 * Parsed queryDevice reply nested in three levels: result holds groups, each group has a groupId
 * and a devices list, and each device is a GroupInfo with udid, nickname and icon. To find a
 * device, callers walk group by group through the devices lists. Every level exposes getters only.
 */
package com.lanrefen.iamjoy.model;

import java.util.List;

/**
 * Reply of queryDevice: {"result":[{"groupId","devices":[{"udid","nickname","icon"}]}]}.
 */
public class GroupDeviceInfoBean {

    private List<Group> result;

    public List<Group> getResult() {
        return result;
    }

    public static class Group {
        private String groupId;
        private List<GroupInfo> devices;

        public String getGroupId() {
            return groupId;
        }

        public List<GroupInfo> getDevices() {
            return devices;
        }

        /**
         * The field is spelled nickname in lower case here, unlike nickName in DeviceInfoBean,
         * because each bean follows the key spelling of its own reply.
         */
        public static class GroupInfo {
            private String udid;
            private String nickname;
            private String icon;

            public String getUdid() {
                return udid;
            }

            public String getNickname() {
                return nickname;
            }

            public String getIcon() {
                return icon;
            }
        }
    }
}
