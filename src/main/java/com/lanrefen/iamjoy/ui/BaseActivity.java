package com.lanrefen.iamjoy.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.lanrefen.iamjoy.R;
import com.lanrefen.iamjoy.model.SelectStoryData;
import com.lanrefen.iamjoy.util.JsonParseUtil;
import com.lanrefen.iamjoy.util.Utils;
import com.unisound.lib.push.CommonPushManager;
import com.unisound.lib.push.PushMessageListener;

/**
 * Base of the app's screens: sets the base layout (header with btn_back, text_title, rl_right and
 * the body rl_body that the screens fill) and hands push messages to receivedMsg while in front.
 */
public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener {

    /**
     * Time of the last tap that judgeClikFast let through.
     */
    private long lastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
    }

    @Override
    protected void onResume() {
        super.onResume();
        setPushListener();
    }

    /**
     * Makes this activity the receiver of push messages; they arrive in receivedMsg.
     */
    protected void setPushListener() {
        CommonPushManager.getInstance().setMessageListener(new PushMessageListener() {
            @Override
            public void onReceiveMessage(String message) {
                receivedMsg(message);
            }
        });
    }

    /**
     * A push message for the screen in front.
     */
    protected abstract void receivedMsg(String message);

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        TextView text_title = (TextView) findViewById(R.id.text_title);
        if (text_title != null) {
            text_title.setText(title);
        }
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Close transition.
     */
    public void leftToRight() {
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * Open transition.
     */
    public void rightToLeft() {
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * True when this tap follows the last accepted one within 1000 ms; such taps are refused.
     */
    public boolean judgeClikFast() {
        long time = System.currentTimeMillis();
        if (time - lastClickTime < 1000) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    /**
     * Stores the chosen program as "select_program" before the play request is sent.
     */
    public void play(long fid, String name) {
        SelectStoryData selectStoryData = new SelectStoryData();
        selectStoryData.setfID(fid);
        selectStoryData.setAlbum(name);
        getSharedPreferences("karrobot_shared", Context.MODE_PRIVATE).edit()
                .putString("select_program", JsonParseUtil.object2Json(selectStoryData)).commit();
    }

    public void hideKeyboard() {
        Utils.hideInput(this);
    }
}
