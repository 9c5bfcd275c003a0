package com.lanrefen.iamjoy.model;

/**
 * Replies of the alarm, favourite and device calls: {"errorCode","message"} (0 = OK).
 */
public class ResponseCommonBean extends BaseResponseBean {

    private int errorCode;

    public int getErrorCode() {
        return errorCode;
    }
}
