/*
 * Wraps a single static MediaPlayer that each constructor replaces and the thread starts.
 */
package com.obrara.lyratica.music;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

public class MusicPlayer extends Thread {

    public static MediaPlayer mp;
    private Context ctx;

    public MusicPlayer(Context context, int resource_id) {
        mp = MediaPlayer.create(context, resource_id);
    }
    public MusicPlayer(Context context, String filename) {
        mp = MediaPlayer.create(context, Uri.parse(filename));
        ctx = context;
    }

    public void run() {
        Log.i("MusicPlayer", "Running MusicPlayer Thread");
        try{
            // MediaPlayer.create returns null on failure; the resulting exception is caught and
            // printed.
            mp.start();
        }catch (Exception e){
            e.printStackTrace();
        }



    }

    /**
     * Nulls the field after release, so a second close does nothing.
     */
    public void close() {
        if(mp!=null){
            mp.stop();
            mp.release();
            mp = null;
        }

    }
}
