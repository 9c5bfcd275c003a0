/** Stand-in for the robot vendor's library: the reply of searchAlarmMusicList (the alarm rings). */
package com.unisound.unikar.karlibrary.model;

import java.util.List;

public class AlarmMusicInfosBean {

    private int errorCode;
    private ResultBean result;

    public int getErrorCode() {
        return errorCode;
    }

    public ResultBean getResult() {
        return result;
    }

    public static class ResultBean {

        private List<RingListBean> ringList;

        public List<RingListBean> getRingList() {
            return ringList;
        }

        public static class RingListBean {

            private int id;
            private String name;

            public int getId() {
                return id;
            }

            public String getName() {
                return name;
            }
        }
    }
}
