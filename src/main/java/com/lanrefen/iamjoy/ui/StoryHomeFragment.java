/*
 * Hosts a story home screen with a three-page ViewPager (recommend, collection, history) and a
 * status icon for the bound device. Tapping a tab label or swiping selects a page, and onTabChange
 * then slides the selection indicator and recolors the labels. On each resume and visibility
 * change, queryDeviceStatus asks the server for device status. The callback caches the returned
 * list in shared preferences and sets the icon from it. onClick and updateDeviceStatus later read
 * that cached list, and mActivity must be set in onAttach before initLayout uses it.
 */
package com.lanrefen.iamjoy.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrefen.iamjoy.R;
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

public class StoryHomeFragment extends BaseFragment {
    String TAG = "StoryHomeFragment";
    private View view;
    ImageView iv_status;
    RelativeLayout rl_select;
    ViewPager vp_story;
    View view_line;
    TextView tv_recommend;
    TextView tv_collection;
    TextView tv_history;
    private List<Fragment> fragments;
    private FragmentAdapter adapter;
    protected Activity mActivity;
    /**
     * Tag sent with the status request and checked in onResponse, so the callback only handles
     * responses to this request.
     */
    private final String QUERY_DEVICE_STATUS = "query_device_status";
    /**
     * Pixel x offset where the indicator ended its last slide and where the next slide starts; for
     * example, moving from tab 1 to tab 2 with a 120px line animates from 120 to 240.
     */
    private float current_pos = 0;

    @Override


    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        view = inflater.inflate(R.layout.fragment_story, container, false);
        initLayout(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The status request is sent again every time the fragment resumes, so the icon follows
        // the device after returning from other screens.
        queryDeviceStatus();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // This runs both when the fragment is hidden and when it is shown, so a request goes out
        // in either case.
        queryDeviceStatus();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept as the Context for preferences, toasts and intents; initLayout also casts it to
        // FragmentActivity, so the host must be one.
        mActivity = activity;
    }

    private void initData() {
    }

    private void initLayout(View view) {
        tv_recommend = (TextView) view.findViewById(R.id.tv_recommend);
        tv_collection = (TextView) view.findViewById(R.id.tv_collection);
        tv_history = (TextView) view.findViewById(R.id.tv_history);
        iv_status = (ImageView) view.findViewById(R.id.iv_status);
        rl_select = (RelativeLayout) view.findViewById(R.id.rl_select);
        vp_story = (ViewPager) view.findViewById(R.id.vp_story);
        view_line = view.findViewById(R.id.view_line);
        // The list order fixes the page indexes: 0 recommend, 1 collection, 2 history, which
        // onClick and onTabChange rely on.
        fragments = new ArrayList<>();
        fragments.add(new StoryRecommendFragment());
        fragments.add(new CollectionFragment());
        fragments.add(new HistoryFragment());
        vp_story.setOnPageChangeListener(pageChangeListener);
        adapter = new FragmentAdapter(((FragmentActivity)mActivity).getSupportFragmentManager());
        vp_story.setAdapter(adapter);

        view.findViewById(R.id.iv_search).setOnClickListener(this);
        iv_status.setOnClickListener(this);
        tv_recommend.setOnClickListener(this);
        tv_collection.setOnClickListener(this);
        tv_history.setOnClickListener(this);

        // Going to page 1 and then back to 0 makes the pager report a selection change each time,
        // so onTabChange runs and the recommend label ends highlighted; calling setCurrentItem(0)
        // on the starting page alone would report no change.
        vp_story.setCurrentItem(1);
        adapter.notifyDataSetChanged();
        iv_status.setVisibility(View.VISIBLE);

        vp_story.setCurrentItem(0);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_status:
                // Only this source is read here, while queryDeviceStatus first tries
                // SharedPreferencesUtils.getUserUdid.
                String udid = SharedPreferencesHelper.getUdId(mActivity);
                if (udid != null && !udid.equals("")) {
                    // Uses the list cached by the last successful onResponse; no request is made
                    // on click.
                    List<DeviceStatusBean.DeviceStatus> list = JsonParseUtil.json2DeviceStatusArray(SharedPreferencesUtils.getDeviceStatus(mActivity));
                    if (list != null) {
                        for (DeviceStatusBean.DeviceStatus deviceStatus : list) {
                            // A matching device with online equal to 2 blocks navigation; if the
                            // list is missing or has no match, the music screen still opens.
                            if (udid.equals(deviceStatus.getUdid()) && deviceStatus.getOnline() == 2) {
                                Toaster.showShortToast(mActivity,getString(R.string.device_off_line));
                                return;
                            }
                        }
                    }
                    Intent music_intent = new Intent(mActivity, MusicActivity.class);
                    music_intent.putExtra("isCP",false);
                    startActivity(music_intent);
                    // Called right after startActivity so the slide animations apply to this
                    // transition.
                    mActivity.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                }else{
                    // Without a stored udid, a short toast is shown and nothing is opened.
                    Toaster.showShortToast(mActivity,"请先绑定设备");
                }
                break;
            case R.id.tv_recommend:
                // setCurrentItem triggers onPageSelected and so onTabChange; tapping the tab
                // already shown reports no change, so nothing animates.
                vp_story.setCurrentItem(0);
                adapter.notifyDataSetChanged();
                break;
            case R.id.tv_collection:
                vp_story.setCurrentItem(1);
                adapter.notifyDataSetChanged();
                break;
            case R.id.tv_history:
                vp_story.setCurrentItem(2);
                adapter.notifyDataSetChanged();
                break;
            case R.id.iv_search:
                Intent intent = new Intent(mActivity,SearchActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Only page selection is handled; scroll progress and state changes are ignored.
     */
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            onTabChange(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Slides rl_select from current_pos to the view_line width times the page index. For example,
     * with a 200px line, going from tab 0 to tab 2 animates 0 to 400, and then going to tab 1
     * animates 400 to 200.
     */
    private void onTabChange(int position) {
        Animation animation = null;
        switch (position) {
            case 0:
                animation = new TranslateAnimation(current_pos, 0, 0, 0);
                current_pos = 0;
                tv_recommend.setTextColor(Color.parseColor("#ff505f"));
                tv_collection.setTextColor(Color.parseColor("#202020"));
                tv_history.setTextColor(Color.parseColor("#202020"));
                break;

            case 1:
                animation = new TranslateAnimation(current_pos, view_line.getWidth() * 1, 0, 0);
                current_pos = view_line.getWidth() * 1;
                tv_recommend.setTextColor(Color.parseColor("#202020"));
                tv_collection.setTextColor(Color.parseColor("#ff505f"));
                tv_history.setTextColor(Color.parseColor("#202020"));
                break;
            case 2:
                animation = new TranslateAnimation(current_pos, view_line.getWidth() * 2, 0, 0);
                current_pos = view_line.getWidth() * 2;
                tv_recommend.setTextColor(Color.parseColor("#202020"));
                tv_collection.setTextColor(Color.parseColor("#202020"));
                tv_history.setTextColor(Color.parseColor("#ff505f"));
                break;
            default:
                break;
        }
        // A TranslateAnimation does not move the view's layout, so fill-after keeps it drawn at
        // the end offset until the next slide starts from current_pos.
        animation.setFillAfter(true);
        animation.setDuration(300);
        rl_select.startAnimation(animation);
    }

    /**
     * Fragment适配器
     */
    private class FragmentAdapter extends FragmentStatePagerAdapter {

        public FragmentAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

    }

    /**
     * Falls back from the user udid to the helper udid; if both are null or empty, no request is
     * sent and the icon stays as it was.
     */
    public void queryDeviceStatus(){
        String udid = SharedPreferencesUtils.getUserUdid(mActivity);
        if (udid == null || udid.equals("")){
            udid = SharedPreferencesHelper.getUdId(mActivity);
        }
        if (udid != null && !udid.equals("")){
            // The call returns at once; the result arrives in okCallBack, carrying
            // QUERY_DEVICE_STATUS as its tag.
            HttpUtils.queryDeviceStatus(mActivity,udid,QUERY_DEVICE_STATUS,okCallBack);
        }
    }

    private OkHttpUtils.OkCallBack okCallBack = new OkHttpUtils.OkCallBack() {
        @Override
        public void onBefore(Request request, Object tag) {

        }

        @Override
        public void onAfter(Object tag) {
            // Dismisses any shared dialog once the request finishes, whatever the outcome.
            DialogUtils.dismissDialog();
        }

        @Override
        public void onError(Call call, Response response, Exception e, Object tag) {

        }

        @Override
        public void onResponse(Object response, Object tag) {
            if (tag.equals(QUERY_DEVICE_STATUS)) {
                DeviceStatusBean deviceStatusBean = JsonParseUtil.json2Object(response.toString(), DeviceStatusBean.class);
                String udid = SharedPreferencesHelper.getUdId(mActivity);
                // Caching and the icon update happen only when err is 0 and a list is present.
                if (deviceStatusBean != null && deviceStatusBean.getErr() == 0 && deviceStatusBean.getList()!= null){
                    // The whole list is stored as JSON, so onClick and updateDeviceStatus see
                    // every device, not just the bound one.
                    SharedPreferencesUtils.setDeviceStatus(mActivity, JsonParseUtil.object2Json(deviceStatusBean.getList()));
                    for (DeviceStatusBean.DeviceStatus deviceStatus : deviceStatusBean.getList()){
                        // Matches against the helper udid, even when the request used the user
                        // udid.
                        if (deviceStatus.getUdid().equals(udid)){
                            if (deviceStatus.getOnline() == 2){
                                iv_status.setImageResource(R.drawable.home_music_stop);
                            }else {
                                // Here only playing equal to 1 shows the animated icon. In
                                // updateDeviceStatus the test is reversed: only playing equal to 2
                                // shows the stop icon, and any other value animates.
                                if (deviceStatus.getPlaying() == 1) {
                                    iv_status.setImageResource(R.drawable.home_music_playing);
                                    // The playing resource is cast to AnimationDrawable and must
                                    // be started explicitly to run.
                                    AnimationDrawable animationDrawable = (AnimationDrawable) iv_status.getDrawable();
                                    animationDrawable.start();
                                }else {
                                    iv_status.setImageResource(R.drawable.home_music_stop);
                                }
                            }
                            // Stops at the first matching device.
                            return;
                        }
                    }
                }
            }
        }
    };

    /**
     * Redraws the icon from the cached list without a network request.
     */
    public void updateDeviceStatus(){
        String udid = SharedPreferencesHelper.getUdId(mActivity);
        List<DeviceStatusBean.DeviceStatus> list = JsonParseUtil.json2DeviceStatusArray(SharedPreferencesUtils.getDeviceStatus(mActivity));
        // Does nothing when no list has been cached or no udid is stored.
        if (list != null && udid != null) {
            for (DeviceStatusBean.DeviceStatus deviceStatus : list) {
                if (udid.equals(deviceStatus.getUdid())) {
                    if (deviceStatus.getOnline() == 2){
                        iv_status.setImageResource(R.drawable.home_music_stop);
                    }else if(deviceStatus.getPlaying() == 2){
                        iv_status.setImageResource(R.drawable.home_music_stop);
                    }else{
                        iv_status.setImageResource(R.drawable.home_music_playing);
                        AnimationDrawable animationDrawable = (AnimationDrawable) (iv_status).getDrawable();
                        animationDrawable.start();
                    }
                    return;
                }
            }
        }
    }
}
