/*
 * Edits one alarm, or creates a new one, for the device named by the "udid" extra, and sends the
 * result to the server. onCreate reads the AlarmEditMgItem extra, and initView fills the time
 * picker, label, ring name and day list from it. When no item is given, updateDates builds a
 * default one, so alarmEditMgItem is non-null from then on. The time picker listener, the day
 * popup and the ring picker's result all feed that shared item, and the complete button copies it
 * into an AlarmClockListBean and sends an add or an edit. Every request goes through okCallBack
 * and is told apart by its tag string; on success the item is handed back with setResult and the
 * screen finishes.
 */
package com.lanrefen.iamjoy.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lanrefen.iamjoy.R;
import com.lanrefen.iamjoy.model.AlarmEditItem;
import com.lanrefen.iamjoy.model.AlarmEditMgItem;
import com.lanrefen.iamjoy.model.AlarmEditMusicItem;
import com.lanrefen.iamjoy.model.ResponseCommonBean;
import com.lanrefen.iamjoy.util.JsonParseUtil;
import com.lanrefen.iamjoy.util.Toaster;
import com.lanrefen.iamjoy.view.PopupWindowFromBottomAlarmEdit;
import com.unisound.unikar.karlibrary.model.AlarmInfoBean;
import com.unisound.unikar.karlibrary.model.AlarmMusicInfosBean;
import com.unisound.unikar.karlibrary.okhttp.HttpUtils;
import com.unisound.unikar.karlibrary.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public class AlarmClockEditerActivity extends BaseActivity {
    private static final String TAG = "tyz123456";
    /**
     * Request code for the ring screen; onActivityResult accepts a picked ring only when this code
     * comes back together with RESULT_CODE_ALARM_EDIT_MUSIC and a data intent.
     */
    public static final int REQUEST_CODE_ALARM_EDIT_MUSIC = 1000;
    public static final int RESULT_CODE_ALARM_EDIT_MUSIC = 1001;
    private static final String SEARCH_MUSIC_LIST = "search_music_list";
    /**
     * The alarm being edited, passed in by the manager screen or, in create mode, built by
     * updateDates. The time listener, the ring result and the save step write into it, and it is
     * returned to the caller after a successful add or edit.
     */
    private AlarmEditMgItem alarmEditMgItem;
    private Context mContext;
    private TextView text_title;
    private LinearLayout btn_back;
    private EditText et_alarm_clock_edite_maker;
    private Button btn_alarm_clock_delete;
    private RelativeLayout rl_alarm_clock_bell;
    /**
     * The seven selectable days in fixed order with their checked state, built by updateDates and
     * handed to each new day popup.
     */
    private List<AlarmEditItem> weekDays;
    private ImageView iv_alarm_clock_edite_next;
    private RelativeLayout rl_alarm_clock_edite;
    private TextView tv_alarm_clock_edite_time;
    private TextView tv_alarm_clock_edite_bell_name;
    /**
     * The most recently opened day popup; it stays null until the user opens one, and
     * changeDatasToList then falls back to weekDays.
     */
    private PopupWindowFromBottomAlarmEdit popupWindowFromBottomAlarmEdit;
    /**
     * The ring picked on the ring screen during this visit; while it is null, saving leaves the
     * item's music name as it was and sends no ring name.
     */
    private AlarmEditMusicItem mAlarmEditMusicItem;
    private TimePicker tp_alarm_clock_edit;
    /**
     * Request body, built afresh on each press of the complete button and read by addAlarm or
     * updateAlarm.
     */
    private AlarmInfoBean.ResultBean.AlarmClockListBean alarmClockListBean;
    /**
     * Tags that let okCallBack route the add, edit and delete replies; each must differ from the
     * others and from SEARCH_MUSIC_LIST.
     */
    private static final String ADD_ALARM = "add_alarm";
    private static final String UPDATE_ALARM = "update_alarm";
    private static final String DELETE_ALARM = "delete_alarm";
    /**
     * Device id from the launching intent, passed to every server call and to the ring screen; it
     * stays null when the intent has no "udid" extra.
     */
    private String udid;
    /**
     * Chooses add over edit when saving; initView sets it from whether an item was passed in.
     */
    private boolean isCreateAlarm = false;
    /**
     * Ring list from the server, stored when the music list reply arrives and read by
     * initAlarmMusic.
     */
    private AlarmMusicInfosBean mAlarmMusicInfosBean;
    @Override
    protected void receivedMsg(String message) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        Intent mIntent = getIntent();
        if (mIntent != null) {
            // When this extra is missing, alarmEditMgItem stays null and initView takes the create
            // path.
            alarmEditMgItem = (AlarmEditMgItem) mIntent.getSerializableExtra(AlarmClockMgActivity.INTENT_PARAMETER_TAG);
            udid = mIntent.getStringExtra("udid");
        }
        // The editor layout is inflated and added to the rl_body container, filling it, before
        // initView looks up its views with findViewById.
        View contentView = getLayoutInflater().inflate(R.layout.activity_alarm_clock_edit, null);
        RelativeLayout layoutBody = (RelativeLayout) findViewById(R.id.rl_body);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutBody.addView(contentView, params);
        // initView runs first so that alarmEditMgItem exists, even in create mode, by the time the
        // music list reply reads its music id.
        initView();
        getMusicList();
    }

    private void initView() {
        findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        findViewById(R.id.rl_right).setVisibility(View.VISIBLE);
        text_title = (TextView) findViewById(R.id.text_title);
        et_alarm_clock_edite_maker = (EditText) findViewById(R.id.et_alarm_clock_edite_maker);
        btn_alarm_clock_delete = (Button) findViewById(R.id.btn_alarm_clock_delete);
        btn_alarm_clock_delete.setOnClickListener(clickListener);
        rl_alarm_clock_bell = (RelativeLayout) findViewById(R.id.rl_alarm_clock_bell);
        rl_alarm_clock_bell.setOnClickListener(clickListener);
        tv_alarm_clock_edite_bell_name = (TextView) findViewById(R.id.tv_alarm_clock_edite_bell_name);
        text_title.setText(getResources().getString(R.string.alarm_clock_nomal_edit_alarm));
        btn_back = (LinearLayout) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(clickListener);
        TextView text_right = (TextView) findViewById(R.id.text_right);
        text_right.setVisibility(View.VISIBLE);
        text_right.setText(getResources().getString(R.string.alarm_clock_nomal_complete));
        text_right.setOnClickListener(clickListener);
        tp_alarm_clock_edit = (TimePicker) findViewById(R.id.tp_alarm_clock_edit);
        // Keeps the item's time text in step with the picker as a 12-hour "h:mm" text plus the AM
        // or PM string, with a leading zero on minutes below 10. For example 13:05 becomes "1:05"
        // with PM, 12:30 becomes "0:30" with PM, and 0:07 becomes "12:07" with AM.
        tp_alarm_clock_edit.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                if (alarmEditMgItem!=null){
                    if (hourOfDay>=12){
                        alarmEditMgItem.setAmOrPm(getResources().getString(R.string.alarm_clock_nomal_pm));
                        if(minute<10){
                            alarmEditMgItem.setTime(hourOfDay-12+":0"+minute);
                        }else{
                            alarmEditMgItem.setTime(hourOfDay-12+":"+minute);
                        }
                    }else{
                        alarmEditMgItem.setAmOrPm(getResources().getString(R.string.alarm_clock_nomal_am));
                        if(hourOfDay==0){
                            hourOfDay=12;
                        }
                        if(minute<10){
                            alarmEditMgItem.setTime(hourOfDay+":0"+minute);
                        }else{
                            alarmEditMgItem.setTime(hourOfDay+":"+minute);
                        }
                    }
                }
            }
        });
        if (alarmEditMgItem != null) {
            isCreateAlarm = false;
            et_alarm_clock_edite_maker.setText(alarmEditMgItem.getMark());
            tv_alarm_clock_edite_bell_name.setText(alarmEditMgItem.getMusicName());
            // Parses the stored "h:mm" text back into picker values: the hour is taken modulo 12
            // and the minute's leading zero is stripped, so "7:05" gives hour 7 and minute 5
            // before the AM/PM step.
            String[] d = alarmEditMgItem.getTime().split(":");
            int h = Integer.valueOf(d[0]) % 12;
            String minute = d[1];
            // "00" is handled on its own because removing every zero from it would leave an empty
            // string, which Integer.valueOf cannot parse.
            if("00".equals(minute)){
                minute = "0";
            }else if(minute.startsWith("0")){
                minute = minute.replace("0","");
            }
            int m = Integer.valueOf(minute);
            // Any AM/PM value other than the AM string counts as PM, and "12" counts as 0. For
            // example, "7" with the PM string becomes hour 19 on the picker, "12" with the AM
            // string hour 0 and "12" with the PM string hour 12.
            if (!getResources().getString(R.string.alarm_clock_nomal_am).equals(alarmEditMgItem.getAmOrPm())){
                h += 12;
            }
            tp_alarm_clock_edit.setCurrentHour(h);
            tp_alarm_clock_edit.setCurrentMinute(m);
        }else{
            isCreateAlarm = true;
            // A new alarm has no id on the server yet, so there is nothing to delete.
            btn_alarm_clock_delete.setVisibility(View.GONE);
            et_alarm_clock_edite_maker.setText(getResources().getString(R.string.alarm_clock_nomal_alarm));
            // alarmEditMgItem is still null here in create mode, so the time listener ignores
            // these calls; updateDates then gives the new item the time "12:00" with the AM
            // string.
            tp_alarm_clock_edit.setCurrentHour(0);
            tp_alarm_clock_edit.setCurrentMinute(0);
        }
        rl_alarm_clock_edite = (RelativeLayout) findViewById(R.id.rl_alarm_clock_edite);
        rl_alarm_clock_edite.setOnClickListener(clickListener);
        iv_alarm_clock_edite_next = (ImageView) findViewById(R.id.iv_alarm_clock_edite_next);
        iv_alarm_clock_edite_next.setOnClickListener(clickListener);
        tv_alarm_clock_edite_time = (TextView) findViewById(R.id.tv_alarm_clock_edite_time);
        // updateDates must run after tv_alarm_clock_edite_time is looked up, since it ends by
        // writing the day label into that view.
        updateDates();
    }

    /**
     * Builds the seven selectable days. Stored day names are matched against these exact strings,
     * and stored names that match none of them are dropped. In create mode it also creates
     * alarmEditMgItem: switched on, at "12:00" AM (the picker's 0:00), with every day selected.
     */
    private void updateDates() {
        weekDays = new ArrayList<>();
        weekDays.add(new AlarmEditItem("星期一", false));
        weekDays.add(new AlarmEditItem("星期二", false));
        weekDays.add(new AlarmEditItem("星期三", false));
        weekDays.add(new AlarmEditItem("星期四", false));
        weekDays.add(new AlarmEditItem("星期五", false));
        weekDays.add(new AlarmEditItem("星期六", false));
        weekDays.add(new AlarmEditItem("星期天", false));
        //把选中的放进去
        if (alarmEditMgItem != null) {
            // Each stored name checks at most one slot, because the inner loop stops at its first
            // match.
            for (int i = 0; i < alarmEditMgItem.getDays().size(); i++) {
                for (int j = 0; j < weekDays.size(); j++) {
                    if (alarmEditMgItem.getDays().get(i).equals(weekDays.get(j).getName())) {
                        weekDays.get(j).setChecked(true);
                        break;
                    }
                }
            }
        } else { //若为新建直接默认所有都选中
            alarmEditMgItem = new AlarmEditMgItem();
            alarmEditMgItem.setOpen(true);
            alarmEditMgItem.setAmOrPm(getResources().getString(R.string.alarm_clock_nomal_am));
            alarmEditMgItem.setTime("12:00");
            ArrayList<String> days = new ArrayList<>();
            for (int i = 0; i < weekDays.size(); i++) {
                weekDays.get(i).setChecked(true);
                days.add(weekDays.get(i).getName());
            }
            alarmEditMgItem.setDays(days);
        }
        updateDaysView(weekDays);
    }

    private void showDatesPop() {
        // A new popup is created on every open and is given weekDays. Confirm redraws the day
        // label from the popup's alarmDatas, while cancel only dismisses.
        popupWindowFromBottomAlarmEdit = new PopupWindowFromBottomAlarmEdit(mContext, weekDays);
        // The popup is anchored at the bottom of the screen, centred horizontally.
        popupWindowFromBottomAlarmEdit.showAtLocation((View) findViewById(R.id.iv_alarm_clock_edite_next), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        popupWindowFromBottomAlarmEdit.btn_alarm_edit_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "btn_alarm_edit_confirm : ");
                // Confirm only redraws the label; the checked days reach the item and the request
                // when complete is pressed, through changeDatasToList.
                updateDaysView(popupWindowFromBottomAlarmEdit.alarmDatas);
                popupWindowFromBottomAlarmEdit.dismiss();
            }
        });
        popupWindowFromBottomAlarmEdit.btn_alarm_edit_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "btn_alarm_edit_cancel : ");
                popupWindowFromBottomAlarmEdit.dismiss();
            }
        });
    }

    /**
     * Reads the checked names from the most recent popup, or from the screen's own days when the
     * popup was never opened.
     */
    private ArrayList<String> changeDatasToList() {
        ArrayList<String> datas = new ArrayList<>();
        // The popup field is set as soon as a popup opens, so its alarmDatas are read here even
        // when that popup was closed with cancel.
        List<AlarmEditItem> items = popupWindowFromBottomAlarmEdit != null ? popupWindowFromBottomAlarmEdit.alarmDatas : weekDays;
        if (items != null) {
            for (AlarmEditItem mAlarmEditItem : items) {
                if (mAlarmEditItem.isChecked()) {
                    datas.add(mAlarmEditItem.getName());
                }
            }
        }

        return datas;
    }

    /**
     * 判断是否为工作日
     */
    private boolean judgeIsWorkDay(List<AlarmEditItem> alarmDatas) {
        // Counts checked entries and returns false as soon as a checked 星期六 or 星期天 is met. With
        // the seven days from updateDates, true therefore needs exactly the five other days
        // checked; four of them give false because the count is 4, and those five plus 星期六 give
        // false at the 星期六 entry.
        int checkedCount = 0;
        for (int i = 0; i < alarmDatas.size(); i++) {
            if (alarmDatas.get(i).isChecked()) {
                checkedCount++;
            }
            if ("星期六".equals(alarmDatas.get(i).getName()) && alarmDatas.get(i).isChecked()) {
                return false;
            }
            if ("星期天".equals(alarmDatas.get(i).getName()) && alarmDatas.get(i).isChecked()) {
                return false;
            }
        }
        return checkedCount == 5;
    }

    private void updateDaysView(List<AlarmEditItem> alarmDatas) {
        // Joins the checked names with "、" and chooses one of three labels: the every-day text
        // when all entries are checked, the workday text when judgeIsWorkDay holds, and otherwise
        // the joined names with the trailing "、" removed. For example, 星期一 and 星期三 give "星期一、星期三",
        // and no checked day gives an empty label.
        StringBuffer sb = new StringBuffer();
        int checkedCount = 0;
        for (int i = 0; i < alarmDatas.size(); i++) {
            if (alarmDatas.get(i).isChecked()) {
                sb.append(alarmDatas.get(i).getName() + "、");
                checkedCount++;
            }
        }
        boolean isWorkday = judgeIsWorkDay(alarmDatas);
        // Tested before the workday case; with seven entries the two cannot both hold.
        if (checkedCount == alarmDatas.size()) {
            tv_alarm_clock_edite_time.setText(getResources().getString(R.string.alarm_clock_nomal_everyday));
        } else if (isWorkday) {
            tv_alarm_clock_edite_time.setText(getResources().getString(R.string.alarm_clock_nomal_workday));
        } else {
            if (sb.length() > 1) {
                sb.deleteCharAt(sb.length() - 1);
            } else {
                sb.append("");
            }
            tv_alarm_clock_edite_time.setText(sb.toString());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A ring counts only when both codes match and data is present; a ring screen closed
        // without a result leaves the current ring in place.
        if (requestCode == REQUEST_CODE_ALARM_EDIT_MUSIC && resultCode == RESULT_CODE_ALARM_EDIT_MUSIC && data != null) {
            // Kept in a field so the save step can copy the ring's name, while updateMusicData
            // puts its id into the item at once.
            mAlarmEditMusicItem = (AlarmEditMusicItem) data.getSerializableExtra("data");
            if (mAlarmEditMusicItem != null) {
                updateMusicData(mAlarmEditMusicItem);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shows the picked ring's name and stores its id in the item, which the save step sends as the
     * ring audio id.
     */
    private void updateMusicData(AlarmEditMusicItem data) {
        if (data != null) {
            tv_alarm_clock_edite_bell_name.setText(data.getName());
            if (alarmEditMgItem != null) {
                alarmEditMgItem.setMusicId(data.getMusicId());
            }
        }
    }


    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_alarm_clock_edite:
                    showDatesPop();
                    break;
                case R.id.iv_alarm_clock_edite_next:
                    showDatesPop();
                    break;
                case R.id.rl_alarm_clock_bell:
                    // Passes the device id and the current ring id to the ring screen; its answer
                    // comes back through onActivityResult.
                    Intent intent = new Intent(AlarmClockEditerActivity.this, AlarmClockEditerMusicActivity.class);
                    intent.putExtra("udid",udid);
                    intent.putExtra("musicId",alarmEditMgItem.getMusicId());
                    startActivityForResult(intent, REQUEST_CODE_ALARM_EDIT_MUSIC);
                    rightToLeft();
                    break;
                case R.id.btn_alarm_clock_delete:
                    // Reachable only in edit mode, because initView hides this button for a new
                    // alarm; the reply is handled under DELETE_ALARM.
                    deleteAlarm(alarmEditMgItem.getAlarmId());
                    break;
                case R.id.btn_back:
                    // Back leaves without saving and without setting a result.
                    finish();
                    break;
                case R.id.text_right:
                    Log.d(TAG, "text_right");
                    // The body is rebuilt from the screen on each press, so pressing complete
                    // again after a failed request resends the current values.
                    alarmClockListBean = new AlarmInfoBean.ResultBean.AlarmClockListBean();
                    List<Integer> weeks = new ArrayList<Integer>();
                    // Checked names become week numbers 1 to 6 for 星期一 to 星期六 and 0 for 星期天, in
                    // list order. When no day is checked, the week list goes out empty and the
                    // item keeps its old days.
                    if (changeDatasToList().size() > 0) {
                        alarmEditMgItem.setDays(changeDatasToList());
                        for (int i = 0; i < changeDatasToList().size(); i++) {
                            if (changeDatasToList().get(i).equals("星期一")) {
                                weeks.add(1);
                            }
                            if (changeDatasToList().get(i).equals("星期二")) {
                                weeks.add(2);
                            }
                            if (changeDatasToList().get(i).equals("星期三")) {
                                weeks.add(3);
                            }
                            if (changeDatasToList().get(i).equals("星期四")) {
                                weeks.add(4);
                            }
                            if (changeDatasToList().get(i).equals("星期五")) {
                                weeks.add(5);
                            }
                            if (changeDatasToList().get(i).equals("星期六")) {
                                weeks.add(6);
                            }
                            if (changeDatasToList().get(i).equals("星期天")) {
                                weeks.add(0);
                            }
                        }
                    }
                    alarmClockListBean.setWeekList(weeks);
                    // The label text goes both into the item returned to the caller and into the
                    // request.
                    alarmEditMgItem.setMark(et_alarm_clock_edite_maker.getText().toString());
                    alarmClockListBean.setLabel(et_alarm_clock_edite_maker.getText().toString());
                    if (mAlarmEditMusicItem != null) {
                        alarmEditMgItem.setMusicName(mAlarmEditMusicItem.getName());
                        alarmClockListBean.setRingAudioName(mAlarmEditMusicItem.getName());
                        alarmEditMgItem.setTimeDo("10小时后响铃");
                    }
                    // The repeat count is always sent as 1 and mirrored as "1" in the item.
                    alarmClockListBean.setRepeatTimes(1);
                    alarmEditMgItem.setRepeatTheNumber(String.valueOf(1));
                    // A 24-hour "HH:mm" time is built from the 12-hour text and the AM/PM text, "12"
                    // counting as 0. For example, "7:05" becomes "19:05" with "下午" and "07:05"
                    // with "上午", and "12:30" becomes "12:30" with "下午" and "00:30" with "上午".
                    StringBuffer time = new StringBuffer();
                    if(alarmEditMgItem.getAmOrPm().equals("下午")){
                        String[] strs = alarmEditMgItem.getTime().split(":");
                        time.append((Integer.valueOf(strs[0]) % 12 + 12) + "");

                        time.append(":");
                        time.append(strs[1]);
                    }else{
                        String[] strs = alarmEditMgItem.getTime().split(":");
                        int hour = Integer.valueOf(strs[0]) % 12;
                        time.append(hour < 10 ? "0" + hour : "" + hour).append(":").append(strs[1]);
                    }
                    alarmClockListBean.setExpireTime(time.toString());
                    // The open state maps to 1 or 0; a new alarm was set open in updateDates.
                    if (alarmEditMgItem.isOpen()) {
                        alarmClockListBean.setIsOpen(1);
                    } else {
                        alarmClockListBean.setIsOpen(0);
                    }
                    alarmClockListBean.setRingAudioId(alarmEditMgItem.getMusicId());
                    // Create mode sends an add; edit mode parses the item's alarm id text to an
                    // int for the edit request.
                    if (isCreateAlarm) {
                        addAlarm();
                    } else {
                        alarmClockListBean.setAlarmClockId(Integer.valueOf(alarmEditMgItem.getAlarmId()));
                        updateAlarm();
                    }

                    break;
                default:
                    break;
            }

        }
    };

    private void addAlarm() {
        // Each request passes the shared okCallBack with its own tag, so the reply is routed in
        // onResponse.
        HttpUtils.addAlarm(udid,alarmClockListBean, mContext, ADD_ALARM, okCallBack);
    }

    private void updateAlarm() {
        HttpUtils.editAlarm(udid,alarmClockListBean, mContext, UPDATE_ALARM, okCallBack);
    }

    private void deleteAlarm(String AlarmId) {
        // The delete call takes an array of ids; this screen always sends a single one.
        String[] alarms = new String[1];
        alarms[0] = AlarmId;
        HttpUtils.deleteAlarm(udid,alarms, mContext, DELETE_ALARM, okCallBack);
    }

    private void getMusicList(){
        // Fetches the ring list so that initAlarmMusic can check the current ring against it.
        HttpUtils.searchAlarmMusicList(udid, this, SEARCH_MUSIC_LIST, okCallBack);
    }

    private OkHttpUtils.OkCallBack okCallBack = new OkHttpUtils.OkCallBack() {
        @Override
        public void onBefore(Request request, Object tag) {

        }

        @Override
        public void onResponse(Object response, Object tag) {
            ResponseCommonBean responseCommonBean;
            // For add, edit and delete, a parsed errorCode of 0 means success; any other code
            // shows the server's message, and a reply that does not parse shows a fixed error
            // text. On failure the screen stays open, so the user can retry.
            if (tag.toString().equals(ADD_ALARM)) {
                responseCommonBean = JsonParseUtil.json2Object(response.toString(), ResponseCommonBean.class);
                if (responseCommonBean != null && responseCommonBean.getErrorCode() == 0) {
                    Intent in = new Intent();
                    // An empty repeat count becomes "1" before the item is returned.
                    if(TextUtils.isEmpty(alarmEditMgItem.getRepeatTheNumber())){
                        alarmEditMgItem.setRepeatTheNumber("1");
                    }
                    in.putExtra(AlarmClockMgActivity.INTENT_PARAMETER_TAG, alarmEditMgItem);
                    // Add success returns RESULT_CODE_START_ALARM_EDIT_ADD, while edit success in
                    // the next branch returns RESULT_CODE_START_ALARM_EDIT; both carry the item
                    // under INTENT_PARAMETER_TAG.
                    setResult(AlarmClockMgActivity.RESULT_CODE_START_ALARM_EDIT_ADD, in);
                    finish();
                } else if (responseCommonBean != null) {
                    Toaster.showShortToast(mContext, responseCommonBean.getMessage());
                } else {
                    Toaster.showShortToast(mContext, getResources().getString(R.string.alarm_clock_add_err));
                }
            }
            if (tag.toString().equals(UPDATE_ALARM)) {
                responseCommonBean = JsonParseUtil.json2Object(response.toString(), ResponseCommonBean.class);
                if (responseCommonBean != null && responseCommonBean.getErrorCode() == 0) {
                    Intent in = new Intent();
                    if(TextUtils.isEmpty(alarmEditMgItem.getRepeatTheNumber())){
                        alarmEditMgItem.setRepeatTheNumber("1");
                    }
                    in.putExtra(AlarmClockMgActivity.INTENT_PARAMETER_TAG, alarmEditMgItem);
                    setResult(AlarmClockMgActivity.RESULT_CODE_START_ALARM_EDIT, in);
                    finish();
                } else if (responseCommonBean != null) {
                    Toaster.showShortToast(mContext, responseCommonBean.getMessage());
                } else {
                    Toaster.showShortToast(mContext, getResources().getString(R.string.alarm_clock_edit_err));
                }
            }
            if (tag.toString().equals(DELETE_ALARM)) {
                responseCommonBean = JsonParseUtil.json2Object(response.toString(), ResponseCommonBean.class);
                if (responseCommonBean != null && responseCommonBean.getErrorCode() == 0) {
                    // Delete success sets only a result code, with no data intent.
                    setResult(AlarmClockMgActivity.RESULT_CODE_START_ALARM_EDIT_DELETE);
                    finish();
                } else if (responseCommonBean != null) {
                    Toaster.showShortToast(mContext, responseCommonBean.getMessage());
                } else {
                    Toaster.showShortToast(mContext, getResources().getString(R.string.alarm_clock_delete_err));
                }
            }
            if (tag.toString().equals(SEARCH_MUSIC_LIST)) {
                // Stored even when parsing fails or errorCode is nonzero, in which case
                // initAlarmMusic changes nothing.
                mAlarmMusicInfosBean = JsonParseUtil.json2Object(response.toString(), AlarmMusicInfosBean.class);
                initAlarmMusic(alarmEditMgItem.getMusicId());
            }

        }

        @Override
        public void onError(Call call, Response response, Exception e, Object tag) {
            // One generic toast for every failed request, whatever its tag; no result is set and
            // the screen stays open.
            Toaster.showShortToast(mContext, getResources().getString(R.string.request_error));
        }

        @Override
        public void onAfter(Object tag) {

        }
    };

    /**
     * Falls back to the first ring when the item's ring id is not in the server's list. For
     * example, with ring ids 3 and 7 and a current id of 5, the item takes id 3 and that ring's
     * name, and the label shows it; with a current id of 7 nothing changes. Nothing changes either
     * when the list is null or empty or when the reply had a nonzero errorCode.
     */
    private void initAlarmMusic(int musicId) {
        boolean isInRingList = false;
        if (mAlarmMusicInfosBean != null && mAlarmMusicInfosBean.getErrorCode() == 0){
                List<AlarmMusicInfosBean.ResultBean.RingListBean> ringList = mAlarmMusicInfosBean.getResult().getRingList();
                if(ringList!=null && ringList.size()>0){
                    for (int i = 0; i < ringList.size(); i++) {
                        if(ringList.get(i).getId()==musicId){
                            isInRingList = true;
                        }
                    }
                    if(!isInRingList){
                        alarmEditMgItem.setMusicId(ringList.get(0).getId());
                        alarmEditMgItem.setMusicName(ringList.get(0).getName());
                        tv_alarm_clock_edite_bell_name.setText(alarmEditMgItem.getMusicName());
                    }
            }
        }
    }
}
