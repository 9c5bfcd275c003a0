/** Stand-in for the robot vendor's library: the reply of searchAlarmByUdid, and one alarm. */
package com.unisound.unikar.karlibrary.model;

import java.util.List;

public class AlarmInfoBean {

    private int errorCode;
    private String message;
    private ResultBean result;

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public ResultBean getResult() {
        return result;
    }

    public static class ResultBean {

        private List<AlarmClockListBean> alarmClockList;

        public List<AlarmClockListBean> getAlarmClockList() {
            return alarmClockList;
        }

        public static class AlarmClockListBean {

            private String ringAudioName;
            private int isOpen;
            private int repeatTimes;
            private List<Integer> weekList;
            private String expireTime;
            private int ringAudioId;
            private String label;
            private int alarmClockId;

            public AlarmClockListBean() {
            }

            public String getRingAudioName() {
                return ringAudioName;
            }

            public void setRingAudioName(String ringAudioName) {
                this.ringAudioName = ringAudioName;
            }

            public int getIsOpen() {
                return isOpen;
            }

            public void setIsOpen(int isOpen) {
                this.isOpen = isOpen;
            }

            public int getRepeatTimes() {
                return repeatTimes;
            }

            public void setRepeatTimes(int repeatTimes) {
                this.repeatTimes = repeatTimes;
            }

            public List<Integer> getWeekList() {
                return weekList;
            }

            public void setWeekList(List<Integer> weekList) {
                this.weekList = weekList;
            }

            public String getExpireTime() {
                return expireTime;
            }

            public void setExpireTime(String expireTime) {
                this.expireTime = expireTime;
            }

            public int getRingAudioId() {
                return ringAudioId;
            }

            public void setRingAudioId(int ringAudioId) {
                this.ringAudioId = ringAudioId;
            }

            public String getLabel() {
                return label;
            }

            public void setLabel(String label) {
                this.label = label;
            }

            public int getAlarmClockId() {
                return alarmClockId;
            }

            public void setAlarmClockId(int alarmClockId) {
                this.alarmClockId = alarmClockId;
            }
        }
    }
}
