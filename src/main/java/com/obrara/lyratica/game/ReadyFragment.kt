/*
 * Shows a pre-game screen for one song: it looks the song up in the song database, plays a preview
 * with MediaPlayer, and shows the record score, longest combo, duration, grade badge and a star
 * rating for the chosen difficulty. onCreate must run before onCreateView, because every view step
 * reads song with !!. onResume reads the song again so that records set during a game show on
 * return. Picking easy or hard stores the choice in Pref and redraws the stars, and the go button
 * starts PlayGameActivity2 with the song and difficulty.
 */
package com.obrara.lyratica.game

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.obrara.lyratica.R
import com.obrara.lyratica.base.BaseFragment
import com.obrara.lyratica.base.Pref
import com.obrara.lyratica.base.PrefKeys
import com.obrara.lyratica.firebase.FireDB
import com.obrara.lyratica.firebase.Keys
import com.obrara.lyratica.music.Song
import com.obrara.lyratica.music.SongDatabase
import com.obrara.lyratica.utils.AnimEffectsKt
import com.obrara.lyratica.views.GameImageButton

import java.io.File

/**
 * newInstance writes the song string under this key, and onCreate reads it back, passes it through
 * Song(...) and looks the song up by the resulting data.
 */
private const val ARG_SONG_DATA = "key.song.data"

class ReadyFragment : BaseFragment() {
    /**
     * EASY (0) and HARD (1) are the codes stored under KEY_DIFFICULTY and sent to the game; any
     * other stored value leaves both button images unchanged.
     */
    private var EASY = 0
    private var song: Song? = null
    lateinit var rootView: View
    /**
     * Preview player: onPause pauses it and onDestroy releases it, and onResume does not start it
     * again.
     */
    private var mp: MediaPlayer? = null
    private val HARD = 1
    private var difficulty = EASY

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            song = SongDatabase.getDatabase(context)!!.songDao()
                .getSongByData(Song(it.getString(ARG_SONG_DATA)).data)
        }
        Log.d("Song-Ready", "${song!!.title} >> ${song!!.source}")
        // Releases any earlier player before a new one is created, so only one preview plays. A
        // file that is missing or can't be decoded gives no player, and so no preview.
        mp?.release()
        mp = MediaPlayer.create(context, Uri.parse(song!!.data))
        mp?.start()
    }

    override fun onPause() {
        super.onPause()
        mp?.pause()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_ready, container, false)
        rootView.findViewById<GameImageButton>(R.id.ibNextHover)!!.setOnClickListener {
            gameStart()
        }

        rootView.findViewById<TextView>(R.id.tvScoreRecord)!!.text =
            song!!.highestRecord.toString()
        rootView.findViewById<TextView>(R.id.tvComboRecord)!!.text =
            song!!.longestCombo.toString()
        rootView.findViewById<TextView>(R.id.tvSongDuration)!!.text = song!!.durationStr
        rootView.findViewById<ImageButton>(R.id.btnEasy)!!.setOnClickListener { setDifficulty(EASY) }
        rootView.findViewById<ImageButton>(R.id.btnHard)!!.setOnClickListener { setDifficulty(HARD) }
        // Restores the last saved difficulty, defaulting to EASY; this must follow the inflate,
        // since setDifficulty reads rootView, and it writes the same value back to Pref.
        setDifficulty(Pref(context!!).getInt(PrefKeys.KEY_DIFFICULTY, EASY))

        // The full-combo badge shows only when the longest combo equals the total note count, e.g.
        // a combo of 412 on a 412-note sheet.
        val all = MusicSheetManager(context, song!!.sheetDir).all_notes
        if (song!!.longestCombo == all.size) {
            rootView.findViewById<ImageView>(R.id.ivFullComboRecord)!!.visibility =
                View.VISIBLE
        } else {
            rootView.findViewById<ImageView>(R.id.ivFullComboRecord)!!.visibility =
                View.GONE
        }

        // A record of 0 is treated as never played and gets the placeholder image instead of a
        // rank badge.
        if (song!!.highestRecord == 0)
            rootView.findViewById<ImageView>(R.id.ivGrade).setImageResource(R.mipmap.score_null)
        else
            GameEndActivity.showRankBadge(
                rootView.findViewById(R.id.ivGrade),
                song!!.highestRecord
            )

        Log.d("Song-Ready", "File check : ${File(song!!.data).exists()}")

        updateCharaterMsg()

        AnimEffectsKt.shinyEffect(rootView.findViewById<GameImageButton>(R.id.ibNextHover))
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        mp?.release()
    }

    /**
     * Called at view creation and on each button tap; it stores the choice, swaps the two button
     * images so the picked one differs, and rebuilds the star row.
     */
    private fun setDifficulty(diff: Int) {
        this.difficulty = diff
        Pref(context!!).saveInt(PrefKeys.KEY_DIFFICULTY, diff)
        if (difficulty == EASY) {
            rootView.findViewById<ImageButton>(R.id.btnEasy).setImageResource(R.mipmap.b_but_easy1)
            rootView.findViewById<ImageButton>(R.id.btnHard).setImageResource(R.mipmap.b_but_hard2)
        } else if (difficulty == HARD) {
            rootView.findViewById<ImageButton>(R.id.btnEasy).setImageResource(R.mipmap.b_but_easy2)
            rootView.findViewById<ImageButton>(R.id.btnHard).setImageResource(R.mipmap.b_but_hard1)
        }
        // Clears the old stars first so that repeated taps don't stack more icons.
        rootView.findViewById<LinearLayout>(R.id.llStars).removeAllViews()
        for (i in 0 until getDifficulty(song!!, difficulty)) {
            rootView.findViewById<LinearLayout>(R.id.llStars)
                .addView(ImageView(context).apply {
                    setImageResource(R.mipmap.a_bg_difficulty)
                })
        }
    }

    /**
     * Rates a sheet by notes per minute, treating duration as milliseconds, and gives one star per
     * full 35; integer division drops remainders. For example, 300 notes over 180000 gives
     * 60000*300/180000 = 100 per minute, and 100/35 = 2 stars. EASY counts easy_notes, HARD counts
     * all_notes, and any other code gives 1 per minute and 0 stars.
     */
    fun getDifficulty(song: Song, diff: Int): Int {
        val manager = MusicSheetManager(context, song.sheetDir)
        val all = manager.all_notes
        val part = manager.easy_notes
        val perMin = if (diff == EASY) 60000 * part.size / song.duration
            else if (diff == HARD) 60000 * all.size / song.duration else 1  // 한분에 몇회나 치러야 하ㅗ느냐.
        val stars = perMin / 35
        Log.d("addDifficultyStars", "${all.size}->$perMin -> $stars")
        return stars
    }

    override fun onResume() {
        super.onResume()
        Log.d("ReadyFragment", "onResume")
        try {
            // Reloads by the same data key so that records written during play appear; if any step
            // throws, the trace is printed and the views keep their earlier values.
            song = SongDatabase.getDatabase(context)!!.songDao().getSongByData(song!!.data)
            rootView.findViewById<TextView>(R.id.tvScoreRecord)!!.text =
                song!!.highestRecord.toString()
            rootView.findViewById<TextView>(R.id.tvComboRecord)!!.text =
                song!!.longestCombo.toString()

            if (song!!.highestRecord == 0) {
                rootView.findViewById<ImageView>(R.id.ivGrade).setImageResource(R.mipmap.score_null)
            } else {
                GameEndActivity.showRankBadge(
                    rootView.findViewById(R.id.ivGrade),
                    song!!.highestRecord
                )
            }
            updateCharaterMsg()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun gameStart() {
        val bundle = Bundle()
        // The game receives the song as its toString() text under "song", plus the difficulty
        // code.
        bundle.putString("song", song.toString())
        bundle.putInt("difficulty", difficulty)
        startActivity(Intent(context, PlayGameActivity2::class.java).putExtras(bundle))
        // Counts one start in FireDB after the launch request.
        FireDB(context!!).plusOne(Keys.GAME_STARTED)
    }

    /**
     * Fills the character bubble with the song title and a message; the non-YouTube text takes the
     * template and puts durationStr in place of "%s".
     */
    private fun updateCharaterMsg() {
        Log.d("ReadyFragment", "updateCharaterMsg")
        rootView.findViewById<LinearLayout>(R.id.llCharBubblReady).visibility = View.VISIBLE
        Log.d("duration", song!!.durationStr)
        rootView.findViewById<TextView>(R.id.tvReadySongName).setText(song!!.title)
        // Source 3 gets the YouTube-specific message
        if (song!!.source != Song.SOURCE_YOUTUBE) {
            rootView.findViewById<TextView>(R.id.tvBubbleReady)
                .setText(getString(R.string.ready_press_go).replace("%s", song!!.durationStr))
        } else {
            rootView.findViewById<TextView>(R.id.tvBubbleReady)
                .setText(getString(R.string.ready_press_go_youtube))
        }
    }


    companion object {
        @JvmStatic
        fun newInstance(songString: String) =
            ReadyFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_SONG_DATA, songString)
                }
            }
    }
}
