/*
 * Holds one shared progress dialog and remembers the activity it was shown on, so a later result
 * dialog appears on that same activity. Callers show the progress dialog, dismiss it when the work
 * ends, then call showResult. showResult builds on the stored activity, so showDialog must have
 * run on the intended screen before it.
 */
package com.lanrefen.iamjoy.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

/**
 * The progress dialog of a long action and its result message, on the activity that showed the dialog.
 */
public class PopupWindowUtils {

    private static PopupWindowUtils instance;

    private Activity activity;
    private ProgressDialog dialog;

    public static synchronized PopupWindowUtils getInstance() {
        if (instance == null) {
            instance = new PopupWindowUtils();
        }
        return instance;
    }

    public void showDialog(String msg, Activity activity) {
        // Any dialog still open is dismissed first, so a second showDialog does not leave an
        // earlier one stranded on screen.
        dismissDialog();
        this.activity = activity;
        dialog = new ProgressDialog(activity);
        dialog.setMessage(msg);
        dialog.setCancelable(false);
        dialog.show();
    }

    public void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so a repeated dismissDialog does nothing.
        dialog = null;
    }

    /**
     * Shows msg with an OK button that runs onAction.
     */
    public void showResult(String msg, final Runnable onAction) {
        new AlertDialog.Builder(activity)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        onAction.run();
                    }
                })
                .show();
    }
}
