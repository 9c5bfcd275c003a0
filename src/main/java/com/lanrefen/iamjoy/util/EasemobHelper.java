package com.lanrefen.iamjoy.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMError;
import com.hyphenate.EMGroupChangeListener;
import com.hyphenate.chat.EMClient;
import com.lanrefen.iamjoy.ui.HomeActivity;

/**
 * The app's side of the chat client: the group-change callback, logout and connection handling.
 */
public class EasemobHelper {

    private static EasemobHelper instance;

    private InviteCallBack mInviteCallBack;

    public static synchronized EasemobHelper getInstance() {
        if (instance == null) {
            instance = new EasemobHelper();
        }
        return instance;
    }

    private EasemobHelper() {
        EMClient.getInstance().groupManager().addGroupChangeListener(new EMGroupChangeListener() {
            @Override
            public void onAddedToGroup(String groupId) {
                notifyGroupChanged();
            }
        });
    }

    public void setmInviteCallBack(InviteCallBack inviteCallBack) {
        this.mInviteCallBack = inviteCallBack;
    }

    /**
     * Called when another member added the user to a group: the callback refreshes the
     * conversation list.
     */
    private void notifyGroupChanged() {
        if (mInviteCallBack != null) {
            mInviteCallBack.refresh();
        }
    }

    public void logout(Context context, boolean unbindToken) {
        EMClient.getInstance().logout(unbindToken);
    }

    public interface InviteCallBack {
        void refresh();
    }

    /**
     * When the server ends the session (login on another device, or the account removed), sends the
     * user back through HomeActivity's logout.
     */
    public class MyConnectionListener implements EMConnectionListener {

        private final Activity activity;

        public MyConnectionListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onConnected() {
        }

        @Override
        public void onDisconnected(int error) {
            if (error == EMError.USER_LOGIN_ANOTHER_DEVICE || error == EMError.USER_REMOVED) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent(activity, HomeActivity.class);
                        intent.putExtra("logout", true);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        activity.startActivity(intent);
                    }
                });
            }
        }
    }
}
