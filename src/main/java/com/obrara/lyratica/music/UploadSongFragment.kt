/*
 * Lists the device's audio files from the media store in pages of twenty, lets the user pick one,
 * and sends the pick to an upload service. A background thread started in onCreate, and more
 * threads started by scrolling near the list end, each call loadMusicFiles. That method reads the
 * next window of the media cursor, filters its rows and posts the page to the handler, which
 * appends to songs and checkList and refreshes the adapter. The lock flag keeps two loads from
 * running at once, and loadIndex moves forward by twenty after each load. Tapping a row makes it
 * the only checked entry, and the upload button opens a confirm panel whose right button starts
 * MusicAPIService and pops the back stack.
 */
package com.obrara.lyratica.music

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AnticipateInterpolator
import android.widget.LinearLayout
import android.widget.TextView
import com.obrara.lyratica.R
import com.obrara.lyratica.base.BaseFragment
import com.obrara.lyratica.utils.AnimEffectsKt
import kotlinx.android.synthetic.main.fragment_upload_song.view.*

// the fragment initialization parameters
private const val ARG_PARAM1 = "param1"
/**
 * These keys are private to this file.
 */
private const val ARG_PARAM2 = "param2"

class UploadSongFragment : BaseFragment(), UploadSongListAdapter.ItemClickListener {

    private var playerFaceCount = 0

    lateinit var viewRoot: View

    private var linearLayoutManager: LinearLayoutManager? = null

    private var songs: ArrayList<Song>? = null
    private var mAdapter: UploadSongListAdapter? = null

    // Checked list
    lateinit var checkList: ArrayList<Boolean>

    /**
     * Index into songs of the tapped row; -1 means nothing is picked, and the upload button does
     * nothing until a row is tapped.
     */
    var selection = -1

    var selectedLevel = 3

    internal var songDatabase: SongDatabase? = null
    internal lateinit var songDao: Song.SongDao

    /**
     * Cursor row where the next page starts; it counts media-store rows, not list items, because
     * rows that are filtered out still use up the window.
     */
    var loadIndex = 0
    /**
     * True while a load runs; a second call that finds it set returns at once instead of waiting.
     */
    var lock = false
    private var songNames: ArrayList<String>? = null

    /**
     * Built with no looper argument, so it posts to the thread that constructs the fragment;
     * loadMusicFiles changes the shown lists only through it.
     */
    var handler = Handler()

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        createDb()
        songNames = ArrayList()
        songs = ArrayList()
        checkList = ArrayList()
        // Load Music files
        Thread(Runnable {
            // onCreateView runs after onCreate, so the adapter may not exist yet; the refresh is
            // then skipped and the page still shows, since the adapter is later built over the
            // same lists.
            loadMusicFiles()
            if (mAdapter != null)
                activity?.runOnUiThread { mAdapter!!.notifyDataSetChanged() }
        }).start()
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        viewRoot = inflater.inflate(R.layout.fragment_upload_song, container, false)

        linearLayoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        viewRoot.scoresLayout.layoutManager = linearLayoutManager

        // The adapter shares the songs and checkList objects, so appends made in loadMusicFiles
        // appear after notifyDataSetChanged without passing new lists.
        mAdapter = UploadSongListAdapter(context, songs, checkList)
        mAdapter!!.setActionListener(this)
        viewRoot.scoresLayout.adapter = mAdapter
        viewRoot.scoresLayout.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val lastVisible = linearLayoutManager!!.findLastCompletelyVisibleItemPosition()
                Log.d("USF", "Scrolling : last=$lastVisible, left = ${songs!!.size - lastVisible}")
                // Example: with 30 songs and the last fully visible row at 26, 4 remain, which is
                // below 5, so a page load starts; repeated scroll events in that zone start more
                // threads, and lock makes the extra ones return.
                if (songs!!.size - lastVisible < 5) {
                    Thread(Runnable {
                        loadMusicFiles()
                        if (mAdapter != null)
                            activity?.runOnUiThread { mAdapter!!.notifyDataSetChanged() }
                    }).start()
                }
            }
        })

        AnimEffectsKt.shinyEffect(viewRoot.ibUploadMusic)
        viewRoot.ibUploadMusic.setOnClickListener {
            if (selection >= 0) uploadSong(songs!![selection])
        }

        return viewRoot
    }

    /**
     * Single choice: every flag is cleared, and the tapped one then flips from false to true, so
     * exactly one row is checked afterwards.
     */
    override fun onItemClick(view: View?, position: Int) {
        selection = position
        for (i in 0 until checkList.size) {
            checkList[i] = false
        }
        checkList[position] = !checkList[position]
        updateCharacterMsg()

        // The refresh is posted to the list so that it runs after the current click handling ends.
        viewRoot.scoresLayout.post {
            mAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Builds the bubble text for the checked row from its title and size; the loop stops at a
     * second checked entry, so only the first one counts.
     */
    fun updateCharacterMsg() {
        var selected = 0
        val selectedTitle = StringBuilder()
        var size = 0
        for (i in 0 until songs!!.size) {
            if (checkList[i]) {
                selected++
                if (selected > 1) {
                    break
                }

                // Size is in kilobytes because loadMusicFiles divides bytes by 1024, and the
                // message divides by 1000f; for example, 5120 KB shows as 5.12.
                size += songs!![i].size

                // Example: a 20-character title shows as its first 15 characters followed by
                // "...".
                if (songs!![i].title.length < 15)
                    selectedTitle.append(songs!![i].title).append("\n")
                else
                    selectedTitle.append(songs!![i].title.substring(0, 15)).append("...\n")
            }
        }
        Log.d("Checked-before", selectedTitle.toString())
        val message = getString(R.string.about_to_upload,
            selectedTitle.toString(),
            size / 1000f)

        Log.d("Checked-after", message)

        // Reads the fragment's root view, so this works only after onCreateView has returned it.
        val bubbleView = view!!.findViewById<LinearLayout>(R.id.llCharBubbleUploadSongs)
        bubbleView.visibility = View.VISIBLE
        val bubbleContent = view!!.findViewById<TextView>(R.id.tvBubbleContentUploadSongs)
        bubbleContent.text = message
    }

    /**
     * Slides the confirm panel in from 400 px to the right while it fades in over 300 ms; the left
     * button only plays a sound and hides the panel.
     */
    fun uploadSong(song: Song) {
        viewRoot.clAlertPanel.visibility = View.VISIBLE
        viewRoot.clAlertPanel.translationX = 400f
        viewRoot.clAlertPanel.alpha = 0f
        viewRoot.clAlertPanel.animate().translationX(0f).setDuration(300)
                .alpha(1f)
                .setInterpolator(AccelerateDecelerateInterpolator()).start()
        viewRoot.ibAlertLeft.setOnClickListener {
            SoundEffectManager.getSFXPlayer(context, R.raw.wesely_am_1).start()
            viewRoot.clAlertPanel.visibility = View.GONE
        }
        viewRoot.ibAlertRight.setOnClickListener {
            SoundEffectManager.getSFXPlayer(context, R.raw.wesely_am_1).start()
            viewRoot.tvBubbleContentUploadSongs.text =
                getString(R.string.uploading_local_content)
            viewRoot.clAlertPanel.visibility = View.GONE

            val uploadService = Intent(context, MusicAPIService::class.java)
            uploadService.putExtra("action", "musicUpload")
            // The service gets the song as its toString text under "source", and "action" selects
            // the musicUpload case.
            uploadService.putExtra("source", song.toString())
            context!!.startService(uploadService)

            viewRoot.clAlertPanel.animate().translationX(2000f).setDuration(300)
                    .alpha(0f)
                    .setInterpolator(AnticipateInterpolator()).start()

            // The screen closes right after the service starts, so the upload does not depend on
            // this fragment staying open.
            activity!!.supportFragmentManager.popBackStack()
        }
    }

    /**
     * Called from onCreate, where activity is already attached, so getDatabase receives the
     * hosting activity.
     */
    fun createDb() {
        songDatabase = SongDatabase.getDatabase(activity)
        songDao = songDatabase!!.songDao()
    }

    fun closeDb() {
    }

    internal fun loadMusicFiles() {
        // The test and the set happen under one monitor, so two threads cannot both find lock
        // false and start loading.
        synchronized(this) {
            if (lock) return
            lock = true
        }
        // A screen closed before this page starts has no context left, and nothing is read.
        val mContentResolver = context?.contentResolver ?: run { lock = false; return }
        // A null projection and a null selection return every column of every external audio row.
        val cursor = mContentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
            null, null, null, null)
        cursor!!.moveToFirst()
        val total = cursor.count
        // Once loadIndex is past the row count, nothing is read; when it equals the count, the
        // loop is empty and an empty page is still posted.
        if (loadIndex > total) {
            lock = false
            cursor.close()
            return
        }
        cursor.moveToPosition(loadIndex)
        // Example: with 47 rows and loadIndex 40, rows 40 to 46 are read and loadIndex becomes 60.
        val upperBound = kotlin.math.min(total, loadIndex + 20)
        val page = ArrayList<Song>()
        val checks = ArrayList<Boolean>()
        for (i in loadIndex until upperBound) {
            val mime = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE))
            // Each skipped row still moves the cursor, so the cursor position stays in step with
            // i.
            if (mime.contains("app")) {
                cursor.moveToNext()
                continue
            }
            val songDuration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION))
            // Tracks under 5000 ms, that is five seconds, are left out.
            if (songDuration < 5000) {
                cursor.moveToNext()
                continue
            }
            val songTitle = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE))
            songNames!!.add(songTitle)
            // DATA and SIZE are taken through the Images.Media constants, which are the shared
            // media columns; integer division turns the byte size into whole kilobytes.
            val song = Song(songTitle,
                cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)),
                cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)) / 1024,
                "")
                .setArtist(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST)))
                .setDuration(cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION)))
                .setAlbum(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM)))
            Log.d("USF ReadMusic", "#$i - ${song.title}")
            val filePath = song.data
            // Only paths ending in one of these extensions join the page, and the match is
            // case-sensitive.
            if (filePath.endsWith(".wav") || filePath.endsWith(".ogg") || filePath.endsWith(".flac") ||
                filePath.endsWith(".au") || filePath.endsWith(".aiff") ||
                filePath.endsWith(".aifc") || filePath.endsWith(".mp3") ||
                filePath.endsWith(".m4a") || filePath.endsWith(".wmv") ||
                filePath.endsWith(".avi") || filePath.endsWith(".mp4") ||
                filePath.endsWith(".m4v")) {
                page.add(song)
            }
            checks.add(false)
            cursor.moveToNext()
        }
        // The page joins the shown lists on the UI thread, where the adapter reads them.
        handler.post {
            songs!!.addAll(page)
            checkList.addAll(checks)
            mAdapter?.notifyDataSetChanged()
        }
        // The window moves by 20 whatever number of rows passed the filters.
        loadIndex += 20
        lock = false
        cursor.close()
    }

    /**
     * Pairs a checked flag with a row position, and init copies the constructor arguments into the
     * two fields.
     */
    class ItemChecked(checked: Boolean, position: Int) {
        var checked = false
        var position = -1

        init {
            this.checked = checked
            this.position = position
        }

    }
}
