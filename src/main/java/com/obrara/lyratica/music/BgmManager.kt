package com.obrara.lyratica.music

import android.content.Context

class BgmManager {
    companion object {
        fun start(context: Context, bgmId: Int) {
            // The two-argument form always forces a restart, even when a track is already playing.
            start(context, bgmId, true)
        }
        fun start(context: Context, bgmId: Int, force: Boolean) {
            BgmService.startActionPlay(context, bgmId, force)
        }
        fun pause(context: Context) {
            BgmService.startActionPause(context)
        }

        fun seekTo(context: Context, position: Int) {
            BgmService.startActionSeek(context, position)
        }

        // Callers pass a percentage, 0-100; the player lives in BgmService. A play still queued
        // there (start is asynchronous) takes the volume too.
        fun setVolume(v: Float) {
            BgmService.volume = v / 100f
            BgmService.bgmPlayer?.setVolume(v / 100f, v / 100f)
        }
    }

}
