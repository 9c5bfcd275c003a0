/*
 * Screen that binds a robot to the account by its typed udid. A tap on btn_bind trims the input,
 * refuses an empty value with a toast, and sends bindDevice together with any "ssid" and
 * "wifi_password" extras. okCallBack then handles the reply: errorCode 0 sets the shared
 * "chang_flag", returns result code 1001 carrying the udid and closes the screen; any other reply
 * shows the server message or a generic error. The request is tagged so onDestroy can cancel it if
 * the screen closes first.
 */
package com.lanrefen.iamjoy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.lanrefen.iamjoy.R;
import com.lanrefen.iamjoy.model.ResponseCommonBean;
import com.lanrefen.iamjoy.util.JsonParseUtil;
import com.lanrefen.iamjoy.util.Toaster;
import com.unisound.unikar.karlibrary.okhttp.HttpUtils;
import com.unisound.unikar.karlibrary.okhttp.OkHttpUtils;
import com.unisound.unikar.karlibrary.util.SharedPreferencesHelper;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Binds a robot by its udid, with the Wi-Fi settings ("ssid", "wifi_password") when the first step
 * gave them. Success returns 1001 with "edit_udid" and marks the device list as changed.
 */
public class AddNewDeviceActivity extends BaseActivity {

    /**
     * The request tag, shared by bindDevice and cancelTag so that only this screen's request is
     * cancelled.
     */
    private final String BIND_DEVICE = "bind_device";

    private EditText edit_udid;
    /**
     * Kept in a field because the callback runs later and must return the same udid that was sent,
     * even if the text box has changed since.
     */
    private String udid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen's own layout is inflated and added into BaseActivity's rl_body, below the
        // shared header.
        View contentView = getLayoutInflater().inflate(R.layout.activity_add_new_device, null);
        RelativeLayout layoutBody = (RelativeLayout) findViewById(R.id.rl_body);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutBody.addView(contentView, params);
        setTitle(getString(R.string.add_device_title));
        // The header's right-hand area has no use on this screen, so it is hidden.
        findViewById(R.id.rl_right).setVisibility(View.GONE);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_bind).setOnClickListener(this);
        edit_udid = (EditText) findViewById(R.id.edit_udid);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_bind:
                // Trimming first makes input of only spaces count as empty, so "  " is refused
                // instead of being sent.
                udid = edit_udid.getText().toString().trim();
                if (TextUtils.isEmpty(udid)) {
                    Toaster.showShortToast(this, getString(R.string.add_device_udid_empty));
                    return;
                }
                // Both extras are null when the starting screen did not put them, and are passed
                // to bindDevice as they are.
                HttpUtils.bindDevice(this, udid, getIntent().getStringExtra("ssid"),
                        getIntent().getStringExtra("wifi_password"), BIND_DEVICE, okCallBack);
                break;
            case R.id.btn_back:
                finish();
                // Called right after finish so that the closing transition replaces the default
                // one.
                leftToRight();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling by tag stops a reply from reaching okCallBack after the activity is gone,
        // where finish and toasts would act on a dead screen.
        OkHttpUtils.getInstance().cancelTag(BIND_DEVICE);
    }

    @Override
    protected void receivedMsg(String message) {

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
            Toaster.showShortToast(AddNewDeviceActivity.this, getString(R.string.request_error));
        }

        @Override
        public void onResponse(Object response, Object tag) {
            // A null response becomes a null bean, which the else branch below reports as a
            // request error.
            ResponseCommonBean bean = response == null ? null : JsonParseUtil.json2Object(response.toString(), ResponseCommonBean.class);
            if (bean != null && bean.getErrorCode() == 0) {
                // HomeActivity reloads the bound devices when the device tab is clicked again.
                SharedPreferencesHelper.getInstance(getApplicationContext(), "karrobot_shared").saveStringValue("chang_flag", "change");
                Intent data = new Intent();
                data.putExtra("edit_udid", udid);
                // The starting screen reads code 1001 and the "edit_udid" extra from data to learn
                // which device was bound.
                setResult(1001, data);
                finish();
                leftToRight();
            } else {
                // Shows the server's own message when one was parsed, such as for an unknown udid,
                // and the generic error text otherwise.
                Toaster.showShortToast(AddNewDeviceActivity.this,
                        bean != null ? bean.getMessage() : getString(R.string.request_error));
            }
        }
    };
}
