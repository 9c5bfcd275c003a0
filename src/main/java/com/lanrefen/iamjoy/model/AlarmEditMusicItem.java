package com.lanrefen.iamjoy.model;

import java.io.Serializable;

/**
 * The ring chosen in the ring picker, returned as the "data" extra.
 */
public class AlarmEditMusicItem implements Serializable {

    private String name;
    private int musicId;

    public AlarmEditMusicItem(String name, int musicId) {
        this.name = name;
        this.musicId = musicId;
    }

    public String getName() {
        return name;
    }

    public int getMusicId() {
        return musicId;
    }
}
