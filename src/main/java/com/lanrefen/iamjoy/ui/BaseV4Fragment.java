package com.lanrefen.iamjoy.ui;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Base of the story pager pages (support fragments).
 */
public class BaseV4Fragment extends Fragment implements View.OnClickListener {

    /**
     * Time of the last tap that judgeClikFast let through.
     */
    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {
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
    public void play(long fID, BaseActivity activity) {
        activity.play(fID, null);
    }
}
