package com.lanrefen.iamjoy.model;

import java.io.Serializable;

/**
 * One audio item: {"fid","n" (name),"artist"}. Passed to MusicActivity as the "AudioContent" extra.
 */
public class AudioContent implements Serializable {

    private long fid;
    private String n;
    private String artist;

    public long getFid() {
        return fid;
    }

    public String getN() {
        return n;
    }

    public String getArtist() {
        return artist;
    }
}
