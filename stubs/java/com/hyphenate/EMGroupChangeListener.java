/**
 * Stand-in for the vendor chat SDK's group-change listener: told on the main thread when another
 * member has added the user to a group.
 */
package com.hyphenate;

public interface EMGroupChangeListener {
    void onAddedToGroup(String groupId);
}
