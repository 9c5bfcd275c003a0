/*
 * A device's playing list plus a finished flag, both settable, so the list can be parsed from a
 * reply or built and swapped locally. Entries are PlayingItemVO objects that compare by id alone.
 * A new PlayingItemVO with only setId called can therefore be passed to indexOf on playingList to
 * find where that file sits, whatever its other fields hold.
 */
package com.lanrefen.iamjoy.model;

import java.util.List;

/**
 * A device's playing list: {"playingList":[PlayingItemVO],"finished":bool}.
 */
public class PlayerList {

    private List<PlayingItemVO> playingList;
    private boolean finished;

    public List<PlayingItemVO> getPlayingList() {
        return playingList;
    }

    public void setPlayingList(List<PlayingItemVO> playingList) {
        this.playingList = playingList;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * One item: {"id","name","artist","fa","index"}. Equal by id, so a probe holding only the id
     * finds the item with indexOf.
     */
    public static class PlayingItemVO {
        private long id;
        private String name;
        private String artist;
        private boolean fa;
        /**
         * index has no setter, so it only ever holds the parsed value, or 0 when the item is built
         * locally.
         */
        private int index;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getArtist() {
            return artist;
        }

        public void setArtist(String artist) {
            this.artist = artist;
        }

        public boolean isFa() {
            return fa;
        }

        public void setFa(boolean fa) {
            this.fa = fa;
        }

        public int getIndex() {
            return index;
        }

        @Override
        public boolean equals(Object o) {
            // Only id is compared; name, artist, fa and index are ignored, so two entries with the
            // same id count as one in indexOf, contains or a hash set.
            return o instanceof PlayingItemVO && ((PlayingItemVO) o).id == id;
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit id into 32 bits the way Long.hashCode does, so equal ids always
            // give equal hashes, which keeps it consistent with equals. For example, id 5 gives 5,
            // and id 2^32 gives 1 because the high word 1 is XORed into the low word 0.
            return (int) (id ^ (id >>> 32));
        }
    }
}
