/*
 * Logs the user in with account and password, then logs the same user into the Hyphenate chat
 * client before moving to HomeActivity. The login request's callback stores the session with
 * saveLogin and calls loginChat, whose callback calls goHome on either outcome. The login button
 * is disabled when the request starts and re-enabled only on failure. This blocks a second login
 * while one is pending or after success.
 */
package com.lanrefen.iamjoy.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.lanrefen.iamjoy.R;
import com.lanrefen.iamjoy.model.LoginBean;
import com.lanrefen.iamjoy.util.JsonParseUtil;
import com.lanrefen.iamjoy.util.Toaster;
import com.lanrefen.iamjoy.util.UserInfoUtils;
import com.unisound.unikar.karlibrary.okhttp.HttpUtils;
import com.unisound.unikar.karlibrary.okhttp.OkHttpUtils;
import com.unisound.unikar.karlibrary.util.SharedPreferencesHelper;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Launcher: account and password login. On success the session is stored, the chat client logs
 * in and HomeActivity starts. "show_user_name" (after a logout) fills in the stored account.
 */
public class LoginActivity extends Activity implements View.OnClickListener {

    private static final String TAG = "LoginActivity";
    private final String LOGIN = "login";

    private EditText edit_account;
    private EditText edit_password;
    private Button btn_login;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        edit_account = (EditText) findViewById(R.id.edit_account);
        edit_password = (EditText) findViewById(R.id.edit_password);
        btn_login = (Button) findViewById(R.id.btn_login);
        btn_login.setOnClickListener(this);
        findViewById(R.id.tv_forget_password).setOnClickListener(this);
        // Only this extra brings back the stored account; the password field is never pre-filled.
        if (getIntent().getBooleanExtra("show_user_name", false)) {
            edit_account.setText(SharedPreferencesHelper.getInstance(this, "karrobot_shared").getStringValue("account", ""));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                // The account is trimmed; the password is sent as typed.
                HttpUtils.login(this, edit_account.getText().toString().trim(),
                        edit_password.getText().toString(), LOGIN, okCallBack);
                break;
            case R.id.tv_forget_password:
                Intent intent = new Intent(this, ResetPasswordActivity.class);
                // The reset screen gets type 0 and the trimmed account as "phone_num".
                intent.putExtra("type", 0);
                intent.putExtra("phone_num", edit_account.getText().toString().trim());
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        OkHttpUtils.getInstance().cancelTag(LOGIN);
    }

    /**
     * Stores what the other screens read: token, account id, account/phone number, flush token
     * with its time, and the user info.
     */
    private void saveLogin(LoginBean bean, String account) {
        SharedPreferencesHelper.setAccessToken(this, bean.getToken());
        SharedPreferencesHelper.setAccountId(this, bean.getAccountId());
        // commit() writes synchronously, so these values are stored before the chat login starts
        // and HomeActivity opens. The account is saved under both "account" and "phone_num", and
        // the flush token timestamp is the login time in ms.
        getSharedPreferences("karrobot_shared", Context.MODE_PRIVATE).edit()
                .putString("account", account)
                .putString("phone_num", account)
                .putString("flushToken", bean.getFlushToken())
                .putLong("flushToken_timestamp", System.currentTimeMillis())
                .commit();
        // User info is optional in the answer; without it, the stored user info is left as it was.
        if (bean.getUserInfo() != null) {
            UserInfoUtils.setUserInfo(this, bean.getUserInfo());
        }
    }

    /**
     * HomeActivity starts once the chat login has answered, whatever the answer.
     */
    private void loginChat(String user, String password) {
        EMClient.getInstance().login(user, password, new EMCallBack() {
            @Override
            public void onSuccess() {
                goHome();
            }

            @Override
            public void onError(int code, String message) {
                // A failed chat login is only logged, and the app still goes home.
                Log.e(TAG, "chat login failed: " + code + " " + message);
                goHome();
            }

            @Override
            public void onProgress(int progress, String status) {
            }
        });
    }

    private void goHome() {
        // Hyphenate calls EMCallBack off the main thread, so the screen change is posted to the UI
        // thread. finish() takes the login screen off the back stack.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(LoginActivity.this, HomeActivity.class));
                finish();
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });
    }

    private OkHttpUtils.OkCallBack okCallBack = new OkHttpUtils.OkCallBack() {
        @Override
        public void onBefore(Request request, Object tag) {
            btn_login.setEnabled(false);
        }

        @Override
        public void onAfter(Object tag) {
        }

        @Override
        public void onError(Call call, Response response, Exception e, Object tag) {
            btn_login.setEnabled(true);
            Toaster.showShortToast(LoginActivity.this, getString(R.string.request_error));
        }

        @Override
        public void onResponse(Object response, Object tag) {
            LoginBean bean = response == null ? null : JsonParseUtil.json2Object(response.toString(), LoginBean.class);
            // "0000" is the only success code. Any other code, or a body that did not parse,
            // re-enables the button and shows the server message when there is one.
            if (bean != null && "0000".equals(bean.getReturnCode())) {
                String account = edit_account.getText().toString().trim();
                saveLogin(bean, account);
                // The chat user is the karAccount from the answer when user info is present, and
                // otherwise the typed account; the typed password is reused.
                String user = bean.getUserInfo() != null ? bean.getUserInfo().getKarAccount() : account;
                loginChat(user, edit_password.getText().toString());
            } else {
                btn_login.setEnabled(true);
                Toaster.showShortToast(LoginActivity.this,
                        bean != null ? bean.getMessage() : getString(R.string.request_error));
            }
        }
    };
}
