package com.lanrefen.iamjoy.model;

import java.util.List;

/**
 * Reply of getAudio (and of the favourite list and search): {"err":0,"counter":total,"list":[AudioContent]}.
 */
public class AudioBean {

    private int err;
    private int counter;
    private List<AudioContent> list;

    public int getErr() {
        return err;
    }

    public int getCounter() {
        return counter;
    }

    public List<AudioContent> getList() {
        return list;
    }
}
