/*
 * Adds the string returnCode to the shared message field. Callers compare it with "0000" as text.
 */
package com.lanrefen.iamjoy.model;

/**
 * Account replies: {"returnCode","message"} ("0000" = OK).
 */
public class ResponseBean extends BaseResponseBean {

    private String returnCode;

    public String getReturnCode() {
        return returnCode;
    }
}
