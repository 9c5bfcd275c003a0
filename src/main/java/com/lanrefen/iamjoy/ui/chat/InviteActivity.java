/*
 * Adds one member, by account, to the group whose id comes in the "groupId" extra. The account is
 * trimmed and refused if empty; the add runs on a worker thread, and the result is reported on the
 * UI thread. On success the group's detail is opened again with CLEAR_TOP and this screen closes;
 * on failure a toast shows and the screen stays open.
 */
package com.lanrefen.iamjoy.ui.chat;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.hyphenate.chat.EMClient;
import com.hyphenate.exceptions.HyphenateException;
import com.lanrefen.iamjoy.R;
import com.lanrefen.iamjoy.ui.BaseActivity;
import com.lanrefen.iamjoy.util.Toaster;

/**
 * Adds a member to the group ("groupId") by account.
 */
public class InviteActivity extends BaseActivity {

    private String groupId;
    private EditText et_account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View contentView = getLayoutInflater().inflate(R.layout.em_activity_invite, null);
        RelativeLayout layoutBody = (RelativeLayout) findViewById(R.id.rl_body);
        layoutBody.addView(contentView, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        findViewById(R.id.rl_right).setVisibility(View.GONE);
        findViewById(R.id.btn_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.text_title)).setText(getString(R.string.sb_invite));

        // The target group for every invite made from this screen.
        groupId = getIntent().getStringExtra("groupId");
        et_account = (EditText) findViewById(R.id.et_account);
        findViewById(R.id.btn_invite).setOnClickListener(this);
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
            case R.id.btn_invite:
                invite();
                break;
        }
    }

    private void invite() {
        // Trimmed, so an account of only spaces is refused like an empty one.
        final String account = et_account.getText().toString().trim();
        if (account.equals("")) {
            Toaster.showShortToast(this, getString(R.string.sb_account_empty));
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The server call takes an array; here it always holds exactly one account.
                    EMClient.getInstance().groupManager().addUsersToGroup(groupId, new String[]{account});
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toaster.showShortToast(InviteActivity.this, getString(R.string.sb_invite_success));
                            // The group's detail is opened again (in place of the one below) so that it shows the new member.
                            startActivity(new Intent(InviteActivity.this, GroupDetailActivity.class)
                                    .putExtra("groupId", groupId).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                            // Closes this screen after starting the detail, so the detail is what
                            // remains visible.
                            finish();
                            leftToRight();
                        }
                    });
                } catch (final HyphenateException e) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The exception is not shown, only the generic failure text.
                            Toaster.showShortToast(InviteActivity.this, getString(R.string.sb_invite_failed));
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
