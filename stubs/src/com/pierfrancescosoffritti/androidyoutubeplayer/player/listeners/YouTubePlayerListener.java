// Stand-in for the android-youtube-player library's YouTubePlayerListener (only the callback the app uses).
package com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners;

public interface YouTubePlayerListener {
    void onReady();
}
