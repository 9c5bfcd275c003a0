/*
 * Shows the server's help page in a WebView under the common title bar, whose right side is
 * hidden, and calls leftToRight after leaving by either the bar's back button or the system back
 * key.
 */
package com.lanrefen.iamjoy.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrefen.iamjoy.R;
import com.unisound.unikar.karlibrary.okhttp.OkHttpUtils;

/**
 * The help page that the server serves, shown in a WebView.
 */
public class WebActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View contentView = getLayoutInflater().inflate(R.layout.activity_web, null);
        // rl_body is looked up only after super.onCreate has run, and the inflated help layout is
        // added to it at full size.
        RelativeLayout layoutBody = (RelativeLayout) findViewById(R.id.rl_body);
        layoutBody.addView(contentView, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        findViewById(R.id.rl_right).setVisibility(View.GONE);
        findViewById(R.id.btn_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.text_title)).setText(getString(R.string.help));

        WebView webView = (WebView) findViewById(R.id.web_view);
        // Links stay inside this screen instead of opening a browser.
        webView.setWebViewClient(new WebViewClient());
        // "help" is appended directly to the server base url, with no separator added here.
        webView.loadUrl(OkHttpUtils.serverUrl(this) + "help");
    }

    @Override
    protected void receivedMsg(String message) {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
            // leftToRight follows finish, as in onBackPressed below, so both ways out end the
            // same.
            leftToRight();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        leftToRight();
    }
}
