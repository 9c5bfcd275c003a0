/*
 * Record of the last chosen program, turned to JSON for shared preferences. BaseActivity.play
 * fills only fID and album, so subfolder stays null on that path.
 */
package com.lanrefen.iamjoy.model;

/**
 * The chosen program, stored as JSON under "select_program": {"album","subfolder","fID"}.
 */
public class SelectStoryData {

    private String album;
    private String subfolder;
    /**
     * A long, matching AudioContent's fid, so any file id from the server fits.
     */
    private long fID;

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    /**
     * subfolder has a setter but no getter, so it only appears in the stored JSON.
     */
    public void setSubfolder(String subfolder) {
        this.subfolder = subfolder;
    }

    public long getfID() {
        return fID;
    }

    public void setfID(long fID) {
        this.fID = fID;
    }
}
