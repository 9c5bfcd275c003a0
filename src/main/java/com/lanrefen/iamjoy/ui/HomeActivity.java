/*
 * Runs the app's main screen: a bottom bar of five tabs swaps fragments inside one container and
 * slides a selection marker under the chosen tab. onCreate sets the status bar style, wires the
 * tabs and opens the device tab first, starts the push client and registers a chat connection
 * listener. When no device id is stored, it also fetches the bound devices and saves their ids.
 * New chat messages and invite callbacks refresh the conversation list, but only while that tab is
 * current. A logout intent clears stored credentials and returns to the login screen, and the back
 * key needs two presses within a second to close.
 */
package com.lanrefen.iamjoy.ui;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrefen.iamjoy.R;
import com.lanrefen.iamjoy.model.MyDeviceBean;
import com.lanrefen.iamjoy.model.UserInfo;
import com.lanrefen.iamjoy.ui.chat.ConversationListFragment;
import com.lanrefen.iamjoy.util.EasemobHelper;
import com.lanrefen.iamjoy.util.JsonParseUtil;
import com.lanrefen.iamjoy.util.SharedPreferencesUtils;
import com.lanrefen.iamjoy.util.StatusBarUtil;
import com.lanrefen.iamjoy.util.UserInfoUtils;
import com.hyphenate.EMMessageListener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.unisound.lib.push.CommonPushManager;
import com.unisound.lib.push.bean.PushParam;
import com.unisound.unikar.karlibrary.okhttp.HttpUtils;
import com.unisound.unikar.karlibrary.okhttp.OkHttpUtils;
import com.unisound.unikar.karlibrary.util.SharedPreferencesHelper;
import com.unisound.unikar.karlibrary.util.Utils;

import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 主界面
 */
public class HomeActivity extends BaseActivity {

    private FrameLayout layout_fragment;
    private RelativeLayout btn_device;
    private RelativeLayout btn_story;
    private RelativeLayout btn_group;
    private RelativeLayout btn_interact;
    private RelativeLayout btn_user;

    private TextView tv_device;
    private TextView tv_story;
    private TextView tv_group;
    private TextView tv_interact;
    private TextView tv_user;

    /**
     * Tag for the bound-device request. onResponse matches it to pick the response, and onDestroy
     * cancels any pending request carrying it.
     */
    private final String MYDEVICE = "my_device";

    /**
     * The device and story fragments are created once and reused on later clicks, so their state
     * survives tab switches.
     */
    private MyDeviceFragment myDeviceFragment;
    private StoryHomeFragment storyHomeFragment;
    /**
     * Replaced by a new instance on every group-tab click. It is kept in a field so
     * refreshUIWithMessage can reach the list that is currently shown.
     */
    private ConversationListFragment conversationListFragment;

    /**
     * updateFragment compares against this to ignore reselecting the shown fragment, and hides it
     * when another one takes over.
     */
    private Fragment current_fragment;

    private EasemobHelper.MyConnectionListener connectionListener;

    private TextView tv_select;

    /**
     * Pixel offset where the marker currently rests; the next slide starts from here.
     */
    private float current_pos = 0;

    String TAG = "HomeActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        //设置状态栏颜色
        int result =  StatusBarUtil.StatusBarLightMode(this);
        //设置xml的背景
        LinearLayout ll_parent = (LinearLayout) findViewById(R.id.ll_home_parent);
        if(result ==0){
            //result 等于0 说明修改状态栏颜色失败，
            ll_parent.setBackgroundColor(getResources().getColor(R.color.color_black));
        }else{
            ll_parent.setBackgroundColor(getResources().getColor(R.color.color_header));
        }
        initLayout();
        initPushClient();//初始化推送服务

        // The listener is an inner instance of the helper bound to this activity; onDestroy removes it.
        connectionListener = EasemobHelper.getInstance().new MyConnectionListener(HomeActivity.this);
        EMClient.getInstance().addConnectionListener(connectionListener);

        // Null and empty are treated alike. Either one triggers the bound-device request, whose
        // response stores the ids.
        String udid_str = SharedPreferencesHelper.getUdId(HomeActivity.this);
        if(udid_str == null || udid_str.equals("")){
            getMyBindDevice();
        }
        Log.e("手机型号",android.os.Build.MODEL);
    }

    /**
     * Tab indices are 0 device, 1 story, 2 interact, 3 group and 4 user. refreshUIWithMessage
     * tests for 3.
     */
    private int currentTabIndex = 0;

    private void getMyBindDevice(){
        // The result arrives in okCallBack under the MYDEVICE tag.
        HttpUtils.getMyBindDevice(HomeActivity.this,MYDEVICE,okCallBack);
    }

    /**
     * 初始化控件
     */
    private void initLayout(){
        layout_fragment = (FrameLayout) findViewById(R.id.layout_fragment);

        // Raises the bottom bar in its parent's drawing order, so fragments added to the container
        // later do not draw over it.
        findViewById(R.id.ll_bottom_select).bringToFront();

        btn_device = (RelativeLayout) findViewById(R.id.btn_device);
        btn_device.setOnClickListener(this);

        btn_story = (RelativeLayout) findViewById(R.id.btn_story);
        btn_story.setOnClickListener(this);
        btn_group = (RelativeLayout) findViewById(R.id.btn_group);
        btn_group.setOnClickListener(this);
        btn_interact = (RelativeLayout) findViewById(R.id.btn_interact);
        btn_interact.setOnClickListener(this);
        btn_user = (RelativeLayout) findViewById(R.id.btn_user);
        btn_user.setOnClickListener(this);
        tv_device = (TextView) findViewById(R.id.tv_device);
        tv_story = (TextView) findViewById(R.id.tv_story);
        tv_group = (TextView) findViewById(R.id.tv_group);
        tv_interact = (TextView) findViewById(R.id.tv_interact);
        tv_user= (TextView) findViewById(R.id.tv_user);
        tv_select = (TextView) findViewById(R.id.tv_select);

        // Opens the device tab through the same path as a user click, so the first fragment is
        // added and tab 0 is styled. The marker may still have zero width here, but tab 0 maps to
        // offset 0 either way.
        onClick(btn_device);

        // Invite events from the chat helper end in refreshUIWithMessage, the same as new
        // messages.
        EasemobHelper.getInstance().setmInviteCallBack(mInviteCallBack);
    }

    @Override
    public void onClick(View v) {
        // Each case sets the index, slides the marker, shows its fragment, and then marks only its
        // own button and label as selected.
        switch (v.getId()){
            case R.id.btn_device:
                currentTabIndex = 0;

                if(myDeviceFragment == null){
                    myDeviceFragment = new MyDeviceFragment();
                }

                // Runs only once the fragment has an adapter, that is, when the tab is revisited
                // after its list was built.
                if(myDeviceFragment != null && myDeviceFragment.adapter != null){//加载下未更新完的部分
                    myDeviceFragment.flushViewDatas();

                    String flag = SharedPreferencesHelper.getInstance(getApplicationContext(),"karrobot_shared").getStringValue("chang_flag","");
                    if(!TextUtils.isEmpty(flag) && flag.equals("change")){

                        //变更参数置为空，并重新获取绑定设备
                        SharedPreferencesHelper.getInstance(getApplicationContext(),"karrobot_shared").saveStringValue("chang_flag",null);
                        myDeviceFragment.getMyBindDevice();
                    }

                }
                onTabChange(0);
                updateFragment(myDeviceFragment);
                btn_device.setSelected(true);
                btn_story.setSelected(false);
                btn_group.setSelected(false);
                btn_interact.setSelected(false);
                btn_user.setSelected(false);

                tv_device.setTextColor(getResources().getColor(R.color.color_home_bottom_select));
                tv_story.setTextColor(getResources().getColor(R.color.color_home_bottom_normal));
                tv_group.setTextColor(getResources().getColor(R.color.color_home_bottom_normal));
                tv_interact.setTextColor(getResources().getColor(R.color.color_home_bottom_normal));
                tv_user.setTextColor(getResources().getColor(R.color.color_home_bottom_normal));
                break;

            case R.id.btn_story:
                currentTabIndex = 1;
                if (storyHomeFragment==null){
                    storyHomeFragment = new StoryHomeFragment();
                }
                onTabChange(1);
                updateFragment(storyHomeFragment);
                btn_device.setSelected(false);
                btn_story.setSelected(true);
                btn_group.setSelected(false);
                btn_interact.setSelected(false);
                btn_user.setSelected(false);

                tv_device.setTextColor(getResources().getColor(R.color.color_home_bottom_normal));
                tv_story.setTextColor(getResources().getColor(R.color.color_home_bottom_select));
                tv_group.setTextColor(getResources().getColor(R.color.color_home_bottom_normal));
                tv_interact.setTextColor(getResources().getColor(R.color.color_home_bottom_normal));
                tv_user.setTextColor(getResources().getColor(R.color.color_home_bottom_normal));
                break;

            case R.id.btn_interact:
                currentTabIndex = 2;
                onTabChange(2);
                // This is always a new object, so clicking the tab while it is already shown still
                // replaces it. The device and story tabs do not behave this way.
                InteractFragment interactFragment = new InteractFragment();
                updateFragment(interactFragment);
                btn_device.setSelected(false);
                btn_story.setSelected(false);
                btn_group.setSelected(false);
                btn_interact.setSelected(true);
                btn_user.setSelected(false);

                tv_device.setTextColor(getResources().getColor(R.color.color_home_bottom_normal));
                tv_story.setTextColor(getResources().getColor(R.color.color_home_bottom_normal));
                tv_group.setTextColor(getResources().getColor(R.color.color_home_bottom_normal));
                tv_interact.setTextColor(getResources().getColor(R.color.color_home_bottom_select));
                tv_user.setTextColor(getResources().getColor(R.color.color_home_bottom_normal));
                break;

            case R.id.btn_group:
                currentTabIndex = 3;
                onTabChange(3);
                // The field now points to the list being shown, which is the one that message
                // refreshes update.
                conversationListFragment = new ConversationListFragment();
                updateFragment(conversationListFragment);
                btn_device.setSelected(false);
                btn_story.setSelected(false);
                btn_group.setSelected(true);
                btn_interact.setSelected(false);
                btn_user.setSelected(false);

                tv_device.setTextColor(getResources().getColor(R.color.color_home_bottom_normal));
                tv_story.setTextColor(getResources().getColor(R.color.color_home_bottom_normal));
                tv_group.setTextColor(getResources().getColor(R.color.color_home_bottom_select));
                tv_interact.setTextColor(getResources().getColor(R.color.color_home_bottom_normal));
                tv_user.setTextColor(getResources().getColor(R.color.color_home_bottom_normal));
                break;

            case R.id.btn_user:
                currentTabIndex = 4;
                onTabChange(4);
                UserCenterFragment userCenterFragment = new UserCenterFragment();
                updateFragment(userCenterFragment);
                btn_device.setSelected(false);
                btn_story.setSelected(false);
                btn_group.setSelected(false);
                btn_interact.setSelected(false);
                btn_user.setSelected(true);

                tv_device.setTextColor(getResources().getColor(R.color.color_home_bottom_normal));
                tv_story.setTextColor(getResources().getColor(R.color.color_home_bottom_normal));
                tv_group.setTextColor(getResources().getColor(R.color.color_home_bottom_normal));
                tv_interact.setTextColor(getResources().getColor(R.color.color_home_bottom_normal));
                tv_user.setTextColor(getResources().getColor(R.color.color_home_bottom_select));
                break;
        }

    }

    @Override
    protected void receivedMsg(String message) {
        // The message text is not read. It only triggers a device-status refresh in the device and
        // story fragments.
        if(myDeviceFragment != null){
            updateDeviceStatus();
        }
    }

    @Override
    protected void setPushListener() {
        super.setPushListener();
    }

    private EasemobHelper.InviteCallBack mInviteCallBack = new EasemobHelper.InviteCallBack() {
        @Override
        public void refresh() {
            refreshUIWithMessage();
        }
    };

    /**
     * 改变底部Tab样式
     * @param position
     */
    private void onTabChange(int position){
        // Marker positions assume each tab is one marker-width wide. For example, with a width of
        // 120 px, moving from tab 0 to tab 3 slides from 0 to 360. The next move to tab 1 then
        // runs from 360 back to 120. setFillAfter keeps the marker drawn at its end point, because
        // the animation does not move the view itself.
        Animation animation = new TranslateAnimation(current_pos, tv_select.getWidth() * position, 0, 0);
        current_pos = tv_select.getWidth() * position;
        animation.setFillAfter(true);
        animation.setDuration(300);
        tv_select.startAnimation(animation);
    }

    /**
     * 更新Fragment，加载界面
     * @param fragment
     */
    private void updateFragment(Fragment fragment){
        // Reselecting a reused fragment, such as the device or story tab, does nothing.
        if (fragment != current_fragment){
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // A tab made anew on each click (interact, group, user) first removes its earlier
            // instance, which is never shown again (nor hidden, when it is the current one). The
            // removal runs at once, so that the old instance is torn down (and cancels its request
            // tags) before the new one starts its requests.
            Fragment earlier = fm.findFragmentByTag(fragment.getClass().getName());
            // For the cached device and story fragments, the tag lookup returns the same instance,
            // so nothing is removed.
            if (earlier != null && earlier != fragment){
                fm.beginTransaction().remove(earlier).commit();
                fm.executePendingTransactions();
            }
            // Added on first use (tagged with its class), shown afterwards; the previous one is
            // hidden, so only one fragment is visible in the container.
            if (!fragment.isAdded()){
                ft.add(R.id.layout_fragment,fragment,fragment.getClass().getName());
            }else{
                ft.show(fragment);
            }
            if (current_fragment != null && current_fragment != earlier){
                ft.hide(current_fragment);
            }
            leftToRight();
            ft.commit();
            current_fragment = fragment;
        }
    }

    @Override
    public void onBackPressed() {
        leftToRight();
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the removal in onStop. Messages that arrive while the screen is stopped do
        // not refresh the list.
        EMClient.getInstance().chatManager().addMessageListener(messageListener);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only an intent with the "logout" extra set to true does anything. Other intents
        // delivered to the running screen are ignored.
        boolean isLogout = intent.getBooleanExtra("logout",false);
        if(isLogout){
            logout();
        }
    }

    private void logout(){
        SharedPreferences sharedPreferences = getSharedPreferences("karrobot_shared", Context.MODE_PRIVATE);
        // Both writes are committed synchronously, so they are stored before the login screen
        // starts.
        sharedPreferences.edit().putString("flushToken", "").commit();//使token过期
        sharedPreferences.edit().putLong("flushToken_timestamp", 0L).commit();//使token时间戳失效

        // Clears the device ids that okCallBack stores, in both places, along with the saved user
        // info.
        SharedPreferencesHelper.setUdId(HomeActivity.this,"");

        UserInfoUtils.setUserInfo(HomeActivity.this,new UserInfo());
        SharedPreferencesUtils.setUserUdid(HomeActivity.this,"");

        EMClient.getInstance().logout(true);

        Intent logout_intent = new Intent(HomeActivity.this,LoginActivity.class);
        // The login screen is started with the "show_user_name" flag set. finish then removes this
        // screen, so back does not return to it.
        logout_intent.putExtra("show_user_name",true);
        startActivity(logout_intent);
        finish();
        rightToLeft();
    }

    /**
     * Only new messages and command messages refresh the UI. Read and delivery receipts and
     * message changes are ignored.
     */
    EMMessageListener messageListener = new EMMessageListener() {

        @Override
        public void onMessageReceived(List<EMMessage> messages) {
            //收到消息
            refreshUIWithMessage();
        }

        @Override
        public void onCmdMessageReceived(List<EMMessage> messages) {
            //收到透传消息
            refreshUIWithMessage();
        }

        @Override
        public void onMessageReadAckReceived(List<EMMessage> messages) {
            //收到已读回执
        }

        @Override
        public void onMessageDeliveryAckReceived(List<EMMessage> message) {
            //收到已送达回执
        }
        @Override
        public void onMessageChanged(EMMessage message, Object change) {
            //消息状态变动
        }
    };

    /**
     * 刷新消息数量
     */
    public void refreshUIWithMessage() {
        // The listeners that call this may run off the main thread, so the refresh is posted to
        // the UI thread before it touches the fragment.
        runOnUiThread(new Runnable() {
            public void run() {
                // On other tabs nothing needs refreshing, because the next group-tab click builds
                // a fresh list anyway.
                if(currentTabIndex == 3){
                    // 刷新会话列表
                    if (conversationListFragment!= null) {
                        if (conversationListFragment != null) {
                            conversationListFragment.refresh();
                        }
                    }
                }

            }
        });
    }

    @Override
    protected void onStop() {
        EMClient.getInstance().chatManager().removeMessageListener(messageListener);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the bound-device request so its callback does not write ids after the screen is
        // gone. It then removes the connection listener added in onCreate.
        OkHttpUtils.getInstance().cancelTag(MYDEVICE);
        EMClient.getInstance().removeConnectionListener(connectionListener);
    }

    private void initPushClient(){
        PushParam param = new PushParam();
        param.setAppKey("YOUR_PUSH_APP_KEY");
        param.setAppSecret("YOUR_PUSH_APP_SECRET");

        // The token, phone id and account id are read once, at startup. For an account id of 42,
        // the extras string becomes "ka=42".
        String token = SharedPreferencesHelper.getAccessToken(HomeActivity.this);
        param.setToken(token);
        param.setUdid(Utils.getPhoneID(HomeActivity.this));
        String ka = "ka="+SharedPreferencesHelper.getAccountId(HomeActivity.this);
        param.setExtras(
                ka
        );
        CommonPushManager.getInstance().initPushClient(HomeActivity.this, param);
    }

    public void updateDeviceStatus(){
        if(myDeviceFragment != null){
            myDeviceFragment.updateDeviceStatus();
        }

        if(storyHomeFragment != null){
            storyHomeFragment.updateDeviceStatus();
        }
    }

    /**
     * Only onResponse does any work. On an error nothing is stored, so the request is made again
     * the next time this screen is created.
     */
    private OkHttpUtils.OkCallBack okCallBack = new OkHttpUtils.OkCallBack() {
        @Override
        public void onBefore(Request request, Object tag) {

        }

        @Override
        public void onAfter(Object tag) {

        }

        @Override
        public void onError(Call call, Response response, Exception e, Object tag) {

        }

        @Override
        public void onResponse(Object json, Object tag) {
            // Responses carrying any other tag are ignored.
            if(tag.toString().equals(MYDEVICE)) {
                MyDeviceBean myDeviceBean = JsonParseUtil.json2Object(json.toString(), MyDeviceBean.class);
                // A missing or empty device set leaves both stores unchanged.
                if(myDeviceBean != null && myDeviceBean.getSet() != null && myDeviceBean.getSet().size() >0){

                    // The first device in the list becomes the current device id.
                    SharedPreferencesHelper.setUdId(HomeActivity.this, myDeviceBean.getSet().get(0).getUdid());

                    // The ids are joined with commas and the trailing comma is cut off. For
                    // example, ids "a" and "b" build "a,b," and are stored as "a,b". The size
                    // check above guarantees at least one comma, so the cut always stays in range.
                    String udid_str = "";
                    for(MyDeviceBean.Udid bean : myDeviceBean.getSet()){
                        udid_str = udid_str + bean.getUdid()+",";
                    }

                    udid_str = udid_str.substring(0,udid_str.length()-1);
                    SharedPreferencesUtils.setUserUdid(HomeActivity.this,udid_str);
                }
            }
        }
    };


    //记录用户首次点击返回键的时间
    private long exitTime = 0;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is handled entirely by exit, and super is not called for it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exit();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void exit() {
        // exitTime starts at 0, so the first press always shows the toast. For example, a first
        // press at time t records t. A second press at t+800 ms is within 1000 ms and closes the
        // screen, while a press at t+1500 ms shows the toast again and resets the timer.
        if ((System.currentTimeMillis() - exitTime) > 1000) {
            Toast.makeText(getApplicationContext(), "再按一次退出应用", Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }
}
