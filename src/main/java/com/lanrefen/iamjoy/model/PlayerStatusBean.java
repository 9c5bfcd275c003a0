package com.lanrefen.iamjoy.model;

/**
 * Holder of the player-screen status that MusicActivity sends through the push channel.
 */
public class PlayerStatusBean {

    private PlayerStatus uploadPlayerStatus;

    public PlayerStatus getUploadPlayerStatus() {
        return uploadPlayerStatus;
    }

    public void setUploadPlayerStatus(PlayerStatus uploadPlayerStatus) {
        this.uploadPlayerStatus = uploadPlayerStatus;
    }

    /**
     * Sent as {"ka" (account id),"status" (1 opened, 2 closed),"udid"}.
     */
    public static class PlayerStatus {
        private int ka;
        private int status;
        private String udid;

        public void setKa(int ka) {
            this.ka = ka;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setUdid(String udid) {
            this.udid = udid;
        }
    }
}
