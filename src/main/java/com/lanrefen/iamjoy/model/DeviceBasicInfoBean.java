/*
 * Reply holder that exposes only getters, so err and list are filled by the parser that builds it
 * from JSON. Callers must check err and a possibly null list before use.
 */
package com.lanrefen.iamjoy.model;

import java.util.List;

/**
 * Reply of getDeviceStatus: {"err":0,"list":[DeviceBasicInfo]}.
 */
public class DeviceBasicInfoBean {

    private int err;
    private List<DeviceBasicInfo> list;

    public int getErr() {
        return err;
    }

    public List<DeviceBasicInfo> getList() {
        return list;
    }
}
