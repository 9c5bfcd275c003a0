/*
 * Shows a paged list of audio items for one album, fetched over HTTP, and lets the user request
 * playback of an item on a bound device. onCreate takes the album and cover url from the Intent,
 * falls back to a saved selection in the "karrobot_shared" preferences, then requests the first
 * page. The single okCallBack sorts every response by its tag string. pageIndex advances only on a
 * successful page, and pull-up load-more is switched off once a page returns fewer than pageSize
 * items. Device status is fetched on every onResume and cached in preferences; click handlers, the
 * selection highlighter and receivedMsg read that cache to treat online == 2 as offline and to
 * start or stop the playing animation on img_right.
 */
package com.lanrefen.iamjoy.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.andview.refreshview.XRefreshView;
import com.lanrefen.iamjoy.R;
import com.lanrefen.iamjoy.adapter.StoryContentListAdapter;
import com.lanrefen.iamjoy.dao.HistoryStory;
import com.lanrefen.iamjoy.dao.KARDBHelper;
import com.lanrefen.iamjoy.model.AudioBean;
import com.lanrefen.iamjoy.model.AudioContent;
import com.lanrefen.iamjoy.model.DeviceStatusBean;
import com.lanrefen.iamjoy.model.SelectStoryData;
import com.lanrefen.iamjoy.util.DialogUtils;
import com.lanrefen.iamjoy.util.ImageLoaderUtils;
import com.lanrefen.iamjoy.util.JsonParseUtil;
import com.lanrefen.iamjoy.util.SharedPreferencesUtils;
import com.lanrefen.iamjoy.util.Toaster;
import com.lanrefen.iamjoy.view.RoundCornerImageView;
import com.unisound.unikar.karlibrary.okhttp.HttpUtils;
import com.unisound.unikar.karlibrary.okhttp.OkHttpUtils;
import com.unisound.unikar.karlibrary.util.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class StoryContentListActivity extends BaseActivity {
    String TAG = "StoryContentListActivity";
    private LinearLayout btn_back;
    private TextView text_title;
    private TextView tvName;
    private TextView tv_num;
    private String url;
    private ListView listView;
    private StoryContentListAdapter adapter;
    private String album;
    private Context mContext;
    private ImageView img_right;
    private XRefreshView refreshView;
    /**
     * These tag strings serve both as OkHttp request tags, so onDestroy can cancel by tag, and as
     * the keys okCallBack branches on: GET_AUDIO is the first page, GET_AUDIO_MORE each later page
     * and GET_CP the playback request.
     */
    private final String GET_AUDIO = "get_audio";
    private final String GET_AUDIO_MORE = "get_audio_more";
    private final String GET_CP = "get_cp";
    private final int HANDLER_LOAD_AFTER = 0x65;
    /**
     * Next 1-based page to request; okCallBack increments it only after a successful page, so a
     * failed load-more asks for the same page again.
     */
    private int pageIndex = 1;//默认起始值是1
    /**
     * Sent with every page request and also used to detect the last page: a page with fewer items
     * than this turns load-more off.
     */
    private int pageSize = 20;
    /**
     * Backing list for the adapter and for list-position lookups in the item click handler; the
     * first page replaces it and later pages append to it.
     */
    private List<AudioContent> audioContentList = new ArrayList<AudioContent>();
    /**
     * fID of the item saved as the current selection; -1 means none, and setCurrentPlayItem then
     * highlights nothing.
     */
    private long select_fID = -1;
    /**
     * Errors under this tag are not shown to the user, see onError.
     */
    private final String QUERY_DEVICE_STATUS = "query_device_status";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen layout is inflated and placed inside rl_body, which is looked up in the
        // content view already set on the activity, so later findViewById calls reach both the
        // surrounding views and this screen's views.
        View layout = getLayoutInflater().inflate(R.layout.activity_story_content_list, null);
        RelativeLayout rl_body = (RelativeLayout) findViewById(R.id.rl_body);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rl_body.addView(layout, params);
        findViewById(R.id.rl_right).setVisibility(View.VISIBLE);
        findViewById(R.id.img_right).setVisibility(View.VISIBLE);
        mContext = this;
        album = getIntent().getStringExtra("album");
        url = getIntent().getStringExtra("url");
        select_fID = -1;
        // The null check below covers a missing or unparsable saved selection, leaving album as
        // given by the Intent and select_fID at -1.
        SharedPreferences prefFile = getSharedPreferences("karrobot_shared", Context.MODE_PRIVATE);
        String select_program = prefFile.getString("select_program", "");
        SelectStoryData selectStoryData = JsonParseUtil.json2Object(select_program, SelectStoryData.class);
        if (selectStoryData != null) {
            // An album passed in the Intent wins over the saved one, but select_fID is taken from
            // the saved selection whenever it parses.
            if (album == null) {
                album = selectStoryData.getAlbum();
            }
            select_fID = selectStoryData.getfID();
        }
        // Order matters: setTitleName needs album and url, and initView must bind listView,
        // refreshView and the list adapter target before getAudio's response reaches okCallBack.
        setTitleName();
        initView();
        pageIndex = 1;
        getAudio(GET_AUDIO);//请求列表数据
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the pending list and playback requests by tag so their callbacks do not run
        // against the views of a destroyed activity.
        OkHttpUtils.getInstance().cancelTag(GET_AUDIO);
        OkHttpUtils.getInstance().cancelTag(GET_AUDIO_MORE);
        OkHttpUtils.getInstance().cancelTag(GET_CP);
    }

    @Override
    protected void receivedMsg(String msg) {
        // The message text is not used; the animation is driven from the cached device status
        // instead. It runs only when the entry matching the default udid has online other than 2
        // and playing other than 2; every other case stops it, and only the first matching entry
        // counts.
        String udid = SharedPreferencesHelper.getUdId(this);
        String devices = SharedPreferencesUtils.getDeviceStatus(this);
        List<DeviceStatusBean.DeviceStatus> deviceStatusList = JsonParseUtil.json2DeviceStatusArray(devices);
        if (deviceStatusList != null && udid != null) {
            for (DeviceStatusBean.DeviceStatus deviceStatus : deviceStatusList) {
                if (udid.equals(deviceStatus.getUdid())) {
                    if (deviceStatus.getOnline() == 2) {
                        if (deviceStatus.getPlaying() == 2) {
                            AnimationDrawable animationDrawable = (AnimationDrawable) img_right.getDrawable();
                            animationDrawable.stop();
                        } else {
                            AnimationDrawable animationDrawable = (AnimationDrawable) img_right.getDrawable();
                            animationDrawable.stop();
                        }
                    } else {
                        if (deviceStatus.getPlaying() == 2) {
                            AnimationDrawable animationDrawable = (AnimationDrawable) img_right.getDrawable();
                            animationDrawable.stop();
                        } else {
                            AnimationDrawable animationDrawable = (AnimationDrawable) img_right.getDrawable();
                            animationDrawable.start();
                        }
                    }
                    break;
                }
            }
        }
    }

    private void setTitleName() {
        text_title = (TextView) findViewById(R.id.text_title);
        text_title.setText(getResources().getString(R.string.album_list));
        tvName = (TextView) findViewById(R.id.tvName);
        tv_num = (TextView) findViewById(R.id.tv_num);
        final RoundCornerImageView iv_avatar = (RoundCornerImageView) findViewById(R.id.iv_avatar);
        // Loads the album cover from the url passed in the Intent, with im_music_cover given as
        // the default drawable.
        ImageLoaderUtils.getInstance().getImgFromNetByUrl(url, iv_avatar, R.drawable.im_music_cover);
        // A null or empty album shows a fixed fallback title instead.
        if (TextUtils.isEmpty(album)) {
            tvName.setText("宋词");
        } else {
            tvName.setText(album);
        }
    }

    public void getAudio(String from) {
        // from is the request tag, GET_AUDIO or GET_AUDIO_MORE, and decides whether the response
        // replaces or extends the list. pageIndex is read at call time: after the first page
        // succeeds it is 2, so the next load-more asks for page 2.
        HttpUtils.getAudio(this, album, pageIndex, pageSize, from, okCallBack);
    }

    public void loadLocalData() {

    }

    public void play(long fid) {
        // Proceeds only when judgeClikFast returns false. It calls the inherited play(fid, album),
        // starts the playing animation before the request answers, then sends the playback request
        // tagged GET_CP, whose response opens MusicActivity.
        if (!judgeClikFast()) {
            play(fid, album);
            if (img_right != null) {
                AnimationDrawable animationDrawable = (AnimationDrawable) img_right.getDrawable();
                animationDrawable.start();
                img_right.setVisibility(View.VISIBLE);
            }
            HttpUtils.play(fid, mContext, GET_CP, okCallBack);
        }
    }

    private void initView() {
        listView = (ListView) findViewById(R.id.listView);
        refreshView = (XRefreshView) findViewById(R.id.custom_view);
        // Only pull-up load-more is active; onLoadMore below maps it to a GET_AUDIO_MORE request.
        refreshView.setPullRefreshEnable(false);
        refreshView.setPullLoadEnable(true);
        refreshView.setMoveHeadWhenDisablePullRefresh(true);
        refreshView.setAutoRefresh(false);

        btn_back = (LinearLayout) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(clickListener);
        img_right = (ImageView) findViewById(R.id.img_right);
        img_right.setOnClickListener(clickListener);

        // Every later cast of img_right's drawable to AnimationDrawable depends on this resource,
        // and it starts stopped until device status shows playback.
        img_right.setImageResource(R.drawable.music_playing);
        AnimationDrawable animationDrawable = (AnimationDrawable) img_right.getDrawable();
        animationDrawable.stop();

        refreshView.setXRefreshViewListener(new XRefreshView.SimpleXRefreshListener() {
            @Override
            public void onRefresh(boolean isPullDown) {

            }

            @Override
            public void onLoadMore(boolean isSilence) {
                getAudio(GET_AUDIO_MORE);
            }

            @Override
            public void onRelease(float direction) {
                super.onRelease(direction);
            }
        });

        //点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes audioContentList directly, which holds because the adapter is
                // built on that same list. An unbound device gets a toast, and an offline device
                // (online == 2 in the cache) stops the click before the row is highlighted and
                // playback is requested.
                if (adapter != null) {
                    AudioContent dataBean = audioContentList.get(position);
                    String udid = SharedPreferencesHelper.getUdId(StoryContentListActivity.this);
                    if (udid != null && !udid.equals("")) {
                        String devices = SharedPreferencesUtils.getDeviceStatus(StoryContentListActivity.this);
                        List<DeviceStatusBean.DeviceStatus> deviceStatusList = JsonParseUtil.json2DeviceStatusArray(devices);
                        if (deviceStatusList != null) {
                            for (DeviceStatusBean.DeviceStatus deviceStatus : deviceStatusList) {
                                if (udid.equals(deviceStatus.getUdid()) && deviceStatus.getOnline() == 2) {
                                    Toaster.showShortToast(StoryContentListActivity.this, getString(R.string.device_off_line));
                                    return;
                                }
                            }
                        }
                        adapter.setSelectedIndex(position);
                        playAudio(dataBean);
                    } else {
                        Toaster.showShortToast(StoryContentListActivity.this, "请先绑定设备");
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-queries status every time the screen becomes visible, so the animation matches
        // playback started or stopped elsewhere.
        queryDeviceStatus();
    }

    public void queryDeviceStatus() {
        //判断设备是否在线
        String udid = SharedPreferencesUtils.getUserUdid(this);//已经绑定的设备
        if (udid == null || udid.equals("")) {
            udid = SharedPreferencesHelper.getUdId(this);//默认绑定的设备
        }
        if (udid != null && !udid.equals("")) {
            HttpUtils.queryDeviceStatus(this, udid, QUERY_DEVICE_STATUS, okCallBack);
        }
    }

    public void playAudio(AudioContent dataBean) {
        // Records a history entry, stamped with the current time and the account id and not marked
        // as a collection, before asking for playback.
        if (dataBean != null && !TextUtils.isEmpty(dataBean.getFid() + "")) {
            HistoryStory historyStory = new HistoryStory();
            historyStory.setFid(dataBean.getFid());
            historyStory.setArtist(dataBean.getArtist());
            historyStory.setN(dataBean.getN());
            historyStory.setIsCollection(false);
            historyStory.setModifyTime(System.currentTimeMillis());
            historyStory.setUser(SharedPreferencesHelper.getAccountId(this));
            KARDBHelper.newInstance(this).insertHistoryStory(historyStory);
            play(dataBean.getFid());
        }
    }

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Back finishes with the leftToRight transition. The top-right icon opens
            // MusicActivity with isCP false, but only for a bound device not cached as offline.
            switch (v.getId()) {
                case R.id.btn_back:
                    finish();
                    leftToRight();
                    break;
                case R.id.img_right:
                    String udid = SharedPreferencesHelper.getUdId(StoryContentListActivity.this);
                    if (udid != null && !udid.equals("")) {
                        //判断设备是否在线
                        String devices = SharedPreferencesUtils.getDeviceStatus(StoryContentListActivity.this);
                        List<DeviceStatusBean.DeviceStatus> deviceStatusList = JsonParseUtil.json2DeviceStatusArray(devices);
                        if (deviceStatusList != null) {
                            for (DeviceStatusBean.DeviceStatus deviceStatus : deviceStatusList) {
                                if (udid.equals(deviceStatus.getUdid()) && deviceStatus.getOnline() == 2) {
                                    Toaster.showShortToast(StoryContentListActivity.this, getString(R.string.device_off_line));
                                    return;
                                }
                            }
                        }
                        Intent intent = new Intent(mContext, MusicActivity.class);
                        intent.putExtra("music_avatar", url);
                        intent.putExtra("isCP", false);
                        startActivity(intent);
                        rightToLeft();
                    } else {
                        Toaster.showShortToast(mContext, "请先绑定设备");
                    }
                    break;
            }
        }
    };
    OkHttpUtils.OkCallBack okCallBack = new OkHttpUtils.OkCallBack() {
        @Override
        public void onBefore(Request request, Object tag) {
            // Only the playback request shows a progress dialog; onAfter dismisses it.
            if (tag.equals(GET_CP)) {
                DialogUtils.showDialog(StoryContentListActivity.this, "点播中...");
            }
        }

        @Override
        public void onError(Call call, Response response, Exception e, Object tag) {
            // Device status failures stay silent because they happen on every resume; other failed
            // requests show a toast.
            if (!tag.equals(QUERY_DEVICE_STATUS)) {
                Toaster.showShortToast(StoryContentListActivity.this, getString(R.string.request_error));
            }
        }

        @Override
        public void onResponse(Object response, Object tag) {
            // The first page replaces the list and builds a new adapter. Example: counter 35 with
            // pageSize 20 gives page 1 with 20 items, so load-more stays on; page 2 brings 15
            // items, 15 < 20, so load-more turns off, and pageIndex has gone 1, 2, 3.
            if (tag.equals(GET_AUDIO)) {
                AudioBean bean = JsonParseUtil.json2Object(response.toString(), AudioBean.class);
                if (bean != null && bean.getErr() == 0) {
                    pageIndex++;
                    // counter is the album's total count, not the number of items loaded so far.
                    tv_num.setText(bean.getCounter() + "首");
                    if (bean.getList() != null) {
                        audioContentList = bean.getList();
                        // A first page shorter than pageSize means there is nothing more to load.
                        if (audioContentList.size() < pageSize)
                            refreshView.setPullLoadEnable(false);
                        adapter = new StoryContentListAdapter(StoryContentListActivity.this, audioContentList);
                        listView.setAdapter(adapter);
                        setCurrentPlayItem();
                    }
                } else {
                    Toaster.showShortToast(StoryContentListActivity.this, getString(R.string.request_error));
                }
            } else if (tag.equals(GET_AUDIO_MORE)) {
                // A later page is appended to the shared list. If the first page never succeeded,
                // the adapter is built here instead of notified. The end check uses this page's
                // size alone.
                AudioBean bean = JsonParseUtil.json2Object(response.toString(), AudioBean.class);
                if (bean != null && bean.getErr() == 0) {
                    pageIndex++;
                    if (bean.getList() != null) {
                        audioContentList.addAll(bean.getList());
                        if (adapter == null) {
                            adapter = new StoryContentListAdapter(StoryContentListActivity.this, audioContentList);
                            listView.setAdapter(adapter);
                        } else
                            adapter.notifyDataSetChanged();
                        if (bean.getList().size() < pageSize)
                            refreshView.setPullLoadEnable(false);
                        setCurrentPlayItem();
                    }
                } else {
                    Toaster.showShortToast(StoryContentListActivity.this, getString(R.string.request_error));
                }
            } else if (tag.equals(GET_CP)) {
                // Any successful playback response opens the player; the body is not parsed.
                Intent intent = new Intent(StoryContentListActivity.this, MusicActivity.class);
                intent.putExtra("music_avatar", url);
                startActivity(intent);
                rightToLeft();
            } else if (tag.equals(QUERY_DEVICE_STATUS)) {
                // The status list is cached as JSON in preferences so receivedMsg, the click
                // handlers and setCurrentPlayItem can read it without a request.
                DeviceStatusBean deviceStatusBean = JsonParseUtil.json2Object(response.toString(), DeviceStatusBean.class);
                String udid = SharedPreferencesHelper.getUdId(StoryContentListActivity.this);
                if (deviceStatusBean != null && deviceStatusBean.getErr() == 0 && deviceStatusBean.getList() != null) {
                    String deviceStatusJson = JsonParseUtil.object2Json(deviceStatusBean.getList());
                    SharedPreferencesUtils.setDeviceStatus(StoryContentListActivity.this, deviceStatusJson);
                    if (img_right != null) {
                        for (DeviceStatusBean.DeviceStatus deviceStatus : deviceStatusBean.getList()) {
                            if (deviceStatus.getUdid().equals(udid)) {
                                // online == 2 means offline here. The animation runs only when
                                // the device is online and playing == 1.
                                if (deviceStatus.getOnline() == 2) {
                                    //页面设备显示离线状态
                                    if (deviceStatus.getPlaying() == 1) {
                                        AnimationDrawable animationDrawable = (AnimationDrawable) img_right.getDrawable();
                                        animationDrawable.stop();
                                    } else {
                                        AnimationDrawable animationDrawable = (AnimationDrawable) img_right.getDrawable();
                                        animationDrawable.stop();
                                    }
                                } else {
                                    //设备在线，判断当前设备是否在播放
                                    if (deviceStatus.getPlaying() == 1) {
                                        AnimationDrawable animationDrawable = (AnimationDrawable) img_right.getDrawable();
                                        animationDrawable.start();
                                    } else {
                                        AnimationDrawable animationDrawable = (AnimationDrawable) img_right.getDrawable();
                                        animationDrawable.stop();
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onAfter(Object tag) {
            // stopLoadMore ends the load-more footer whether or not the page succeeded; other tags
            // need no cleanup.
            if (tag.equals(GET_CP))
                DialogUtils.dismissDialog();
            else if (tag.equals(GET_AUDIO_MORE))
                refreshView.stopLoadMore();
        }
    };

    @Override
    public void onBackPressed() {
        // Adds the same leftToRight transition as the back button.
        super.onBackPressed();
        leftToRight();
    }

    private void setCurrentPlayItem() {
        // Highlights the saved selection only when a default device is bound and not cached as
        // offline. Because it runs after every page, an item not yet loaded is found later: with
        // select_fID at index 25 it is missed after page 1 and selected once page 2 makes the list
        // 40 long.
        String udid = SharedPreferencesHelper.getUdId(this);
        if (udid != null && !udid.equals("")) {
            String devices = SharedPreferencesUtils.getDeviceStatus(StoryContentListActivity.this);
            List<DeviceStatusBean.DeviceStatus> deviceStatusList = JsonParseUtil.json2DeviceStatusArray(devices);
            if (deviceStatusList != null) {
                for (DeviceStatusBean.DeviceStatus deviceStatus : deviceStatusList) {
                    if (udid.equals(deviceStatus.getUdid()) && deviceStatus.getOnline() == 2) {
                        return;
                    }
                }
            }
        } else
            return;
        // Scrolls to the first item whose fid equals select_fID and marks it in the adapter; no
        // match leaves the list as it is.
        if (select_fID != -1) {
            for (int i = 0; i < audioContentList.size(); i++) {
                if (audioContentList.get(i).getFid() == select_fID) {
                    listView.setSelection(i);
                    adapter.setSelectedIndex(i);
                    break;
                }
            }
        }
    }
}
