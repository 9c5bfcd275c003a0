/*
 * Plain data holder for a play-history row. KARDBHelper maps each field to a column, stores
 * isCollection as 0 or 1, orders by modifyTime and stores a null user as "".
 */
package com.lanrefen.iamjoy.dao;

/**
 * One row of the play history: an audio item (fid, name n, artist) played by an account (user).
 */
public class HistoryStory {

    private long fid;
    private String artist;
    private String n;
    private boolean isCollection;
    /**
     * Sort key of the history: queryAllHistoryStory returns rows with the largest value first.
     */
    private long modifyTime;
    /**
     * Together with fid, forms the unique key of a stored row.
     */
    private String user;

    public long getFid() {
        return fid;
    }

    public void setFid(long fid) {
        this.fid = fid;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getN() {
        return n;
    }

    public void setN(String n) {
        this.n = n;
    }

    public boolean getIsCollection() {
        return isCollection;
    }

    public void setIsCollection(boolean isCollection) {
        this.isCollection = isCollection;
    }

    public long getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }
}
