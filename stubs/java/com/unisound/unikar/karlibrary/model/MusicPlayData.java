package com.unisound.unikar.karlibrary.model;

/** Stand-in for the robot vendor's library: one item of the phone player's list. */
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

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }
}
