/*
 * Lists the songs stored in the song database, plays a preview of the tapped song, and leads
 * either to a solo ready screen or to a party activity. Data flows from the DAO through
 * loadFromDatabase, which reverses the stored order into songs, then reloadMusicList copies songs
 * into songsDisplay (leaving out upload-source songs in party mode) and notifies the adapter. One
 * alert panel with two image buttons serves both the add-song and delete-song dialogs, and each
 * dialog rewires the buttons when it opens. createDb must run before any load. EventBus upload
 * events show a character message and then reload the list.
 */
package com.obrara.lyratica.music

import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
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
import com.obrara.lyratica.game.PartyActivity
import com.obrara.lyratica.game.ReadyFragment
import com.obrara.lyratica.main.GlobalEvents
import com.obrara.lyratica.utils.AnimEffectsKt
import com.obrara.lyratica.views.GameImageButton

import java.io.File
import java.util.ArrayList

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

// the fragment initialization parameters
private const val ARG_IS_MASTER = "song.list.is.master"
/**
 * Bundle key for the party flag that newInstance stores and onCreate reads back; ARG_IS_MASTER
 * does the same for the master flag.
 */
private const val ARG_IS_PARTY = "isParty???^__^?"

class SongListFragment : BaseFragment(), SongListAdapter.ItemClickListener, View.OnClickListener {

    /**
     * Only reloadMusicList assigns showing, and it always sets SHOWING_DEVICE.
     */
    val SHOWING_DEVICE = 1000
    val SHOWING_YOUTUBE = 2000
    var showing = SHOWING_DEVICE
    var selectedLevel: Int = 3
    lateinit var viewRoot: ViewGroup
    private var linearLayoutManager: LinearLayoutManager? = null
    private var mAdapter: SongListAdapter? = null
    private var playerFaceCount: Int = 0
    /**
     * Assigned only in onItemClick. deleteSelectedSong checks isInitialized first, and gotoReady
     * is reached only through the Next buttons, which become visible only in onItemClick.
     */
    lateinit var selectedSong: Song
    /**
     * Preview player for the selected song: paused in onPause, released in onStop, and released
     * again before each new preview is created.
     */
    var mp: MediaPlayer? = null
    private var songs: ArrayList<Song>? = null
    /**
     * The list of songs actually shown, after reloadMusicList has applied the party-mode filter to
     * songs.
     */
    private var songsDisplay: ArrayList<Song>? = null
    internal lateinit var songDao: Song.SongDao
    private var songDatabase: SongDatabase? = null
    private var isParty: Boolean = false
    private var isMaster: Boolean = false

    class UploadStartEvent(val title: String)

    companion object {
        @JvmStatic
        fun newInstance(isParty: Boolean, isMaster: Boolean): SongListFragment {
            val args = Bundle()
            args.putBoolean(ARG_IS_PARTY, isParty)
            args.putBoolean(ARG_IS_MASTER, isMaster)
            val fragment = SongListFragment()
            fragment.arguments = args
            return fragment
        }
    }


    override fun onPause() {
        super.onPause()
        // Any exception thrown by pause is ignored, so leaving the screen never fails because of
        // the preview player's state.
        if (mp != null) try {
            mp!!.pause()
        } catch (e: Exception) {

        }
    }

    override fun onStop() {
        super.onStop()
        if (mp != null)
            mp!!.release()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            isParty = arguments!!.getBoolean(ARG_IS_PARTY)
            isMaster = arguments!!.getBoolean(ARG_IS_MASTER)
        }
        // loadFromDatabase dereferences songDatabase with !!, so the database must be opened
        // first.
        createDb()
        // This subscriber is unregistered in onDestroy.
        EventBus.getDefault().register(this)
        songNames = ArrayList()
        songs = ArrayList()
        songsDisplay = ArrayList()
        loadFromDatabase()

    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        viewRoot = inflater.inflate(R.layout.fragment_song_list, container, false) as ViewGroup

        linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        viewRoot.findViewById<RecyclerView>(R.id.scoresLayout).layoutManager = linearLayoutManager
        // songsDisplay now refers to the list that the onCreate load filled. Any later
        // loadFromDatabase gives songs a new list, so the two stop being the same object, and
        // reloadMusicList can clear songsDisplay without emptying songs.
        songsDisplay = songs
        mAdapter = SongListAdapter(context, songsDisplay)
        mAdapter!!.setClickListener(this)
        viewRoot.findViewById<RecyclerView>(R.id.scoresLayout).adapter = mAdapter

        viewRoot.findViewById<GameImageButton>(R.id.ibNext).setOnClickListener(this)
        viewRoot.findViewById<GameImageButton>(R.id.ibNextHover).setOnClickListener(this)
        viewRoot.findViewById<GameImageButton>(R.id.ibUploadMusic).setOnClickListener(this)
        viewRoot.findViewById<GameImageButton>(R.id.ibDeleteMusic).setOnClickListener(this)
        viewRoot.findViewById<ImageView>(R.id.ivMusicListHeader).setOnClickListener(this)

        //intentionally put it here to disable view behind this overlay
        viewRoot.setOnClickListener(this)
        hideNextButton()

        val llDialog: LinearLayout = viewRoot.findViewById(R.id.llDialog)
        val tvDialog: TextView = viewRoot.findViewById(R.id.tvDialog)
        registerCharacterBox(llDialog, tvDialog)
        // When the library is empty, the add-song panel opens straight away instead of showing an
        // empty list.
        if (songs!!.size == 0)
            addsong()

        if (isMaster) {
            val msg = getString(R.string.select_multi_players_music)
            updateCharcterMsg(msg)
        }

        return viewRoot
    }

    fun hideNextButton() {
        viewRoot.findViewById<GameImageButton>(R.id.ibNext).visibility = View.INVISIBLE
        viewRoot.findViewById<GameImageButton>(R.id.ibNextHover).visibility = View.INVISIBLE
    }
    override fun onClick(v: View?) {
        val dialog = viewRoot.findViewById<ConstraintLayout>(R.id.clAlertPanel)
        // While the alert panel is open, any click routed here, including one on the root overlay,
        // only closes the panel. The panel's own buttons have separate listeners.
        if (dialog.visibility == View.VISIBLE) {
            cancelDialog()
            return
        }
        when (v!!.id) {
            R.id.ibUploadMusic ->
                addsong()

            R.id.ivMusicListHeader ->
                addsong()

            R.id.ibDeleteMusic ->
                deleteSelectedSong()

            R.id.ibNextHover -> {
                gotoReady()
            }
            R.id.ibNext -> {
                gotoReady()
            }
            else -> {
//                do nothing
            }
        }
    }

    private fun gotoReady() {
        if (!isParty) {
            // Solo play passes the song's string form to ReadyFragment. Party play starts
            // PartyActivity with the song id and the master flag instead.
            swapFragment(ReadyFragment.newInstance(selectedSong.toString()), "GameReady", viewRoot.findViewById(R.id.ivCharSongList))
        } else {
            val intent = Intent(context, PartyActivity::class.java)
            val bundle = Bundle()
            bundle.putString("key.song.id", selectedSong.id)
            bundle.putBoolean("key.party.is.master", isMaster)
            startActivity(intent.putExtras(bundle))
        }
    }

    override fun onItemClick(view: View?, position: Int) {

        viewRoot.findViewById<GameImageButton>(R.id.ibNext).visibility = View.VISIBLE
        viewRoot.findViewById<GameImageButton>(R.id.ibNextHover).visibility = View.VISIBLE
        val whiteMirror = viewRoot.findViewById<GameImageButton>(R.id.ibNextHover)
        AnimEffectsKt.shinyEffect(whiteMirror)
        mAdapter!!.notifyDataSetChanged()
        // The Next buttons are shown before this lookup, so the position must be valid for
        // songsDisplay.
        selectedSong = songsDisplay!![position]
        BgmManager.pause(context!!)
        if (mp != null)
            mp!!.release()
        // A file that is missing or can't be decoded gives no player, and no preview plays.
        mp = MediaPlayer.create(context, Uri.parse(selectedSong.data))
        // long songs start playing from a quarter of their length
        if (selectedSong.duration > 120 * 1000)
            mp?.seekTo(selectedSong.duration / 4)
        mp?.start()
    }

    private fun deleteSelectedSong() {


        if (this::selectedSong.isInitialized) {
            updateCharcterMsg(R.string.songlist_01_confirm_delete)
            val dialog: ConstraintLayout = viewRoot.findViewById(R.id.clAlertPanel)
            dialog.visibility = View.VISIBLE
            view!!.findViewById<ImageView>(R.id.ivAlertLeft)
                    .setImageResource(R.mipmap.b_plu_del)
            viewRoot.findViewById<ImageButton>(R.id.ibAlertLeft)
                    .setImageResource(R.mipmap.b_plu_del_n)
            viewRoot.findViewById<ImageButton>(R.id.ibAlertLeft)
                    .setOnClickListener { cancelDialog() }

            viewRoot.findViewById<ImageButton>(R.id.ibAlertRight)
                    .setImageResource(R.mipmap.b_plu_del_y)
            viewRoot.findViewById<ImageButton>(R.id.ibAlertRight).setOnClickListener {
                // Only YouTube-source songs have their audio file and sheet path deleted from
                // disk. Other sources lose only their database row.
                if (selectedSong.source == Song.SOURCE_YOUTUBE) {
                    val fileToRemove = File(selectedSong.data)
                    if (fileToRemove.exists()) {
                        Log.d("remove", selectedSong.data)
                        fileToRemove.delete()
                    }
                    val fileToRemove2 = File(selectedSong.sheetDir)
                    if (fileToRemove2.exists()) {
                        Log.d("remove", selectedSong.sheetDir)
                        fileToRemove2.delete()
                    }
                }
                // After the row is deleted, the list is reloaded and the Next buttons are hidden.
                // selectedSong still refers to the deleted song until another item is tapped.
                songDao.deleteSongs(selectedSong)
                viewRoot.findViewById<ConstraintLayout>(R.id.clAlertPanel).visibility = View.GONE
                loadFromDatabase()
                refreshContent()
                hideNextButton()
                hideCharacterMsg()
            }

        } else {
            // With nothing selected, an empty library opens the add panel; otherwise the user is
            // asked to pick a song first.
            if (songs!!.size == 0) {
                addsong()
            } else
                updateCharcterMsg(R.string.songlist_02_select_before_delete)
        }
    }


    private fun cancelDialog() {
        viewRoot.findViewById<ConstraintLayout>(R.id.clAlertPanel).visibility = View.GONE
        hideCharacterMsg()
    }

    private fun addsong() {

        updateCharcterMsg(R.string.no_songs_upload_now)
        viewRoot.findViewById<ImageView>(R.id.ivAlertLeft).setImageResource(R.mipmap.b_plu_add)
        viewRoot.findViewById<ImageButton>(R.id.ibAlertLeft).setImageResource(R.mipmap.b_plu_add_p)
        viewRoot.findViewById<ConstraintLayout>(R.id.clAlertPanel).visibility = View.VISIBLE
        // These listeners replace whatever deleteSelectedSong installed on the same buttons. The
        // left button opens the device upload screen and the right one opens the YouTube screen.
        viewRoot.findViewById<ImageButton>(R.id.ibAlertLeft).setOnClickListener {
            swapFragment(UploadSongFragment(), "uploadDeviceSong", view!!.findViewById(R.id.ivCharSongList))
        }
        viewRoot.findViewById<ImageButton>(R.id.ibAlertRight).setImageResource(R.mipmap.b_plu_add_y)
        viewRoot.findViewById<ImageButton>(R.id.ibAlertRight).setOnClickListener {
            swapFragment(YoutubeFragment(), "YoutubeSong", view!!.findViewById(R.id.ivCharSongList))
        }

    }

    override fun onResume() {
        super.onResume()
        // Reloads from the database each time the fragment resumes, so songs added while it was
        // paused appear.
        refreshContent()
    }

    private fun refreshContent() {
        reloadMusicList()
    }

    private fun reloadMusicList() {
        showing = SHOWING_DEVICE
        loadFromDatabase()
        // loadFromDatabase has just replaced songs with a new list, so clearing songsDisplay in
        // place does not touch the source being iterated below.
        songsDisplay!!.clear()
        for (song in songs!!) {
            // in party mode songs with source 2 are left out
            if (!isParty || song.source != Song.SOURCE_UPLOAD)
                songsDisplay!!.add(song)
        }

        Log.d("DeviceSongs", songsDisplay.toString())
        mAdapter!!.notifyDataSetChanged()
    }

    private var songNames: ArrayList<String>? = null
    private fun createDb() {
        songDatabase = SongDatabase.getDatabase(activity);
        songDao = songDatabase!!.songDao();
    }

    private fun loadFromDatabase() {
        // The rows are inserted at index 0, which reverses the DAO's order: [A, B, C] becomes [C,
        // B, A].
        val songs = songDatabase!!.songDao().loadAllSongs()
        this.songs = ArrayList()
        for (i in songs.indices) {
            this.songs!!.add(0, songs[i])
        }
        Log.d("LoadDB", this.songs.toString())
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun uploadStart(event: UploadStartEvent) {
        val msg = getString(R.string.uploading_local_file)
        updateCharcterMsg(msg)
        refreshContent()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun uploadComplete(event: GlobalEvents.CharMsgBoxEvent) {
        val msg = event.msg
        updateCharcterMsg(msg)
        refreshContent()
    }
}
