/*
 * Fills the user tab with the stored nickname and account, and routes its three taps: password
 * change and help open screens for a result, and log out restarts HomeActivity with a "logout"
 * extra. A password change that returns result 1001 also leads to log out. mActivity, set in
 * onAttach before onCreateView runs, is the context for every step, and the host must be a
 * BaseActivity for the casts in onClick.
 */
package com.lanrefen.iamjoy.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanrefen.iamjoy.R;
import com.lanrefen.iamjoy.model.UserInfo;
import com.lanrefen.iamjoy.util.UserInfoUtils;
import com.unisound.unikar.karlibrary.util.SharedPreferencesHelper;

/**
 * User tab: nickname and account, change password, help and log out.
 */
public class UserCenterFragment extends BaseFragment {

    /**
     * The codes differ so that onActivityResult can pick out the password screen; only
     * REQUEST_CHANGE_PASSWORD is checked there.
     */
    private static final int REQUEST_CHANGE_PASSWORD = 1000;
    private static final int REQUEST_HELP = 1001;

    private Activity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_center, container, false);
        // With no stored UserInfo the nickname view keeps its layout text, and the account shows
        // "" when the "karrobot_shared" preferences hold no "account".
        UserInfo userInfo = UserInfoUtils.getUserInfo(mActivity);
        if (userInfo != null) {
            ((TextView) view.findViewById(R.id.tv_nick_name)).setText(userInfo.getNickName());
        }
        ((TextView) view.findViewById(R.id.tv_account)).setText(
                SharedPreferencesHelper.getInstance(mActivity, "karrobot_shared").getStringValue("account", ""));
        // The fragment itself is the listener, so every tap arrives in onClick and is told apart
        // by view id.
        view.findViewById(R.id.tv_change_password).setOnClickListener(this);
        view.findViewById(R.id.tv_help).setOnClickListener(this);
        view.findViewById(R.id.tv_logout).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_change_password:
                // Type 1 fixes the account to the stored "phone_num" itself.
                Intent intent = new Intent(mActivity, ResetPasswordActivity.class);
                intent.putExtra("type", 1);
                // Started from the fragment, so the result comes back to this fragment's
                // onActivityResult.
                startActivityForResult(intent, REQUEST_CHANGE_PASSWORD);
                ((BaseActivity) mActivity).rightToLeft();
                break;
            case R.id.tv_help:
                startActivityForResult(new Intent(mActivity, HelpActivity.class), REQUEST_HELP);
                ((BaseActivity) mActivity).rightToLeft();
                break;
            case R.id.tv_logout:
                logout();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1001: the password was changed, so the session ends.
        if (requestCode == REQUEST_CHANGE_PASSWORD && resultCode == 1001) {
            logout();
        }
    }

    /**
     * HomeActivity (singleTask) clears the session in onNewIntent and opens the login screen.
     */
    private void logout() {
        Intent intent = new Intent(mActivity, HomeActivity.class);
        // HomeActivity reads this extra to tell a log out apart from a normal start.
        intent.putExtra("logout", true);
        startActivity(intent);
    }
}
