/**
 * Stand-in for the vendor chat SDK's connection listener: onConnected after login,
 * onDisconnected(EMError.USER_LOGIN_ANOTHER_DEVICE) when the server has dropped the session.
 * Both are called on the main thread.
 */
package com.hyphenate;

public interface EMConnectionListener {
    void onConnected();

    void onDisconnected(int errorCode);
}
