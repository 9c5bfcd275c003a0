/*
 * Shows the favourites list and plays a tapped item on the bound robot. onResume requests the
 * favourites under the GET_FAVORITE tag, and showList swaps in the parsed list. A tap goes through
 * playAudio, which checks the stored udId and the cached device status, records a history entry
 * and sends the play request under GET_CP. One shared okCallBack tells the two requests apart by
 * tag, and onDestroy cancels both tags.
 */
package com.lanrefen.iamjoy.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.lanrefen.iamjoy.R;
import com.lanrefen.iamjoy.adapter.StoryContentListAdapter;
import com.lanrefen.iamjoy.dao.HistoryStory;
import com.lanrefen.iamjoy.dao.KARDBHelper;
import com.lanrefen.iamjoy.model.AudioBean;
import com.lanrefen.iamjoy.model.AudioContent;
import com.lanrefen.iamjoy.model.DeviceStatusBean;
import com.lanrefen.iamjoy.util.DialogUtils;
import com.lanrefen.iamjoy.util.JsonParseUtil;
import com.lanrefen.iamjoy.util.SharedPreferencesUtils;
import com.lanrefen.iamjoy.util.Toaster;
import com.unisound.unikar.karlibrary.okhttp.HttpUtils;
import com.unisound.unikar.karlibrary.okhttp.OkHttpUtils;
import com.unisound.unikar.karlibrary.util.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The account's favourites (story tab 2). Tapping one plays it on the bound device, the way a
 * history entry is played.
 */
public class CollectionFragment extends BaseV4Fragment {

    /**
     * Request tags: each is both the key okCallBack switches on and the handle onDestroy cancels.
     */
    private final String GET_FAVORITE = "get_favorite";
    private final String GET_CP = "get_cp";

    /**
     * Set by a cast in onAttach, so the fragment assumes a BaseActivity host; any other host fails
     * there with ClassCastException.
     */
    private BaseActivity activity;
    private View view;
    private RelativeLayout rl_nothing;
    private ListView lv_collection;
    /**
     * Backs both the adapter and the click handler, so a tapped position indexes the same list
     * that is drawn. showList replaces it and never edits it.
     */
    private List<AudioContent> audioList = new ArrayList<>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (BaseActivity) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_collection, container, false);
        rl_nothing = (RelativeLayout) view.findViewById(R.id.rl_nothing);
        lv_collection = (ListView) view.findViewById(R.id.lv_collection);
        lv_collection.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                playAudio(audioList.get(position));
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Favourites may change in the player, so the list is fetched again on every resume.
        HttpUtils.getFavoriteList(activity, GET_FAVORITE, okCallBack);
    }

    @Override
    public void onDestroy() {
        // Pending favourites and play requests are cancelled by tag as the fragment goes away.
        OkHttpUtils.getInstance().cancelTag(GET_FAVORITE);
        OkHttpUtils.getInstance().cancelTag(GET_CP);
        super.onDestroy();
    }

    private void showList(List<AudioContent> list) {
        // A null list from the server counts as empty, so the "nothing" layout shows instead of
        // failing. The adapter is rebuilt on every call rather than notified.
        audioList = list == null ? new ArrayList<AudioContent>() : list;
        lv_collection.setAdapter(new StoryContentListAdapter(activity, audioList));
        rl_nothing.setVisibility(audioList.isEmpty() ? View.VISIBLE : View.GONE);
        lv_collection.setVisibility(audioList.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void playAudio(AudioContent audio) {
        String udId = SharedPreferencesHelper.getUdId(activity);
        // An empty or missing udId means no robot is bound, so nothing is recorded or sent.
        if (udId == null || udId.equals("")) {
            Toaster.showShortToast(activity, "请先绑定设备");
            return;
        }
        // The cached device-status JSON is scanned for the current udId. online == 2 blocks the
        // play with the off-line toast. A missing cache or no matching entry lets the play go
        // ahead.
        List<DeviceStatusBean.DeviceStatus> deviceStatusList = JsonParseUtil.json2DeviceStatusArray(SharedPreferencesUtils.getDeviceStatus(activity));
        if (deviceStatusList != null) {
            for (DeviceStatusBean.DeviceStatus deviceStatus : deviceStatusList) {
                if (udId.equals(deviceStatus.getUdid()) && deviceStatus.getOnline() == 2) {
                    Toaster.showShortToast(activity, getString(R.string.device_off_line));
                    return;
                }
            }
        }
        // Returns when judgeClikFast() is true, before anything is written or sent.
        if (judgeClikFast()) {
            return;
        }
        // The history row is written before the play request goes out, so it exists even if that
        // request then fails. It is stored as not a favourite, with the current time in ms and the
        // account id.
        HistoryStory historyStory = new HistoryStory();
        historyStory.setFid(audio.getFid());
        historyStory.setArtist(audio.getArtist());
        historyStory.setN(audio.getN());
        historyStory.setIsCollection(false);
        historyStory.setModifyTime(System.currentTimeMillis());
        historyStory.setUser(SharedPreferencesHelper.getAccountId(activity));
        KARDBHelper.newInstance(activity).insertHistoryStory(historyStory);

        // The base-class play() call and the GET_CP request both take the same fid.
        play(audio.getFid(), activity);
        HttpUtils.play(audio.getFid(), activity, GET_CP, okCallBack);
    }

    OkHttpUtils.OkCallBack okCallBack = new OkHttpUtils.OkCallBack() {

        @Override
        public void onResponse(Object result, Object tag) {
            // Tags are compared with equals, so an unknown tag does nothing. A null result or err
            // != 0 shows the request error and leaves the current list in place.
            if (tag.equals(GET_FAVORITE)) {
                AudioBean bean = result == null ? null : JsonParseUtil.json2Object(result.toString(), AudioBean.class);
                if (bean != null && bean.getErr() == 0) {
                    showList(bean.getList());
                } else {
                    Toaster.showShortToast(activity, getString(R.string.request_error));
                }
            } else if (tag.equals(GET_CP)) {
                // Any GET_CP response, whatever its body, opens the player screen.
                startActivity(new Intent(activity, MusicActivity.class));
                activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        }

        @Override
        public void onError(Call call, Response response, Exception e, Object tag) {
            if (tag.equals(GET_FAVORITE)) {
                Toaster.showShortToast(activity, getString(R.string.request_error));
            }
        }

        @Override
        public void onBefore(Request request, Object tag) {
            if (tag.equals(GET_CP)) {
                // Only play requests get the progress dialog; the favourites reload on each resume
                // runs without one.
                DialogUtils.showDialog(activity, "点播中...");
            }
        }

        @Override
        public void onAfter(Object tag) {
            if (tag.equals(GET_CP)) {
                DialogUtils.dismissDialog();
            }
        }
    };
}
