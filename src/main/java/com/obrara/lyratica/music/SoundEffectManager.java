/*
 * Keeps one looping background-music player and plays short one-shot click sounds, all through
 * static state. The bgmReleased flag guards each background-music call: while it is true, the
 * control methods return without touching the player. setPlayBgm creates or replaces the player
 * and clears the flag, and bgmRelease frees it and sets the flag. Each sound effect gets a fresh
 * player that releases itself when it finishes.
 */
package com.obrara.lyratica.music;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.obrara.lyratica.R;

import java.util.Random;

public class SoundEffectManager {
    public static boolean bgmReleased = true;
    public static boolean sfxReleased = true;
    
    private static MediaPlayer bgmPlayer;
    private static MediaPlayer sfxPlayer;

    // BGM //
    public static void setPlayBgm(Context context, int resId){
        synchronized (SoundEffectManager.class) {
            if (bgmReleased) {
                Log.d("SEM", "setPlayBgm : Released, recreate.");
                bgmPlayer = MediaPlayer.create(context, resId);
            } else {
                Log.d("SEM", "setPlayBgm : existing, reload.");
                // The running player is released before it is replaced, so two background tracks
                // never play at once.
                bgmPlayer.release();
                bgmPlayer = MediaPlayer.create(context, resId);
            }
            bgmPlayer.setLooping(true);
            bgmPlayer.start();
            // Cleared only after the player exists and has started, so the guarded methods never
            // see a released player.
            bgmReleased = false;
        }
    }
    public static boolean bgmIsPlaying(){
        if (bgmReleased) Log.d("SEM", "bgmIsPlaying : Released");
        else Log.d("SEM", "bgmIsPlaying : "+bgmPlayer.isPlaying());
        // Short-circuit: when released, the player is never queried.
        return !bgmReleased && bgmPlayer.isPlaying();
    }
    public static void bgmSetVolume(float vol) {
        if (bgmReleased) return;
        bgmPlayer.setVolume(vol,vol);
    }
    public static void seekTo(int pos) {
        if (bgmReleased)
            return;
        bgmPlayer.seekTo(pos);
    }
    public static void bgmStart() {
        if (bgmReleased)
            return;
        bgmPlayer.start();
    }
    public static void bgmStop() {
        if (bgmReleased) return;
        bgmPlayer.stop();
    }
    public static void bgmPause(){
        if (bgmReleased)
            return;
        bgmPlayer.pause();
    }
    public static void bgmRelease() {
        // After this call every background-music method except setPlayBgm does nothing until
        // setPlayBgm runs again.
        if (!bgmReleased && bgmPlayer != null) {
            bgmPlayer.release();
        }
        bgmReleased = true;
    }

    public static MediaPlayer getSFXPlayer(Context context, int resId){
        synchronized (SoundEffectManager.class) {
            sfxPlayer = MediaPlayer.create(context, resId);
            // The player frees itself on completion, so callers must not use the returned player
            // after the sound ends; sfxPlayer keeps only the most recent one.
            sfxPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();
                }
            });
        }
        return sfxPlayer;
    }
    
    public static void playClickSFX(Context context) {
        Random r = new Random();
        // nextInt(3) yields 0, 1 or 2, one index for each of the three tap sounds.
        int rn = r.nextInt(3);
        int[] sfx = new int[]{R.raw.tap0, R.raw.tap1, R.raw.tap2};
        getSFXPlayer(context, sfx[rn]).start();
    }
}
