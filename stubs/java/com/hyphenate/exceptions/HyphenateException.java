/**
 * Stand-in for the vendor chat SDK's checked exception, thrown by the blocking calls when the
 * server answers with an error or can't be reached.
 */
package com.hyphenate.exceptions;

import com.hyphenate.EMError;

public class HyphenateException extends Exception {

    private final int errorCode;

    public HyphenateException(int errorCode, String description) {
        super(description);
        this.errorCode = errorCode;
    }

    public HyphenateException(String description) {
        this(EMError.GENERAL_ERROR, description);
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getDescription() {
        return getMessage();
    }
}
