/*
 * Collects the Wi-Fi name and password a new robot should join, pre-filling the name from the
 * phone's current connection, and passes both to AddNewDeviceActivity. onActivityResult forwards
 * that step's outcome to whoever started this screen.
 */
package com.lanrefen.iamjoy.ui;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.lanrefen.iamjoy.R;

/**
 * First step of adding a robot: the Wi-Fi name and password it should join. The next step,
 * AddNewDeviceActivity, gets them as "ssid"/"wifi_password"; its result is handed up unchanged.
 */
public class ConnectNetworkFirstStepActivity extends BaseActivity {

    /**
     * The request code onActivityResult matches; only results for this request are forwarded.
     */
    private static final int REQUEST_ADD_DEVICE = 1000;

    private EditText edit_ssid;
    private EditText edit_wifi_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View contentView = getLayoutInflater().inflate(R.layout.activity_connect_network_first_step, null);
        RelativeLayout layoutBody = (RelativeLayout) findViewById(R.id.rl_body);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutBody.addView(contentView, params);
        setTitle(getString(R.string.connect_network_title));
        findViewById(R.id.rl_right).setVisibility(View.GONE);
        findViewById(R.id.btn_back).setOnClickListener(this);
        findViewById(R.id.btn_next).setOnClickListener(this);
        edit_ssid = (EditText) findViewById(R.id.edit_ssid);
        edit_wifi_password = (EditText) findViewById(R.id.edit_wifi_password);
        // This is only a default; the user can type another network.
        edit_ssid.setText(currentSsid());
    }

    /**
     * The SSID of the Wi-Fi the phone is on, without its quotes; "" when unknown.
     */
    private String currentSsid() {
        // Android reports the SSID in double quotes when it decodes as text, and as "<unknown
        // ssid>" when there is none. Both forms are normalised below: a quoted HomeNet becomes
        // HomeNet, and unknown becomes empty.
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        if (ssid == null || ssid.equals("<unknown ssid>")) {
            return "";
        }
        // The length check keeps a lone quote character, which both starts and ends with a quote,
        // from reaching substring(1, 0) and throwing.
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                Intent intent = new Intent(this, AddNewDeviceActivity.class);
                // The SSID is trimmed, but the password is sent exactly as typed, so leading or
                // trailing spaces in it are kept.
                intent.putExtra("ssid", edit_ssid.getText().toString().trim());
                intent.putExtra("wifi_password", edit_wifi_password.getText().toString());
                startActivityForResult(intent, REQUEST_ADD_DEVICE);
                rightToLeft();
                break;
            case R.id.btn_back:
                finish();
                leftToRight();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back from the next step (cancelled) stays here; any other result goes up to the caller.
        if (requestCode == REQUEST_ADD_DEVICE && resultCode != RESULT_CANCELED) {
            // The data Intent goes up unchanged, so the caller gets whatever extras
            // AddNewDeviceActivity set.
            setResult(resultCode, data);
            finish();
        }
    }

    @Override
    protected void receivedMsg(String message) {

    }
}
