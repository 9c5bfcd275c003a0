/*
 * Shows a group's name, first from the local copy and then again from a server fetch on a worker
 * thread. showGroup makes the field editable and the save button visible only when the current
 * user is the group's owner. Saving trims the name, rejects an empty one, and changes it on the
 * server off the main thread, closing the screen on success and staying open with a toast on
 * failure.
 */
package com.lanrefen.iamjoy.ui.chat;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.exceptions.HyphenateException;
import com.lanrefen.iamjoy.R;
import com.lanrefen.iamjoy.ui.BaseActivity;
import com.lanrefen.iamjoy.util.Toaster;

/**
 * The group's name ("groupId"). The owner can change and save it; other members only read it.
 */
public class GroupInfoActivity extends BaseActivity {

    private String groupId;
    private EditText et_group_name;
    private View btn_save;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View contentView = getLayoutInflater().inflate(R.layout.em_activity_group_info, null);
        RelativeLayout layoutBody = (RelativeLayout) findViewById(R.id.rl_body);
        layoutBody.addView(contentView, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        findViewById(R.id.rl_right).setVisibility(View.GONE);
        findViewById(R.id.btn_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.text_title)).setText(getString(R.string.sb_group_info));

        groupId = getIntent().getStringExtra("groupId");
        et_group_name = (EditText) findViewById(R.id.et_group_name);
        btn_save = findViewById(R.id.btn_save);
        btn_save.setOnClickListener(this);
        // The local copy is shown at once; if none exists, showGroup returns and the fields keep
        // their layout state until the server reply.
        showGroup(EMClient.getInstance().groupManager().getGroup(groupId));

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocking server call, so it runs off the main thread.
                    final EMGroup group = EMClient.getInstance().groupManager().getGroupFromServer(groupId);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The server's group then replaces the field's text and the owner
                            // state set from the local copy.
                            showGroup(group);
                        }
                    });
                } catch (HyphenateException e) {
                    // On failure the local copy, if any, stays on screen.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void showGroup(EMGroup group) {
        if (group == null) {
            return;
        }
        et_group_name.setText(group.getGroupName());
        // Needs a logged-in user, since equals is called on getCurrentUser(). Example: current
        // user "u1" and owner "u2" give a read-only field and no save button.
        boolean isOwner = EMClient.getInstance().getCurrentUser().equals(group.getOwner());
        et_group_name.setEnabled(isOwner);
        btn_save.setVisibility(isOwner ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void receivedMsg(String message) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                leftToRight();
                break;
            case R.id.btn_save:
                saveName();
                break;
        }
    }

    private void saveName() {
        // Trimmed first, so a name of only spaces becomes "" and is refused below.
        final String name = et_group_name.getText().toString().trim();
        if (name.equals("")) {
            Toaster.showShortToast(this, getString(R.string.sb_group_name_empty));
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Blocking call, so it runs on this worker thread.
                    EMClient.getInstance().groupManager().changeGroupName(groupId, name);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toaster.showShortToast(GroupInfoActivity.this, getString(R.string.sb_save_success));
                            // The screen closes only after a successful save; on failure it stays
                            // open so the name can be tried again.
                            finish();
                            leftToRight();
                        }
                    });
                } catch (HyphenateException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toaster.showShortToast(GroupInfoActivity.this, getString(R.string.sb_save_failed));
                        }
                    });
                }
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        leftToRight();
    }
}
