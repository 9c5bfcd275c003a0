package com.lanrefen.iamjoy.model;

/**
 * One thing a child said to a device: {"udid","time" (epoch ms),"content"}.
 * Equal by udid, time and content, so pages that overlap are de-duplicated.
 */
public class UdidMoment {

    private String udid;
    private String time;
    private String content;

    public String getUdid() {
        return udid;
    }

    public String getTime() {
        return time;
    }

    public String getContent() {
        return content;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UdidMoment)) {
            return false;
        }
        UdidMoment other = (UdidMoment) o;
        return same(udid, other.udid) && same(time, other.time) && same(content, other.content);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{udid, time, content});
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
