/*
 * Parsed push message describing the item a device is playing now. All fields are read-only.
 * fileID identifies the file and index gives its place in the list.
 */
package com.lanrefen.iamjoy.model;

/**
 * Push message 1003, the device's current item: {"id":1003,"name","index","fa","artist","fileID"}.
 */
public class PlayerItem {

    private String name;
    private int index;
    private boolean fa;
    private String artist;
    /**
     * A long, like AudioContent's fid, so file ids beyond the int range still fit.
     */
    private long fileID;

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }

    public boolean isFa() {
        return fa;
    }

    public String getArtist() {
        return artist;
    }

    public long getFileID() {
        return fileID;
    }
}
