/** Stand-in for the robot vendor's library: what the phone player service reports, on the main thread. */
package com.unisound.unikar.karlibrary.interf;

public interface MusicPlayListener {

    void onProgress(int percent, int currentPosition);

    void onMusicPlayPosition(int position);

    void onMusicAction(boolean isPlay);

    void onMusicCancel();

    void onError(String info);
}
