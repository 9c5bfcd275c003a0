/*
 * Wraps a PlayerList under result with an int errorCode. Callers should treat the result as usable
 * only when errorCode is 0.
 */
package com.lanrefen.iamjoy.model;

/**
 * Reply of getMusicListByType: {"errorCode":0,"result":{"playingList":[...],"finished":bool}}.
 */
public class PlayerListBean {

    private int errorCode;
    private PlayerList result;

    public int getErrorCode() {
        return errorCode;
    }

    public PlayerList getResult() {
        return result;
    }
}
