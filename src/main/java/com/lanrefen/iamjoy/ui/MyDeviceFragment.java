/*
 * Shows the user's bound devices as pages in a ViewPager with a row of dot indicators, and drives
 * the loading, error and reload states of a card overlay. Loading is a chain of requests.
 * getMyBindDevice fetches the bound list, and its response joins the udids and requests device
 * info. That response moves the selected device to the front, builds one page view per device plus
 * one, and calls getDeviceStatus, whose response refreshes the adapter. A single OkCallBack routes
 * all three replies by their tag string. The host activity is kept in a static field that most
 * methods check for null before touching views or context.
 */
package com.lanrefen.iamjoy.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrefen.iamjoy.R;
import com.lanrefen.iamjoy.adapter.DevicePagerAdapter;
import com.lanrefen.iamjoy.application.KarApplication;
import com.lanrefen.iamjoy.model.DeviceBasicInfo;
import com.lanrefen.iamjoy.model.DeviceBasicInfoBean;
import com.lanrefen.iamjoy.model.DeviceInfoBean;
import com.lanrefen.iamjoy.model.DeviceStatusBean;
import com.lanrefen.iamjoy.model.MyDeviceBean;
import com.lanrefen.iamjoy.util.JsonParseUtil;
import com.lanrefen.iamjoy.util.SharedPreferencesUtils;
import com.lanrefen.iamjoy.util.Utils;
import com.unisound.unikar.karlibrary.okhttp.HttpUtils;
import com.unisound.unikar.karlibrary.okhttp.OkHttpUtils;
import com.unisound.unikar.karlibrary.util.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class MyDeviceFragment extends BaseFragment {


    private String TAG = "MyDeviceActivity";

    /**
     * Request tags; okCallBack compares tag.toString() against these to decide which reply it is
     * handling, and onDestroy cancels by tag.
     */
    private final String MYDEVICE = "my_device";
    private final String DEVICEINFO = "device_info";
    private final String DEVICESTATUS = "device_status";
    /**
     * tv_load shows the card_loading animation while a request runs and the im_reload image after
     * a failure, when it is also the only state in which it is enabled for clicks.
     */
    private ImageView img_left, img_right, tv_load;
    private TextView text_title, tv_freshen, tv_tips;

    LinearLayout circles;
    private ViewPager viewPager;

    private View view;
    /**
     * The page views given to DevicePagerAdapter in initData; each result path clears and refills
     * this list before calling viewPager.setAdapter again.
     */
    private List<View> mListViews = new ArrayList<>();
    public DevicePagerAdapter adapter;
    /**
     * Page count for the pager and the dots: 1 when there are no devices or a load failed,
     * otherwise devInfoList.size() + 1.
     */
    public int deviceTotal = 1;
    public List<DeviceStatusBean.DeviceStatus> deviceStatusList = new ArrayList<>();
    /**
     * Null until a device-info reply arrives, and set back to null when the account has no
     * devices.
     */
    public List<DeviceInfoBean.DeviceInfo> devInfoList;
    public List<DeviceBasicInfo> deviceBasicInfoList = new ArrayList<>();
    /**
     * Last parsed bind-list reply; getDeviceStatus reads its set to build the udid list, and it
     * becomes null when a reply body is null.
     */
    public MyDeviceBean myDeviceBean = new MyDeviceBean();
    private RelativeLayout rl_load;
    /**
     * Holds the edit_udid extra returned by the add-device flow; reset to null when the view is
     * first built.
     */
    private String bind_udid;
    public String current_udid;
    /**
     * Set by whichever onAttach overload matches the SDK level and cleared in onDetach; being
     * static, it is shared by every instance of this fragment.
     */
    private static BaseActivity activity;


    /**
     * Any network status other than -1 reloads the bound-device list from the start of the request
     * chain.
     */
    KarApplication.OnNetWorkChangeListener onNetWorkChangeListener = new KarApplication.OnNetWorkChangeListener() {
        @Override
        public void onNetWorkStatusChange(int currentStatus) {
            if (currentStatus != -1) {
                getMyBindDevice();
            }
        }
    };


   @Nullable
   @Override
   public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
       // The inflated view is cached, so setup and the first load happen once per instance; later
       // calls reuse it but still register the network listener.
       if (view == null) {
           this.view = inflater.inflate(R.layout.activity_my_device, container, false);
           initView();
           initData();
           bind_udid = null;
           getMyBindDevice();
       }
       KarApplication.getInstance().addOnNetWorkChangeListener(onNetWorkChangeListener);
       return view;
   }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The host may not be a HomeActivity, or may be null; the exception is swallowed so the
        // status refresh below still runs.
        try {
            ((HomeActivity) activity).setPushListener();
        } catch (Exception e) {
        }
        // getDeviceStatus returns at once until the bind list has loaded and a udid is stored, so
        // early calls like this one are harmless.
        getDeviceStatus();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            getDeviceStatus();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            getDeviceStatus();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    //API 23 以下版本使用此回调保存 activity
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The SDK check decides which of the two overloads stores the host activity.
        if (Build.VERSION.SDK_INT < 23) {
            this.activity = (BaseActivity) activity;
        }
    }

    //此方法是android 6.0以上版本的api中会回调的
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (Build.VERSION.SDK_INT >= 23 && context instanceof Activity) {
            activity = (BaseActivity) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.activity = null;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels pending bind-list and device-info requests so their callbacks do not run against
        // a destroyed fragment.
        OkHttpUtils.getInstance().cancelTag(MYDEVICE);
        OkHttpUtils.getInstance().cancelTag(DEVICEINFO);
        KarApplication.getInstance().removeOnNetWorkChangeListener(onNetWorkChangeListener);
    }

    private void initView() {
        img_left = (ImageView) view.findViewById(R.id.img_left);
        img_left.setVisibility(View.GONE);
        text_title = (TextView) view.findViewById(R.id.text_title);
        text_title.setText(getString(R.string.home_device));
        img_right = (ImageView) view.findViewById(R.id.img_right);
        img_right.setVisibility(View.GONE);
        circles = (LinearLayout) view.findViewById(R.id.circles);
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        rl_load = (RelativeLayout) view.findViewById(R.id.rl_load);
        tv_load = (ImageView) view.findViewById(R.id.tv_load);
        // Starts disabled; only the error paths enable it, so the reload click in clickListener is
        // reachable only after a failure.
        tv_load.setEnabled(false);
        tv_freshen = (TextView) view.findViewById(R.id.tv_freshen);
        tv_tips = (TextView) view.findViewById(R.id.tv_tips);
        view.findViewById(R.id.btnAddDevice).setOnClickListener(clickListener);
    }


    /**
     * Shared by tv_load and btnAddDevice. Request code 1000 here is what onActivityResult checks
     * for when the add-device flow returns.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_load:
                    getMyBindDevice();
                    break;
                case R.id.btnAddDevice:
                    Intent intent = new Intent(activity, ConnectNetworkFirstStepActivity.class);
                    startActivityForResult(intent, 1000);
                    activity.rightToLeft();
                    break;
            }
        }
    };


    private void initData() {
        // Loads the selected udid and the cached device status from preferences, so the cards have
        // status data before any network reply.
        current_udid = SharedPreferencesHelper.getUdId(activity);
        deviceStatusList = JsonParseUtil.json2DeviceStatusArray(SharedPreferencesUtils.getDeviceStatus(activity));
        adapter = new DevicePagerAdapter(mListViews, this, activity);
        viewPager.setOnPageChangeListener(pageChangeListener);
        // Below KitKat the pager is drawn in a software layer; otherwise it keeps up to 3
        // offscreen pages and a 20 dp gap between pages.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            viewPager.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } else {
            viewPager.setOffscreenPageLimit(3);
            viewPager.setPageMargin(Utils.dip2px(activity, 20));
        }
        tv_load.setOnClickListener(clickListener);
    }


    /**
     * Re-reads the cached status from preferences and redraws the pages; it does nothing before
     * initData has built the adapter or while detached.
     */
    public void updateDeviceStatus() {
        if (adapter == null || activity == null) {
            return;
        }
        deviceStatusList = JsonParseUtil
                .json2DeviceStatusArray(SharedPreferencesUtils.getDeviceStatus(activity));
        adapter.notifyDataSetChanged();
    }

    private OkHttpUtils.OkCallBack okCallBack = new OkHttpUtils.OkCallBack() {
        @Override
        public void onBefore(Request request, Object tag) {
        }

        @Override
        public void onError(Call call, Response response, Exception e, Object tag) {
            if (tag.toString().equals(MYDEVICE) || tag.toString().equals(DEVICEINFO)) {
                try {
                    deviceTotal = 1;
                    mListViews.clear();
                    View view = LayoutInflater.from(activity).inflate(R.layout.fragment_device, null);
                    mListViews.add(view);
                    viewPager.setAdapter(adapter);
                    buildCircles();
                    rl_load.setVisibility(View.VISIBLE);
                    tv_load.setImageResource(R.drawable.card_loading);
                    AnimationDrawable animationDrawable = (AnimationDrawable)tv_load.getDrawable();
                    animationDrawable.stop();
                    tv_load.setImageResource(R.drawable.im_reload);
                    tv_load.setEnabled(true);
                    tv_freshen.setVisibility(View.VISIBLE);
                    tv_tips.setText(R.string.add_device_loading_error);
                    tv_tips.setTextColor(getResources().getColor(R.color.holo_red_light));
                } catch (Exception e1) {
                    rl_load.setVisibility(View.VISIBLE);
                    tv_load.setImageResource(R.drawable.card_loading);
                    AnimationDrawable animationDrawable = (AnimationDrawable)tv_load.getDrawable();
                    animationDrawable.stop();
                    tv_load.setImageResource(R.drawable.im_reload);
                    tv_load.setEnabled(true);
                    tv_freshen.setVisibility(View.VISIBLE);
                    tv_tips.setText(R.string.add_device_loading_error);
                    tv_tips.setTextColor(Color.parseColor("#ffff4444"));
                }
            }
        }

        @Override
        public void onResponse(Object response, Object tag) {
            // A null body is treated the same as a body without a set: the overlay switches to the
            // error state with a reload button.
            if (tag.toString().equals(MYDEVICE)) {
                if (response != null) {
                    myDeviceBean = JsonParseUtil.json2Object(response.toString(), MyDeviceBean.class);
                } else {
                    myDeviceBean = null;
                }
                if (myDeviceBean == null || myDeviceBean.getSet() == null) {
                    rl_load.setVisibility(View.VISIBLE);
                    tv_load.setImageResource(R.drawable.card_loading);
                    AnimationDrawable animationDrawable = (AnimationDrawable)tv_load.getDrawable();
                    animationDrawable.stop();
                    tv_load.setImageResource(R.drawable.im_reload);
                    tv_load.setEnabled(true);
                    tv_freshen.setVisibility(View.VISIBLE);
                    tv_tips.setText(R.string.add_device_loading_error);
                    tv_tips.setTextColor(getResources().getColor(R.color.holo_red_light));
                    return;
                }
                // The size is read before the activity check, so deviceTotal is updated even when
                // the reply arrives after detaching.
                deviceTotal = myDeviceBean.getSet().size();
                if (activity == null) {
                    return;
                }
                // No bound devices: one blank page, no dots, and the overlay is hidden instead of
                // showing an error.
                if (deviceTotal == 0) {
                    devInfoList = null;
                    deviceTotal = 1;
                    mListViews.clear();
                    View view = LayoutInflater.from(activity).inflate(R.layout.fragment_device, null);
                    mListViews.add(view);
                    viewPager.setAdapter(adapter);
                    buildCircles();
                    rl_load.setVisibility(View.GONE);
                    tv_load.setImageResource(R.drawable.card_loading);
                    AnimationDrawable animationDrawable = (AnimationDrawable)tv_load.getDrawable();
                    animationDrawable.stop();
                } else {
                    // If no device is selected yet, the first bound device becomes the selected
                    // one and is saved. The udids are joined with commas and the trailing comma is
                    // cut off: for udids a and b, "a,b," becomes "a,b". The set is non-empty here,
                    // so the substring never gets a negative end.
                    String udid = "";
                    String udid_str = SharedPreferencesHelper.getUdId(activity);
                    if (udid_str == null || udid_str.equals("")) {
                        udid_str = myDeviceBean.getSet().get(0).getUdid();
                        SharedPreferencesHelper.setUdId(activity, udid_str);
                    }
                    current_udid = udid_str;
                    for (MyDeviceBean.Udid item : myDeviceBean.getSet()) {
                        udid += (item.getUdid() + ",");
                    }
                    udid = udid.substring(0, udid.length() - 1);
                    SharedPreferencesUtils.setUserUdid(activity, udid);
                    getDeviceInfo(udid);
                }
            } else if (tag.toString().equals(DEVICEINFO)) {
                // Moves the selected device to the front. For [A, B, C] with B selected, B is
                // removed and inserted at 0, giving [B, A, C]. The loop breaks right after remove,
                // so the for-each iterator is never advanced over the changed list. If no udid
                // matches, the order stays as received.
                DeviceInfoBean deviceInfoBean = JsonParseUtil.json2Object(response.toString(), DeviceInfoBean.class);
                if (activity == null) {
                    return;
                }
                if(deviceInfoBean != null && deviceInfoBean.getDevInfoList() != null){
                    devInfoList = deviceInfoBean.getDevInfoList();
                    DeviceInfoBean.DeviceInfo current_devInfo = null;
                    for (DeviceInfoBean.DeviceInfo item : devInfoList) {
                        if (item.getUdid().equals(current_udid)) {
                            current_devInfo = item;
                            devInfoList.remove(item);
                            break;
                        }
                    }
                    if (current_devInfo != null) {
                        devInfoList.add(0, current_devInfo);
                        adapter.sortData(0);
                    }
                    // One page per device plus one: three devices give four pages and four dots.
                    deviceTotal = devInfoList.size() + 1;
                    mListViews.clear();

                    for (int i = 0; i < deviceTotal; i++) {
                        View view = LayoutInflater.from(activity).inflate(R.layout.fragment_device, null);
                        mListViews.add(view);
                    }
                    viewPager.setAdapter(adapter);
                    buildCircles();
                    // myDeviceBean is set by now, so this status request can actually be sent.
                    getDeviceStatus();
                    rl_load.setVisibility(View.GONE);
                    tv_load.setImageResource(R.drawable.card_loading);
                    AnimationDrawable animationDrawable = (AnimationDrawable)tv_load.getDrawable();
                    animationDrawable.stop();
                } else{
                    rl_load.setVisibility(View.VISIBLE);
                    tv_load.setImageResource(R.drawable.card_loading);
                    AnimationDrawable animationDrawable = (AnimationDrawable)tv_load.getDrawable();
                    animationDrawable.stop();
                    tv_load.setImageResource(R.drawable.im_reload);
                    tv_load.setEnabled(true);
                    tv_freshen.setVisibility(View.VISIBLE);
                    tv_tips.setText(R.string.add_device_loading_error);
                    tv_tips.setTextColor(getResources().getColor(R.color.holo_red_light));
                }
            } else if (tag.toString().equals(DEVICESTATUS)) {
                DeviceBasicInfoBean deviceBasicInfoBean = JsonParseUtil.json2Object(response.toString(), DeviceBasicInfoBean.class);
                // Only a reply with err 0 and a list replaces deviceBasicInfoList; any other reply
                // keeps the previous status data on screen.
                if (deviceBasicInfoBean != null && deviceBasicInfoBean.getErr() == 0 && deviceBasicInfoBean.getList() != null) {
                    deviceBasicInfoList = deviceBasicInfoBean.getList();
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onAfter(Object tag) {
        }
    };
    /**
     * Requests the device information for the given devices
     *
     * @param udId comma-separated device udids
     */
    private void getDeviceInfo(String udId) {
        HttpUtils.getDeviceInfo(activity, DEVICEINFO, udId, okCallBack);
    }

    /**
     * Equipment Status Inquiry
     */
    public void getDeviceStatus() {
        // Needs an attached activity, a loaded bind list with at least one device and a saved
        // selected udid. Unlike the bind-list handler, it does not fall back to the first device
        // when none is saved.
        if (activity == null) {
            return;
        }
        if (myDeviceBean == null || myDeviceBean.getSet() == null || myDeviceBean.getSet().size() == 0) {
            return;
        }
        String udid = "";
        String udid_str = SharedPreferencesHelper.getUdId(activity);
        if (udid_str == null || udid_str.equals("")) {
            return;
        }
        current_udid = udid_str;
        for (MyDeviceBean.Udid item : myDeviceBean.getSet()) {
            udid += (item.getUdid() + ",");
        }
        // Same comma join as in the bind-list handler; the earlier size check keeps the string
        // non-empty before the trailing comma is cut.
        udid = udid.substring(0, udid.length() - 1);
        SharedPreferencesUtils.setUserUdid(activity, udid);
        HttpUtils.getDeviceStatus(activity, DEVICESTATUS, udid, okCallBack);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A return from the add-device flow with result 1001 or 1002 reloads everything; result
        // 1005 from any request only re-sorts the existing list.
        if (requestCode == 1000 && (resultCode == 1001 || resultCode == 1002)) {
            if (data != null) {
                bind_udid = data.getStringExtra("edit_udid");
            }
            getMyBindDevice();
        }
        if (resultCode == 1005) {
            flushViewDatas();
        }
    }

    /**
     * Fragment-based pager adapter; each page gets its position and the page count as arguments.
     * POSITION_NONE makes the pager rebuild every page whenever notifyDataSetChanged is called.
     */
    class MyDevicePagerAdapter extends FragmentStatePagerAdapter {
        public MyDevicePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            DeviceFragment fragment = new DeviceFragment(MyDeviceFragment.this);
            Bundle bundle = new Bundle();
            bundle.putInt("pos", i);
            bundle.putInt("max", deviceTotal);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            return deviceTotal;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

    }


    /**
     * Dots are added only when there is more than one page, so a single page shows none. Padding
     * converts 6 dp to px with rounding: at density 2.0, 6 × 2 + 0.5 = 12.5, truncated to 12.
     */
    private void buildCircles() {
        if (activity == null) {
            return;
        }
        circles.removeAllViews();
        float scale = activity.getResources().getDisplayMetrics().density;
        int padding_in_dp = 6;  // 6 dps
        int padding_in_px = (int) (padding_in_dp * scale + 0.5f);
        for (int i = 0; i < deviceTotal; i++) {
            if (deviceTotal > 1) {
                ImageView circle = new ImageView(activity);
                circle.setImageResource(R.drawable.icon_scroll1);
                circle.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                circle.setAdjustViewBounds(true);
                circle.setPadding(padding_in_px, 0, padding_in_px, 0);
                circles.addView(circle);
            }
        }
        setIndicator(0);
    }

    /**
     * Positions at or beyond deviceTotal are ignored. The null check covers indexes with no dot
     * view, such as the single-page case where no dots exist.
     */
    private void setIndicator(int i) {
        if (i < deviceTotal) {
            if (deviceTotal > 1) {
                for (int j = 0; j < deviceTotal; j++) {
                    ImageView circle = (ImageView) circles.getChildAt(j);
                    if (circle != null) {
                        if (j == i) {
                            circle.setImageResource(R.drawable.icon_scroll2);
                        } else {
                            circle.setImageResource(R.drawable.icon_scroll1);
                        }
                    }
                }
            }
        }
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        // Only page selection matters here: it moves the highlighted dot.
        @Override
        public void onPageSelected(int position) {
            setIndicator(position);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }
        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    /**
     * 获取我的绑定设备列表
     */
    public void getMyBindDevice() {
        // Shows the overlay with the running loading animation and disables reload, then resets
        // the pager before sending the request. Success or failure in okCallBack replaces this
        // state.
        if(activity == null) {return;}
        rl_load.setVisibility(View.VISIBLE);
        tv_load.setImageResource(R.drawable.card_loading);
        tv_load.setEnabled(false);
        AnimationDrawable animationDrawable = (AnimationDrawable)tv_load.getDrawable();
        animationDrawable.start();
        tv_freshen.setVisibility(View.INVISIBLE);
        tv_tips.setText(R.string.add_device_loading);
        tv_tips.setTextColor(Color.parseColor("#dadada"));
        viewPager.setAdapter(adapter);
        HttpUtils.getMyBindDevice(activity, MYDEVICE, okCallBack);
    }
    /**
     * Snapshot of device info filled by sortListData; flushViewDatas copies it into devInfoList.
     */
    private List<DeviceInfoBean.DeviceInfo> dataShow = new ArrayList<>();
    public void sortListData(List<DeviceInfoBean.DeviceInfo> list) {
            dataShow.clear();
            dataShow.addAll(list);
    }

    /**
     * With no device info loaded yet, or an empty snapshot, this falls back to a full reload.
     * Otherwise it replaces the contents of devInfoList in place with the snapshot and returns to
     * the first page.
     */
    public void flushViewDatas() {
        if (devInfoList == null || dataShow == null || dataShow.size() <= 0) {
            getMyBindDevice();
            return;
        }
        devInfoList.clear();
        devInfoList.addAll(dataShow);
        viewPager.setCurrentItem(0);
    }



}
