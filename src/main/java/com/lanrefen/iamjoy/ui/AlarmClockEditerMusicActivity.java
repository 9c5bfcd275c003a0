/*
 * Lists the rings of the robot given as "udid" so that one can be chosen for an alarm. onCreate
 * sends searchAlarmMusicList and okCallBack passes the parsed reply to showRings. showRings keeps
 * the ring list, shows the names in the same order and ticks the ring whose id equals the
 * "musicId" extra. A tap then looks up rings at the tapped position, returns it as an
 * AlarmEditMusicItem with AlarmClockEditerActivity's result code, and closes. Back closes without
 * a result, and onDestroy cancels the request by its tag.
 */
package com.lanrefen.iamjoy.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.lanrefen.iamjoy.R;
import com.lanrefen.iamjoy.model.AlarmEditMusicItem;
import com.lanrefen.iamjoy.util.JsonParseUtil;
import com.lanrefen.iamjoy.util.Toaster;
import com.unisound.unikar.karlibrary.model.AlarmMusicInfosBean;
import com.unisound.unikar.karlibrary.okhttp.HttpUtils;
import com.unisound.unikar.karlibrary.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The rings of a robot ("udid") with the alarm's current ring ("musicId") checked. A tap returns
 * 1001 with "data" = the chosen AlarmEditMusicItem.
 */
public class AlarmClockEditerMusicActivity extends BaseActivity {

    /**
     * The request tag, shared by searchAlarmMusicList and cancelTag.
     */
    private final String SEARCH_MUSIC_LIST = "search_music_list";

    private ListView lv_ring;
    /**
     * Starts empty so the field is never null before the reply arrives; showRings then replaces it
     * with the server's list.
     */
    private List<AlarmMusicInfosBean.ResultBean.RingListBean> rings = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View contentView = getLayoutInflater().inflate(R.layout.activity_alarm_clock_editer_music, null);
        RelativeLayout layoutBody = (RelativeLayout) findViewById(R.id.rl_body);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutBody.addView(contentView, params);
        setTitle(getString(R.string.alarm_music_title));
        findViewById(R.id.rl_right).setVisibility(View.GONE);
        findViewById(R.id.btn_back).setOnClickListener(this);
        lv_ring = (ListView) findViewById(R.id.lv_ring);
        lv_ring.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes rings directly because showRings builds the adapter's names
                // from rings in the same order.
                AlarmMusicInfosBean.ResultBean.RingListBean ring = rings.get(position);
                Intent data = new Intent();
                // Only the ring's name and id are copied, which is what the alarm editor needs to
                // show and save the ring.
                data.putExtra("data", new AlarmEditMusicItem(ring.getName(), ring.getId()));
                setResult(AlarmClockEditerActivity.RESULT_CODE_ALARM_EDIT_MUSIC, data);
                finish();
                leftToRight();
            }
        });
        // The request starts once the views and the tap handler exist, so the reply always finds
        // lv_ring ready.
        HttpUtils.searchAlarmMusicList(getIntent().getStringExtra("udid"), this, SEARCH_MUSIC_LIST, okCallBack);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
            leftToRight();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        OkHttpUtils.getInstance().cancelTag(SEARCH_MUSIC_LIST);
    }

    @Override
    protected void receivedMsg(String message) {

    }

    private void showRings(AlarmMusicInfosBean bean) {
        // Any missing level of the reply, or a non-zero errorCode, ends in a toast, and the list
        // stays without an adapter.
        if (bean == null || bean.getErrorCode() != 0 || bean.getResult() == null || bean.getResult().getRingList() == null) {
            Toaster.showShortToast(this, getString(R.string.request_error));
            return;
        }
        // rings is replaced before the adapter is set, so tap positions always refer to the list
        // that is shown.
        rings = bean.getResult().getRingList();
        // With no extra the value is -1, so no row is ticked unless some ring really has id -1.
        int musicId = getIntent().getIntExtra("musicId", -1);
        List<String> names = new ArrayList<>();
        for (AlarmMusicInfosBean.ResultBean.RingListBean ring : rings) {
            names.add(ring.getName());
        }
        // The single-choice row layout draws a check mark that setItemChecked below can turn on.
        lv_ring.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names));
        // Every ring whose id equals musicId is passed to setItemChecked. For rings with ids 3, 7
        // and 9 and a musicId of 7, only row 1 is ticked.
        for (int i = 0; i < rings.size(); i++) {
            if (rings.get(i).getId() == musicId) {
                lv_ring.setItemChecked(i, true);
            }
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
            Toaster.showShortToast(AlarmClockEditerMusicActivity.this, getString(R.string.request_error));
        }

        @Override
        public void onResponse(Object response, Object tag) {
            // A null response is passed on as a null bean, which showRings reports as a request
            // error.
            showRings(response == null ? null : JsonParseUtil.json2Object(response.toString(), AlarmMusicInfosBean.class));
        }
    };
}
