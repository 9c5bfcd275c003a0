/** Stand-in for the robot vendor's library: one item of the phone player's list. */
package com.unisound.unikar.karlibrary.model;

public class MusicPlayData {

    private long id;
    private String title;
    private String artist;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }
}
