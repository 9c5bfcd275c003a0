/*
 * Serializable bean that carries one alarm's settings through plain getter and setter pairs, so
 * the whole object can go into an Intent extra and be rebuilt on the receiving screen. Every field
 * stays null, zero or false until its setter runs. Nothing here checks values or keeps fields in
 * step, so time, amOrPm and days must be filled consistently by the caller.
 */
package com.lanrefen.iamjoy.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One alarm as the alarm screens show and edit it; passed between them as the "datas" extra.
 * time is "h:mm" on a 12-hour clock, amOrPm "上午"/"下午", days the weekday names.
 */
public class AlarmEditMgItem implements Serializable {

    /**
     * The alarm id is kept as a String, not a number, and stays null for an alarm that has not
     * been given one.
     */
    private String alarmId;
    private String time;
    private String amOrPm;
    /**
     * Declared as ArrayList rather than List so the field type is itself Serializable. setDays
     * keeps the given list reference, so later changes made to that list by the caller show up
     * here.
     */
    private ArrayList<String> days;
    private String mark;
    private String musicName;
    private int musicId;
    private boolean open;
    /**
     * A screen-state flag that lives in the model, so it is serialized along with the alarm data
     * like every other non-transient field.
     */
    private boolean showDeleteView;
    private String repeatTheNumber;
    private String timeDo;

    public String getAlarmId() {
        return alarmId;
    }

    public void setAlarmId(String alarmId) {
        this.alarmId = alarmId;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getAmOrPm() {
        return amOrPm;
    }

    public void setAmOrPm(String amOrPm) {
        this.amOrPm = amOrPm;
    }

    public ArrayList<String> getDays() {
        return days;
    }

    public void setDays(ArrayList<String> days) {
        this.days = days;
    }

    public String getMark() {
        return mark;
    }

    public void setMark(String mark) {
        this.mark = mark;
    }

    public String getMusicName() {
        return musicName;
    }

    public void setMusicName(String musicName) {
        this.musicName = musicName;
    }

    public int getMusicId() {
        return musicId;
    }

    public void setMusicId(int musicId) {
        this.musicId = musicId;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public boolean isShowDeleteView() {
        return showDeleteView;
    }

    public void setShowDeleteView(boolean showDeleteView) {
        this.showDeleteView = showDeleteView;
    }

    public String getRepeatTheNumber() {
        return repeatTheNumber;
    }

    public void setRepeatTheNumber(String repeatTheNumber) {
        this.repeatTheNumber = repeatTheNumber;
    }

    public String getTimeDo() {
        return timeDo;
    }

    public void setTimeDo(String timeDo) {
        this.timeDo = timeDo;
    }
}
