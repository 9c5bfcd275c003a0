/*
 * One page of interaction records. lastPage tells the caller whether to ask for more, and list may
 * overlap earlier pages, which UdidMoment's equals lets callers drop.
 */
package com.lanrefen.iamjoy.model;

import java.util.List;

/**
 * Reply of getInteract: {"err":0,"startTime":"yyyy-MM-dd HH:mm:ss","lastPage":bool,"list":[UdidMoment]}.
 */
public class UdidMomentBean {

    private int err;
    /**
     * Kept as the raw "yyyy-MM-dd HH:mm:ss" text; nothing here parses it into a date.
     */
    private String startTime;
    private List<UdidMoment> list;
    private boolean lastPage;

    public int getErr() {
        return err;
    }

    public String getStartTime() {
        return startTime;
    }

    public List<UdidMoment> getList() {
        return list;
    }

    public boolean isLastPage() {
        return lastPage;
    }
}
