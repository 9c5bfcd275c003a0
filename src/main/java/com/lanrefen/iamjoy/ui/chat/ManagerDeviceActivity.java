/*
 * Builds a multiple-choice list of robot udids: in add mode the user's stored bound udids minus
 * those already in the group, in remove mode the group's own udids. The plain udids show at once;
 * a device info request then replaces them with names. On confirm the checked udids are sent,
 * comma-joined, to the add or remove request. Both requests share okCallBack, which tells them
 * apart by tag, and both tags are cancelled in onDestroy.
 */
package com.lanrefen.iamjoy.ui.chat;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrefen.iamjoy.R;
import com.lanrefen.iamjoy.model.DeviceInfoBean;
import com.lanrefen.iamjoy.model.ResponseCommonBean;
import com.lanrefen.iamjoy.ui.BaseActivity;
import com.lanrefen.iamjoy.util.JsonParseUtil;
import com.lanrefen.iamjoy.util.SharedPreferencesUtils;
import com.lanrefen.iamjoy.util.Toaster;
import com.lanrefen.iamjoy.util.Utils;
import com.unisound.unikar.karlibrary.okhttp.HttpUtils;
import com.unisound.unikar.karlibrary.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Picks robots to add to a group ("type" 0: the user's bound robots not in "device_list") or to
 * remove from it ("type" 1: the robots in "device_list"). Result 1001 after the server change.
 */
public class ManagerDeviceActivity extends BaseActivity {

    /**
     * Request tag that routes the names reply in okCallBack and cancels it in onDestroy.
     */
    private final String DEVICE_INFO = "group_device_info";
    /**
     * Tag shared by the add and remove requests, since only one of them is sent per confirm.
     */
    private final String MANAGE_DEVICE = "manage_group_device";

    private String groupId;
    private int type;
    private ListView lv_device;
    private TextView tv_nothing;
    /** Udids shown, in list order. */
    private List<String> udids = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View contentView = getLayoutInflater().inflate(R.layout.em_activity_manager_device, null);
        RelativeLayout layoutBody = (RelativeLayout) findViewById(R.id.rl_body);
        layoutBody.addView(contentView, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        findViewById(R.id.rl_right).setVisibility(View.GONE);
        findViewById(R.id.btn_back).setOnClickListener(this);

        groupId = getIntent().getStringExtra("groupId");
        // A missing "type" means add mode; any value other than 0 is treated as remove.
        type = getIntent().getIntExtra("type", 0);
        List<String> deviceList = getIntent().getStringArrayListExtra("device_list");
        // With no list, add mode excludes nothing and remove mode has nothing to show.
        if (deviceList == null) {
            deviceList = new ArrayList<>();
        }
        ((TextView) findViewById(R.id.text_title)).setText(
                getString(type == 0 ? R.string.sb_add_device : R.string.sb_remove_device));

        lv_device = (ListView) findViewById(R.id.lv_device);
        lv_device.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        tv_nothing = (TextView) findViewById(R.id.tv_nothing);
        findViewById(R.id.btn_confirm).setOnClickListener(this);

        if (type == 0) {
            // The bound udids come as one comma-separated string. Example: "a,,b,c" with
            // device_list [b] gives udids [a, c]; the empty piece is skipped.
            String bound = SharedPreferencesUtils.getUserUdid(this);
            if (!TextUtils.isEmpty(bound)) {
                for (String udid : bound.split(",")) {
                    if (!udid.equals("") && !deviceList.contains(udid)) {
                        udids.add(udid);
                    }
                }
            }
        } else {
            udids.addAll(deviceList);
        }
        // Shows the plain udids before the names arrive, with the empty hint if there are none.
        showDevices(null);
        if (!udids.isEmpty()) {
            // No request is made for an empty list, so the empty hint stays.
            HttpUtils.getDeviceInfo(this, DEVICE_INFO, TextUtils.join(",", udids), okCallBack);
        }
    }

    /** Shows the udids with their names (Utils.deviceName). */
    private void showDevices(List<DeviceInfoBean.DeviceInfo> infos) {
        List<String> names = new ArrayList<>();
        for (String udid : udids) {
            // Stays null when no info matches the udid; if several match, the last one's nickname
            // is used.
            String name = null;
            if (infos != null) {
                for (DeviceInfoBean.DeviceInfo info : infos) {
                    if (udid.equals(info.getUdid())) {
                        name = info.getNickName();
                    }
                }
            }
            names.add(Utils.deviceName(name, udid));
        }
        // Rows follow udids order, so a list position is also an index into udids.
        lv_device.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        tv_nothing.setVisibility(udids.isEmpty() ? View.VISIBLE : View.GONE);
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
            case R.id.btn_confirm:
                List<String> checked = new ArrayList<>();
                SparseBooleanArray positions = lv_device.getCheckedItemPositions();
                for (int i = 0; i < udids.size(); i++) {
                    // Example: udids [a, b, c] with positions 0 and 2 checked give "a,c".
                    if (positions != null && positions.get(i)) {
                        checked.add(udids.get(i));
                    }
                }
                if (checked.isEmpty()) {
                    Toaster.showShortToast(this, getString(R.string.sb_select_device));
                    return;
                }
                if (type == 0) {
                    HttpUtils.addGroupDevice(this, MANAGE_DEVICE, groupId, TextUtils.join(",", checked), okCallBack);
                } else {
                    HttpUtils.removeGroupDevice(this, MANAGE_DEVICE, groupId, TextUtils.join(",", checked), okCallBack);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels both kinds of request so that no reply reaches okCallBack after the screen is
        // gone.
        OkHttpUtils.getInstance().cancelTag(DEVICE_INFO);
        OkHttpUtils.getInstance().cancelTag(MANAGE_DEVICE);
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
            // A failed names request shows nothing; the plain udids stay listed.
            if (tag.equals(MANAGE_DEVICE)) {
                Toaster.showShortToast(ManagerDeviceActivity.this, getString(R.string.request_error));
            }
        }

        @Override
        public void onResponse(Object response, Object tag) {
            if (tag.equals(DEVICE_INFO)) {
                // A null response or a failed parse leaves the current list as it is.
                DeviceInfoBean bean = response == null ? null : JsonParseUtil.json2Object(response.toString(), DeviceInfoBean.class);
                if (bean != null) {
                    showDevices(bean.getDevInfoList());
                }
            } else if (tag.equals(MANAGE_DEVICE)) {
                ResponseCommonBean bean = response == null ? null : JsonParseUtil.json2Object(response.toString(), ResponseCommonBean.class);
                // errorCode 0 counts as success; anything else, or no bean, keeps the screen open.
                if (bean != null && bean.getErrorCode() == 0) {
                    setResult(1001);
                    finish();
                    leftToRight();
                } else {
                    Toaster.showShortToast(ManagerDeviceActivity.this,
                            bean != null && bean.getMessage() != null ? bean.getMessage() : getString(R.string.request_error));
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        leftToRight();
    }
}
