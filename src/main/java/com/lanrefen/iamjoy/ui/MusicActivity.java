/*
 * Runs a music player screen that controls playback either on the phone, through a bound
 * MusicPlayService, or on a remote device, through HTTP requests and push messages; an empty
 * select_udid picks the phone and any other value picks that device. onCreate picks the source: an
 * AudioContent extra becomes a one-item phone queue that starts once the service connects, and
 * otherwise the stored device udid is selected and announced with status 1. Button clicks branch
 * on select_udid between service calls and operateMusic codes, and every HTTP reply goes to
 * okCallBack, which dispatches on the request tag to update playIndex, favourites, the device
 * list, the queue and the play icon. Push messages in receivedMsg update the now-playing item and
 * trigger queue reloads, so playIndex, isPlay, playerList and playerItem are shared by all these
 * paths. onDestroy cancels requests, sends status 2 for the last announced udid, stops local
 * playback and unbinds the service.
 */
package com.lanrefen.iamjoy.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanrefen.iamjoy.R;
import com.lanrefen.iamjoy.adapter.MusicAdapter;
import com.lanrefen.iamjoy.adapter.SelectDeviceAdapter;
import com.lanrefen.iamjoy.model.AudioContent;
import com.lanrefen.iamjoy.model.DeviceInfoBean;
import com.lanrefen.iamjoy.model.DeviceStatusBean;
import com.lanrefen.iamjoy.model.MusicStatus;
import com.lanrefen.iamjoy.model.OperateBean;
import com.lanrefen.iamjoy.model.PlayerItem;
import com.lanrefen.iamjoy.model.PlayerList;
import com.lanrefen.iamjoy.model.PlayerListBean;
import com.lanrefen.iamjoy.model.PlayerStatusBean;
import com.lanrefen.iamjoy.model.ResponseCommonBean;
import com.lanrefen.iamjoy.model.SelectStoryData;
import com.lanrefen.iamjoy.util.ComparatorMusic;
import com.lanrefen.iamjoy.util.DialogUtils;
import com.lanrefen.iamjoy.util.ImageLoaderUtils;
import com.lanrefen.iamjoy.util.JsonParseUtil;
import com.lanrefen.iamjoy.util.SharedPreferencesUtils;
import com.lanrefen.iamjoy.util.Toaster;
import com.lanrefen.iamjoy.view.ArcSeekBar;
import com.unisound.lib.push.CommonPushManager;
import com.unisound.unikar.karlibrary.interf.MusicPlayListener;
import com.unisound.unikar.karlibrary.model.MusicCommonInfo;
import com.unisound.unikar.karlibrary.model.MusicPlayData;
import com.unisound.unikar.karlibrary.okhttp.HttpUtils;
import com.unisound.unikar.karlibrary.okhttp.OkHttpUtils;
import com.unisound.unikar.karlibrary.service.MusicPlayService;
import com.unisound.unikar.karlibrary.util.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class MusicActivity extends BaseActivity {
    /**
     * Request tags passed with each HttpUtils call; okCallBack compares the tag of each reply
     * against these strings to pick its branch, and onDestroy cancels by the same values.
     */
    private final String QUERY_DEVICE_STATUS = "query_device_status";
    private final String OPERATE_MUSIC = "operate_music";
    private final String ADD_FAVORITE = "add_favorite";
    private final String DELETE_FAVORITE = "delete_favorite";
    private final String DEVICEINFO = "device_info";
    private final String GET_MUSIC_LIST = "get_music_list";
    private final String GET_CP = "get_cp";

    ListView lv_music;
    public MusicPlayService musicPlayService;

    private TextView text_title;
    private LinearLayout btn_back;
    private PopupWindow mSelectPopBottom, mMusicPopBottom;
    /**
     * True while the screen shows the playing state (start icon, rotating cover). The play/pause
     * click reads it to choose which command to send, and the service listener, status replies and
     * push messages overwrite it.
     */
    private boolean isPlay = true;
    private ImageView iv_fav;
    private ImageView icon_music_stop;
    private ImageView iv_icon;
    private String music_avatar;

    /**
     * Now-playing item from the latest push message. It starts as an empty object, and receivedMsg
     * puts an empty one back when parsing fails, because showMusicPop and the list reply call
     * getFileID on it.
     */
    private PlayerItem playerItem = new PlayerItem();
    /**
     * Current queue: a one-item list built from the AudioContent extra, or the list from the
     * GET_MUSIC_LIST reply sorted by ComparatorMusic.
     */
    private PlayerList playerList;
    private MusicAdapter adapter;
    private Animation operatingAnim;
    /**
     * Item whose favourite request is in flight, so the favourite reply can flip its flag and
     * write it back into playerList.
     */
    private PlayerList.PlayingItemVO playItem;
    /**
     * Last remote command code sent by operateMusic; the OPERATE_MUSIC reply reads it to know what
     * succeeded, so only the most recent code is tracked.
     */
    private int operateType = 0;
    private List<DeviceInfoBean.DeviceInfo> devInfoList;
    private ArcSeekBar mArcSeekBar;
    /**
     * Position of the current item in playerList. Most writers clamp it into 0..size-1;
     * playMusic(int) plays this value rather than its argument.
     */
    private int playIndex = 0;
    private AudioContent audioContent;
    /**
     * Read from the isCP extra, default true. It only matters in the QUERY_DEVICE_STATUS reply,
     * where a device that is online but not playing still shows the playing state while this is
     * true.
     */
    private boolean isCP = true;
    /**
     * Empty string selects the phone; any other value is the device udid that controls go to
     * through operateMusic.
     */
    public String select_udid = "";
    /** The udid whose status 1 this screen sent last; null while it has announced none. */
    private String announced_udid;
    /**
     * Play type per device udid, stored as a string; getMusicList parses the entry for the current
     * udid, and a 1008 push message or showMusicPop writes it.
     */
    private Map<String, String> plType = new HashMap<String, String>();
    /**
     * Passed unchanged to getMusicListByType; within this class it is only set to 0.
     */
    private int cts = 0;

    /**
     * Builds the screen and chooses the source from the intent. It needs a numeric account id in
     * SharedPreferencesHelper, since Integer.parseInt throws NumberFormatException otherwise.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen's own layout is placed into rl_body, which is looked up after super.onCreate,
        // so the content view holding it must already be set by then.
        View contentView = getLayoutInflater().inflate(R.layout.activity_music, null);
        RelativeLayout layoutBody = (RelativeLayout) findViewById(R.id.rl_body);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutBody.addView(contentView, params);
        setTitle("");
        findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        findViewById(R.id.rl_right).setVisibility(View.VISIBLE);
        isCP = getIntent().getBooleanExtra("isCP", true);
        music_avatar = getIntent().getStringExtra("music_avatar");
        audioContent = (AudioContent) getIntent().getSerializableExtra("AudioContent");
        // Without an AudioContent extra the screen controls the device whose udid is stored in
        // SharedPreferencesHelper.
        if (audioContent == null) {
            select_udid = SharedPreferencesHelper.getUdId(this);
            PlayerStatusBean playerStatus = new PlayerStatusBean();
            playerStatus.setUploadPlayerStatus(new PlayerStatusBean.PlayerStatus());
            playerStatus.getUploadPlayerStatus().setKa(Integer.parseInt(SharedPreferencesHelper.getAccountId(this)));
            playerStatus.getUploadPlayerStatus().setStatus(1);
            playerStatus.getUploadPlayerStatus().setUdid(select_udid);
            // Announces status 1 for the selected udid. onDestroy sends status 2 for the udid
            // announced last, so the two stay paired.
            CommonPushManager.getInstance().sendMessage(JsonParseUtil.object2Json(playerStatus.getUploadPlayerStatus()));
            announced_udid = select_udid;
        } else {
            // With an extra, the queue holds only that audio, select_udid marks the phone and
            // nothing is announced. Playback starts later in onServiceConnected, because
            // playMusic(int) does nothing until the service is bound.
            playerList = new PlayerList();
            playerList.setPlayingList(new ArrayList<PlayerList.PlayingItemVO>());
            PlayerList.PlayingItemVO playingItemVO = new PlayerList.PlayingItemVO();
            playingItemVO.setName(audioContent.getN());
            playingItemVO.setId(audioContent.getFid());
            playingItemVO.setArtist(audioContent.getArtist());
            playerList.getPlayingList().add(playingItemVO);
            select_udid = "";
            playIndex = 0;
        }
        initView();
    }

    /**
     * Finds the views, starts the cover rotation setup, sizes the arc bar, wires every click to
     * onClick, then binds the service and asks for the bound device list.
     */
    private void initView() {
        ImageView img_right = (ImageView) findViewById(R.id.img_right);
        img_right.setVisibility(View.VISIBLE);
        img_right.setImageResource(R.drawable.icon_list);
        text_title = (TextView) findViewById(R.id.text_title);
        icon_music_stop = (ImageView) findViewById(R.id.icon_music_stop);
        iv_fav = (ImageView) findViewById(R.id.iv_fav);
        iv_icon = (ImageView) findViewById(R.id.iv_icon);
        // With no avatar URL the cover keeps whatever image the layout gives iv_icon.
        if (music_avatar != null) {
            ImageLoaderUtils.getInstance().getImgFromNetByUrl(music_avatar, iv_icon, R.drawable.im_music_cover);
        }
        operatingAnim = AnimationUtils.loadAnimation(this, R.anim.rotate_anim);
        LinearInterpolator lin = new LinearInterpolator();
        // A linear interpolator keeps the rotation at a constant speed, with no easing at each
        // turn.
        operatingAnim.setInterpolator(lin);
        mArcSeekBar = (ArcSeekBar) findViewById(R.id.seekArc);
        mArcSeekBar.setProgress(100);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mArcSeekBar.getLayoutParams();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int width = dm.widthPixels;
        // The arc bar is made twice the screen width; on a 1080 px wide screen params.width
        // becomes 2160.
        params.width = width * 2;// 控件的宽强制
        mArcSeekBar.setLayoutParams(params);
        btn_back = (LinearLayout) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(this);
        img_right.setOnClickListener(this);
        iv_fav.setOnClickListener(this);
        findViewById(R.id.iv_play_type).setOnClickListener(this);
        findViewById(R.id.icon_music_vol_small).setOnClickListener(this);
        findViewById(R.id.icon_music_vol_big).setOnClickListener(this);
        findViewById(R.id.icon_music_prev).setOnClickListener(this);
        findViewById(R.id.icon_music_next).setOnClickListener(this);
        icon_music_stop.setOnClickListener(this);
        mArcSeekBar.setOnSeekArcChangeListener(new ArcSeekBar.OnSeekArcChangeListener() {
            @Override
            public void onProgressChanged(ArcSeekBar arcSeekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(ArcSeekBar arcSeekBar) {

            }

            @Override
            public void onStopTrackingTouch(ArcSeekBar arcSeekBar) {

            }
        });
        cts = 0;
        // Binding and the device-info request both start here; the service arrives asynchronously
        // in serviceConn, so musicPlayService stays null until then and callers check it.
        bindMusicServer();
        getDeviceInfo();
    }

    /**
     * startService before bindService makes the service a started one, so by Android's service
     * rules it keeps running after unbinding until it is stopped.
     */
    private void bindMusicServer() {
        Intent bindIntent = new Intent(getApplicationContext(), MusicPlayService.class);
        startService(bindIntent);
        bindService(bindIntent, serviceConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * Asks for fresh device status on every resume. The listener is attached again only when the
     * service is already bound; on the first start onServiceConnected attaches it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        queryDeviceStatus();
        if (musicPlayService != null) {
            musicPlayService.setOnMusicPlayListener(mPlayListener);
        }
    }

    /**
     * Each control branches on select_udid: with the phone selected it acts on the local stream or
     * the bound service, otherwise it sends a remote code through operateMusic (1 next, 2
     * previous, 3 volume up, 4 volume down, 5 play, 6 pause, as the branches below send them).
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens the device chooser; choosing a device ends in dismissSelectPop.
            case R.id.iv_play_type:
                //播放方式
                showSelectPop(v);
                break;
            case R.id.icon_music_vol_small:
                //降低音量
                if (select_udid.equals("")) {
                    AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    volume--;
                    if (volume < 0) {
                        volume = 0;
                    }
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                } else {
                    operateMusic(4);
                }
                break;
            case R.id.iv_fav:
                // Only an item that exists at playIndex can be favourited; an empty or missing
                // queue ignores the click.
                if (playerList != null && playerList.getPlayingList() != null && playerList.getPlayingList().size() > playIndex) {
                    operateFav(playerList.getPlayingList().get(playIndex));
                }
                break;
            case R.id.icon_music_vol_big:
                //提高音量
                if (select_udid.equals("")) {
                    AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    volume++;
                    int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    if (volume > maxVolume) {
                        volume = maxVolume;
                    }
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                } else {
                    operateMusic(3);
                }
                break;
            case R.id.icon_music_stop:
                //暂停或者播放
                if (isPlay) {
                    if (select_udid.equals("")) {
                        if (musicPlayService != null) {
                            musicPlayService.pause();
                        }
                    } else {
                        operateMusic(6);
                    }
                    icon_music_stop.setImageResource(R.drawable.icon_music_stop_selector);
                    iv_icon.clearAnimation();
                } else {
                    if (select_udid.equals("")) {
                        if (musicPlayService != null) {
                            musicPlayService.play();
                        }
                    } else {
                        operateMusic(5);
                    }
                    icon_music_stop.setImageResource(R.drawable.icon_music_start_selector);
                    if (operatingAnim != null) {
                        iv_icon.startAnimation(operatingAnim);
                    }
                }
                // Flipped after both branches so the next click sends the opposite command.
                isPlay = !isPlay;
                break;
            case R.id.icon_music_prev:
                //上一首
                if (select_udid.equals("")) {
                    if (musicPlayService != null) {
                        musicPlayService.playPrevious();
                    }
                } else {
                    operateMusic(2);
                }
                break;
            case R.id.icon_music_next:
                //下一首
                if (select_udid.equals("")) {
                    if (musicPlayService != null) {
                        musicPlayService.playNext();
                    }
                } else {
                    operateMusic(1);
                }
                break;
            case R.id.btn_back:
                onBackPressed();
                leftToRight();
                break;
            case R.id.img_right:
                showMusicPop(v);
                break;
        }
    }

    /**
     * Shows a full-screen bottom popup listing devices; touching the backdrop or Cancel closes it.
     */
    private void showSelectPop(View v) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_select_device, null);
        TextView tvCancel = (TextView) view.findViewById(R.id.tvCancel);
        ListView lv_device = (ListView) view.findViewById(R.id.lv_device);
        // Before the DEVICEINFO reply arrives, the chooser still offers the phone entry, whose
        // empty udid selects local playback.
        if (devInfoList == null) {
            devInfoList = new ArrayList<DeviceInfoBean.DeviceInfo>();
            DeviceInfoBean.DeviceInfo phone = new DeviceInfoBean.DeviceInfo();
            phone.setNickName("手机播放");
            phone.setUdid("");
            devInfoList.add(0, phone);
        }
        lv_device.setAdapter(new SelectDeviceAdapter(this, devInfoList));
        // A new popup is built on each click and held in mSelectPopBottom so dismissSelectPop can
        // close it.
        mSelectPopBottom = new PopupWindow(view);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectPopBottom.dismiss();
            }
        });

        // Any touch reaching the root view closes the popup; touches handled by the list items do
        // not reach this listener.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mSelectPopBottom.dismiss();
                return true;
            }
        });
        mSelectPopBottom.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        mSelectPopBottom.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        mSelectPopBottom.setTouchable(true);
        mSelectPopBottom.setFocusable(true);
        mSelectPopBottom.setOutsideTouchable(true);
        // A non-null background is what lets the popup close on outside touches.
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        mSelectPopBottom.setBackgroundDrawable(dw);
        mSelectPopBottom.setAnimationStyle(R.style.Animations_GrowFromBottom);
        mSelectPopBottom.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * select_udid must be set before this is called. For the phone, the list is replayed locally
     * at playIndex. For a device, local playback is paused, the udid is stored, status 2 is sent
     * for another device announced before, and status 1 is announced for it.
     */
    public void dismissSelectPop() {
        // mSelectPopBottom is null if the chooser was never shown, hence the check.
        if (mSelectPopBottom != null) {
            mSelectPopBottom.dismiss();
        }
        // Going back to the phone leaves announced_udid as it is, so the device stays announced
        // until a different device is chosen or onDestroy.
        if (select_udid.equals("")) {
            playMusic(playIndex);
        } else {
            if (musicPlayService != null) {
                musicPlayService.pause();
            }
            // Storing the udid makes later reads of SharedPreferencesHelper.getUdId (favourites,
            // list loading, jumpToPlay, status queries) target this device.
            SharedPreferencesHelper.setUdId(this, select_udid);
            PlayerStatusBean playerStatus = new PlayerStatusBean();
            playerStatus.setUploadPlayerStatus(new PlayerStatusBean.PlayerStatus());
            playerStatus.getUploadPlayerStatus().setKa(Integer.parseInt(SharedPreferencesHelper.getAccountId(this)));
            if (announced_udid != null && !announced_udid.equals(select_udid)) {
                playerStatus.getUploadPlayerStatus().setStatus(2);
                playerStatus.getUploadPlayerStatus().setUdid(announced_udid);
                CommonPushManager.getInstance().sendMessage(JsonParseUtil.object2Json(playerStatus.getUploadPlayerStatus()));
            }
            playerStatus.getUploadPlayerStatus().setStatus(1);
            playerStatus.getUploadPlayerStatus().setUdid(select_udid);
            CommonPushManager.getInstance().sendMessage(JsonParseUtil.object2Json(playerStatus.getUploadPlayerStatus()));
            announced_udid = select_udid;
        }
    }

    /**
     * Adds or removes the favourite depending on the item's current flag; the ADD_FAVORITE or
     * DELETE_FAVORITE reply then updates the flag and the icon.
     */
    public void operateFav(PlayerList.PlayingItemVO item) {
        String udid = SharedPreferencesHelper.getUdId(this);
        playItem = item;
        MusicCommonInfo musicCommonInfo = new MusicCommonInfo();
        musicCommonInfo.setfID(item.getId());
        musicCommonInfo.setName(item.getName());
        musicCommonInfo.setType("tb");
        musicCommonInfo.setUid(udid);
        musicCommonInfo.setRp("");
        musicCommonInfo.setUserType(1);
        if (item.isFa()) {
            HttpUtils.deleteFavorite(this, DELETE_FAVORITE, musicCommonInfo, okCallBack);
        } else {
            HttpUtils.addFavorite(this, ADD_FAVORITE, musicCommonInfo, okCallBack);
        }
    }

    /**
     * Called with a queue item and its position. A negative pos keeps the current index:
     * play(item, -1) with playIndex 3 plays index 3.
     */
    public void play(PlayerList.PlayingItemVO cp_info, int pos) {
        playItem = cp_info;
        if (pos < 0) {
            pos = playIndex;
        } else {
            playIndex = pos;
        }
        // The phone path plays by index from playIndex, set just above; a device gets the item
        // itself.
        if (select_udid.equals("")) {
            playMusic(pos);
        } else {
            playMusic(cp_info);
        }
        // Closes the queue popup after a choice, if it is open.
        if (mMusicPopBottom != null && mMusicPopBottom.isShowing()) {
            mMusicPopBottom.dismiss();
        }
    }

    /**
     * 播放指定的音乐
     *
     * @param cp_info
     */
    public void playMusic(PlayerList.PlayingItemVO cp_info) {
        // Returns early when judgeClikFast reports a rapid repeat. The jumpToPlay request uses the
        // GET_CP tag, which has no branch in onResponse, so its reply only shows and hides the
        // progress dialog.
        if (judgeClikFast()) {
            return;
        }
        play(cp_info.getId(), cp_info.getArtist());
        String udid = SharedPreferencesHelper.getUdId(this);
        MusicCommonInfo musicCommonInfo = new MusicCommonInfo();
        musicCommonInfo.setfID(cp_info.getId());
        musicCommonInfo.setName(cp_info.getName());
        musicCommonInfo.setType("tb");
        musicCommonInfo.setUid(udid);
        musicCommonInfo.setRp("");
        musicCommonInfo.setUserType(1);
        // The item's own index in the device list travels with the request along with the stored
        // udid.
        HttpUtils.jumpToPlay(this, musicCommonInfo, udid, cp_info.getIndex(), GET_CP, okCallBack);
    }

    /**
     * Shows the queue in a full-screen bottom popup, with the current item selected and the item
     * count in the title.
     */
    private void showMusicPop(View v) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_music_list, null);
        TextView tvCancel = (TextView) view.findViewById(R.id.tvCancel);
        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        tv_title.setText(Html.fromHtml("<font color=#000000>播放列表</font>"));
        lv_music = (ListView) view.findViewById(R.id.lv_music);
        if (playerList != null && playerList.getPlayingList() != null) {
            adapter = new MusicAdapter(this, playerList.getPlayingList());
            // For a device, the selection follows the now-playing push item, found by an id-only
            // probe; indexOf uses PlayingItemVO.equals, so the probe matches only if equals
            // compares ids.
            if (!select_udid.equals("")) {
                PlayerList.PlayingItemVO current_item = new PlayerList.PlayingItemVO();
                current_item.setId(playerItem.getFileID());
                playIndex = playerList.getPlayingList().indexOf(current_item);
                if (playIndex >= playerList.getPlayingList().size()) {
                    playIndex = playerList.getPlayingList().size() - 1;
                }
                // A -1 from indexOf (item not in the list) falls back to the first entry.
                if (playIndex < 0) {
                    playIndex = 0;
                }

            }
            adapter.setSelectedIndex(playIndex);
            lv_music.setAdapter(adapter);
            // The title shows the queue length; with 12 items it reads 播放列表（12首）：.
            tv_title.setText(Html.fromHtml("<font color=#000000>播放列表（</font><font color=#00b7ee>" + playerList.getPlayingList().size() + "首</font><font color=#000000>）：</font> "));
        }
        mMusicPopBottom = new PopupWindow(view);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMusicPopBottom.dismiss();
            }
        });

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                mMusicPopBottom.dismiss();
                return true;
            }
        });
        mMusicPopBottom.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        mMusicPopBottom.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        mMusicPopBottom.setTouchable(true);
        mMusicPopBottom.setFocusable(true);
        mMusicPopBottom.setOutsideTouchable(true);
        ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
        mMusicPopBottom.setBackgroundDrawable(dw);
        mMusicPopBottom.setAnimationStyle(R.style.Animations_GrowFromBottom);
        mMusicPopBottom.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        // With no queue yet the popup opens empty, the current udid is set to type 1 and the list
        // is requested; the GET_MUSIC_LIST reply fills the open popup.
        if (playerList == null || playerList.getPlayingList() == null || playerList.getPlayingList().size() == 0) {
            plType.put(SharedPreferencesHelper.getUdId(this), "1");
            getMusicList();
        }
    }

    // 获取绑定列表
    private void getDeviceInfo() {
        // Prefers the user udid from SharedPreferencesUtils and falls back to the one in
        // SharedPreferencesHelper; with neither set no request is sent and the chooser offers only
        // the phone.
        String udid = SharedPreferencesUtils.getUserUdid(this);
        if (udid == null || udid.equals("")) {
            udid = SharedPreferencesHelper.getUdId(this);
        }
        if (udid != null && !udid.equals("")) {
            HttpUtils.getDeviceInfo(this, DEVICEINFO, udid, okCallBack);
        }
    }

    private void getMusicList() {
        // Requests the queue for the stored device udid; a null or empty udid sends nothing.
        String udid = SharedPreferencesHelper.getUdId(this);
        if (udid != null && !udid.equals("")) {
            MusicCommonInfo musicCommonInfo = new MusicCommonInfo();
            musicCommonInfo.setUid(udid);
            musicCommonInfo.setRp("");
            musicCommonInfo.setUserType(1);
            // Type defaults to 1; a missing map entry makes parseInt(null) throw
            // NumberFormatException, which is caught, and a stored "3" sends type 3.
            int type = 1;
            try {
                type = Integer.parseInt(plType.get(udid));
            } catch (Exception ignored) {
            }
            HttpUtils.getMusicListByType(this, musicCommonInfo, udid, type, cts, GET_MUSIC_LIST, okCallBack);
        }
    }

    /**
     * Time of the last remote command that went out, used by operateMusic to throttle repeats.
     */
    long last_click_time = 0;

    public void operateMusic(int type) {
        // Commands other than play (5) and pause (6) are dropped within 1500 ms of the last sent
        // one: next at t=1000 and again at t=2000 shows the toast, while t=2600 goes out. Dropped
        // calls leave last_click_time unchanged.
        if (System.currentTimeMillis() - last_click_time < 1500 && (type != 5 && type != 6)) {
            Toaster.showShortToast(this, "您点击的太快了");
        } else {
            last_click_time = System.currentTimeMillis();
            // Recorded before sending so the reply handler reads the code of this request.
            operateType = type;
            HttpUtils.operateMusic(this, type, OPERATE_MUSIC, okCallBack);
        }
    }

    /**
     * Same udid fallback as getDeviceInfo; the reply updates the play icon and caches every device
     * status for receivedMsg.
     */
    public void queryDeviceStatus() {
        String udid = SharedPreferencesUtils.getUserUdid(this);
        if (udid == null || udid.equals("")) {
            udid = SharedPreferencesHelper.getUdId(this);
        }
        if (udid != null && !udid.equals("")) {
            HttpUtils.queryDeviceStatus(this, udid, QUERY_DEVICE_STATUS, okCallBack);
        }
    }

    /**
     * Single callback for every request in this screen; the tag given at send time selects the
     * handling.
     */
    private OkHttpUtils.OkCallBack okCallBack = new OkHttpUtils.OkCallBack() {

        // Background requests (status, device info, queue) run without the progress dialog; every
        // other tag shows it.
        @Override
        public void onBefore(Request request, Object tag) {
            if (!tag.equals(QUERY_DEVICE_STATUS) && !tag.equals(DEVICEINFO) && !tag.equals(GET_MUSIC_LIST)) {
                DialogUtils.showDialog(MusicActivity.this, "");
            }
        }

        // Runs for every tag, including those that never showed the dialog.
        @Override
        public void onAfter(Object tag) {
            DialogUtils.dismissDialog();
        }

        // Any failed request, background ones included, shows the generic error toast.
        @Override
        public void onError(Call call, Response response, Exception e, Object tag) {
            Toaster.showShortToast(MusicActivity.this, getString(R.string.request_error));
        }

        // Each reply is parsed from object.toString() into the bean for its tag; a null bean or a
        // nonzero error code mostly ends in a toast.
        @Override
        public void onResponse(Object object, Object tag) {
            if (tag.equals(OPERATE_MUSIC)) {
                OperateBean bean = JsonParseUtil.json2Object(object.toString(), OperateBean.class);
                // Codes 6 and 5 succeed silently because the icon already changed on click; volume
                // codes only toast.
                if (bean != null && bean.getErr() == 0) {
                    if (operateType == 6) {
                        //暂停
                    } else if (operateType == 5) {
                        //播放
                    } else if (operateType == 4) {
                        //声音减小
                        Toaster.showShortToast(MusicActivity.this, "音量已减小");
                    } else if (operateType == 3) {
                        //声音增大
                        Toaster.showShortToast(MusicActivity.this, "音量已增大");
                    } else if (operateType == 2) {
                        //上一首
                        playIndex--;
                        // Previous stops at the first item: index 0 goes to -1 and back to 0. The
                        // favourite icon then follows the item now at playIndex.
                        if (playIndex < 0) {
                            playIndex = 0;
                        }
                        if (playerList != null && playerList.getPlayingList() != null && playerList.getPlayingList().size() > playIndex) {
                            if (playerList.getPlayingList().get(playIndex).isFa()) {
                                iv_fav.setImageResource(R.drawable.icon_music_fav_select);
                            } else {
                                iv_fav.setImageResource(R.drawable.icon_music_fav);
                            }
                        }
                        Toaster.showShortToast(MusicActivity.this, "已切换到上一首");
                    } else if (operateType == 1) {
                        //下一首
                        if (playerList != null) {
                            playIndex++;
                            // Next stops at the last item. For example, with 5 items an index of 4
                            // stays 4; with an empty list it stays 0.
                            if (playIndex >= playerList.getPlayingList().size()) {
                                playIndex = playerList.getPlayingList().size() - 1;
                            }
                            if (playIndex < 0) {
                                playIndex = 0;
                            }
                        }
                        if (playerList != null && playerList.getPlayingList() != null && playerList.getPlayingList().size() > playIndex) {
                            if (playerList.getPlayingList().get(playIndex).isFa()) {
                                iv_fav.setImageResource(R.drawable.icon_music_fav_select);
                            } else {
                                iv_fav.setImageResource(R.drawable.icon_music_fav);
                            }
                        }
                        Toaster.showShortToast(MusicActivity.this, "已切换到下一首");
                    }
                } else {
                    Toaster.showShortToast(MusicActivity.this, getString(R.string.request_error));
                }
            } else if (tag.equals(ADD_FAVORITE)) {
                ResponseCommonBean bean = JsonParseUtil.json2Object(object.toString(), ResponseCommonBean.class);
                // Both error code 0 and 6000 count as success for adding.
                if (bean != null && (bean.getErrorCode() == 0 || bean.getErrorCode() == 6000)) {
                    if (playerList != null && playerList.getPlayingList() != null) {
                        // The index is looked up before the flag changes; when playItem is not in
                        // the list, the flag is still set on it and the icon still turns selected.
                        int index = playerList.getPlayingList().indexOf(playItem);
                        playItem.setFa(true);
                        if (index >= 0 && index < playerList.getPlayingList().size()) {
                            playerList.getPlayingList().set(index, playItem);
                        }
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    iv_fav.setImageResource(R.drawable.icon_music_fav_select);
                } else if (bean != null) {
                    Toaster.showShortToast(MusicActivity.this, bean.getMessage());
                } else {
                    Toaster.showShortToast(MusicActivity.this, getString(R.string.request_error));
                }
            } else if (tag.equals(DELETE_FAVORITE)) {
                ResponseCommonBean bean = JsonParseUtil.json2Object(object.toString(), ResponseCommonBean.class);
                // Removing accepts only error code 0.
                if (bean != null && bean.getErrorCode() == 0) {
                    if (playerList != null && playerList.getPlayingList() != null) {
                        int index = playerList.getPlayingList().indexOf(playItem);
                        playItem.setFa(false);
                        if (index >= 0 && index < playerList.getPlayingList().size()) {
                            playerList.getPlayingList().set(index, playItem);
                        }
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    iv_fav.setImageResource(R.drawable.icon_music_fav);
                } else if (bean != null) {
                    Toaster.showShortToast(MusicActivity.this, bean.getMessage());
                } else {
                    Toaster.showShortToast(MusicActivity.this, getString(R.string.request_error));
                }
            } else if (tag.equals(QUERY_DEVICE_STATUS)) {
                DeviceStatusBean bean = JsonParseUtil.json2Object(object.toString(), DeviceStatusBean.class);
                // Matches entries against the udid in SharedPreferencesHelper, not against
                // select_udid.
                String udid = SharedPreferencesHelper.getUdId(MusicActivity.this);
                if (bean != null && bean.getErr() == 0) {
                    if (bean.getList() != null) {
                        // The whole status list is cached as JSON so receivedMsg can read it later
                        // without a request.
                        SharedPreferencesUtils.setDeviceStatus(MusicActivity.this, JsonParseUtil.object2Json(bean.getList()));
                        for (DeviceStatusBean.DeviceStatus status : bean.getList()) {
                            if (status.getUdid().equals(udid)) {
                                // Online value 2 shows the paused state with the offline toast and
                                // stops at this entry.
                                if (status.getOnline() == 2) {
                                    Toaster.showShortToast(MusicActivity.this, getString(R.string.device_off_line));
                                    isPlay = false;
                                    icon_music_stop.setImageResource(R.drawable.icon_music_stop_selector);
                                    iv_icon.clearAnimation();
                                    return;
                                }
                                // A device that is online but not playing shows as playing while
                                // isCP is true and as paused otherwise; playing value 1 always
                                // shows as playing.
                                if (status.getPlaying() != 1) {
                                    if (isCP) {
                                        isPlay = true;
                                        icon_music_stop.setImageResource(R.drawable.icon_music_start_selector);
                                        if (operatingAnim != null) {
                                            iv_icon.startAnimation(operatingAnim);
                                        }
                                    } else {
                                        isPlay = false;
                                        icon_music_stop.setImageResource(R.drawable.icon_music_stop_selector);
                                        iv_icon.clearAnimation();
                                    }
                                } else {
                                    isPlay = true;
                                    icon_music_stop.setImageResource(R.drawable.icon_music_start_selector);
                                    if (operatingAnim != null) {
                                        iv_icon.startAnimation(operatingAnim);
                                    }
                                }
                                // Only the first entry with a matching udid is applied; with no
                                // match nothing on screen changes.
                                return;
                            }
                        }
                    }
                } else {
                    Toaster.showShortToast(MusicActivity.this, getString(R.string.request_error));
                }
            } else if (tag.toString().equals(DEVICEINFO)) {
                DeviceInfoBean bean = JsonParseUtil.json2Object(object.toString(), DeviceInfoBean.class);
                if (bean != null && bean.getDevInfoList() != null) {
                    // The server list replaces the current one, and the phone entry is put first,
                    // so the chooser always starts with local playback.
                    devInfoList = bean.getDevInfoList();
                    if (devInfoList == null) {
                        devInfoList = new ArrayList<DeviceInfoBean.DeviceInfo>();
                    }
                    DeviceInfoBean.DeviceInfo phone = new DeviceInfoBean.DeviceInfo();
                    phone.setNickName("手机播放");
                    phone.setUdid("");
                    devInfoList.add(0, phone);
                } else {
                    // On a failed or empty reply the chooser shrinks to the phone entry alone.
                    if (devInfoList == null) {
                        devInfoList = new ArrayList<DeviceInfoBean.DeviceInfo>();
                    } else {
                        devInfoList.clear();
                    }
                    DeviceInfoBean.DeviceInfo phone = new DeviceInfoBean.DeviceInfo();
                    phone.setNickName("手机播放");
                    phone.setUdid("");
                    devInfoList.add(0, phone);
                }
            } else if (tag.toString().equals(GET_MUSIC_LIST)) {
                PlayerListBean playerListBean = JsonParseUtil.json2Object(object.toString(), PlayerListBean.class);
                if (playerListBean != null && playerListBean.getErrorCode() == 0 && playerListBean.getResult() != null) {
                    if (playerList == null) {
                        playerList = new PlayerList();
                    }
                    // The queue is sorted by ComparatorMusic before it is stored, so playIndex
                    // refers to the sorted order.
                    ComparatorMusic comparator = new ComparatorMusic();
                    List<PlayerList.PlayingItemVO> music_list = playerListBean.getResult().getPlayingList();
                    if (music_list == null) {
                        music_list = new ArrayList<>();
                    }
                    Collections.sort(music_list, comparator);
                    playerList.setPlayingList(music_list);
                    playerList.setFinished(playerListBean.getResult().isFinished());
                    //item在列表的位置
                    PlayerList.PlayingItemVO current_item = new PlayerList.PlayingItemVO();
                    // The now-playing item is found by its file id with an id-only probe; when
                    // absent, the index falls back to 0.
                    current_item.setId(playerItem.getFileID());
                    playIndex = music_list.indexOf(current_item);
                    if (playIndex < 0) {
                        playIndex = 0;
                    }
                    // The adapter is replaced only while the list popup is open (also when it
                    // opened before any list had loaded). Otherwise showMusicPop builds a fresh
                    // adapter from playerList the next time it opens.
                    if (lv_music != null) {
                        if (mMusicPopBottom != null && mMusicPopBottom.isShowing() && playerList != null && playerList.getPlayingList() != null) {
                            adapter = new MusicAdapter(MusicActivity.this, playerList.getPlayingList());
                            adapter.setSelectedIndex(playIndex);
                            lv_music.setAdapter(adapter);
                        }
                    }
                }
            }
        }
    };

    /**
     * Handles push messages, but only while a device is selected; with the phone selected every
     * message is ignored. The play state is refreshed from the cached status list, then the
     * message's id field picks the handling.
     */
    @Override
    protected void receivedMsg(String content) {

        if (select_udid != null && !select_udid.equals("")) {
            // The status comes from the cache written by the QUERY_DEVICE_STATUS reply, not from
            // this message. Unlike that reply, not playing shows as paused here whatever isCP is,
            // and every matching entry is applied.
            List<DeviceStatusBean.DeviceStatus> deviceStatuses = JsonParseUtil.json2DeviceStatusArray(SharedPreferencesUtils.getDeviceStatus(MusicActivity.this));
            if (deviceStatuses != null) {
                for (DeviceStatusBean.DeviceStatus status : deviceStatuses) {
                    if (select_udid.equals(status.getUdid())) {
                        if (status.getOnline() == 2) {
                            isPlay = false;
                            icon_music_stop.setImageResource(R.drawable.icon_music_stop_selector);
                            iv_icon.clearAnimation();
                        } else {
                            if (status.getPlaying() == 1) {
                                isPlay = true;
                                icon_music_stop.setImageResource(R.drawable.icon_music_start_selector);
                                if (operatingAnim != null) {
                                    iv_icon.startAnimation(operatingAnim);
                                }
                            } else {
                                isPlay = false;
                                icon_music_stop.setImageResource(R.drawable.icon_music_stop_selector);
                                iv_icon.clearAnimation();
                            }
                        }
                    }
                }
            }


            // Any parse failure or a missing id field leaves -1, so neither branch runs.
            int id = -1;
            try {
                JsonParser parser = new JsonParser();
                id = ((JsonObject) parser.parse(content)).get("id").getAsInt();
            } catch (Exception ignored) {
            }
            // Message 1003 is parsed as a PlayerItem and becomes the now-playing item: title,
            // playIndex from its index, and the favourite icon.
            if (id == 1003) {
                playerItem = JsonParseUtil.json2Object(content, PlayerItem.class);
                if (playerItem != null) {
                    text_title.setText(playerItem.getName() + "");
                    text_title.setSelected(true);
                    playIndex = playerItem.getIndex();
                    if (playerItem.isFa()) {
                        iv_fav.setImageResource(R.drawable.icon_music_fav_select);
                    } else {
                        iv_fav.setImageResource(R.drawable.icon_music_fav);
                    }
                    // The item is also saved as JSON under select_program in the karrobot_shared
                    // preferences (album = name, subfolder = artist, plus the file id); commit
                    // writes it synchronously.
                    SharedPreferences sharedPreferences = getSharedPreferences("karrobot_shared", Context.MODE_PRIVATE);
                    SelectStoryData selectStoryData = new SelectStoryData();
                    selectStoryData.setAlbum(playerItem.getName());
                    selectStoryData.setSubfolder(playerItem.getArtist());
                    selectStoryData.setfID(playerItem.getFileID());
                    String json = JsonParseUtil.object2Json(selectStoryData);
                    sharedPreferences.edit().putString("select_program", json).commit();

                    // While the queue popup is open, the selection is found again by file id,
                    // which replaces the index taken from the message.
                    if (lv_music != null && adapter != null) {
                        if (mMusicPopBottom != null && mMusicPopBottom.isShowing() && playerList != null && playerList.getPlayingList() != null) {
                            PlayerList.PlayingItemVO current_item = new PlayerList.PlayingItemVO();
                            current_item.setId(playerItem.getFileID());
                            playIndex = playerList.getPlayingList().indexOf(current_item);
                            if (playIndex < 0) {
                                playIndex = 0;
                            }
                            adapter.setSelectedIndex(playIndex);
                            adapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    // An unparsable message puts an empty item back so later getFileID calls have
                    // an object to read.
                    playerItem = new PlayerItem();
                }
            } else if (id == 1008) {
                // Message 1008 stores the device's play type, then the queue is reloaded;
                // getMusicList reads that type from plType. If parsing fails, the reload still
                // runs with the type stored before.
                MusicStatus musicStatus = JsonParseUtil.json2Object(content, MusicStatus.class);
                if (musicStatus != null) {
                    plType.put(musicStatus.getUdid(), String.valueOf(musicStatus.getPlType()));
                }
                getMusicList();
            }
        }
    }

    /**
     * Cleans up in this order: pending tagged requests, the status 2 message, local playback and
     * the service binding.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        OkHttpUtils.getInstance().cancelTag(QUERY_DEVICE_STATUS);
        OkHttpUtils.getInstance().cancelTag(OPERATE_MUSIC);
        OkHttpUtils.getInstance().cancelTag(ADD_FAVORITE);
        OkHttpUtils.getInstance().cancelTag(DELETE_FAVORITE);
        OkHttpUtils.getInstance().cancelTag(DEVICEINFO);

        // Status 2 goes only to the udid announced last (none for a screen that played an
        // AudioContent extra on the phone alone).
        if (announced_udid != null) {
            PlayerStatusBean playerStatus = new PlayerStatusBean();
            playerStatus.setUploadPlayerStatus(new PlayerStatusBean.PlayerStatus());
            playerStatus.getUploadPlayerStatus().setKa(Integer.parseInt(SharedPreferencesHelper.getAccountId(this)));
            playerStatus.getUploadPlayerStatus().setStatus(2);
            playerStatus.getUploadPlayerStatus().setUdid(announced_udid);
            CommonPushManager.getInstance().sendMessage(JsonParseUtil.object2Json(playerStatus.getUploadPlayerStatus()));
        }

        // unbindService throws IllegalArgumentException when the connection isn't bound, for
        // example if the screen is destroyed before bindService ran; the catch absorbs that and
        // any error from stop.
        try {
            if (musicPlayService != null) {
                musicPlayService.stop();
            }
            unbindService(serviceConn);
        } catch (Exception e) {
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Takes the service from the binder, attaches the play listener and, for a screen opened with
     * an AudioContent extra, starts its one-item queue now that playMusic(int) can reach the
     * service.
     */
    public ServiceConnection serviceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            musicPlayService = ((MusicPlayService.MusicBinder) service).getService();
            if (musicPlayService != null) {
                musicPlayService.setOnMusicPlayListener(mPlayListener);
                // The flag is set to false each time the service connects, before any playback
                // starts.
                musicPlayService.setPlay_one_flag(false);
                if (audioContent != null) {
                    playMusic(playIndex);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * Receives callbacks from the bound service for local playback and mirrors them into
     * playIndex, the title, the favourite icon and the play button.
     */
    private MusicPlayListener mPlayListener = new MusicPlayListener() {

        @Override
        public void onProgress(int percent, int currentPosition) {

        }

        //播放位置
        @Override
        public void onMusicPlayPosition(int position) {
            // The service reports a queue position, which is clamped into the list: position 7
            // with 5 items becomes 4.
            if (playerList != null && playerList.getPlayingList() != null) {
                playIndex = position;
                if (playIndex >= playerList.getPlayingList().size()) {
                    playIndex = playerList.getPlayingList().size() - 1;
                }
                if (playIndex < 0) {
                    playIndex = 0;
                }
                text_title.setText(playerList.getPlayingList().get(playIndex).getName() + "");
                text_title.setSelected(true);
                if (playerList != null && playerList.getPlayingList() != null && playerList.getPlayingList().size() > playIndex) {
                    if (playerList.getPlayingList().get(playIndex).isFa()) {
                        iv_fav.setImageResource(R.drawable.icon_music_fav_select);
                    } else {
                        iv_fav.setImageResource(R.drawable.icon_music_fav);
                    }
                }
            }
        }

        // The isPlay parameter hides the field of the same name, so the field is written through
        // MusicActivity.this.
        @Override
        public void onMusicAction(boolean isPlay) {
            if (isPlay) {
                MusicActivity.this.isPlay = true;
                icon_music_stop.setImageResource(R.drawable.icon_music_start_selector);
                if (null != operatingAnim) {
                    iv_icon.startAnimation(operatingAnim);
                }
            } else {
                MusicActivity.this.isPlay = false;
                icon_music_stop.setImageResource(R.drawable.icon_music_stop_selector);
                iv_icon.clearAnimation();
            }
        }

        @Override
        public void onMusicCancel() {

        }

        @Override
        public void onError(String info) {
            // Errors from the service are shown as a toast with the service's message.
            Toaster.showShortToast(MusicActivity.this, info);
        }
    };

    /**
     * Hands the whole playing list to the service and starts the item at playIndex, after clamping
     * it into range. Nothing happens while the service is unbound or the list is missing or empty.
     */
    private void playMusic(final int position) {
        // Each queue item is copied into a MusicPlayData with id, name and artist, in queue order,
        // so the index given to the service matches playerList.
        List<MusicPlayData> musicPlayDatas = new ArrayList<MusicPlayData>();
        if (musicPlayService != null && playerList != null && playerList.getPlayingList() != null && !playerList.getPlayingList().isEmpty()) {
            for (PlayerList.PlayingItemVO item : playerList.getPlayingList()) {
                MusicPlayData musicPlayData = new MusicPlayData();
                musicPlayData.setId(item.getId());
                musicPlayData.setTitle(item.getName());
                musicPlayData.setArtist(item.getArtist());
                musicPlayDatas.add(musicPlayData);
            }
            if (playIndex >= playerList.getPlayingList().size()) {
                playIndex = playerList.getPlayingList().size() - 1;
            }
            if (playIndex < 0) {
                playIndex = 0;
            }
            text_title.setText(playerList.getPlayingList().get(playIndex).getName() + "");
            text_title.setSelected(true);
            // The whole list is handed over first, then playMusicId names the item at playIndex by
            // id and by index within that list.
            musicPlayService.setMusicPlayDatas(musicPlayDatas);
            musicPlayService.playMusicId(playerList.getPlayingList().get(playIndex).getId() + "", playIndex);
        }
    }
}
