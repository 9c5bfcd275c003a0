package com.lanrefen.iamjoy.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The "get code" button: startCountdown() disables it and shows the seconds left ("60s" down to
 * "1s"), then re-enables it with its original text.
 */
public class TimeButton extends Button {

    private static final int SECONDS = 60;

    private CharSequence originalText;
    private int left;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            left--;
            if (left > 0) {
                setText(left + "s");
                postDelayed(this, 1000);
            } else {
                setText(originalText);
                setEnabled(true);
            }
        }
    };

    public TimeButton(Context context) {
        super(context);
    }

    public TimeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startCountdown() {
        if (left <= 0) {
            originalText = getText();
        }
        removeCallbacks(tick);
        left = SECONDS;
        setEnabled(false);
        setText(left + "s");
        postDelayed(tick, 1000);
    }

    /** Stops the countdown (the screen is going away). */
    public void onDestroy() {
        removeCallbacks(tick);
        if (left > 0) {
            left = 0;
            setText(originalText);
        }
    }
}
