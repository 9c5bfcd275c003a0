/*
 * Drives the alarm screens end to end under Robolectric, against the server that AppTest starts
 * for each test. alarms() logs in, finds the robot's page in the home pager, and walks through
 * device info to the alarm list. openRow(), openAdd() and start() open the editor and keep its
 * intent in editor; finish() needs that intent to hand the editor's result back to the list. Each
 * check reads both the rendered rows, through row(), and the alarms the server stored, through
 * alarm(), so it covers what is shown and what was saved. The expected ids assume the server
 * numbers new alarms after the two seeded ones.
 */
package com.lanrefen.iamjoy;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanrefen.iamjoy.ui.AlarmClockEditerActivity;
import com.lanrefen.iamjoy.ui.AlarmClockEditerMusicActivity;
import com.lanrefen.iamjoy.ui.AlarmClockMgActivity;
import com.lanrefen.iamjoy.ui.DeviceInfoActivity;
import com.lanrefen.iamjoy.ui.HomeActivity;
import com.lanrefen.iamjoy.view.PopupWindowFromBottomAlarmEdit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A 2000dp-high screen, so the ListView lays out a child for every row; getChildAt only reaches
 * rows that have been laid out.
 */
@Config(qualifiers = "h2000dp")
public class AlarmJobsTest extends AppTest {

    /**
     * Udids of the two robots: the first starts with alarms 1 and 2, the second with none (its
     * empty panel is asserted below).
     */
    private static final String LE = "KAR0000000000001", YUE = "KAR0000000000002";
    /**
     * Kept so that a second alarms() call in the same test reuses the login; JUnit makes a new
     * instance for each test, so every test logs in afresh.
     */
    private HomeActivity home;
    /**
     * Intent of the editor most recently opened by start(); finish() passes it to returnResult().
     */
    private Intent editor;

    /** From the start: log in, the robot's page on the device tab, its settings, its alarm row. */
    private AlarmClockMgActivity alarms(final String robot) {
        // Logs in only on the first call in a test.
        if (home == null) home = login(MOTHER);
        // The pager is cast to ViewGroup only to walk its children.
        final ViewGroup pager = (ViewPager) home.findViewById(R.id.viewPager);
        // One-element array, so the lambda can store the page it finds.
        final View[] page = new View[1];
        // Pages arrive asynchronously, and the pager may hold other robots' pages; the match needs
        // both the name and a shown settings icon.
        waitFor("the page of " + robot, () -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                View p = pager.getChildAt(i);
                if (robot.equals(text(p, R.id.tvDeviceName)) && p.findViewById(R.id.iv_set).isShown()) page[0] = p;
            }
            return page[0] != null;
        });
        // Robolectric starts no activity by itself, so each screen is launched from the intent the
        // previous one started.
        page[0].findViewById(R.id.iv_set).performClick();
        DeviceInfoActivity info = launch(DeviceInfoActivity.class, nextStarted(home));
        click(info, R.id.tv_alarm);
        final AlarmClockMgActivity mg = launch(AlarmClockMgActivity.class, nextStarted(info));
        // Done when either the empty panel shows or at least one alarm row exists.
        waitFor("the alarms", () -> mg.findViewById(R.id.ll_alarm_no_data).isShown() || rows(mg) > 0);
        return mg;
    }

    private static ListView list(Activity mg) {
        return (ListView) mg.findViewById(R.id.lv_alarm_content);
    }

    /**
     * The list's last child is the add row, so it is left out: two alarms give three children and
     * rows() returns 2, with the add row at index 2.
     */
    private static int rows(Activity mg) {
        return list(mg).getChildCount() - 1;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /**
     * Joins a row's texts as "period+time|days|label|repeat", for example "上午7:30|工作日|起床|重复多次".
     */
    private static String row(Activity mg, int i) {
        View r = list(mg).getChildAt(i);
        return text(r, R.id.tv_alarm_morning_after) + text(r, R.id.tv_alarm_time) + "|" + text(r, R.id.tv_alarm_days)
                + "|" + text(r, R.id.tv_alarm_function) + "|" + text(r, R.id.tv_alarm_repeat_times);
    }

    private AlarmClockEditerActivity start(Activity from) {
        editor = nextStarted(from);
        return launch(AlarmClockEditerActivity.class, editor);
    }

    /**
     * img_right puts the list into edit mode first, and only then does an item click open that row
     * in the editor.
     */
    private AlarmClockEditerActivity openRow(AlarmClockMgActivity mg, int i) {
        click(mg, R.id.img_right);
        list(mg).performItemClick(list(mg).getChildAt(i), i, i);
        return start(mg);
    }

    /**
     * Clicks the add row, at index rows(mg), outside edit mode.
     */
    private AlarmClockEditerActivity openAdd(AlarmClockMgActivity mg) {
        int n = rows(mg);
        list(mg).performItemClick(list(mg).getChildAt(n), n, n);
        return start(mg);
    }

    /** Clicks the editor's button that ends it and hands its result to the list. */
    private void finish(AlarmClockMgActivity mg, final AlarmClockEditerActivity ed, int button, int code) {
        click(ed, button);
        // The result is set only once the editor's request is done, so the method waits for the
        // editor to finish before reading it.
        waitFor("the editor's result", ed::isFinishing);
        assertEquals(code, shadowOf(ed).getResultCode());
        returnResult(mg, editor, ed);
    }

    /**
     * Takes the hour as 0–23 whatever the picker shows.
     */
    private static void setTime(Activity ed, int hour, int minute) {
        TimePicker tp = (TimePicker) ed.findViewById(R.id.tp_alarm_clock_edit);
        tp.setCurrentHour(hour);
        tp.setCurrentMinute(minute);
    }

    /**
     * Reads every alarm of the udid from the server and returns the one with this alarmClockId, or
     * null on an error code or when none matches; the tests use null to check a deletion.
     */
    private JsonObject alarm(String udid, int id) {
        JsonObject r = JsonParser.parseString(serverCall("searchAlarmByUdid", "{\"udid\":\"" + udid + "\"}")).getAsJsonObject();
        if (r.get("errorCode").getAsInt() != 0) return null;
        for (JsonElement a : r.getAsJsonObject("result").getAsJsonArray("alarmClockList")) {
            if (a.getAsJsonObject().get("alarmClockId").getAsInt() == id) return a.getAsJsonObject();
        }
        return null;
    }

    /**
     * Characters 11 to 15 of expireTime, compared with texts such as "07:30".
     */
    private static String hhmm(JsonObject alarm) {
        return alarm.get("expireTime").getAsString().substring(11, 16);
    }

    /**
     * Adds a switched-on alarm to the second robot with ring 1; each call takes the next id from
     * the server.
     */
    private void addOnServer(String time, String weeks, int repeat, String label) {
        serverCall("addAlarm", "{\"udid\":\"" + YUE + "\",\"alarm\":{\"label\":\"" + label + "\",\"isOpen\":1,\"repeatTimes\":"
                + repeat + ",\"weekList\":[" + weeks + "],\"expireTime\":\"" + time + "\",\"ringAudioId\":1}}");
    }

    @Test
    public void listShowsTheAlarmsAndTheSwitchTurnsThemOnAndOff() {
        AlarmClockMgActivity mg = alarms("小乐");
        assertEquals("上午7:30|工作日|起床|重复多次", row(mg, 0));
        assertEquals("下午2:30||午睡|只响一次", row(mg, 1));
        assertEquals("清晨鸟鸣", text(list(mg).getChildAt(0), R.id.tv_alarm_music));
        list(mg).getChildAt(1).findViewById(R.id.iv_alarm_switch).performClick();
        waitFor("午睡 on", () -> alarm(LE, 2).get("isOpen").getAsInt() == 1);
        list(mg).getChildAt(0).findViewById(R.id.iv_alarm_switch).performClick();
        waitFor("起床 off", () -> alarm(LE, 1).get("isOpen").getAsInt() == 0);
        assertEquals("07:30", hhmm(alarm(LE, 1)));
        assertEquals("[1,2,3,4,5]", alarm(LE, 1).get("weekList").toString());
    }

    @Test
    public void editModeDeletesAndEditsAlarms() {
        final AlarmClockMgActivity mg = alarms("小乐");
        click(mg, R.id.img_right);
        // Gives the mode change 100 ms to redraw before visibility is checked.
        settle(100);
        View first = list(mg).getChildAt(0);
        assertTrue(first.findViewById(R.id.iv_alarm_clock_delete).isShown());
        assertFalse(first.findViewById(R.id.iv_alarm_switch).isShown());
        list(mg).getChildAt(1).findViewById(R.id.ll_delete).performClick();
        // Deleting in edit mode removes alarm 2 on the server and reloads the list to a single
        // row.
        waitFor("午睡 deleted, list reloaded", () -> alarm(LE, 2) == null && rows(mg) == 1);

        AlarmClockEditerActivity ed = openRow(mg, 0);
        assertEquals("起床", text(ed, R.id.et_alarm_clock_edite_maker));
        setTime(ed, 8, 15);
        type(ed, R.id.et_alarm_clock_edite_maker, "早起");
        click(ed, R.id.rl_alarm_clock_edite);
        PopupWindowFromBottomAlarmEdit days = (PopupWindowFromBottomAlarmEdit) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) days.getContentView()).getChildAt(8).performClick();   // 星期五 off
        days.btn_alarm_edit_confirm.performClick();
        assertEquals("星期一、星期二、星期三、星期四", text(ed, R.id.tv_alarm_clock_edite_time));
        finish(mg, ed, R.id.text_right, 1001);
        // The saved row shows the new time, days and label.
        waitFor("list reloaded", () -> row(mg, 0).equals("上午8:15|星期一、星期二、星期三、星期四|早起|只响一次"));
        assertEquals("08:15", hhmm(alarm(LE, 1)));

        finish(mg, openRow(mg, 0), R.id.btn_alarm_clock_delete, 1004);
        assertNull(alarm(LE, 1));
        // An adapter count of 1 means only the add row remains.
        waitFor("row gone, the empty panel", () -> list(mg).getAdapter().getCount() == 1   // the add row
                && mg.findViewById(R.id.ll_alarm_no_data).isShown());
    }

    @Test
    public void afterTheEditorDeletesOneTheSwitchesTurnTheirOwnAlarms() {
        final AlarmClockMgActivity mg = alarms("小乐");
        finish(mg, openRow(mg, 0), R.id.btn_alarm_clock_delete, 1004);
        waitFor("row gone", () -> rows(mg) == 1);
        list(mg).getChildAt(0).findViewById(R.id.iv_alarm_switch).performClick();
        waitFor("午睡 on", () -> alarm(LE, 2).get("isOpen").getAsInt() == 1);
    }

    /**
     * The resource id the switch's drawable was created from tells on (btn_lock_on) from off
     * (btn_lock_off).
     */
    private static int switchImage(Activity mg, int i) {
        ImageView v = (ImageView) list(mg).getChildAt(i).findViewById(R.id.iv_alarm_switch);
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void aSwitchTheServerDidNotSaveTurnsBack() {
        final AlarmClockMgActivity mg = alarms("小乐");
        // Alarm 2 is deleted behind the list's back, so its row is still shown and the toggle is
        // refused.
        serverCall("deleteAlarm", "{\"udid\":\"" + LE + "\",\"ids\":[\"2\"]}");
        list(mg).getChildAt(1).findViewById(R.id.iv_alarm_switch).performClick();
        // A refusal shows the server's message and turns the switch image back to off.
        waitFor("refused, 午睡 off", () -> "闹钟不存在".equals(lastToast()) && switchImage(mg, 1) == R.drawable.btn_lock_off);
        // With the server down the request fails, and row 0's switch returns to on.
        server.stop();
        list(mg).getChildAt(0).findViewById(R.id.iv_alarm_switch).performClick();
        waitFor("failed, 起床 on", () -> mg.getString(R.string.request_error).equals(lastToast())
                && switchImage(mg, 0) == R.drawable.btn_lock_on);
    }

    @Test
    public void addsFromTheAddRowAndFromTheEmptyPanel() {
        final AlarmClockMgActivity mg = alarms("小乐");
        AlarmClockEditerActivity ed = openAdd(mg);
        assertEquals("闹钟", text(ed, R.id.et_alarm_clock_edite_maker));
        assertEquals("每天", text(ed, R.id.tv_alarm_clock_edite_time));
        setTime(ed, 21, 0);
        finish(mg, ed, R.id.text_right, 1003);
        // The new alarm is id 3, shown as a third row.
        waitFor("list reloaded", () -> rows(mg) == 3);
        assertEquals("下午9:00|每天|闹钟|只响一次", row(mg, 2));
        assertEquals("[1,2,3,4,5,6,0]", alarm(LE, 3).get("weekList").toString());

        // Same login; the second robot has no alarms, so its list opens on the empty panel.
        final AlarmClockMgActivity empty = alarms("小悦");
        assertTrue(empty.findViewById(R.id.ll_alarm_no_data).isShown());
        click(empty, R.id.btnAlarmClockMusicNoData);
        ed = start(empty);
        setTime(ed, 6, 45);
        finish(empty, ed, R.id.text_right, 1003);
        waitFor("the list shown", () -> empty.findViewById(R.id.ll_alarm_data).isShown() && rows(empty) == 1);
        // Ids run across both robots, so this alarm gets id 4.
        assertEquals("06:45", hhmm(alarm(YUE, 4)));
    }

    @Test
    public void choosesTheRing() {
        AlarmClockMgActivity mg = alarms("小乐");
        AlarmClockEditerActivity ed = openRow(mg, 1);
        click(ed, R.id.rl_alarm_clock_bell);
        Intent pick = nextStarted(ed);
        assertEquals(LE, pick.getStringExtra("udid"));
        AlarmClockEditerMusicActivity music = launch(AlarmClockEditerMusicActivity.class, pick);
        final ListView rings = (ListView) music.findViewById(R.id.lv_ring);
        waitFor("the rings", () -> rings.getChildCount() == 4);
        assertEquals(2, rings.getCheckedItemPosition());
        rings.performItemClick(rings.getChildAt(3), 3, 3);
        assertEquals(1001, shadowOf(music).getResultCode());
        returnResult(ed, pick, music);
        assertEquals("起床歌", text(ed, R.id.tv_alarm_clock_edite_bell_name));
        finish(mg, ed, R.id.text_right, 1001);
        // Picking position 3 makes the editor save ring id 4 with that ring's name.
        assertEquals(4, alarm(LE, 2).get("ringAudioId").getAsInt());
        assertEquals("起床歌", alarm(LE, 2).get("ringAudioName").getAsString());
    }

    @Test
    public void listLabelsDaysAndMorningOrAfternoon() {
        addOnServer("00:15", "0,1,2,3,4,5,6", 1, "a");
        addOnServer("12:30", "1,2,3,4,5", 2, "b");
        addOnServer("13:05", "1,3", 1, "c");
        addOnServer("23:59", "1,2,3,4,6", 1, "d");
        AlarmClockMgActivity mg = alarms("小悦");
        assertEquals("上午12:15|每天|a|只响一次", row(mg, 0));
        assertEquals("下午12:30|工作日|b|重复多次", row(mg, 1));
        assertEquals("下午1:05|星期一、星期三|c|只响一次", row(mg, 2));
        assertEquals("下午11:59|星期一、星期二、星期三、星期四、星期六|d|只响一次", row(mg, 3));
        // the editor reads these labels back as hour 0 and hour 12
        AlarmClockEditerActivity ed = openRow(mg, 0);
        assertEquals(0, (int) ((TimePicker) ed.findViewById(R.id.tp_alarm_clock_edit)).getCurrentHour());
        finish(mg, ed, R.id.btn_back, 0);
        ed = openRow(mg, 1);
        assertEquals(12, (int) ((TimePicker) ed.findViewById(R.id.tp_alarm_clock_edit)).getCurrentHour());
        finish(mg, ed, R.id.text_right, 1001);
        assertEquals("12:30", hhmm(alarm(YUE, 4)));
    }

    @Test
    public void showsTheTimeUntilItRingsToday() {
        // The list reads the local clock: a time zone in which it is now 10:00:00 makes the texts fixed.
        TimeZone zone = TimeZone.getDefault();
        // The offset is 10 h minus the time of day in UTC, so local time comes out at 10:00 at
        // this moment: at 15:20 UTC the offset is -5 h 20 min. The value always fits an int, since
        // it is less than a day in size.
        TimeZone.setDefault(new SimpleTimeZone((int) (10 * 3600000L - System.currentTimeMillis() % 86400000L), "GMT"));
        try {
            for (String time : new String[]{"12:30", "10:45", "13:00", "09:00"}) {
                // An empty day list with repeat 1, so each alarm rings once, today.
                addOnServer(time, "", 1, "x");
            }
            AlarmClockMgActivity mg = alarms("小悦");
            // Going from 10:00, 12:30 is 2 h 30 min away, 10:45 is 45 min and 13:00 is 3 h; 09:00
            // has passed, so its text is empty.
            String[] expected = {"2小时30分钟后响铃", "45分钟后响铃", "3小时后响铃", ""};
            for (int i = 0; i < expected.length; i++) {
                assertEquals(expected[i], text(list(mg).getChildAt(i), R.id.tv_alarm_time_do));
            }
        } finally {
            // Restores the zone so that later tests read the real clock.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void savesTheTimeInTwentyFourHours() {
        final AlarmClockMgActivity mg = alarms("小乐");
        int[][] times = {{7, 5}, {19, 5}, {0, 20}, {12, 40}};
        String[] sent = {"07:05", "19:05", "00:20", "12:40"};
        for (int i = 0; i < times.length; i++) {
            AlarmClockEditerActivity ed = openAdd(mg);
            setTime(ed, times[i][0], times[i][1]);
            finish(mg, ed, R.id.text_right, 1003);
            // Alarms 1 and 2 remain, so the i-th add gets id i+3, and the list then has i+3 rows.
            final int n = i + 3;
            waitFor("list reloaded", () -> rows(mg) == n);
            assertEquals(sent[i], hhmm(alarm(LE, n)));
        }
    }
}
