package com.unisound.lib.push;

/** Stand-in for the vendor's push client: receives each pushed message (a JSON string) on the main thread. */
public interface PushMessageListener {
    void onReceiveMessage(String message);
}
