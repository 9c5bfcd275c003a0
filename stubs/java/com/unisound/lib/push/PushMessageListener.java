/** Stand-in for the vendor's push client: receives each pushed message (a JSON string) on the main thread. */
package com.unisound.lib.push;

public interface PushMessageListener {
    void onReceiveMessage(String message);
}
