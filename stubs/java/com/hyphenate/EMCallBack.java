/**
 * Stand-in for the vendor chat SDK's result callback (used by EMClient.login); the stand-in
 * calls it on the main thread.
 */
package com.hyphenate;

public interface EMCallBack {
    void onSuccess();

    void onError(int code, String error);

    void onProgress(int progress, String status);
}
