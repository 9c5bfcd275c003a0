package com.lanrefen.iamjoy.ui.chat;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the chat screens that draw their own layout (not a BaseActivity).
 */
public class BaseChatActivity extends FragmentActivity {
}
