package com.lanrefen.iamjoy.model;

import java.util.List;

/**
 * Reply of getMyBindDevice: {"set":[{"udid":...}]}, the devices bound to the account.
 */
public class MyDeviceBean {

    private List<Udid> set;

    public List<Udid> getSet() {
        return set;
    }

    public static class Udid {
        private String udid;

        public String getUdid() {
            return udid;
        }
    }
}
