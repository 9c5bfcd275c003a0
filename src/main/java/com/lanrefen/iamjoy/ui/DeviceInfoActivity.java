/*
 * Shows one robot's name, udid and state, and lets the user rename it, unbind it or open its
 * alarms. onCreate sends the info and status requests together; each response fills its own view,
 * so the order they arrive in does not matter. Rename and unbind share one okCallBack branch. On
 * errorCode 0 they mark the device list as changed and finish with result 1001 or 1002; an unbind
 * first removes the udid from the stored lists. onDestroy cancels all four request tags.
 */
package com.lanrefen.iamjoy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrefen.iamjoy.R;
import com.lanrefen.iamjoy.model.DeviceInfoBean;
import com.lanrefen.iamjoy.model.DeviceStatusBean;
import com.lanrefen.iamjoy.model.ResponseCommonBean;
import com.lanrefen.iamjoy.util.JsonParseUtil;
import com.lanrefen.iamjoy.util.SharedPreferencesUtils;
import com.lanrefen.iamjoy.util.Toaster;
import com.lanrefen.iamjoy.util.Utils;
import com.unisound.unikar.karlibrary.okhttp.HttpUtils;
import com.unisound.unikar.karlibrary.okhttp.OkHttpUtils;
import com.unisound.unikar.karlibrary.util.SharedPreferencesHelper;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * One robot ("udid"): its name, udid and state; rename (result 1001), unbind (result 1002), both
 * with "edit_udid"; and its alarms.
 */
public class DeviceInfoActivity extends BaseActivity {

    /**
     * Each tag selects a branch in okCallBack and is cancelled in onDestroy.
     */
    private final String DEVICE_INFO = "device_info_page_info";
    private final String DEVICE_STATUS = "device_info_page_status";
    private final String RENAME_DEVICE = "rename_device";
    private final String UNBIND_DEVICE = "unbind_device";

    /**
     * The robot this screen is about, read once from the "udid" extra. Every request, the status
     * lookup and the stored-list edits key on it.
     */
    private String udid;
    private TextView tv_device_name;
    private TextView tv_device_state;
    private EditText edit_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View contentView = getLayoutInflater().inflate(R.layout.activity_device_info, null);
        RelativeLayout layoutBody = (RelativeLayout) findViewById(R.id.rl_body);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutBody.addView(contentView, params);
        udid = getIntent().getStringExtra("udid");
        setTitle(getString(R.string.device_info_title));
        findViewById(R.id.rl_right).setVisibility(View.GONE);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_rename).setOnClickListener(this);
        findViewById(R.id.tv_alarm).setOnClickListener(this);
        findViewById(R.id.tv_unbind).setOnClickListener(this);
        tv_device_name = (TextView) findViewById(R.id.tv_device_name);
        tv_device_state = (TextView) findViewById(R.id.tv_device_state);
        edit_name = (EditText) findViewById(R.id.edit_name);
        ((TextView) findViewById(R.id.tv_device_udid)).setText(udid);

        HttpUtils.getDeviceInfo(this, DEVICE_INFO, udid, okCallBack);
        HttpUtils.queryDeviceStatus(this, udid, DEVICE_STATUS, okCallBack);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_rename:
                // Trimmed, so a name of only spaces counts as empty and is refused before any
                // request is sent.
                String name = edit_name.getText().toString().trim();
                if (TextUtils.isEmpty(name)) {
                    Toaster.showShortToast(this, getString(R.string.device_info_name_empty));
                    return;
                }
                HttpUtils.renameDevice(this, udid, name, RENAME_DEVICE, okCallBack);
                break;
            case R.id.tv_unbind:
                HttpUtils.unbindDevice(this, udid, UNBIND_DEVICE, okCallBack);
                break;
            case R.id.tv_alarm:
                Intent intent = new Intent(this, AlarmClockMgActivity.class);
                // The alarm screen gets the same udid, and this screen stays open underneath it.
                intent.putExtra("udid", udid);
                startActivity(intent);
                rightToLeft();
                break;
            case R.id.btn_back:
                finish();
                leftToRight();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        OkHttpUtils.getInstance().cancelTag(DEVICE_INFO);
        OkHttpUtils.getInstance().cancelTag(DEVICE_STATUS);
        OkHttpUtils.getInstance().cancelTag(RENAME_DEVICE);
        OkHttpUtils.getInstance().cancelTag(UNBIND_DEVICE);
    }

    @Override
    protected void receivedMsg(String message) {

    }

    private void showName(DeviceInfoBean bean) {
        // Only the first devInfoList entry is used. A null bean or an empty list leaves the name
        // view as laid out.
        if (bean == null || bean.getDevInfoList() == null || bean.getDevInfoList().isEmpty()) {
            return;
        }
        // The shown text comes from Utils.deviceName, which is given both the nickname and the
        // udid.
        tv_device_name.setText(Utils.deviceName(bean.getDevInfoList().get(0).getNickName(), udid));
    }

    private void showState(DeviceStatusBean bean) {
        // A failed or empty status answer keeps the current state text. Otherwise the first entry
        // whose udid matches is used, and the loop stops there.
        if (bean == null || bean.getErr() != 0 || bean.getList() == null) {
            return;
        }
        for (DeviceStatusBean.DeviceStatus status : bean.getList()) {
            if (udid.equals(status.getUdid())) {
                // online 2 = offline; playing 1 = playing
                if (status.getOnline() == 2) {
                    tv_device_state.setText(R.string.device_state_offline);
                } else if (status.getPlaying() == 1) {
                    tv_device_state.setText(R.string.device_state_playing);
                } else {
                    tv_device_state.setText(R.string.device_state_online);
                }
                break;
            }
        }
    }

    /**
     * The bound devices changed: HomeActivity reloads them on the next device-tab click, and the
     * caller (MyDeviceFragment) reloads on this result.
     */
    private void finishWithResult(int resultCode) {
        // Written before finishing, so the flag is already stored when the caller reacts to the
        // result.
        SharedPreferencesHelper.getInstance(getApplicationContext(), "karrobot_shared").saveStringValue("chang_flag", "change");
        Intent data = new Intent();
        data.putExtra("edit_udid", udid);
        setResult(resultCode, data);
        finish();
        leftToRight();
    }

    /**
     * After an unbind: the robot leaves the stored udid list, and if it was the current one there
     * is no current robot until the device list reloads and picks the first.
     */
    private void forgetDevice() {
        // The current udId is cleared only when it is this robot; any other current robot stays
        // selected.
        if (udid.equals(SharedPreferencesHelper.getUdId(this))) {
            SharedPreferencesHelper.setUdId(this, "");
        }
        String udids = SharedPreferencesUtils.getUserUdid(this);
        if (udids != null) {
            StringBuilder sb = new StringBuilder();
            // Rebuilds the comma list without this udid and without empty items. For example,
            // removing b from "a,b,,c" gives "a,c". Removing the only entry stores an empty
            // string, and a null list is left unset.
            for (String item : udids.split(",")) {
                if (!item.isEmpty() && !item.equals(udid)) {
                    sb.append(sb.length() > 0 ? "," : "").append(item);
                }
            }
            SharedPreferencesUtils.setUserUdid(this, sb.toString());
        }
    }

    private OkHttpUtils.OkCallBack okCallBack = new OkHttpUtils.OkCallBack() {
        @Override
        public void onBefore(Request request, Object tag) {
        }

        @Override
        public void onAfter(Object tag) {
        }

        @Override
        public void onError(Call call, Response response, Exception e, Object tag) {
            // Only rename and unbind failures are reported; a failed info or status load leaves
            // the views unchanged, with no message.
            if (tag.equals(RENAME_DEVICE) || tag.equals(UNBIND_DEVICE)) {
                Toaster.showShortToast(DeviceInfoActivity.this, getString(R.string.request_error));
            }
        }

        @Override
        public void onResponse(Object response, Object tag) {
            // A null body is ignored for every tag, so a rename or unbind with no body neither
            // finishes the screen nor shows an error.
            if (response == null) {
                return;
            }
            if (tag.equals(DEVICE_INFO)) {
                showName(JsonParseUtil.json2Object(response.toString(), DeviceInfoBean.class));
            } else if (tag.equals(DEVICE_STATUS)) {
                showState(JsonParseUtil.json2Object(response.toString(), DeviceStatusBean.class));
            } else {
                // Rename and unbind answers share the common response shape, and errorCode 0 means
                // success.
                ResponseCommonBean bean = JsonParseUtil.json2Object(response.toString(), ResponseCommonBean.class);
                if (bean != null && bean.getErrorCode() == 0) {
                    if (tag.equals(UNBIND_DEVICE)) {
                        // The stored udid lists are pruned before the result is set, so they are
                        // already updated when the caller reloads.
                        forgetDevice();
                        finishWithResult(1002);
                    } else {
                        finishWithResult(1001);
                    }
                } else {
                    // Shows the server's own message when the body parsed, and the generic request
                    // error otherwise.
                    Toaster.showShortToast(DeviceInfoActivity.this,
                            bean != null ? bean.getMessage() : getString(R.string.request_error));
                }
            }
        }
    };
}
