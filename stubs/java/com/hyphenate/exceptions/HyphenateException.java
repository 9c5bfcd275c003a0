/**
 * Stand-in for the vendor chat SDK's checked exception, thrown by the blocking calls when the
 * server answers with an error or can't be reached.
 */
package com.hyphenate.exceptions;

public class HyphenateException extends Exception {

    public HyphenateException(String description) {
        super(description);
    }
}
