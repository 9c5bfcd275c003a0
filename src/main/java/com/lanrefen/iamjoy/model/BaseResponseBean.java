package com.lanrefen.iamjoy.model;

/**
 * Common part of the server replies: {"message"}.
 */
public class BaseResponseBean {

    private String message;

    public String getMessage() {
        return message;
    }
}
