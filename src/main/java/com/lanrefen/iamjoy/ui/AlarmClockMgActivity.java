/*
 * Shows the alarms of one device, named by the udid extra, in a list and lets the user switch,
 * delete, add or open them for editing. A search request fills mAlarmInfoBean from the server
 * reply. initData turns each of its entries into an AlarmEditMgItem row in alarmEditMgDatas, in
 * the same order, and MyAdapter draws those rows. The two lists stay index-aligned, because switch
 * toggles and editor deletions address both by the same position. The header icon and text button
 * move the rows in and out of edit mode, which decides whether a row shows its switch or its
 * delete control and whether tapping it opens the editor. The list, delete and switch requests
 * share okCallBack, which tells their replies apart by tag string.
 */
package com.lanrefen.iamjoy.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrefen.iamjoy.R;
import com.lanrefen.iamjoy.model.AlarmEditMgItem;
import com.lanrefen.iamjoy.model.ResponseCommonBean;
import com.lanrefen.iamjoy.util.JsonParseUtil;
import com.lanrefen.iamjoy.util.Toaster;
import com.unisound.unikar.karlibrary.model.AlarmInfoBean;
import com.unisound.unikar.karlibrary.okhttp.HttpUtils;
import com.unisound.unikar.karlibrary.okhttp.OkHttpUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Receives list item clicks through onItemClick, including clicks on the add footer that initView
 * attaches after the rows.
 */
public class AlarmClockMgActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private LinearLayout btn_back;
    private TextView text_title, text_right;
    private ImageView img_right;
    ListView lv_alarm_content;
    /**
     * Intent extra key under which a row's AlarmEditMgItem is handed to the editor; putExtra
     * accepts that item only because its type is one an Intent can carry, such as Serializable or
     * Parcelable.
     */
    public static final String INTENT_PARAMETER_TAG = "datas";
    private Context mContext;
    private List<AlarmEditMgItem> alarmEditMgDatas;
    private MyAdapter myAdapter;
    private LinearLayout ll_alarm_data, ll_alarm_no_data;
    private Button btnAlarmClockMusicNoData;
    /**
     * Device id read from the launching intent and passed to every server call and to the editor;
     * it stays null when the intent lacks it.
     */
    private String udid;
    /**
     * These request tags also select the callback branch: okCallBack compares tag.toString()
     * against them to decide which code handles a reply.
     */
    private final String SEARCH_ALARM_LIST = "search_alarm_list";
    private static final String DELETE_ALARM = "delete_alarm";
    public static final String EDIT_ALARM_BY_ID = "edit_alarm_by_id";
    private boolean isAlarmEditing = false;
    /**
     * Index of the row last opened in the editor while in edit mode; onActivityResult removes this
     * index from both lists when the editor reports a deletion.
     */
    private int currentItem = -1;
    /**
     * True when the last rebuild produced at least one row; updateViewState and completeViewEdit
     * read it to choose between the data panel and the empty panel.
     */
    private boolean isDataShow = false;
    /**
     * Index of the row whose delete request was last sent.
     */
    private int deletePosition = -1;
    private AlarmInfoBean.ResultBean.AlarmClockListBean editingAlarm;

    /**
     * Request codes pair with result codes: 1000 opens an existing alarm, and its results 1001
     * (saved) and 1004 (deleted) are handled; 1002 opens an empty editor, and only its result 1003
     * (added) is handled.
     */
    public static final int REQUEST_CODE_START_ALARM_EDIT = 1000;
    public static final int RESULT_CODE_START_ALARM_EDIT = 1001;
    public static final int REQUEST_CODE_START_ALARM_EDIT_ADD = 1002;
    public static final int RESULT_CODE_START_ALARM_EDIT_ADD = 1003;
    public static final int RESULT_CODE_START_ALARM_EDIT_DELETE = 1004;

    /**
     * Last parsed list reply. Its alarm list is the source of initData's rows and is changed in
     * place by switch toggles and editor deletions.
     */
    private AlarmInfoBean mAlarmInfoBean;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null) {
            udid = intent.getStringExtra("udid");
        }
        mContext = this;
        View contentView = getLayoutInflater().inflate(R.layout.activity_alarm_clock_nomal, null);
        // rl_body is looked up in the activity's current content view, so the layout holding it
        // must already be set when super.onCreate returns; this screen's own layout is then added
        // into it, filling it both ways.
        RelativeLayout layout_body = (RelativeLayout) findViewById(R.id.rl_body);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
        layout_body.addView(contentView, params);
        // initView must run before getAlarmList, because the reply callback fills
        // alarmEditMgDatas, notifies myAdapter and toggles panels that initView creates.
        initView();
        getAlarmList(udid);
    }

    /**
     * 初始化数据
     */
    private void initData() {

        // Appends one row per server entry to alarmEditMgDatas without clearing it, so callers
        // clear the list first. A null reply, a null result or an empty alarm list adds nothing
        // and leads to the empty panel below.
        if (mAlarmInfoBean != null && mAlarmInfoBean.getResult() != null) {
            List<AlarmInfoBean.ResultBean.AlarmClockListBean> datas = mAlarmInfoBean.getResult().getAlarmClockList();
            if (datas != null && datas.size() > 0) {
                for (int i = 0; i < datas.size(); i++) {
                    AlarmEditMgItem item = new AlarmEditMgItem();

                    item.setMusicName(datas.get(i).getRingAudioName());
                    // Only isOpen 1 counts as on; 0 or any other value shows the switch off.
                    // Likewise, only repeatTimes 1 reads as ringing once, and every other count
                    // reads as repeating.
                    if (datas.get(i).getIsOpen() == 1) {
                        item.setOpen(true);
                    } else {
                        item.setOpen(false);
                    }
                    item.setShowDeleteView(false);
                    int times = datas.get(i).getRepeatTimes();
                    if (times == 1) {
                        item.setRepeatTheNumber("只响一次");
                    } else {
                        item.setRepeatTheNumber("重复多次");
                    }
                    item.setDays(numberToWeekString(datas.get(i).getWeekList()));
                    Date date = null;
                    // Only the time of day of expireTime is used. If it fails to parse, date stays
                    // null, so the row gets an empty time, no AM/PM text and no countdown.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        date = formatter.parse(datas.get(i).getExpireTime());
                        System.out.print("data getHours = " + date.getHours() + " ; " + date.getMinutes());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    StringBuffer bf = new StringBuffer();
                    if (date != null) {
                        // Hours 12–23 count as afternoon, on a 12-hour clock. For example, 13:05
                        // shows "1:05" 下午, 12:30 shows "12:30" 下午 and 00:15 shows "12:15" 上午.
                        if (date.getHours() >= 12) {
                            item.setAmOrPm("下午");
                            bf.append(date.getHours() == 12 ? 12 : date.getHours() - 12);
                        } else {
                            item.setAmOrPm("上午");
                            bf.append(date.getHours() == 0 ? 12 : date.getHours());
                        }
                        bf.append(":");
                        // Minutes are padded to two digits: 7 becomes "07", so 09:07 shows as
                        // "9:07".
                        if (date.getMinutes() > 9) {
                            bf.append(date.getMinutes());
                        } else {
                            bf.append("0");
                            bf.append(date.getMinutes());
                        }
                    }
                    item.setMusicId(datas.get(i).getRingAudioId());
                    item.setTime(bf.toString());
                    item.setMark(datas.get(i).getLabel());
                    item.setAlarmId("" + datas.get(i).getAlarmClockId());
                    // getAlarmTimeDo returns null when there is nothing to show, and in that case
                    // setTimeDo is skipped.
                    String timeDo = getAlarmTimeDo(date);
                    if (!TextUtils.isEmpty(timeDo)) {
                        item.setTimeDo(timeDo);
                    }
                    alarmEditMgDatas.add(item);
                }
            }
        }

        // isDataShow decides which of the data and no-data panels is shown, and whether the edit
        // icon or the text button appears. The rebuilt rows are out of edit mode.
        isAlarmEditing = false;
        if (alarmEditMgDatas != null && alarmEditMgDatas.size() > 0) {
            isDataShow = true;
        } else {
            isDataShow = false;
        }

        // With no rows, the empty panel is shown, the edit icon is hidden and the text button
        // stays visible; the adapter is notified only when rows exist.
        if (!isDataShow) {
            ll_alarm_data.setVisibility(View.GONE);
            ll_alarm_no_data.setVisibility(View.VISIBLE);
            img_right.setVisibility(View.GONE);
            text_right.setVisibility(View.VISIBLE);
        } else {
            img_right.setVisibility(View.VISIBLE);
            text_right.setVisibility(View.GONE);
            ll_alarm_data.setVisibility(View.VISIBLE);
            ll_alarm_no_data.setVisibility(View.GONE);
            myAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 获取闹钟还有多久
     *
     * @param date 闹钟时间
     * @return 闹钟还有多久
     */
    private String getAlarmTimeDo(Date date) {

        String alarmTime = null;
        int hours = 0;
        int minutes = 0;
        Date now = new Date();
        // Compares only the hour and minute of the alarm with the current clock, borrowing an hour
        // when the current minute is past the alarm minute. Example: at 08:50 an alarm at 10:15
        // gives hours 10−8−1 = 1 and minutes 15+60−50 = 25, so alarm_clock_domain is filled with 1
        // and 25. At 10:15 an alarm at 12:15 gives 2 hours and 0 minutes, so alarm_clock_no_hours
        // is used.
        if (date != null) {
            if (now.getMinutes() < date.getMinutes()) {
                hours = date.getHours() - now.getHours();
                minutes = date.getMinutes() - now.getMinutes();
            } else if (now.getMinutes() > date.getMinutes()) {
                hours = date.getHours() - now.getHours() - 1;
                minutes = date.getMinutes() + 60 - now.getMinutes();
            } else if (now.getMinutes() == date.getMinutes()) {
                hours = date.getHours() - now.getHours();
            }

            // An alarm at or before the current time of day leaves hours negative, or zero with
            // zero minutes, so no branch fires and null is returned; for example, an alarm at
            // 10:00 checked at 10:15 gives hours −1 and minutes 45.
            if (hours == 0 && minutes > 0) {
                alarmTime = String.format(getResources().getString(R.string.alarm_clock_no_minutes), "" + minutes);
            }

            if (hours > 0) {
                if (minutes > 0) {
                    alarmTime = String.format(getResources().getString(R.string.alarm_clock_domain), "" + hours, "" + minutes);
                }
                if (minutes == 0) {
                    alarmTime = String.format(getResources().getString(R.string.alarm_clock_no_hours), "" + hours);
                }
            }
        }
        return alarmTime;
    }

    /**
     * 将数字形式的星期转换为字符串形式
     *
     * @param datas 接口返回的数字形式
     * @return 返回字符串形式
     */
    private ArrayList<String> numberToWeekString(List<Integer> datas) {
        // Maps server day numbers 0–6 to names, with 0 as Sunday. Other numbers are skipped, and
        // order and duplicates are kept as received.
        ArrayList<String> data = new ArrayList<String>();
        for (int i = 0; i < datas.size(); i++) {
            if (datas.get(i) == 0) {
                data.add("星期天");
            }
            if (datas.get(i) == 1) {
                data.add("星期一");
            }
            if (datas.get(i) == 2) {
                data.add("星期二");
            }
            if (datas.get(i) == 3) {
                data.add("星期三");
            }
            if (datas.get(i) == 4) {
                data.add("星期四");
            }
            if (datas.get(i) == 5) {
                data.add("星期五");
            }
            if (datas.get(i) == 6) {
                data.add("星期六");
            }
        }
        return data;
    }


    /**
     * 初始化view
     */
    private void initView() {
        // The row list and adapter are created here, before any reply can arrive, since initData,
        // the row handlers and the reply callbacks all use them.
        alarmEditMgDatas = new ArrayList<AlarmEditMgItem>();
        myAdapter = new MyAdapter();
        lv_alarm_content = (ListView) findViewById(R.id.lv_alarm_content);
        View footerView = null;

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The footer reuses the row layout but shows only its last-item content, with the normal
        // content and delete icon hidden. It becomes the add entry that onItemClick recognises by
        // its position.
        footerView = inflater.inflate(R.layout.activity_alarm_clock_item, null, false);

        LinearLayout ll_alarm_item_content_last = (LinearLayout) footerView
                .findViewById(R.id.ll_alarm_item_content_last);
        LinearLayout ll_alarm_item_content_nomal = (LinearLayout) footerView
                .findViewById(R.id.ll_alarm_item_content_nomal);
        ImageView iv_alarm_clock_delete = (ImageView) footerView.findViewById(R.id.iv_alarm_clock_delete);
        iv_alarm_clock_delete.setVisibility(View.GONE);
        ll_alarm_item_content_nomal.setVisibility(View.GONE);
        ll_alarm_item_content_last.setVisibility(View.VISIBLE);
        // The footer is added before setAdapter, which older Android versions require for ListView
        // footers.
        lv_alarm_content.addFooterView(footerView);

        lv_alarm_content.setOnItemClickListener(this);
        lv_alarm_content.setAdapter(myAdapter);

        // The back button, title, right icon and right text sit outside the inflated content and
        // are found through the activity's view tree. clickListener routes img_right to entering
        // edit mode and text_right to leaving it.
        findViewById(R.id.btn_back).setVisibility(View.VISIBLE);
        findViewById(R.id.rl_right).setVisibility(View.VISIBLE);
        text_title = (TextView) findViewById(R.id.text_title);
        text_title.setText(getResources().getString(R.string.alarm_clock_nomal_title));
        btn_back = (LinearLayout) findViewById(R.id.btn_back);
        btn_back.setOnClickListener(clickListener);
        img_right = (ImageView) findViewById(R.id.img_right);
        text_right = (TextView) findViewById(R.id.text_right);
        img_right.setVisibility(View.VISIBLE);
        img_right.setImageResource(R.drawable.icon_edit);
        img_right.setOnClickListener(clickListener);
        text_right.setOnClickListener(clickListener);

        btnAlarmClockMusicNoData = (Button) findViewById(R.id.btnAlarmClockMusicNoData);
        btnAlarmClockMusicNoData.setOnClickListener(clickListener);

        ll_alarm_data = (LinearLayout) findViewById(R.id.ll_alarm_data);
        ll_alarm_no_data = (LinearLayout) findViewById(R.id.ll_alarm_no_data);

        // The data panel is shown until the first reply lets initData choose.
        ll_alarm_data.setVisibility(View.VISIBLE);
        ll_alarm_no_data.setVisibility(View.GONE);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Views are told apart by id. The no-data button opens the editor for a new alarm with
            // the same request code as the list footer.
            switch (v.getId()) {
                case R.id.btn_back:
                    finish();
                    break;
                case R.id.text_right:
                    completeViewEdit();
                    break;
                case R.id.img_right:
                    updateViewState();
                    break;
                case R.id.btnAlarmClockMusicNoData:
                    Intent edit_intent = new Intent(AlarmClockMgActivity.this, AlarmClockEditerActivity.class);
                    edit_intent.putExtra("udid", udid);
                    startActivityForResult(edit_intent, REQUEST_CODE_START_ALARM_EDIT_ADD);
                    break;
            }
        }
    };

    @Override
    protected void receivedMsg(String message) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending requests made under the list tag are cancelled when the screen is destroyed;
        // delete and switch requests use other tags.
        OkHttpUtils.getInstance().cancelTag(SEARCH_ALARM_LIST);
    }

    /**
     * 更改闹钟View的状态，对其进行编辑
     */
    private void updateViewState() {
        // Enters edit mode: every row is flagged to show its delete control, the same item objects
        // are put back in the same order, and the right header control turns into the complete
        // text. The panel choice at the end keeps the empty state when there are no rows.
        img_right.setVisibility(View.GONE);
        text_right.setVisibility(View.VISIBLE);
        text_right.setText(getResources().getString(R.string.alarm_clock_nomal_complete));
        List<AlarmEditMgItem> datas = new ArrayList<>();
        for (AlarmEditMgItem item : alarmEditMgDatas) {
            item.setShowDeleteView(true);
            datas.add(item);
        }
        alarmEditMgDatas.clear();
        alarmEditMgDatas.addAll(datas);
        myAdapter.notifyDataSetChanged();
        isAlarmEditing = true;

        if (!isDataShow) {
            ll_alarm_data.setVisibility(View.GONE);
            ll_alarm_no_data.setVisibility(View.VISIBLE);
            img_right.setVisibility(View.GONE);
            text_right.setVisibility(View.VISIBLE);
        } else {
            ll_alarm_data.setVisibility(View.VISIBLE);
            ll_alarm_no_data.setVisibility(View.GONE);
        }
    }

    /**
     * 完成闹钟View的编辑
     */
    private void completeViewEdit() {
        // Leaves edit mode, the mirror of updateViewState: rows go back to showing their switch
        // and the edit icon returns. With no rows the empty panel wins, the icon is hidden again
        // and the text button stays.
        text_right.setVisibility(View.GONE);
        img_right.setVisibility(View.VISIBLE);
        img_right.setImageResource(R.drawable.icon_edit);
        List<AlarmEditMgItem> datas = new ArrayList<>();
        for (AlarmEditMgItem item : alarmEditMgDatas) {
            item.setShowDeleteView(false);
            datas.add(item);
        }
        alarmEditMgDatas.clear();
        alarmEditMgDatas.addAll(datas);
        myAdapter.notifyDataSetChanged();
        isAlarmEditing = false;

        if (!isDataShow) {
            ll_alarm_data.setVisibility(View.GONE);
            ll_alarm_no_data.setVisibility(View.VISIBLE);
            img_right.setVisibility(View.GONE);
            text_right.setVisibility(View.VISIBLE);
        } else {
            ll_alarm_data.setVisibility(View.VISIBLE);
            ll_alarm_no_data.setVisibility(View.GONE);
        }
    }

    /**
     * Draws alarmEditMgDatas directly, so every change to that list must be followed by
     * notifyDataSetChanged. Item ids are just positions.
     */
    private class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return alarmEditMgDatas.size();
        }

        @Override
        public Object getItem(int position) {
            return alarmEditMgDatas.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder mViewHolder = null;
            // Recycled row views keep their holder in the view tag, so findViewById runs only when
            // a row is first inflated.
            if (convertView == null) {
                mViewHolder = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_alarm_clock_item, parent, false);
                mViewHolder.iv_alarm_next = (ImageView) convertView.findViewById(R.id.iv_alarm_next);
                mViewHolder.iv_alarm_switch = (ImageView) convertView.findViewById(R.id.iv_alarm_switch);
                mViewHolder.iv_delete = (ImageView) convertView.findViewById(R.id.iv_alarm_clock_delete);
                mViewHolder.ll_delete = (LinearLayout) convertView.findViewById(R.id.ll_delete);
                mViewHolder.tv_alarm_time = (TextView) convertView.findViewById(R.id.tv_alarm_time);
                mViewHolder.tv_alarm_morning_after = (TextView) convertView.findViewById(R.id.tv_alarm_morning_after);
                mViewHolder.tv_alarm_days = (TextView) convertView.findViewById(R.id.tv_alarm_days);
                mViewHolder.tv_alarm_function = (TextView) convertView.findViewById(R.id.tv_alarm_function);
                mViewHolder.ll_alarm_item_content_last = (LinearLayout) convertView.findViewById(R.id.ll_alarm_item_content_last);
                mViewHolder.ll_alarm_item_content_nomal = (LinearLayout) convertView.findViewById(R.id.ll_alarm_item_content_nomal);
                mViewHolder.tv_alarm_music = (TextView) convertView.findViewById(R.id.tv_alarm_music);
                mViewHolder.tv_alarm_time_do = (TextView) convertView.findViewById(R.id.tv_alarm_time_do);
                mViewHolder.tv_alarm_repeat_times = (TextView) convertView.findViewById(R.id.tv_alarm_repeat_times);
                convertView.setTag(mViewHolder);
            } else {
                mViewHolder = (ViewHolder) convertView.getTag();
            }

            // Every text and listener is set on each bind, because a recycled view may still carry
            // another row's text and click handler.
            mViewHolder.tv_alarm_time.setText(alarmEditMgDatas.get(position).getTime());
            mViewHolder.tv_alarm_days.setText(listToString(alarmEditMgDatas.get(position).getDays()));
            mViewHolder.tv_alarm_function.setText(alarmEditMgDatas.get(position).getMark());
            mViewHolder.tv_alarm_morning_after.setText(alarmEditMgDatas.get(position).getAmOrPm());
            mViewHolder.tv_alarm_music.setText(alarmEditMgDatas.get(position).getMusicName());
            mViewHolder.tv_alarm_time_do.setText(alarmEditMgDatas.get(position).getTimeDo());
            mViewHolder.tv_alarm_repeat_times.setText(alarmEditMgDatas.get(position).getRepeatTheNumber());

            if (alarmEditMgDatas.get(position).isShowDeleteView()) {
                mViewHolder.iv_alarm_switch.setVisibility(View.GONE);
                mViewHolder.iv_delete.setVisibility(View.VISIBLE);
                mViewHolder.iv_alarm_next.setVisibility(View.VISIBLE);
                // The listener captures position, so it deletes the row drawn at this bind.
                // deleteAlarm only sends the request, and the list is rebuilt from the server when
                // the delete succeeds.
                mViewHolder.ll_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteAlarm(position);
                    }
                });
            } else {
                mViewHolder.iv_delete.setVisibility(View.GONE);
                mViewHolder.iv_alarm_next.setVisibility(View.GONE);
                mViewHolder.iv_alarm_switch.setVisibility(View.VISIBLE);
                if (alarmEditMgDatas.get(position).isOpen()) {
                    mViewHolder.iv_alarm_switch.setImageResource(R.drawable.btn_lock_on);
                } else {
                    mViewHolder.iv_alarm_switch.setImageResource(R.drawable.btn_lock_off);
                }
                mViewHolder.iv_alarm_switch.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The local row and the server entry at the same index are flipped
                        // together before the request is sent. editAlarm then passes the whole
                        // entry to HttpUtils.editAlarm, and undoSwitch flips both back if the
                        // request fails or is refused.
                        if (alarmEditMgDatas.get(position).isOpen()) {
                            alarmEditMgDatas.get(position).setOpen(false);
                            mAlarmInfoBean.getResult().getAlarmClockList().get(position).setIsOpen(0);
                            editAlarm(position);
                        } else {
                            alarmEditMgDatas.get(position).setOpen(true);
                            mAlarmInfoBean.getResult().getAlarmClockList().get(position).setIsOpen(1);
                            editAlarm(position);
                        }
                        myAdapter.notifyDataSetChanged();
                    }
                });
            }

            return convertView;
        }
    }

    /**
     * Caches one row's child views so that rebinding a recycled row skips the lookups.
     */
    class ViewHolder {
        ImageView iv_alarm_switch, iv_delete, iv_alarm_next;
        TextView tv_alarm_time, tv_alarm_morning_after, tv_alarm_days, tv_alarm_function, tv_alarm_music, tv_alarm_time_do, tv_alarm_repeat_times;
        LinearLayout ll_delete, ll_alarm_item_content_last, ll_alarm_item_content_nomal;
    }


    private boolean judgeIsWorkDay(List<String> alarmDatas) {
        // Reports a workday schedule only when the list has exactly five entries and none is
        // Saturday or Sunday. It counts entries: Monday to Friday qualifies, Monday to Thursday
        // does not, and any weekend day returns false at once.
        boolean isWorkDay = false;
        for (int i = 0; i < alarmDatas.size(); i++) {
            if ("星期六".equals(alarmDatas.get(i)) || "星期天".equals(alarmDatas.get(i))) {
                return isWorkDay;
            }
        }

        if (alarmDatas.size() == 5) {
            isWorkDay = true;
        }

        return isWorkDay;
    }

    /**
     * 将list中的内容组合成字符串
     *
     * @param alarmDatas
     * @return 字符串
     */
    private String listToString(List<String> alarmDatas) {
        // Each entry is followed by the 、 separator, and dayCount ends equal to the list size.
        // Seven entries give the every-day text, a workday list gives the workday text, and
        // otherwise the trailing separator is removed. For example, [星期一, 星期三] builds "星期一、星期三、"
        // and returns "星期一、星期三". An empty list returns an empty string.
        StringBuffer sb = new StringBuffer();
        int dayCount = 0;
        for (int i = 0; i < alarmDatas.size(); i++) {
            sb.append(alarmDatas.get(i) + "、");
            dayCount++;
        }

        String result = "";
        if (dayCount == 7) {
            result = getResources().getString(R.string.alarm_clock_nomal_everyday);
        } else if (judgeIsWorkDay(alarmDatas)) {
            result = getResources().getString(R.string.alarm_clock_nomal_workday);
        } else {
            if (sb.length() > 1) {
                sb.deleteCharAt(sb.length() - 1);
            } else {
                sb.append("");
            }

            result = sb.toString();
        }

        return result;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With no header views, positions 0 to size−1 are rows and position size is the footer,
        // which opens the editor for a new alarm in either mode. A row tap opens that alarm only
        // in edit mode; outside edit mode it does nothing here.
        if (position == alarmEditMgDatas.size()) {
            Intent edit_intent = new Intent(AlarmClockMgActivity.this, AlarmClockEditerActivity.class);
            edit_intent.putExtra("udid", udid);
            startActivityForResult(edit_intent, REQUEST_CODE_START_ALARM_EDIT_ADD);
        } else if (isAlarmEditing) {
            currentItem = position;
            Intent edit_intent = new Intent(AlarmClockMgActivity.this, AlarmClockEditerActivity.class);
            edit_intent.putExtra(INTENT_PARAMETER_TAG, alarmEditMgDatas.get(position));
            edit_intent.putExtra("udid", udid);
            startActivityForResult(edit_intent, REQUEST_CODE_START_ALARM_EDIT);
            rightToLeft();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A saved edit triggers a refetch, which rebuilds the rows when its reply arrives.
        // Meanwhile the mode and panels are reset at once from the current rows.
        if (requestCode == REQUEST_CODE_START_ALARM_EDIT) {
            if (resultCode == RESULT_CODE_START_ALARM_EDIT) {
                getAlarmList(udid);
            } else if (resultCode == RESULT_CODE_START_ALARM_EDIT_DELETE) {
                // The deleted row and its server entry are dropped locally by the index saved in
                // onItemClick, without refetching. currentItem must still point at the row that
                // was opened.
                alarmEditMgDatas.remove(currentItem);
                mAlarmInfoBean.getResult().getAlarmClockList().remove(currentItem);
            }
            // After returning from the editor, edit mode is always left, and the data panel is
            // shown while any alarm is left.
            isDataShow = alarmEditMgDatas.size() > 0;
            completeViewEdit();
        } else if (requestCode == REQUEST_CODE_START_ALARM_EDIT_ADD) {
            // A new alarm appears only through this refetch; any other result from the add editor
            // leaves the list untouched.
            if (resultCode == RESULT_CODE_START_ALARM_EDIT_ADD) {
                getAlarmList(udid);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void editAlarm(int position) {
        // editingAlarm records the server entry whose on/off change is being sent.
        editingAlarm = mAlarmInfoBean.getResult().getAlarmClockList().get(position);
        // The reply comes back through okCallBack under the EDIT_ALARM_BY_ID tag.
        HttpUtils.editAlarm(udid, editingAlarm, mContext, EDIT_ALARM_BY_ID, okCallBack);
    }

    /**
     * Turns back the switch whose on/off change the server did not save, unless the list has been
     * reloaded since.
     */
    private void undoSwitch() {
        // The row is found by looking the entry up in the current server list instead of reusing
        // the tapped index, so rows removed in the meantime do not shift the undo onto another
        // alarm. A missing reply or result gives −1, and nothing changes.
        int position = mAlarmInfoBean == null || mAlarmInfoBean.getResult() == null ? -1
                : mAlarmInfoBean.getResult().getAlarmClockList().indexOf(editingAlarm);
        if (position >= 0) {
            // isOpen 1 becomes 0 and any other value becomes 1, and the displayed row follows the
            // entry.
            editingAlarm.setIsOpen(editingAlarm.getIsOpen() == 1 ? 0 : 1);
            alarmEditMgDatas.get(position).setOpen(editingAlarm.getIsOpen() == 1);
            myAdapter.notifyDataSetChanged();
        }
    }

    private void deleteAlarm(int position) {
        deletePosition = position;
        // The request takes an array of alarm ids; here it holds only this row's id, the string
        // built in initData.
        String[] alarms = {alarmEditMgDatas.get(position).getAlarmId()};
        HttpUtils.deleteAlarm(udid, alarms, mContext, DELETE_ALARM, okCallBack);
    }

    private void getAlarmList(String udid) {
        // The reply arrives in okCallBack under SEARCH_ALARM_LIST, where a successful reply
        // replaces the rows.
        HttpUtils.searchAlarmByUdid(udid, AlarmClockMgActivity.this, SEARCH_ALARM_LIST, okCallBack);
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
            // Any failed request shows the same toast. Only a failed switch change is also rolled
            // back; a failed list or delete request leaves the screen as it was.
            Toaster.showShortToast(mContext, getResources().getString(R.string.request_error));
            if (tag.toString().equals(EDIT_ALARM_BY_ID)) {
                undoSwitch();
            }
        }

        @Override
        public void onResponse(Object response, Object tag) {
            // Replies are dispatched by tag. Delete and switch replies are parsed into a common
            // error code and message, and the list reply is parsed as AlarmInfoBean.
            if (tag.toString().equals(DELETE_ALARM)) {
                ResponseCommonBean responseCommonBean = JsonParseUtil.json2Object(response.toString(), ResponseCommonBean.class);
                // A successful delete reloads the list instead of removing the row locally, unless
                // the screen is closing.
                if (responseCommonBean != null && responseCommonBean.getErrorCode() == 0) {
                    if (!isFinishing()) {
                        getAlarmList(udid);
                    }
                } else if (responseCommonBean != null) {
                    Toaster.showShortToast(mContext, responseCommonBean.getMessage());
                } else {
                    Toaster.showShortToast(mContext, getResources().getString(R.string.alarm_clock_delete_err));
                }
            } else if (tag.toString().equals(EDIT_ALARM_BY_ID)) {
                ResponseCommonBean responseCommonBean = JsonParseUtil.json2Object(response.toString(), ResponseCommonBean.class);
                // A missing reply or a non-zero error code means the switch change was not stored,
                // so the server's message, or a generic edit error, is shown and the switch is
                // turned back.
                if (responseCommonBean == null || responseCommonBean.getErrorCode() != 0) {
                    Toaster.showShortToast(mContext, responseCommonBean != null ? responseCommonBean.getMessage()
                            : getResources().getString(R.string.alarm_clock_edit_err));
                    undoSwitch();
                }
            } else if (tag.toString().equals(SEARCH_ALARM_LIST)) {
                mAlarmInfoBean = JsonParseUtil.json2Object(response.toString(), AlarmInfoBean.class);
                // With error code 0 the rows are cleared and rebuilt from the new reply, and
                // initData also resets edit mode and the panels.
                if (mAlarmInfoBean != null && mAlarmInfoBean.getErrorCode() == 0) {
                    if (alarmEditMgDatas != null && alarmEditMgDatas.size() > 0) {
                        alarmEditMgDatas.clear();
                    }
                    initData();
                } else if (mAlarmInfoBean != null) {
                    // 3018: no alarms for this device, show the empty state
                    if (mAlarmInfoBean != null && mAlarmInfoBean.getErrorCode() != 3018) {
                        // Any other error code keeps the current rows and shows the server's
                        // message.
                        Toaster.showShortToast(AlarmClockMgActivity.this, mAlarmInfoBean.getMessage());
                    } else {
                        alarmEditMgDatas.clear();
                        initData();
                    }
                    Log.e("tyz123456", "alarmInfoBean.getErrorCode() = " + mAlarmInfoBean.getErrorCode());
                } else {
                    // A reply that cannot be parsed keeps the current rows and shows a generic
                    // load error.
                    Toaster.showShortToast(AlarmClockMgActivity.this, getResources().getString(R.string.alarm_clock_get_alarm_err));
                }
            }
        }
    };
}
