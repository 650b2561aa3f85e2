/*
 * Background music is played through intents: the companion helpers build one intent per action
 * and start the service, which handles them one at a time off the main thread. The single
 * MediaPlayer and the volume live in the companion, so they outlast each service instance and
 * BgmManager can reach them directly. A play request may replace the player, while pause and seek
 * act on the current one if it exists.
 */
package com.obrara.lyratica.music

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import com.obrara.lyratica.R

private const val ACTION_PLAY = "com.obrara.lyratica.music.action.ACTION_PLAY"
private const val ACTION_PAUSE = "com.obrara.lyratica.music.action.ACTION_PAUSE"
private const val ACTION_SEEK = "com.obrara.lyratica.music.action.SEEK"

private const val BGM_ID = "com.obrara.lyratica.music.extra.BGM_ID"
private const val POSITION = "com.obrara.lyratica.music.extra.POSITION"
private const val FORCE_CHANGE = "com.obrara.lyratica.music.extra.FORCE_CHANGE"

class BgmService : IntentService("BgmService") {

    companion object {
        /**
         * Null until the first play; an accepted play releases the old player before storing the
         * new one here.
         */
        var bgmPlayer: MediaPlayer? = null
        /** Set through BgmManager.setVolume; each new player starts at it. */
        var volume = 0.7f
        @JvmStatic
        fun startActionPause(context: Context) {
            val intent = Intent(context, BgmService::class.java).apply {
                action = ACTION_PAUSE
            }
            context.startService(intent)
        }
        @JvmStatic
        fun startActionPlay(context: Context, bgmId: Int, force: Boolean) {
            val intent = Intent(context, BgmService::class.java).apply {
                action = ACTION_PLAY
                putExtra(BGM_ID, bgmId)
                putExtra(FORCE_CHANGE, force)
            }
            context.startService(intent)
        }
        @JvmStatic
        fun startActionSeek(context: Context, position: Int) {
            val intent = Intent(context, BgmService::class.java).apply {
                action = ACTION_SEEK
                putExtra(POSITION, position)
            }
            context.startService(intent)
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        // Intents with a missing or unknown action are ignored.
        when (intent?.action) {
            ACTION_PLAY, ACTION_SEEK, ACTION_PAUSE -> {
                if (intent.action == ACTION_PAUSE) {
                    pauseBgm()
                }
                else if (intent.action == ACTION_SEEK) {
                    seek(intent.getIntExtra(POSITION, 0))
                }
                else if (intent.action == ACTION_PLAY) {
                    // A play intent without extras falls back to the scifi track and a forced
                    // change.
                    playBgm(intent.getIntExtra(BGM_ID, R.raw.bensound_scifi), intent.getBooleanExtra(FORCE_CHANGE, true))
                }
            }
        }
    }

    private fun playBgm(bgmId:Int, force:Boolean) {
        // Without force, a track already playing keeps going even if bgmId differs. A paused
        // player is replaced rather than resumed, so the music starts again from the beginning.
        if (force || bgmPlayer == null || !bgmPlayer!!.isPlaying) {
            bgmPlayer?.release()
            bgmPlayer = MediaPlayer.create(baseContext, bgmId)
            bgmPlayer!!.start()
            bgmPlayer?.setVolume(volume, volume)
        }

    }

    private fun pauseBgm() {
        bgmPlayer?.pause()
    }

    /**
     * The position is in milliseconds, as MediaPlayer.seekTo takes it, and 0 if the extra was
     * missing.
     */
    private fun seek(position: Int) {
        if (bgmPlayer == null) return
        bgmPlayer!!.seekTo(position)
    }


}
