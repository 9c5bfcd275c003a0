package com.lanrefen.iamjoy.model;

/**
 * Reply of play and operateMusic: {"err":0}.
 */
public class OperateBean {

    private int err;

    public int getErr() {
        return err;
    }
}
