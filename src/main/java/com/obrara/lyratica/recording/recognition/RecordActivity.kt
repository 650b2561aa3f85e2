/*
 * One button drives a two-state recorder. With no recorder a tap starts recording, asking for the
 * microphone permission first when it is missing; with one, the tap stops it, releases it and
 * starts MusicAPIService on the file. The recorder field is the state: it is set only after start
 * succeeds and cleared in stopAndSend, so after a failed start the next tap tries to record again.
 * Each recording gets a new name in the app's tmp directory.
 */
package com.obrara.lyratica.recording.recognition

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.widget.TextView

import com.obrara.lyratica.R
import com.obrara.lyratica.base.Path
import com.obrara.lyratica.base.SnowBaseActivity
import com.obrara.lyratica.firebase.FireDB
import com.obrara.lyratica.firebase.Keys
import com.obrara.lyratica.music.MusicAPIService
import com.obrara.lyratica.views.GameImageButton

import java.io.File

/**
 * Records from the microphone on the first tap; the second tap stops and sends the file for
 * recognition (MusicAPIService action AFP), whose result ends in the completion notification.
 */
class RecordActivity : SnowBaseActivity() {

    private var recorder: MediaRecorder? = null
    private var file = ""
    lateinit var tvStatus: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_record)
        tvStatus = findViewById(R.id.tvRecordStatus)
        findViewById<GameImageButton>(R.id.ibRecord).setOnClickListener {
            if (recorder != null) stopAndSend()
            else if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) record()
            else ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_RECORD)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other request codes are left to the superclass.
        if (requestCode != REQUEST_RECORD) return
        // An empty result array, as when the request is interrupted, counts as a denial.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) record()
        else tvStatus.setText(R.string.record_denied)
    }

    private fun record() {
        // The current time in ms is part of the name, so each recording writes a new file.
        file = Path.get_tmpDirPath(this) + "/record_" + System.currentTimeMillis() + ".m4a"
        val r = MediaRecorder()
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setOutputFile(file)
            r.prepare()
            r.start()
            // Stored only once start succeeded, so a failed setup never reaches stopAndSend.
            recorder = r
            tvStatus.setText(R.string.record_recording)
        } catch (e: Exception) {
            // The field never held this recorder, so it must be released here.
            r.release()
            tvStatus.setText(R.string.record_failed)
        }
    }

    private fun stopAndSend() {
        // stop() throws when nothing was recorded yet; the file is then unusable.
        val ok = try { recorder!!.stop(); true } catch (e: RuntimeException) { false }
        // Released and cleared even when stop threw, so the next tap records anew.
        recorder!!.release()
        recorder = null
        if (!ok) {
            tvStatus.setText(R.string.record_failed)
            return
        }
        // The service gets the action, the file path and the bare file name as extras.
        val intent = Intent(this, MusicAPIService::class.java)
        intent.putExtra("action", "AFP")
        intent.putExtra("source", file)
        intent.putExtra("title", File(file).name)
        startService(intent)
        // Counted only once the file has been handed over.
        FireDB(this).plusOne(Keys.AFP_USED)
        tvStatus.setText(R.string.record_sent)
    }

    override fun onDestroy() {
        // Frees a recorder still running when the screen goes away.
        recorder?.release()
        super.onDestroy()
    }

    companion object {
        /**
         * Matched in onRequestPermissionsResult.
         */
        const val REQUEST_RECORD = 7001
    }
}
