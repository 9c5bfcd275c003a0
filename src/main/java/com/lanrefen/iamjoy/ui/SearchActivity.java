/*
 * Searches audio by keyword and lists the results; a tapped result opens MusicActivity with that
 * AudioContent. The search button sends the trimmed keyword under the SEARCH tag. The callback
 * shows a dialog while the request runs and hands a successful list to showList, and the click
 * handler then reads that list by position.
 */
package com.lanrefen.iamjoy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrefen.iamjoy.R;
import com.lanrefen.iamjoy.adapter.StoryContentListAdapter;
import com.lanrefen.iamjoy.model.AudioBean;
import com.lanrefen.iamjoy.model.AudioContent;
import com.lanrefen.iamjoy.util.DialogUtils;
import com.lanrefen.iamjoy.util.JsonParseUtil;
import com.lanrefen.iamjoy.util.Toaster;
import com.unisound.unikar.karlibrary.okhttp.HttpUtils;
import com.unisound.unikar.karlibrary.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Searches the server's audio by keyword. A tap plays the result on the phone (MusicActivity with
 * the "AudioContent" extra).
 */
public class SearchActivity extends BaseActivity {

    private final String SEARCH = "search_audio";

    private EditText et_keyword;
    private ListView lv_result;
    private TextView tv_nothing;
    /**
     * Replaced on each successful search and never edited, so a click position indexes the list
     * the adapter shows.
     */
    private List<AudioContent> audioList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View contentView = getLayoutInflater().inflate(R.layout.activity_search, null);
        RelativeLayout layoutBody = (RelativeLayout) findViewById(R.id.rl_body);
        layoutBody.addView(contentView, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        findViewById(R.id.rl_right).setVisibility(View.GONE);
        findViewById(R.id.btn_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.text_title)).setText(getString(R.string.sb_search));

        et_keyword = (EditText) findViewById(R.id.et_keyword);
        findViewById(R.id.btn_search).setOnClickListener(this);
        tv_nothing = (TextView) findViewById(R.id.tv_nothing);
        lv_result = (ListView) findViewById(R.id.lv_result);
        lv_result.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SearchActivity.this, MusicActivity.class);
                // The item travels as an Intent extra, which requires AudioContent to be
                // Serializable or Parcelable.
                intent.putExtra("AudioContent", audioList.get(position));
                startActivity(intent);
                rightToLeft();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        OkHttpUtils.getInstance().cancelTag(SEARCH);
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
            case R.id.btn_search:
                String keyword = et_keyword.getText().toString().trim();
                // Trimming first means a keyword of only spaces is refused with a toast, and no
                // request is sent.
                if (keyword.equals("")) {
                    Toaster.showShortToast(this, getString(R.string.sb_search_empty));
                    return;
                }
                // A new search is not blocked while one is pending; whichever answer arrives last
                // sets the list.
                HttpUtils.searchAudio(this, keyword, SEARCH, okCallBack);
                break;
        }
    }

    private void showList(List<AudioContent> list) {
        // A null list counts as empty: the "nothing" text shows, while the list view stays visible
        // with no rows.
        audioList = list == null ? new ArrayList<AudioContent>() : list;
        lv_result.setAdapter(new StoryContentListAdapter(this, audioList));
        tv_nothing.setVisibility(audioList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private OkHttpUtils.OkCallBack okCallBack = new OkHttpUtils.OkCallBack() {
        @Override
        public void onBefore(Request request, Object tag) {
            DialogUtils.showDialog(SearchActivity.this, getString(R.string.sb_searching));
        }

        @Override
        public void onAfter(Object tag) {
            // Closes the dialog opened in onBefore.
            DialogUtils.dismissDialog();
        }

        @Override
        public void onError(Call call, Response response, Exception e, Object tag) {
            // A failure only toasts; the previous results stay on screen.
            Toaster.showShortToast(SearchActivity.this, getString(R.string.request_error));
        }

        @Override
        public void onResponse(Object response, Object tag) {
            AudioBean bean = response == null ? null : JsonParseUtil.json2Object(response.toString(), AudioBean.class);
            if (bean != null && bean.getErr() == 0) {
                showList(bean.getList());
            } else {
                Toaster.showShortToast(SearchActivity.this, getString(R.string.request_error));
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Plays the same exit transition as the back button.
        super.onBackPressed();
        leftToRight();
    }
}
