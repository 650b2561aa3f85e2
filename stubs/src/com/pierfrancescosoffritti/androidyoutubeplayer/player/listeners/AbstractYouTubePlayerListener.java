// Stand-in for the android-youtube-player library's AbstractYouTubePlayerListener: empty callbacks.
package com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners;

public abstract class AbstractYouTubePlayerListener implements YouTubePlayerListener {
    @Override public void onReady() {}
}
