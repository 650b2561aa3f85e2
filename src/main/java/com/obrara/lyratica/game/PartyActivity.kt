/*
 * Runs the multiplayer lobby for one chosen song. It loads the song from the intent extras and
 * loops its audio as a preview, then either creates a room as master or joins one by id as a
 * guest. The result of creating or joining comes back as an EventBus RoomReadyEvent, and only then
 * does standBy attach a Firebase value listener to the room node. That listener redraws up to four
 * player slots, copies the room's difficulty into the buttons, stars and preferences, and launches
 * the game once the room's start flag is true. Only the master wires the difficulty and start
 * controls, and start writes that flag instead of launching directly, so every client leaves the
 * lobby through the same listener.
 */
package com.obrara.lyratica.game

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.obrara.lyratica.R
import com.obrara.lyratica.account.User
import com.obrara.lyratica.base.Pref
import com.obrara.lyratica.base.PrefKeys
import com.obrara.lyratica.base.SnowBaseActivity
import com.obrara.lyratica.firebase.FireDB
import com.obrara.lyratica.firebase.GameRoom
import com.obrara.lyratica.firebase.Keys
import com.obrara.lyratica.music.BgmManager
import com.obrara.lyratica.music.Song
import com.obrara.lyratica.music.SongDatabase
import com.obrara.lyratica.utils.AnimEffectsKt
import com.obrara.lyratica.utils.IntentUtil
import com.obrara.lyratica.views.GameImageButton
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

import java.io.File

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class PartyActivity : SnowBaseActivity() {
    /**
     * Loaded in onCreate from the id in the extras; every later method dereferences it with !!, so
     * the lookup there must find the song.
     */
    private var song: Song? = null
    /**
     * Difficulty codes, 0 and 1, written both to preferences and to the room's difficulty child.
     */
    private var EASY = 0
    private val HARD = 1
    /**
     * Fixed by the intent extras; it decides whether this device creates or joins the room and
     * whether it may change difficulty and start.
     */
    private var isMaster = false
    /**
     * Preview player: made looping in onCreate, paused in onPause, restarted in onResume, released
     * in onDestroy.
     */
    private var mp: MediaPlayer? = null
    /**
     * getMp and setMp only read or store the reference; setMp does not stop or release a player it
     * replaces.
     */
    fun getMp(): MediaPlayer? {
        return mp
    }

    fun setMp(mp: MediaPlayer?) {
        this.mp = mp
    }

    override fun onPause() {
        super.onPause()
        // onCreate sets musicContinue to true, so background music is not paused here while it
        // stays set. The preview is paused; onResume starts it again.
        if (!musicContinue) {
            BgmManager.pause(applicationContext)
        }
        mp?.pause()
    }

    override fun onResume() {
        Log.d("PartyEndActivity", "--onResume()")
        // Background music is paused on every resume so that only the song preview is heard in the
        // lobby.
        BgmManager.pause(applicationContext)
        val user = User(baseContext)
        findViewById<TextView>(R.id.tvUserName).text = user.username
        Log.d("PartyEndActivity", "--onResume() Lv.${user.level}")
        // findViewById returns null when the layout has no such view, so the level and experience
        // widgets are filled only when present.
        if (findViewById<TextView?>(R.id.tvUserLv) != null)
            findViewById<TextView>(R.id.tvUserLv).text = user.level.toString()
        if (findViewById<ProgressBar?>(R.id.circular_progress_bar) != null) {
            findViewById<ProgressBar>(R.id.circular_progress_bar).max = user.nextExp
            findViewById<ProgressBar>(R.id.circular_progress_bar).progress = user.exp
        }
        // onCreate normally leaves a player here, so this usually just restarts the paused
        // preview; a player created on this line is not set to loop.
        if (mp == null) {
            mp = MediaPlayer.create(baseContext, Uri.parse(song!!.data))
        }
        mp!!.start()
        super.onResume()
    }

    /**
     * Stays "-1" until a guest reads it from the extras or the master receives it in onRoomReady;
     * the room listener drops snapshots whose key differs from it.
     */
    private var roomId = "-1"
    private var gameRoom: GameRoom? = null
    private lateinit var roomDB: DatabaseReference
    /**
     * Gates the master's start button, which only writes the start flag while this is above 1.
     */
    private var numPlayers = 1 // 房間內初始有一個人（房主）

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        musicContinue = true
        // Registered before the room is created or joined so the RoomReadyEvent that follows
        // reaches onRoomReady; onDestroy unregisters it.
        EventBus.getDefault().register(this)

        // 接收點選的歌曲 Id
        intent?.run {
            /// Show song info
            song = SongDatabase.getDatabase(this@PartyActivity)
                .songDao().getSongById(this.extras!!.getString(KEY_SONG_ID))
            // A guest must also carry KEY_SONG_JOIN_ID, because the !! on the next line throws
            // when that extra is missing.
            isMaster = this.extras!!.getBoolean(KEY_SONG_IS_MASTER)
            if (!isMaster)
                roomId = this.extras!!.getString(KEY_SONG_JOIN_ID)!!

            // Any existing player is released before a new one is created, so only one preview
            // plays.
            mp?.release()
            mp = MediaPlayer.create(baseContext, Uri.parse(song!!.data))
            mp!!.isLooping = true
            mp!!.start()
        }
        Log.d("Song-Party", "${song!!.title} >> ${song!!.id}")

        setContentView(R.layout.activity_party)

        //Add friends button
        findViewById<Button>(R.id.btnInvite).setOnClickListener {
            // roomId is read when the button is tapped, so the invite carries the real id only
            // after onRoomReady or the guest's extras have set it.
            IntentUtil.shareTextIntent(getString(R.string.invite_msg, roomId), baseContext)
        }

        renderViews()

        // Both roles build a GameRoom; the result of creating or joining arrives later through
        // onRoomReady.
        if (isMaster) {
            gameRoom = GameRoom(this)
            gameRoom!!.createRoom(song!!.id, song!!.title)
        } else {
            gameRoom = GameRoom(this)
            gameRoom!!.joinRoom(roomId)
            hideControlling()
        }
        findViewById<GameImageButton>(R.id.btnBack).setOnClickListener {
            leaveRoom(roomId)
            onBackPressed()
        }
        // Start controls are hidden for both roles here; for the master, the room listener shows
        // them again once a guest appears.
        hideControlling()
    }

    fun renderViews() {
        findViewById<TextView>(R.id.tvScoreRecord).text = song!!.highestRecord.toString()
        findViewById<TextView>(R.id.tvComboRecord).text = song!!.longestCombo.toString()
        findViewById<TextView>(R.id.tvSongDuration).text = song!!.durationStr

        // check Full Combo or not
        val ntotal = MusicSheetManager(this, song!!.sheetDir).all_notes.size

        if (song!!.longestCombo == ntotal)
            findViewById<ImageView>(R.id.ivFullComboRecord).visibility = View.VISIBLE
        else
            findViewById<ImageView>(R.id.ivFullComboRecord).visibility = View.GONE

        // Show rank badge
        if (song!!.highestRecord == 0) {
            findViewById<ImageView>(R.id.ivGrade)
                .setImageResource(R.mipmap.score_null)
        } else {
            GameEndActivity.showRankBadge(
                findViewById(R.id.ivGrade),
                song!!.highestRecord
            )
        }
        val musicPath = song!!.data
        Log.d("Song-Party", "File check : ${File(musicPath).exists()}")

        findViewById<TextView>(R.id.tvPartySongName).text = song!!.title
        AnimEffectsKt.shinyEffect(findViewById<GameImageButton>(R.id.ibNextHover))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRoomReady(roomReadyEvent: GameRoom.RoomReadyEvent) {
        // The master takes the new id from the event; a guest already has its id and only checks
        // success, and on failure goes back to the join screen and returns before standBy, so no
        // listener is attached.
        Log.d("PartyA", "Created #" + roomReadyEvent.id)
        if (isMaster) {
            roomId = roomReadyEvent.id
            findViewById<TextView>(R.id.tvRoomId).text = roomReadyEvent.id
            enableControlling(roomReadyEvent.id)
        } else {
            if (roomReadyEvent.success) {
                findViewById<TextView>(R.id.tvRoomId).text = roomId
            } else {
                findViewById<TextView>(R.id.tvRoomId).text = getString(R.string.room_full)
                Toast.makeText(this, R.string.room_full, Toast.LENGTH_SHORT).show()
                startActivity(Intent(this, JoinPartyActivity::class.java))
                finish()
                return
            }
        }
        // Runs only after the room is ready, so roomId matches the room node the listener
        // receives.
        standBy()
    }

    private fun enableControlling(roomId: String) {
        if (!isMaster) return
        // Set difficulty buttons
        findViewById<ImageButton>(R.id.btnEasy).setOnClickListener {
            setDifficulty(EASY)
        }
        findViewById<ImageButton>(R.id.btnHard).setOnClickListener {
            setDifficulty(HARD)
        }

        findViewById<GameImageButton>(R.id.ibNextHover).setOnClickListener {
            // Writing start=true makes every client's listener, the master's included, call
            // gameStart.
            if (numPlayers > 1) gameRoom!!.roomDb.child("start").setValue(true)
        }
        // Restores the last difficulty from preferences, EASY by default, which also writes it to
        // the room.
        setDifficulty(Pref(baseContext).getInt(PrefKeys.KEY_DIFFICULTY, EASY))
    }

    private fun hideControlling() {
        findViewById<GameImageButton>(R.id.ibNext).visibility = View.INVISIBLE
        findViewById<GameImageButton>(R.id.ibNextHover).visibility = View.INVISIBLE
    }

    private fun showControlling() {
        findViewById<GameImageButton>(R.id.ibNext).visibility = View.VISIBLE
        findViewById<GameImageButton>(R.id.ibNextHover).visibility = View.VISIBLE
    }

    // Callback to update player list in the room
    private val roomListener = object : ValueEventListener {
        override fun onDataChange(room: DataSnapshot) {
            Log.d("PartyA", "onDataChange VEL${room.key}")
            // Snapshots whose key differs from roomId are ignored.
            if (room.key != roomId) return
            // slot counter for non-master players, starting at 1
            var slot = 1
            val players = room.child("Players")
            players.children.forEach { player ->
                Log.d("PartyPlayers", "${player.value}")
                // Each player entry needs isMaster as a Boolean; the master fills the P1 labels
                // wherever it sits in the list.
                if (player.child("isMaster").value as Boolean) {
                    findViewById<TextView>(R.id.tvMaster).text =
                        player.child("username").value.toString()
                    findViewById<TextView>(R.id.tvLvP1).text =
                        player.child("level").value.toString()
                } else {
                    // Guests fill P2, P3 and P4 in snapshot order; a fourth guest still advances
                    // slot but matches no branch, so it is not shown.
                    when (slot++) {
                        1 -> {
                            // Only the master's screen shows the start controls, once the first
                            // guest is listed.
                            if (isMaster) {
                                showControlling()
                            }
                            findViewById<TextView>(R.id.tvP2).text =
                                player.child("username").value.toString()
                            findViewById<TextView>(R.id.tvP2)
                                .setBackgroundResource(R.drawable.b_player_exist)
                            findViewById<TextView>(R.id.tvLvP2).text =
                                player.child("level").value.toString()
                            numPlayers = 2
                        }
                        2 -> {
                            findViewById<TextView>(R.id.tvP3).text =
                                player.child("username").value.toString()
                            findViewById<TextView>(R.id.tvP3)
                                .setBackgroundResource(R.drawable.b_player_exist)
                            findViewById<TextView>(R.id.tvLvP3).text =
                                player.child("level").value.toString()
                            numPlayers = 3
                        }
                        3 -> {
                            findViewById<TextView>(R.id.tvP4).text =
                                player.child("username").value.toString()
                            findViewById<TextView>(R.id.tvP4)
                                .setBackgroundResource(R.drawable.b_player_exist)
                            findViewById<TextView>(R.id.tvLvP4).text =
                                player.child("level").value.toString()
                            numPlayers = 4
                        }
                    }
                }
            }
            // After the loop, slot is one more than the number of non-master players, so these
            // checks clear every slot past the last filled one. For example, two guests leave slot
            // at 3, so only P4 is reset to empty. With no guest left, the start controls hide.
            if (slot <= 3) {
                findViewById<TextView>(R.id.tvP4).text = getString(R.string.game_room_empty_space)
                findViewById<TextView>(R.id.tvP4)
                    .setBackgroundResource(R.drawable.b_player_empty)
                findViewById<TextView>(R.id.tvLvP4).text = "-"
            }
            if (slot <= 2) {
                findViewById<TextView>(R.id.tvP3).text = getString(R.string.game_room_empty_space)
                findViewById<TextView>(R.id.tvP3)
                    .setBackgroundResource(R.drawable.b_player_empty)
                findViewById<TextView>(R.id.tvLvP3).text = "-"
            }
            if (slot <= 1) {
                findViewById<TextView>(R.id.tvP2).text = getString(R.string.game_room_empty_space)
                findViewById<TextView>(R.id.tvP2)
                    .setBackgroundResource(R.drawable.b_player_empty)
                findViewById<TextView>(R.id.tvLvP2).text = "-"
                numPlayers = 1
                hideControlling()
            }
            // Every client copies the room's difficulty, so guests follow the master's choice and
            // also save it to their own preferences; the value must parse as an Int.
            setDifficulty(room.child("difficulty").value.toString().toInt())
            // The room's start child must be a Boolean.
            if (room.child("start").value as Boolean) {
                gameStart()
            }
        }

        override fun onCancelled(error: DatabaseError) {
            // On a cancelled read the lobby shows error code #PA-9 and closes.
            Toast.makeText(
                baseContext,
                getString(R.string.found_error, "#PA-9"),
                Toast.LENGTH_SHORT
            ).show()
            finish()
        }
    }

    private fun standBy() {
        Log.d("PartyA", "standing by + $roomId")
        gameRoom!!.roomDb.addValueEventListener(roomListener)
    }

    /**
     * Set once the game launches; onDestroy checks it so a started game does not leave the room.
     */
    var gameStart = false
    private fun gameStart() {
        gameStart = true
        val bundle = Bundle().apply {
            // The game screen gets the song's string form, the difficulty code, the room id and
            // the role under "pga.is.master".
            putString("song", song.toString())
            putInt("difficulty", difficulty)
            putString("RoomID", roomId)
            putBoolean("pga.is.master", isMaster)
        }
        // The listener is removed before launching so later room changes cannot call gameStart a
        // second time.
        gameRoom!!.roomDb.removeEventListener(roomListener)
        startActivity(Intent(this, PlayGameActivity2::class.java)
                .putExtras(bundle))
        finish()
        // finish only schedules the activity's end, so the start counter is still updated
        // afterwards.
        FireDB(this).plusOne(Keys.GAME_STARTED)
    }

    private var difficulty = EASY
    /**
     * Saves the code to preferences, highlights the matching button, writes it to the room and
     * redraws the stars; a code other than EASY or HARD leaves the buttons as they are but is
     * still saved and written.
     */
    private fun setDifficulty(diff: Int) {
        // save to Pref
        Pref(baseContext).saveInt(PrefKeys.KEY_DIFFICULTY, diff)

        difficulty = diff
        if (difficulty == EASY) {
            gameRoom!!.roomDb.child("difficulty").setValue(EASY)
            findViewById<ImageButton>(R.id.btnEasy)
                .setImageResource(R.mipmap.b_but_easy1)
            findViewById<ImageButton>(R.id.btnHard)
                .setImageResource(R.mipmap.b_but_hard2)
        } else if (difficulty == HARD) {
            gameRoom!!.roomDb.child("difficulty").setValue(HARD)
            findViewById<ImageButton>(R.id.btnEasy)
                .setImageResource(R.mipmap.b_but_easy2)
            findViewById<ImageButton>(R.id.btnHard)
                .setImageResource(R.mipmap.b_but_hard1)
        }
        gameRoom!!.roomDb.child("difficulty").setValue(difficulty)
        // show stars as difficulty
        findViewById<LinearLayout>(R.id.llStars).removeAllViews()
        // One star image is added for each unit counted by addDifficultyStars; a count of 0 leaves
        // the row empty.
        for (i in 0 until addDifficultyStars(song!!, diff)) {
            findViewById<LinearLayout>(R.id.llStars).addView(ImageView(this).apply {
                setImageResource(R.mipmap.a_bg_difficulty)
            })
        }
    }

    /**
     * Turns note density into stars: EASY counts easy_notes, HARD counts all_notes, per 60000
     * units of duration, then divides by 35. For example, 350 notes over a duration of 120000 give
     * 350*60000/120000 = 175, and 175/35 = 5 stars. Any other code keeps perm at 1, giving 0
     * stars. Duration must not be 0.
     */
    private fun addDifficultyStars(song: Song, diff: Int): Int {
        val m = MusicSheetManager(this, song.sheetDir)
        var perm = 1

        // note density of the chosen difficulty, scaled down to a star count
        if (diff == EASY)
            perm = m.easy_notes.size * 60000 / song.duration
        else if (diff == HARD)
            perm = m.all_notes.size * 60000 / song.duration
        // Integer division drops the remainder, so a density below 35 gives no stars.
        return perm / 35
    }

    override fun onStop() {
        super.onStop()

    }

    override fun onDestroy() {
        super.onDestroy()
        // Both roles leave the room on destroy (the system back too), unless the game started or
        // the master's room was not made yet.
        if (!gameStart && gameRoom?.roomDB != null) {
            leaveRoom(roomId)
        }
        if (!isMaster) {
            finish()
        }
        // Frees the preview player's native resources.
        if (mp != null) mp!!.release()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Leaves the room through GameRoom and detaches the listener so it no longer updates this
     * screen.
     */
    private fun leaveRoom(roomId: String) {
        gameRoom!!.leaveRoom()
        gameRoom!!.roomDb.removeEventListener(roomListener)
    }

    companion object {
        /**
         * Intent extra keys that the caller sets to choose the song, the role and, for a guest,
         * the room to join.
         */
        const val KEY_SONG_ID = "key.song.id"
        const val KEY_SONG_IS_MASTER = "key.party.is.master"
        const val KEY_SONG_JOIN_ID = "key.party.join.id"
        const val FLAG_LEAVE = "key.party.flag.leave"
        const val FLAG_HOLD = "key.party.flag.hold"
    }
}
