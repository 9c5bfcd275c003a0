/*
 * Scans a group QR code whose text must parse as QRCodeInfo JSON, then sends a request to join
 * that group. Scanning starts only once camera permission is held, either in onCreate or from the
 * permission result. A parsed code hides the camera and lists the group in lv_scan. A code that
 * fails to parse or scan shows a toast and puts a fresh camera fragment in place, so scanning goes
 * on. The join button reads the last parsed mQRCodeInfo, runs the chat SDK's join call on a
 * background thread and posts the outcome back to the UI thread.
 */
package com.lanrefen.iamjoy.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrefen.iamjoy.R;
import com.lanrefen.iamjoy.adapter.ApplyAdapter;
import com.lanrefen.iamjoy.model.QRCodeInfo;
import com.lanrefen.iamjoy.ui.chat.BaseChatActivity;
import com.lanrefen.iamjoy.util.JsonParseUtil;
import com.lanrefen.iamjoy.util.PopupWindowUtils;
import com.lanrefen.iamjoy.util.StatusBarUtil;
import com.lanrefen.iamjoy.util.Toaster;
import com.lanrefen.iamjoy.util.Utils;
import com.lanrefen.iamjoy.view.ExpandListView;
import com.hyphenate.chat.EMClient;
import com.unisound.unikar.karlibrary.model.UserInfo;
import com.unisound.unikar.karlibrary.util.UserInfoUtils;
import com.uuzuche.lib_zxing.activity.CaptureFragment;
import com.uuzuche.lib_zxing.activity.CodeUtils;

import java.util.ArrayList;
import java.util.List;

public class ScanQRCodeActivity extends BaseChatActivity implements View.OnClickListener {

    private FrameLayout fl_my_container;
    private ExpandListView lv_scan;
    /**
     * Holds the latest scan result, which applyJoinToGroup reads; a scan that fails to parse sets
     * it to null, so a join then reports failure.
     */
    private QRCodeInfo mQRCodeInfo;
    private RelativeLayout rl_scan_result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qr_code);
        // A result of 0 picks the black background, and any other value picks the header colour.
        int result = StatusBarUtil.StatusBarLightMode(this);

        LinearLayout ll_parent = (LinearLayout) findViewById(R.id.ll_parent);
        if (result == 0) {
            //修改状态栏颜色
            ll_parent.setBackgroundColor(getResources().getColor(R.color.color_black));
        } else {
            //修改状态栏颜色
            ll_parent.setBackgroundColor(getResources().getColor(R.color.color_header));
        }

        TextView title = (TextView) findViewById(R.id.text_title);
        title.setText(getString(R.string.scan_qr_code));

        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_join).setOnClickListener(this);

        //判断是否有权限
        if (!Utils.selfPermissionGranted(this, Manifest.permission.CAMERA)) {
            Toaster.showShortToast(this, "请打开相机权限");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
        } else {
            initView();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The scanner starts only when the first result is a grant for CAMERA; a denial
                // leaves the screen with no scanner and no further message.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (permissions.length > 0 && permissions[0].equals(Manifest.permission.CAMERA)) {
                        initView();
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Shows the camera container, hides the result panel and puts a CaptureFragment with the
     * custom scan layout into fl_my_container, wired to analyzeCallback.
     */
    private void initView() {
        rl_scan_result = (RelativeLayout) findViewById(R.id.rl_scan_result);
        rl_scan_result.setVisibility(View.GONE);
        fl_my_container = (FrameLayout) findViewById(R.id.fl_my_container);
        fl_my_container.setVisibility(View.VISIBLE);
        lv_scan = (ExpandListView) findViewById(R.id.lv_scan);
        CaptureFragment captureFragment = new CaptureFragment();
        // 为二维码扫描界面设置定制化界面
        CodeUtils.setFragmentArgs(captureFragment, R.layout.fragment_scan_camera);
        captureFragment.setAnalyzeCallback(analyzeCallback);
        // replace rather than add, so a repeated call leaves a single scanner in the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_my_container, captureFragment).commit();
    }

    /**
     * Assigned while the activity is constructed, so it is set before onCreate or the permission
     * result can call initView.
     */
    CodeUtils.AnalyzeCallback analyzeCallback = new CodeUtils.AnalyzeCallback() {
        @Override
        public void onAnalyzeSuccess(Bitmap mBitmap, String result) {
            // Any decoded text that does not parse into QRCodeInfo is handled as a wrong code.
            mQRCodeInfo = JsonParseUtil.json2Object(result, QRCodeInfo.class);
            List<QRCodeInfo> mQRCodeInfoList = new ArrayList<>();
            if (mQRCodeInfo != null) {
                mQRCodeInfoList.add(mQRCodeInfo);
                // The list always holds just this one scan.
                lv_scan.setAdapter(new ApplyAdapter(ScanQRCodeActivity.this, mQRCodeInfoList));
                fl_my_container.setVisibility(View.GONE);
                rl_scan_result.setVisibility(View.VISIBLE);
            } else {
                fl_my_container.setVisibility(View.VISIBLE);
                rl_scan_result.setVisibility(View.GONE);
                Toaster.showShortToast(ScanQRCodeActivity.this, "请扫描正确的群组二维码");
                // A fresh CaptureFragment replaces the old one so the camera scans again.
                CaptureFragment captureFragment = new CaptureFragment();
                // 为二维码扫描界面设置定制化界面
                CodeUtils.setFragmentArgs(captureFragment, R.layout.fragment_scan_camera);
                captureFragment.setAnalyzeCallback(analyzeCallback);
                getSupportFragmentManager().beginTransaction().replace(R.id.fl_my_container, captureFragment).commit();
            }
        }

        @Override
        public void onAnalyzeFailed() {
            // Handled the same way as a code that fails to parse: toast, then a fresh scanner.
            fl_my_container.setVisibility(View.VISIBLE);
            rl_scan_result.setVisibility(View.GONE);
            Toaster.showShortToast(ScanQRCodeActivity.this, "请扫描正确的群组二维码");
            CaptureFragment captureFragment = new CaptureFragment();
            // 为二维码扫描界面设置定制化界面
            CodeUtils.setFragmentArgs(captureFragment, R.layout.fragment_scan_camera);
            captureFragment.setAnalyzeCallback(analyzeCallback);
            getSupportFragmentManager().beginTransaction().replace(R.id.fl_my_container, captureFragment).commit();
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_join:
                applyJoinToGroup();
                break;
            case R.id.btn_back:
                finish();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                break;
        }
    }


    /**
     * Shows a progress dialog, then makes the SDK join call on a new thread. Every outcome closes
     * the dialog on the UI thread.
     */
    private void applyJoinToGroup() {
        PopupWindowUtils.getInstance().showDialog("申请中...", this);
        new Thread(new Runnable() {
            public void run() {
                try {
                    if (mQRCodeInfo != null) {
                        UserInfo userInfo = UserInfoUtils.getUserInfo(ScanQRCodeActivity.this);
                        // The nickname falls back to "KAR User" when there is no user info or no
                        // nickname, and it is sent as the join call's second argument.
                        String nickname = "KAR User";
                        if (userInfo != null) {
                            if (userInfo.getNickName() == null) {
                                nickname = "KAR User";
                            } else {
                                nickname = userInfo.getNickName();
                            }
                        }
//申请加入需要验证的群
                        EMClient.getInstance().groupManager().applyJoinToGroup(mQRCodeInfo.getData().getGroupId(), nickname); //需异步处理
                        // Reached only when the join call returned without throwing; the screen
                        // then closes with the same slide animation as the back button.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                PopupWindowUtils.getInstance().dismissDialog();
                                Toaster.showShortToast(ScanQRCodeActivity.this, "申请成功");
                                finish();
                                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                            }
                        });
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                PopupWindowUtils.getInstance().dismissDialog();
                                Toaster.showShortToast(ScanQRCodeActivity.this, "申请失败");
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any exception from the join path reports failure but keeps the screen open
                    // for another try.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PopupWindowUtils.getInstance().dismissDialog();
                            Toaster.showShortToast(ScanQRCodeActivity.this, "申请失败");
                        }
                    });
                }
            }
        }).start();

    }
}
