/*
 * Screen that resets a forgotten password (type 0) or changes the current one (type 1), chosen by
 * the intent's "type" extra. Type 0 loops a bundled video behind the form through the surface
 * callbacks, while type 1 hides the surface and locks the account field to the stored phone
 * number. Each edit re-runs checkInputState, which enables the submit button only when all three
 * fields reach their minimum lengths. Getting a code takes two chained requests: checkAccount
 * first, and only a "0206" return code starts the countdown and calls getVeriCode. All requests
 * share okCallBack, which branches on the tag given to each request, and onDestroy cancels those
 * same tags.
 */
package com.lanrefen.iamjoy.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.lanrefen.iamjoy.R;
import com.lanrefen.iamjoy.model.BaseResponseBean;
import com.lanrefen.iamjoy.model.ResponseBean;
import com.lanrefen.iamjoy.util.EasemobHelper;
import com.lanrefen.iamjoy.util.JsonParseUtil;
import com.lanrefen.iamjoy.util.PopupWindowUtils;
import com.lanrefen.iamjoy.util.Toaster;
import com.lanrefen.iamjoy.util.Utils;
import com.lanrefen.iamjoy.view.TimeButton;
import com.unisound.unikar.karlibrary.okhttp.HttpUtils;
import com.unisound.unikar.karlibrary.okhttp.OkHttpUtils;
import com.unisound.unikar.karlibrary.util.SharedPreferencesHelper;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class ResetPasswordActivity extends BaseActivity implements View.OnClickListener, SurfaceHolder.Callback {

    private static final String TAG = "ResetPasswordActivity";

    private FrameLayout father;
    private LinearLayout btn_back;
    private EditText edit_account;
    private ImageView btn_delete;
    private EditText edit_password;
    private ImageView btn_show_passwd;
    private EditText edit_code;
    private TimeButton btn_get_code;
    private Button btn_reset_passwd;

    private SurfaceHolder surfaceHolder;

    /**
     * Request tags: each one is passed with its request, comes back as okCallBack's id so the
     * callback can tell the replies apart, and is cancelled in onDestroy.
     */
    private final String RESETPASSWORD = "reset_password";//重置密码
    private final String CHECKACCOUNT = "check_account";//检查是否注册
    private final String CODESENDED = "code_sended";//获取验证码

    /**
     * Set once from the intent in onCreate; any other value leaves the title and button text unset
     * but still attaches the surface callback and leaves the account editable, as type 0 does.
     */
    private int type = 0;    //0:重置密码 1:修改密码
    /**
     * Built anew in each surfaceChanged and released by closePlayer; it is null whenever no video
     * is active.
     */
    MediaPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is inflated and added into the rl_body container already present in the
        // window, rather than replacing the content view.
        View contentView = getLayoutInflater().inflate(R.layout.activity_reset_passwd, null);
        RelativeLayout layoutBody = (RelativeLayout) findViewById(R.id.rl_body);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutBody.addView(contentView, params);
        // A missing extra defaults to 0, the reset flow.
        type = getIntent().getIntExtra("type", 0);
        if (type == 0) {
            setTitle(getString(R.string.reset_password));
        } else if (type == 1) {
            setTitle(getString(R.string.change_password));
        }
        findViewById(R.id.rl_right).setVisibility(View.GONE);
        // Both calls read type, so they must come after it is set above.
        playSplashVideo();
        initView();
    }

    private void playSplashVideo() {
        SurfaceView surface = (SurfaceView) findViewById(R.id.surface);
        if (type == 0) {
            surface.setVisibility(View.VISIBLE);
        } else if (type == 1) {
            surface.setVisibility(View.GONE);
            return;
        }
        // Type 1 returned above; playback itself starts in surfaceChanged, once the surface has a
        // size, not here.
        surfaceHolder = surface.getHolder();
        surfaceHolder.addCallback(this);
        // The buffer is fixed at 320 by 220 pixels whatever the view's size, and the system scales
        // it to fit the view.
        surfaceHolder.setFixedSize(320, 220);
        // Legacy surface type that MediaPlayer needed on old platform versions; newer versions set
        // it automatically.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Left empty because the player is built in surfaceChanged, which the system calls at least
     * once after creation.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

    }

    /**
     * The player draws into the holder stored in playSplashVideo and loops until closePlayer stops
     * it. A player from an earlier change is released first.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        closePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setDisplay(surfaceHolder);
        player.setLooping(true);
        try {
            // Assets packed in the APK are read through a descriptor plus offset and length;
            // openFd works only for assets stored uncompressed.
            AssetFileDescriptor fileDescriptor = getAssets().openFd("vio_login_960.mp4");
            player.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
            // Closing the descriptor once setDataSource returns is allowed; the player holds its
            // own reference.
            fileDescriptor.close();
            // prepare blocks this UI-thread callback until the file is ready.
            player.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }

        player.start();
    }

    /**
     * Left empty: the player is released only by a later surfaceChanged, by onDestroy or by the
     * back button.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels pending requests under all three tags when the screen is destroyed.
        OkHttpUtils.getInstance().cancelTag(RESETPASSWORD);
        OkHttpUtils.getInstance().cancelTag(CHECKACCOUNT);
        OkHttpUtils.getInstance().cancelTag(CODESENDED);
        btn_get_code.onDestroy();
        closePlayer();
    }

    /**
     * Stops while playing, releases in any state, then nulls the field so a repeat call does
     * nothing. Any exception from stop or release is swallowed.
     */
    private void closePlayer() {
        Log.d(TAG, "closePlayer");
        try {
            if (player != null) {
                if (player.isPlaying()) {
                    player.stop();
                }
                player.release();
                player = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Binds views and listeners. The submit button starts disabled, and only checkInputState
     * enables it. Type 1 fills the account from the stored "phone_num" and locks it; otherwise the
     * field is editable and filled from a "phone_num" intent extra when one is given.
     */
    private void initView() {

        father = (FrameLayout) findViewById(R.id.father);
        father.setOnClickListener(this);
        btn_back = (LinearLayout) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        edit_account = (EditText) findViewById(R.id.edit_account);
        btn_delete = (ImageView) findViewById(R.id.btn_delete);
        btn_delete.setOnClickListener(this);
        edit_code = (EditText) findViewById(R.id.edit_code);
        edit_password = (EditText) findViewById(R.id.edit_password);
        btn_show_passwd = (ImageView) findViewById(R.id.btn_show_passwd);
        btn_show_passwd.setOnClickListener(this);
        btn_get_code = (TimeButton) findViewById(R.id.btn_get_code);
        btn_get_code.setOnClickListener(this);
        btn_reset_passwd = (Button) findViewById(R.id.btn_reset_passwd);
        if (type == 0) {
            btn_reset_passwd.setText(R.string.reset);
        } else if (type == 1) {
            btn_reset_passwd.setText(R.string.change);
        }
        btn_reset_passwd.setOnClickListener(this);
        btn_reset_passwd.setEnabled(false);
        if (type == 1) {
            SharedPreferences preferences = getSharedPreferences("karrobot_shared", Context.MODE_PRIVATE);
            String phone_num;
            if (preferences.getString("phone_num", "") == null) {
                phone_num = "";
            } else {
                phone_num = preferences.getString("phone_num", "");
            }
            // The text is set before the watchers below are attached, so this fill neither runs
            // checkInputState nor changes btn_delete's visibility.
            edit_account.setText(phone_num);
            // Locked because type 1 acts only on the account already stored on the device.
            edit_account.setEnabled(false);
        } else {
            edit_account.setText("");
            edit_account.setEnabled(true);
            String phone_num = getIntent().getStringExtra("phone_num");
            if (phone_num != null) {
                edit_account.setText(phone_num);
            }
        }
        // Every watcher re-runs checkInputState after each edit; this one also shows the clear
        // button only while the field has text.
        edit_account.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkInputState();
                if (s.length() > 0) {
                    btn_delete.setVisibility(View.VISIBLE);
                } else {
                    btn_delete.setVisibility(View.GONE);
                }
            }
        });
        // The show/hide toggle appears only while a password is typed.
        edit_password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkInputState();
                if (s.length() > 0) {
                    btn_show_passwd.setVisibility(View.VISIBLE);
                } else {
                    btn_show_passwd.setVisibility(View.GONE);
                }
            }
        });
        edit_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                checkInputState();
            }
        });

    }


    @Override
    public void onClick(View v) {
        // Every view given this listener in initView has a case here.
        switch (v.getId()) {
            case R.id.father://隐藏键盘
                hideKeyboard();
                break;
            case R.id.btn_delete://删除手机号输入框
                edit_account.setText("");
                break;
            case R.id.btn_get_code://获取验证码
                // The empty check uses untrimmed text; the text is then trimmed before
                // Utils.checkPhoneNum validates it.
                if (TextUtils.isEmpty(edit_account.getText().toString())) {
                    Toaster.showShortToast(this, R.string.phone_num_empty);
                    return;
                }
                String account = edit_account.getText().toString().trim();
                if (Utils.checkPhoneNum(account)) {
                    // Disabled until the account check answers; okCallBack re-enables it on error,
                    // on an empty reply and on every CHECKACCOUNT reply.
                    btn_get_code.setEnabled(false);
                    checkAccount(account);
                } else {
                    Toaster.showShortToast(this, R.string.phone_num_wrong);
                }
                break;
            case R.id.btn_reset_passwd:
                String veriCode = edit_code.getText().toString().trim();
                String account1 = edit_account.getText().toString().trim();
                String password = edit_password.getText().toString().trim();
                // The trimmed account is saved under "account" before the request is sent, so it
                // is stored even when the reset then fails.
                SharedPreferencesHelper.getInstance(getApplicationContext(), "karrobot_shared").saveStringValue("account", account1);
                Log.e("tyz123456", " resetPass set account = " + account1);
                Utils.hideInput(this);
                // The progress dialog shown here is closed by okCallBack's error or empty-reply
                // path, by showMessage, or by showResult's runnable.
                if (type == 0) {
                    PopupWindowUtils.getInstance().showDialog(getString(R.string.reseting), this);
                } else if (type == 1) {
                    PopupWindowUtils.getInstance().showDialog(getString(R.string.changeing), this);
                }
                resetPassword(account1, veriCode, password);
                break;
            case R.id.btn_show_passwd:
                // The current transformation tells the state: plain text switches back to masked
                // and anything else switches to plain, with the toggle's selected state meaning
                // "shown". Both branches move the cursor back to the end of the text.
                if (edit_password.getTransformationMethod() == HideReturnsTransformationMethod.getInstance()) {
                    btn_show_passwd.setSelected(false);
                    edit_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    edit_password.setSelection(edit_password.getText().toString().length());
                } else {
                    btn_show_passwd.setSelected(true);
                    edit_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    edit_password.setSelection(edit_password.getText().toString().length());
                }
                break;
            case R.id.btn_back:
                // The video is stopped before leaving the screen.
                closePlayer();
                onBackPressed();
                leftToRight();
                break;
        }
    }



    /**
     * Hides the keyboard through the focused view's window token and does nothing when no view has
     * focus. HIDE_NOT_ALWAYS leaves up a keyboard the user opened explicitly.
     */
    @Override
    public void hideKeyboard() {
        try {
            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) getApplicationContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void receivedMsg(String msg) {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        leftToRight();
    }

    /**
     * The reply returns to okCallBack under the RESETPASSWORD tag, with 101 passed as given.
     */
    private void resetPassword(String phoneNum, String veriCode, String password) {
        HttpUtils.resetPasswordNew(101, phoneNum, veriCode, password, this, RESETPASSWORD, okCallBack);
    }

    /**
     * Called only from okCallBack, after the CHECKACCOUNT reply returns "0206" and the countdown
     * has started.
     */
    private void getVeriCode(String phoneNumber) {
        HttpUtils.getVeriCodeNew(101, phoneNumber, this, CODESENDED, okCallBack);
    }

    private void checkAccount(String account) {
        HttpUtils.checkAccount(account, this, CHECKACCOUNT, okCallBack);
    }

    /**
     * Enables submit only when the untrimmed account has at least 11 characters, the password at
     * least 6 and the code at least 4. Example: an 11-digit account, password "abc12" (5) and code
     * "1234" keep it disabled, and a sixth password character enables it.
     */
    private void checkInputState() {
        boolean clickAble = true;
        if (TextUtils.isEmpty(edit_account.getText().toString()) || edit_account.getText().length() < 11) {
            clickAble = false;
        }
        if (TextUtils.isEmpty(edit_password.getText().toString()) || edit_password.getText().length() < 6) {
            clickAble = false;
        }
        if (TextUtils.isEmpty(edit_code.getText().toString()) || edit_code.getText().length() < 4) {
            clickAble = false;
        }
        if (clickAble) {
            btn_reset_passwd.setEnabled(true);
        } else {
            btn_reset_passwd.setEnabled(false);
        }
    }

    /**
     * The runnable handed to the result popup always closes the dialog. Only on success does it
     * log the chat session out, return result code 1001 to the caller and close the screen.
     */
    private void showResult(String msg, final boolean isSucc) {
        PopupWindowUtils.getInstance().showResult(msg, new Runnable() {
            @Override
            public void run() {
                PopupWindowUtils.getInstance().dismissDialog();
                if (isSucc) {
                    EasemobHelper.getInstance().logout(ResetPasswordActivity.this, true);
                    setResult(1001);
                    finish();
                    leftToRight();
                }
            }
        });
    }

    /**
     * Shared by all three requests. The id argument carries the tag string given with the request,
     * so each branch compares id.toString() with a tag.
     */
    private OkHttpUtils.OkCallBack okCallBack = new OkHttpUtils.OkCallBack() {
        @Override
        public void onBefore(Request request, Object id) {
        }

        @Override
        public void onAfter(Object id) {
        }

        // A failed account check re-enables the code button for a retry, and the progress dialog
        // is closed whatever the tag.
        @Override
        public void onError(Call call, Response response, Exception e, Object id) {
            if (id.toString().equals(CHECKACCOUNT)) {
                btn_get_code.setEnabled(true);
            }
            PopupWindowUtils.getInstance().dismissDialog();
        }

        @Override
        public void onResponse(Object data, Object id) {
            Log.i("TAG", "onResponse:TAG" + id.toString() + "-----response:" + data);
            // Each body is parsed into ResponseBean; a null bean or an unexpected return code goes
            // to showMessage.
            if (data != null) {
                if (id.toString().equals(RESETPASSWORD)) {
                    ResponseBean bean = JsonParseUtil.json2Object(data.toString(), ResponseBean.class);
                    // Only "0000" counts as success, and the success text depends on type.
                    if (bean != null && bean.getReturnCode().equals("0000")) {
                        if (type == 0) {
                            showResult(getString(R.string.reset_passwd_succ), true);
                        } else if (type == 1) {
                            showResult(getString(R.string.change_passwd_succ), true);
                        }
                    } else {
                        showMessage(bean);
                    }
                } else if (id.toString().equals(CHECKACCOUNT)) {
                    btn_get_code.setEnabled(true);
                    ResponseBean bean = JsonParseUtil.json2Object(data.toString(), ResponseBean.class);
                    // Only "0206" goes on to send the code. Any other code, or a body that did not
                    // parse, is shown as a message, and no code is requested.
                    if (bean != null && bean.getReturnCode().equals("0206")) {
                        // The countdown starts before the code request is sent, so it runs even if
                        // that request later fails.
                        btn_get_code.startCountdown();
                        //获取验证码
                        getVeriCode(edit_account.getText().toString().trim());
                    } else {
                        showMessage(bean);
                    }
                } else if (id.toString().equals(CODESENDED)) {
                    // The reply to the code request is always shown as a message, whether it
                    // succeeded or not.
                    ResponseBean bean = JsonParseUtil.json2Object(data.toString(), ResponseBean.class);
                    showMessage(bean);
                }
            } else {
                // With no body, only the dialog and the code button are restored, and the user is
                // shown nothing.
                if (id.toString().equals(CHECKACCOUNT)) {
                    btn_get_code.setEnabled(true);
                }
                PopupWindowUtils.getInstance().dismissDialog();
            }
        }
    };

    /**
     * Closes the progress dialog first. A null bean gives the fixed failure toast; otherwise the
     * server's message text is shown.
     */
    private void showMessage(Object obj) {
        PopupWindowUtils.getInstance().dismissDialog();
        BaseResponseBean bean = (BaseResponseBean) obj;
        if (bean == null) {
            Toaster.showShortToast(ResetPasswordActivity.this, "请求失败");
        } else {
            Toaster.showShortToast(ResetPasswordActivity.this, bean.getMessage());
        }
    }

}
