/*
 * Deep link entry point that reads the incoming URI, turns it into a task for MainActivity, and
 * finishes itself. Upload or download links also start the conversion service through uploadSong
 * before MainActivity opens. MainActivity always starts, without extras when there is no data or
 * no known path.
 */
package com.obrara.lyratica.base

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log

import com.obrara.lyratica.R
import com.obrara.lyratica.main.GlobalEvents
import com.obrara.lyratica.main.MainActivity
import com.obrara.lyratica.music.MusicAPIService

import org.greenrobot.eventbus.EventBus

class HandleIntentActivity : AppCompatActivity() {
    companion object {
        const val TASK_JOIN = 123
        const val TASK_DOWNLOAD = 223
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_handle_intent)
        val intentMain = Intent(baseContext, MainActivity::class.java)
        val bundle = Bundle()
        if (intent.data != null) {
            Log.d("deepLink-found", intent.data.toString())
            val deepLink = intent.data.toString()
            // Checked before "/join", so a link containing both counts as a download.
            if (deepLink.contains("/upload") || deepLink.contains("/download")) {
                // Keeps the text after the last slash: ".../download/abc123" becomes "/abc123"
                // after replaceBeforeLast, then "abc123"; a trailing slash yields an empty id.
                val youtubeID = deepLink.replaceBeforeLast("/", "").replace("/", "")
                uploadSong(youtubeID)
                Log.d("deepLink-download", youtubeID)
                bundle.putString("msg", getString(R.string.fetching_music_data))
                // The download task carries an empty id; the video id goes only to uploadSong.
                bundle.putInt("task", TASK_DOWNLOAD)
                bundle.putString("id", "")
                intentMain.putExtras(bundle)
            } else if (deepLink.contains("/join")) {
                val id = deepLink.replaceBeforeLast("/", "").replace("/", "")
                Log.d("deepLink-join", id)
                bundle.putString("msg", "")
                bundle.putInt("task", TASK_JOIN)
                bundle.putString("id", id)
                intentMain.putExtras(bundle)
            }
        }
        // CLEAR_TASK with NEW_TASK clears the existing task first, so MainActivity starts as its
        // root.
        intentMain.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intentMain)
        Log.d("deepLink", "KILLED")
        finish()
    }

    fun uploadSong(youtubeId: String) {
        val url = String.format("https://www.youtube.com/watch?v=%s", youtubeId)
        val i = Intent(baseContext!!, MusicAPIService::class.java)
        i.putExtra("action", "youtubeConvert")
        i.putExtra("source", url)
        i.putExtra("title", "")
        // The message event is posted before the service starts; the service gets the watch URL as
        // "source" and an empty title.
        val event = GlobalEvents.CharMsgBoxEvent()
        event.msg = this.getString(R.string.uploading)
        EventBus.getDefault().post(event)
        baseContext!!.startService(i)
    }
}
