/*
 * Lists the signed-in account's play history from the local database and rebuilds the list on
 * every onResume. A tap needs a bound device udid that cached status does not mark offline. It
 * then writes a fresh copy of the entry to the database with the current time, moves the entry to
 * the front of adapter.list and requests playback. A successful request opens MusicActivity and
 * leaves the first row highlighted. On load, the program stored under "select_program" is
 * highlighted if it appears in the history and the bound device is not offline.
 */
package com.lanrefen.iamjoy.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.lanrefen.iamjoy.R;
import com.lanrefen.iamjoy.adapter.HistoryStoryAdapter;
import com.lanrefen.iamjoy.dao.HistoryStory;
import com.lanrefen.iamjoy.dao.KARDBHelper;
import com.lanrefen.iamjoy.model.DeviceStatusBean;
import com.lanrefen.iamjoy.model.SelectStoryData;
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
 * play(long, Context) and judgeClikFast, both used by play below, are inherited from
 * BaseV4Fragment.
 */
public class HistoryFragment extends BaseV4Fragment {

    /**
     * Kept from onCreateView so initView, which runs from onResume after the view exists, can find
     * the child views.
     */
    private View view;
    private BaseActivity activity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (BaseActivity) activity;
    }

    private RelativeLayout rl_nothing;
    private ListView lv_history;
    private HistoryStoryAdapter adapter;

    /**
     * Passed as the request tag to HttpUtils.play and tested in every callback, so the callback
     * acts only on events for this request.
     */
    private final String GET_CP = "get_cp";
    /**
     * -1 means no stored program. Assigned only when the preference parses, so an unreadable value
     * leaves the id from an earlier onResume in place.
     */
    private long select_fID = -1;//选择节目id


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_history, container, false);

        // No wiring here: initView runs from onResume, so the list and highlight are rebuilt each
        // time the fragment comes back, for example after MusicActivity closes.
        return view;
    }

    private void initView() {
        rl_nothing = (RelativeLayout) view.findViewById(R.id.rl_nothing);
        lv_history = (ListView) view.findViewById(R.id.lv_history);

        // The "select_program" key holds SelectStoryData as JSON; the empty default and any
        // unparseable text leave select_fID unchanged.
        SharedPreferences sharedPreferences = activity.getSharedPreferences("karrobot_shared", Context.MODE_PRIVATE);
        String story_json = sharedPreferences.getString("select_program", "");
        SelectStoryData selectStoryData = JsonParseUtil.json2Object(story_json, SelectStoryData.class);
        if(selectStoryData != null){
            select_fID = selectStoryData.getfID();
        }

        KARDBHelper dbHelper = KARDBHelper.newInstance(activity);
        // History is filtered by the current account id; a null result becomes an empty list, so
        // the adapter and both loops below never see null.
        List<HistoryStory> historyStorys = dbHelper.queryAllHistoryStory(SharedPreferencesHelper.getAccountId(activity));
        if (historyStorys == null) {
            historyStorys = new ArrayList<>();
        }
        // Shows the empty-state layout in place of the list when the account has no history.
        if(historyStorys.size() > 0){
            rl_nothing.setVisibility(View.GONE);
            lv_history.setVisibility(View.VISIBLE);
        }else{
            rl_nothing.setVisibility(View.VISIBLE);
            lv_history.setVisibility(View.GONE);
        }
        adapter = new HistoryStoryAdapter(activity, historyStorys);
        lv_history.setAdapter(adapter);
        lv_history.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (adapter == null) {
                    return;
                }
                // Reads adapter.list, not the loaded historyStorys, because move-to-front reorders
                // adapter.list and positions must match what is on screen.
                final HistoryStory historyStory_from = adapter.list.get(position);
                String udId = SharedPreferencesHelper.getUdId(activity);
                // With no bound device the tap only shows a toast; the highlight, order and
                // database stay as they were.
                if (udId == null || udId.equals("")) {
                    Toaster.showShortToast(activity, "请先绑定设备");
                    return;
                }
                // Uses the cached device status list from preferences, so no network call is made
                // before deciding.
                List<DeviceStatusBean.DeviceStatus> deviceStatusList = JsonParseUtil.json2DeviceStatusArray(SharedPreferencesUtils.getDeviceStatus(activity));
                if (deviceStatusList != null) {
                    for (DeviceStatusBean.DeviceStatus deviceStatus : deviceStatusList) {
                        // online == 2 means the bound device is offline
                        if (udId.equals(deviceStatus.getUdid()) && deviceStatus.getOnline() == 2) {
                            Toaster.showShortToast(activity, getString(R.string.device_off_line));
                            return;
                        }
                    }
                }
                // Highlights the tapped row before the entry is checked, so a null entry still
                // leaves its row selected.
                adapter.setSelectedIndex(position);
                if (historyStory_from != null && !TextUtils.isEmpty(historyStory_from.getFid() + "")) {
                    // The database gets a new record built from the tapped entry, with collection
                    // cleared, the current time and the current account. The same time is copied
                    // onto the in-memory entry so list and database agree.
                    HistoryStory historyStory = new HistoryStory();
                    historyStory.setFid(historyStory_from.getFid());
                    historyStory.setArtist(historyStory_from.getArtist());
                    historyStory.setN(historyStory_from.getN());
                    historyStory.setIsCollection(false);
                    historyStory.setModifyTime(System.currentTimeMillis());
                    historyStory_from.setModifyTime(historyStory.getModifyTime());
                    historyStory.setUser(SharedPreferencesHelper.getAccountId(activity));

                    KARDBHelper dbHelper = KARDBHelper.newInstance(activity);
                    dbHelper.insertHistoryStory(historyStory);

                    // Move-to-front: tapping position 3 puts that item at 0 and shifts items 0 to
                    // 2 down to 1 to 3. The highlight follows the tapped item to 0, also when the
                    // play is refused or fails.
                    adapter.list.remove(position);
                    adapter.list.add(0, historyStory_from);
                    adapter.setSelectedIndex(0);

                    // Plays the fid of the entry that now sits at index 0.
                    play(historyStory_from.getFid());
                }
            }
        });

        // The initial highlight applies only when a device is bound and cached status does not
        // mark it offline; either failure returns with nothing selected.
        String udId = SharedPreferencesHelper.getUdId(activity);
        if (udId == null || udId.equals("")) {
            return;
        }
        List<DeviceStatusBean.DeviceStatus> deviceStatusList = JsonParseUtil.json2DeviceStatusArray(SharedPreferencesUtils.getDeviceStatus(activity));
        if (deviceStatusList != null) {
            for (DeviceStatusBean.DeviceStatus deviceStatus : deviceStatusList) {
                if (udId.equals(deviceStatus.getUdid()) && deviceStatus.getOnline() == 2) {
                    return;
                }
            }
        }
        if (select_fID == -1) {
            return;
        }
        // Scrolls to and highlights the first history entry whose fid matches the stored program;
        // with no match nothing is selected.
        for (int i = 0; i < historyStorys.size(); i++) {
            if(historyStorys.get(i).getFid() == select_fID){
                lv_history.setSelection(i);
                adapter.setSelectedIndex(i);
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        initView();
    }

    /**
     * When judgeClikFast returns true neither the inherited play call nor the HTTP request is
     * made; otherwise the inherited play runs before the request is sent.
     */
    public void play(long fID) {
        if (judgeClikFast()) {
            return;
        }
        play(fID, activity);
        HttpUtils.play(fID, activity, GET_CP, okCallBack);
    }

    /**
     * onBefore shows a progress dialog and onAfter dismisses it; onError shows a request-error
     * toast and changes nothing else.
     */
    OkHttpUtils.OkCallBack okCallBack = new OkHttpUtils.OkCallBack() {

        @Override
        public void onResponse(Object result, Object tag) {
            if (tag.equals(GET_CP)) {
                Intent intent = new Intent(activity, MusicActivity.class);
                startActivity(intent);
                activity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                // Index 0 is the entry just played, because the click handler moved it to the
                // front before calling play.
                adapter.setSelectedIndex(0);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onError(Call call, Response response, Exception e, Object tag) {
            if (tag.equals(GET_CP)) {
                Toaster.showShortToast(activity, getString(R.string.request_error));
            }
        }

        @Override
        public void onBefore(Request request, Object tag) {
            if (tag.equals(GET_CP)) {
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

    class ViewClick implements View.OnClickListener {
        private int pos;

        public ViewClick(int pos) {
            this.pos = pos;
        }

        @Override
        public void onClick(View v) {

            switch (v.getId()) {

            }
        }
    }
}
