// Stand-in for the android-youtube-player library's YouTubePlayerView: an empty FrameLayout that
// hands out a state-only YouTubePlayer.
package com.pierfrancescosoffritti.androidyoutubeplayer.player;

import android.arch.lifecycle.LifecycleObserver;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerInitListener;

public class YouTubePlayerView extends FrameLayout implements LifecycleObserver {
    private final PlayerUIController uiController = new PlayerUIController();
    private YouTubePlayer player;

    public YouTubePlayerView(Context context) { super(context); }

    public YouTubePlayerView(Context context, AttributeSet attrs) { super(context, attrs); }

    /** Posts onInitSuccess(player) to the main looper; the player exists from this call on. */
    public void initialize(final YouTubePlayerInitListener initListener, boolean handleNetworkEvents) {
        if (player == null) player = new YouTubePlayer();
        final YouTubePlayer p = player;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() { if (!p.isReleased()) initListener.onInitSuccess(p); }
        });
    }

    public PlayerUIController getPlayerUIController() { return uiController; }

    /** Stops the player and drops its listeners. */
    public void release() { if (player != null) player.release(); }

    /** The player made by initialize, or null before it. */
    public YouTubePlayer getYouTubePlayer() { return player; }

    public static class PlayerUIController {
        private boolean uiShown = true;

        public void showUI(boolean show) { uiShown = show; }

        public boolean isUIShown() { return uiShown; }
    }
}
