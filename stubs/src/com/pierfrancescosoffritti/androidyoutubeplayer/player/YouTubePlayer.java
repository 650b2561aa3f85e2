// Stand-in for the android-youtube-player library's YouTubePlayer: no video, only the player state.
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import android.os.Handler;
import android.os.Looper;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerListener;
import java.util.ArrayList;
import java.util.List;

public class YouTubePlayer {
    private final List<YouTubePlayerListener> listeners = new ArrayList<YouTubePlayerListener>();
    private String videoId;
    private boolean playing, released;
    private int volume = 100;
    private float currentSecond;

    YouTubePlayer() {}

    /** The listener gets onReady() posted to the main looper (unless removed by release first). */
    public boolean addListener(final YouTubePlayerListener listener) {
        if (released || listeners.contains(listener)) return false;
        listeners.add(listener);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() { if (!released && listeners.contains(listener)) listener.onReady(); }
        });
        return true;
    }

    /** Sets the video and position without playing. */
    public void cueVideo(String videoId, float startSeconds) { this.videoId = videoId; currentSecond = startSeconds; playing = false; }

    /** Sets the video and position and plays. */
    public void loadVideo(String videoId, float startSeconds) { this.videoId = videoId; currentSecond = startSeconds; playing = true; }

    public void play() { playing = true; }

    public void pause() { playing = false; }

    public void seekTo(float seconds) { currentSecond = seconds; }

    public void setVolume(int volumePercent) { volume = volumePercent; }

    void release() { released = true; playing = false; listeners.clear(); }

    public String getVideoId() { return videoId; }

    public boolean isPlaying() { return playing; }

    public int getVolume() { return volume; }

    /** The last position cued, loaded or sought to (time does not advance). */
    public float getCurrentSecond() { return currentSecond; }

    public boolean isReleased() { return released; }
}
