/**
 * Stand-in for the robot vendor's library: the phone-side player. Streams server/audio/<id> with a
 * MediaPlayer through a list of items and reports to its listener on the main thread. Its public
 * methods are called on the main thread; a play or pause is reported after the call has returned.
 */
package com.unisound.unikar.karlibrary.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.unisound.unikar.karlibrary.interf.MusicPlayListener;
import com.unisound.unikar.karlibrary.model.MusicPlayData;
import com.unisound.unikar.karlibrary.okhttp.OkHttpUtils;

import java.util.ArrayList;
import java.util.List;

public class MusicPlayService extends Service {

    private final MusicBinder binder = new MusicBinder();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private List<MusicPlayData> musicPlayDatas = new ArrayList<MusicPlayData>();
    private MusicPlayListener listener;
    private MediaPlayer player;
    private boolean prepared;
    private boolean playOneFlag;
    private int index;

    /** Reports the progress every second while playing. */
    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (player != null && prepared && player.isPlaying()) {
                int duration = player.getDuration();
                int position = player.getCurrentPosition();
                listener.onProgress(duration > 0 ? position * 100 / duration : 0, position);
                handler.postDelayed(this, 1000);
            }
        }
    };

    public class MusicBinder extends Binder {
        public MusicPlayService getService() {
            return MusicPlayService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    public void setOnMusicPlayListener(MusicPlayListener listener) {
        this.listener = listener;
    }

    public void setPlay_one_flag(boolean playOneFlag) {
        this.playOneFlag = playOneFlag;
    }

    public void setMusicPlayDatas(List<MusicPlayData> musicPlayDatas) {
        this.musicPlayDatas = musicPlayDatas;
    }

    public void playMusicId(String id, int index) {
        this.index = index;
        release();
        player = new MediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                start();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (playOneFlag || musicPlayDatas.isEmpty()) {
                    listener.onMusicAction(false);
                } else {
                    playNext();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                release();
                listener.onError("播放出错(" + what + "," + extra + ")");
                return true;
            }
        });
        listener.onMusicPlayPosition(index);
        try {
            player.setDataSource(OkHttpUtils.serverUrl(this) + "audio/" + id);
            player.prepareAsync();
        } catch (Exception e) {
            release();
            listener.onError("播放出错: " + e.getMessage());
        }
    }

    public void play() {
        if (player != null && prepared) {
            if (!player.isPlaying()) {
                start();
            }
        } else if (player == null && index >= 0 && index < musicPlayDatas.size()) {
            playMusicId(musicPlayDatas.get(index).getId() + "", index);
        }
    }

    public void pause() {
        if (player != null && prepared && player.isPlaying()) {
            player.pause();
            reportAction(false);
        }
    }

    public void playNext() {
        if (!musicPlayDatas.isEmpty()) {
            int next = (index + 1) % musicPlayDatas.size();
            playMusicId(musicPlayDatas.get(next).getId() + "", next);
        }
    }

    public void playPrevious() {
        if (!musicPlayDatas.isEmpty()) {
            int size = musicPlayDatas.size();
            int previous = ((index - 1) % size + size) % size;
            playMusicId(musicPlayDatas.get(previous).getId() + "", previous);
        }
    }

    public void stop() {
        release();
        listener.onMusicCancel();
        stopSelf();
    }

    private void start() {
        player.start();
        reportAction(true);
        handler.removeCallbacks(progressTask);
        handler.post(progressTask);
    }

    private void reportAction(final boolean playing) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onMusicAction(playing);
            }
        });
    }

    private void release() {
        handler.removeCallbacks(progressTask);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }
}
