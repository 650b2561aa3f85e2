/*
 * Lets a player type a numeric room id on an on-screen keypad and looks that room up once under
 * "Rooms" in Firebase Realtime Database. It then shows the room's song title, host, duration and
 * difficulty stars. The room's musicId is matched against the local song database. If no local
 * file exists, the join button is hidden and a download button starts MusicAPIService instead. A
 * download result arrives later as an EventBus event, which can reveal the join button. Joining
 * needs a successful search and a locally known song, because gotoParty reads both roomDB and
 * song.
 */
package com.obrara.lyratica.game

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.obrara.lyratica.R
import com.obrara.lyratica.account.User
import com.obrara.lyratica.base.SnowBaseActivity
import com.obrara.lyratica.main.GlobalEvents
import com.obrara.lyratica.music.BgmManager
import com.obrara.lyratica.music.MusicAPIService
import com.obrara.lyratica.music.Song
import com.obrara.lyratica.music.SongDatabase
import com.obrara.lyratica.views.GameImageButton
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import java.io.File

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Serves as the keypad's click listener and is subscribed to EventBus from onCreate until
 * onDestroy.
 */
class JoinPartyActivity : SnowBaseActivity(), View.OnClickListener {

    private var songTitle: String? = null
    private var songId: String? = null
    /**
     * Reference to the room found by the last successful search; gotoParty reads its key as the
     * join id.
     */
    private var roomDB: DatabaseReference? = null
    /**
     * Local song row for the room's musicId, or null when none is stored; onDownloadComplete looks
     * it up again.
     */
    private var song: Song? = null

    /**
     * Digits typed so far: keypad buttons append to it, btnDel empties it, and searches read it.
     */
    private var roomId : String = ""
    /**
     * Builds a fresh User each time the screen resumes, so the header shows current name, level
     * and experience.
     */
    override fun onResume() {
        Log.d("PartyEndActivity", "--onResume()")
        BgmManager.setVolume(60f)
        val userInfo = User(baseContext)
        findViewById<TextView>(R.id.tvUserName).text = userInfo.username
        Log.d("PartyEndActivity", "--onResume() Lv.${userInfo.level}")
        if (findViewById<TextView>(R.id.tvUserLv) != null) findViewById<TextView>(R.id.tvUserLv).text = "${userInfo.level}"
        // Max is set before progress because ProgressBar clamps progress to the current max, which
        // would cut exp above the old max.
        if (findViewById<ProgressBar>(R.id.circular_progress_bar) != null) findViewById<ProgressBar>(R.id.circular_progress_bar).max = userInfo.nextExp
        if (findViewById<ProgressBar>(R.id.circular_progress_bar) != null) findViewById<ProgressBar>(R.id.circular_progress_bar).progress = userInfo.exp
        super.onResume()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must stay paired with the unregister in onDestroy, or the event bus keeps a reference to
        // a destroyed activity.
        EventBus.getDefault().register(this)

        setContentView(R.layout.activity_join_party)
        findViewById<GameImageButton>(R.id.btnSearch).setOnClickListener {
            roomId=findViewById<TextView>(R.id.tvRoomId).text.toString()
            searchRoom(roomId)
        }
        findViewById<ImageButton>(R.id.ibJoinRoom).setOnClickListener {
            gotoParty()
        }
        findViewById<GameImageButton>(R.id.btn0).setOnClickListener(this)
        findViewById<GameImageButton>(R.id.button7).setOnClickListener(this)
        findViewById<GameImageButton>(R.id.button8).setOnClickListener(this)
        findViewById<GameImageButton>(R.id.button9).setOnClickListener(this)
        findViewById<GameImageButton>(R.id.button4).setOnClickListener(this)
        findViewById<GameImageButton>(R.id.button5).setOnClickListener(this)
        findViewById<GameImageButton>(R.id.button6).setOnClickListener(this)
        findViewById<GameImageButton>(R.id.button1).setOnClickListener(this)
        findViewById<GameImageButton>(R.id.button2).setOnClickListener(this)
        findViewById<GameImageButton>(R.id.button3).setOnClickListener(this)
        findViewById<GameImageButton>(R.id.btnDel).setOnClickListener(this)
        // This replaces the lambda set on btnSearch above, so a tap searches the roomId field
        // through onClick, not the text shown in tvRoomId.
        findViewById<GameImageButton>(R.id.btnSearch).setOnClickListener(this)
        findViewById<GameImageButton>(R.id.btnBack).setOnClickListener{
            onBackPressed()
        }

        // A caller can pass the room id as extra "id"; it fills the field and searches at once,
        // and an empty id makes searchRoom return early.
        if (intent!!.extras != null && intent!!.extras!!.containsKey("id")) {
            val id = intent!!.extras!!.getString("id", "")
            roomId = id
            findViewById<TextView>(R.id.tvRoomId).text = id
            searchRoom(id)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Each digit button appends one character, and the display is rewritten after every tap,
     * including search and delete.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.button1 -> {
                roomId += "1"
            }
            R.id.button2 -> {
                roomId += "2"
            }
            R.id.button3 -> {
                roomId += "3"
            }
            R.id.btnSearch -> {
                searchRoom(roomId)
            }
            R.id.btnDel -> {
                // Clears the whole id, not only the last digit.
                if (roomId.isNotEmpty()) roomId = ""
            }
            R.id.button6 -> {
                roomId += "6"
            }
            R.id.button5 -> {
                roomId += "5"
            }
            R.id.button4 -> {
                roomId += "4"
            }
            R.id.button9 -> {
                roomId += "9"
            }
            R.id.button8 -> {
                roomId += "8"
            }
            R.id.button7 -> {
                roomId += "7"
            }
            R.id.btn0 -> {
                roomId += "0"
            }
        }
        findViewById<TextView>(R.id.tvRoomId).text = roomId


    }

    /**
     * The answer arrives later on the listener, which reads the roomId captured here, not the
     * field, whose digits may have changed meanwhile.
     */
    private fun searchRoom(roomId: String) {
        if (roomId.isEmpty()) {
            return
        }

        val db = FirebaseDatabase.getInstance()
        // Attach a listener to read the rooms once
        db.reference.child("Rooms").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(rooms: DataSnapshot) {
                // The not-found message is written into the id display while the roomId field is
                // kept; for example, after "12" is not found, pressing 3 shows "123".
                if (!rooms.hasChild(roomId)) {
                    findViewById<TextView>(R.id.tvRoomId).text = getString(R.string.room_not_found)
                    // The room found before is no longer shown or offered.
                    findViewById<LinearLayout>(R.id.llSongInfo).visibility = View.INVISIBLE
                    findViewById<GameImageButton>(R.id.ibYesDownload).visibility = View.INVISIBLE
                    findViewById<ImageButton>(R.id.ibJoinRoom).visibility = View.INVISIBLE
                    return
                }
                findViewById<LinearLayout>(R.id.llSongInfo).visibility = View.VISIBLE
                findViewById<ImageButton>(R.id.ibJoinRoom).visibility = View.VISIBLE

                roomDB = rooms.child(roomId).ref
                // Kotlin's toString on a null value gives the text "null", so a room without
                // musicId looks up a song with that id.
                song = SongDatabase.getDatabase(baseContext).songDao().getSongById(rooms.child(roomId).child("musicId").value.toString())
                Log.d("JoinParty",song.toString())
                songId = rooms.child(roomId).child("musicId").value.toString()
                songTitle = rooms.child(roomId).child("musicTitle").value.toString()

                findViewById<TextView>(R.id.tvPartySongName).text = songTitle
                findViewById<TextView>(R.id.tvMaster).text = rooms.child(roomId).child("master").value.toString()
                // fileCheck also switches the join and download buttons as a side effect, so no
                // button handling is needed here.
                if (!fileCheck(song)) {
                    findViewById<LinearLayout>(R.id.llStars).removeAllViews()
                    findViewById<TextView>(R.id.tvSongDuration).text = "--:--"
                } else {
                    findViewById<TextView>(R.id.tvSongDuration).text = song!!.durationStr
                    // The difficulty must be stored as integer text, or toInt throws; stars are
                    // drawn only when the file exists, since addDifficultyStars reads the song's
                    // sheet.
                    val diff = rooms.child(roomId).child("difficulty").value.toString().toInt()
                    setDifficulty(diff)
                }
            }

            // On a failed read, only a short toast with an error code appears, and the views keep
            // whatever the last search showed.
            override fun onCancelled(err: DatabaseError) {
                Toast.makeText(
                    baseContext,
                    String.format(
                        getString(R.string.found_error),
                        "#JPA-28"
                    ), Toast.LENGTH_SHORT
                ).show()
            }

        })
    }


    /**
     * Returns true only when a song row exists and its data path exists on disk. Both false cases
     * show the must-have message and the download button, and they need songId to be set first by
     * searchRoom.
     */
    private fun fileCheck(song: Song?): Boolean {
        return if (song == null) {
            findViewById<TextView>(R.id.tvSongStatus).text = getString(R.string.must_have_file)
            showDownload(songId!!)
            false
        } else {
            if (File(song.data).exists()) {
                findViewById<ImageButton>(R.id.ibJoinRoom).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvSongStatus).text = getString(R.string.u_have_file)
                true
            } else {
                findViewById<TextView>(R.id.tvSongStatus).text = getString(R.string.must_have_file)
                showDownload(songId!!)
                false
            }
        }
    }

    /**
     * Hides join and shows the download button; each call sets a new click listener that replaces
     * the previous one.
     */
    private fun showDownload(songId: String) {
        findViewById<ImageButton>(R.id.ibJoinRoom).visibility = View.INVISIBLE
        findViewById<GameImageButton>(R.id.ibYesDownload).visibility = View.VISIBLE
        findViewById<GameImageButton>(R.id.ibYesDownload).setOnClickListener {
            // The button hides itself on tap, and the status stays at loading until an event sets
            // a new message.
            it.visibility = View.GONE
            findViewById<TextView>(R.id.tvSongStatus).text = getString(R.string.loading)
            val i = Intent(baseContext, MusicAPIService::class.java)
            i.putExtra("action", "youtubeConvert")
            // The room's song id goes into a video page address, which becomes the conversion
            // source for the service.
            i.putExtra("source", String.format("https://www.youtube.com/watch?v=%s", songId))
            i.putExtra("title", songTitle)
            baseContext!!.startService(i)
        }
    }

    /**
     * Runs on the main thread because it touches views. It reacts to any CharMsgBoxEvent and shows
     * the join button once the room's song is here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onDownloadComplete(event: GlobalEvents.CharMsgBoxEvent) {
        findViewById<TextView>(R.id.tvSongStatus).text = event.msg
        // Checks the database again by songId instead of reading the message; join appears if a
        // row now exists, without checking the file on disk.
        song = SongDatabase.getDatabase(baseContext).songDao().getSongById(songId)
        if (song != null) findViewById<ImageButton>(R.id.ibJoinRoom).visibility = View.VISIBLE
    }

    private fun setDifficulty(diff: Int) {
        this.diff = Log.d("JPA", "setDifficulty:$diff")
        // Old stars are removed first, so a repeated search does not add stars to the ones already
        // shown.
        findViewById<LinearLayout>(R.id.llStars).removeAllViews()
        val stars = addDifficultyStars(song!!, diff)
        var i = 0
        // Adds one star image per unit returned; a result of 0 or below leaves the row empty.
        while (i < stars) {
            val v = ImageView(this)
            v.setImageResource(R.mipmap.a_bg_difficulty)
            findViewById<LinearLayout>(R.id.llStars).addView(v)
            i++
        }
    }

    var diff = 0
    /**
     * Stars are notes per minute divided by 35, truncated. For example, 350 easy notes with
     * duration 120000 gives 350 * 60000 / 120000 = 175, and 175 / 35 = 5 stars. A duration of 0
     * throws ArithmeticException. Above about 35791 notes, size * 60000 overflows Int. Any diff
     * other than 0 or 1 gives a rate of 1, so 0 stars.
     */
    private fun addDifficultyStars(song: Song, diff: Int): Int {
        val perMin: Int
        // The note sheet is loaded from the song's sheetDir on every call, because nothing is
        // cached here.
        val noteFile = MusicSheetManager(this, song.sheetDir)
        perMin = when (diff) {
            0 -> {
                noteFile.easy_notes.size * 60000 / song.duration
            }
            1 -> {
                noteFile.all_notes.size * 60000 / song.duration
            }
            else -> {
                1
            }
        }
        return (perMin / 35)
    }

    /**
     * Requires song to be non-null. Joins the room last found, whose song is shown, whatever
     * digits were typed since. The activity finishes so that Back from the party does not return
     * here.
     */
    private fun gotoParty() {
        val i = Intent(this, PartyActivity::class.java)
        val b = Bundle()
        b.putString("key.song.id", song!!.id)
        b.putBoolean("key.party.is.master", false)
        // roomDB was taken from rooms.child(roomId).ref, so its key is the room id that the last
        // successful search found.
        b.putString("key.party.join.id", roomDB!!.key)
        startActivity(i.putExtras(b))
        finish()
    }
}
