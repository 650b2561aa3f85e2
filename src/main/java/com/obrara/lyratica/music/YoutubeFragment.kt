/*
 * Lets the user pick a YouTube video and hand it to MusicAPIService for conversion, or open the
 * recording screen instead. Every network call runs on its own single-thread executor and posts
 * the raw JSON body, wrapped in QueryResult, PlayListResult or PlayListItemResult, to the default
 * EventBus. The @Subscribe handlers receive these on the main thread, then either build playlist
 * buttons or rebuild the song list through setData. Tapping a row sets selection and reveals the
 * upload button, which starts the service and pops this fragment off the back stack; a link pasted
 * from the clipboard takes the same upload path. Registration in onCreateView is balanced by
 * unregistration in onDestroyView.
 */
package com.obrara.lyratica.music

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.obrara.lyratica.R
import com.obrara.lyratica.base.BaseFragment
import com.obrara.lyratica.recording.recognition.RecordActivity
import com.obrara.lyratica.utils.AnimEffectsKt
import com.obrara.lyratica.views.GameImageButton

import java.net.URLEncoder
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.Executors

import okhttp3.OkHttpClient
import okhttp3.Request

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class YoutubeFragment : BaseFragment(), View.OnClickListener, YoutubeListAdapter.ItemClickListener {

    /**
     * Set in onCreateView before any listener, network call or handler can read it.
     */
    lateinit var viewRoot: View
    /**
     * Assigned only in setData, so it stays uninitialized until the first song list arrives; rows,
     * and with them onItemClick, exist only after that.
     */
    lateinit var adapter: YoutubeListAdapter
    /**
     * Index into the adapter's current list, or -1 when no row is chosen.
     */
    var selection = -1

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Registered before getPlaylists starts its fetch, because EventBus drops posted events
        // that have no subscriber.
        EventBus.getDefault().register(this)
        viewRoot = inflater.inflate(R.layout.fragment_youtube, container, false)

        viewRoot.findViewById<GameImageButton>(R.id.ibRecordingUpload).setOnClickListener(this)
        viewRoot.findViewById<GameImageButton>(R.id.ibPasteYoutubeLink).setOnClickListener(this)
        viewRoot.findViewById<GameImageButton>(R.id.btnSearch)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // Reads the search box text at click time, so the query matches what is typed
                    // now.
                    query(viewRoot.findViewById<EditText>(R.id.etKeyWord).text.toString())
                }
            })

        viewRoot.findViewById<GameImageButton>(R.id.btnUpload)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // selection stays -1 until a row is tapped. This button is only made visible
                    // in onItemClick, which sets selection first, and setData hides it again with
                    // selection back at -1 when a new list is shown.
                    uploadSong(adapter.getItem(selection))
                    // Closes this fragment right after the conversion service is started.
                    fragmentManager!!.popBackStack()
                    hideSystemUI()
                }

            })

        viewRoot.findViewById<EditText>(R.id.etKeyWord)
            .setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    hideSystemUI()
                    query(v!!.text.toString())
                    // Returning false leaves the event unconsumed, so the default editor action
                    // handling still runs after the query starts.
                    return false
                }

            })

        // The reply is turned into playlist buttons by playlistQureyComplete.
        getPlaylists()
        return viewRoot
    }

    fun uploadSong(song: YouTubeSong) {
        val service = Intent(context, MusicAPIService::class.java)
        service.putExtra("action", "youtubeConvert")
        service.putExtra("source", String.format("https://www.youtube.com/watch?v=%s", song.id))
        service.putExtra("title", song.title)
        context!!.startService(service)
        viewRoot.findViewById<GameImageButton>(R.id.btnUploadBG).visibility = View.INVISIBLE
        viewRoot.findViewById<GameImageButton>(R.id.btnUpload).visibility = View.INVISIBLE
    }

    override fun onDestroyView() {
        // Unregisters the instance registered in onCreateView; each recreated view registers
        // again, which keeps the pair balanced.
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    companion object {
        @JvmStatic
        fun newInstance() =
            YoutubeFragment().apply {
            }
    }

    /**
     * Records the tapped row and shows the upload button with a shine effect. notifyDataSetChanged
     * then redraws every row after the choice changes.
     */
    override fun onItemClick(view: View?, position: Int) {
        selection = position
        viewRoot.findViewById<GameImageButton>(R.id.btnUploadBG).visibility = View.VISIBLE
        viewRoot.findViewById<GameImageButton>(R.id.btnUpload).visibility = View.VISIBLE
        AnimEffectsKt.shinyEffect(viewRoot.findViewById<GameImageButton>(R.id.btnUpload))
        adapter.notifyDataSetChanged()
    }

    /**
     * The keyword is URL-encoded as UTF-8 before it goes into the URL, so "red hat" is sent as
     * q=red+hat. The request asks for at most 10 results of type video.
     */
    private fun query(kw: String) {
        hideSystemUI()
        // Each call makes its own executor, so the blocking OkHttp execute() runs off the UI
        // thread, and shuts it down once that one task is done. The reply comes back only through
        // the EventBus post.
        val executor = Executors.newSingleThreadExecutor()
        executor.submit {
            val client = OkHttpClient()
            val request = Request.Builder()
                .url(String.format("https://www.googleapis.com/youtube/v3/search?part=snippet&maxResults=10&q=%s&type=video&key=YOUR_YOUTUBE_API_KEY", URLEncoder.encode(kw, "UTF-8")))
                .build()
            val response = client.newCall(request).execute()
            EventBus.getDefault().post(QueryResult(response.body()!!.string()))
        }
        // shutdown does not wait; the task already submitted still runs to the end, and the thread
        // is released after it.
        executor.shutdown()
    }

    /**
     * Fetches up to 30 playlists of one fixed channel, using the same executor pattern as query.
     */
    private fun getPlaylists() {
        val executor = Executors.newSingleThreadExecutor()
        executor.submit {
            val client = OkHttpClient()
            val request = Request.Builder()
                .url("https://www.googleapis.com/youtube/v3/playlists?part=snippet&maxResults=30&channelId=YOUR_CHANNEL_ID&key=YOUR_YOUTUBE_API_KEY")
                .build()
            val response = client.newCall(request).execute()
            EventBus.getDefault().post(PlayListResult(response.body()!!.string()))
        }
        executor.shutdown()
    }

    /**
     * Builds a new adapter and layout manager on every call, so earlier rows and scroll position
     * are discarded. view is the root returned by onCreateView and is non-null while the
     * fragment's view exists.
     */
    private fun setData(songs: ArrayList<YouTubeSong>) {
        // No row of the new list is chosen yet.
        selection = -1
        viewRoot.findViewById<GameImageButton>(R.id.btnUploadBG).visibility = View.INVISIBLE
        viewRoot.findViewById<GameImageButton>(R.id.btnUpload).visibility = View.INVISIBLE
        val layoutManager = LinearLayoutManager(context)
        // The adapter starts with -1, the value set just above.
        adapter = YoutubeListAdapter(context, songs, selection)
        adapter.setClickListener(this)
        view!!.findViewById<RecyclerView>(R.id.scoresLayout).layoutManager = layoutManager
        view!!.findViewById<RecyclerView>(R.id.scoresLayout).adapter = adapter
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun youtubeQureyComplete(event: QueryResult) {
        val json = JSONObject(event.result)
        val items = json.getJSONArray("items")
        val songs = ArrayList<YouTubeSong>()
        Log.d("TESTTEST", "total:" + items.length())
        for (i in 0 until items.length()) {
            Log.d("TESTTEST", items.getJSONObject(i).toString())
            val song = YouTubeSong(items.getJSONObject(i))
            if (song.id != null) {
                songs.add(song)
            }
        }
        setData(songs)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun playlistQureyComplete(event: PlayListResult) {
        val json = JSONObject(event.result)
        val items = json.getJSONArray("items")
        val songs = ArrayList<YouTubeSong>()
        for (i in 0 until items.length()) {
            Log.d("playlistQurey", items.getJSONObject(i).toString())
            val map: HashMap<String, String> = HashMap()
            map["id"] = items.getJSONObject(i).getString("id")
            map["title"] = items.getJSONObject(i).getJSONObject("snippet").getString("title")
            val btn = Button(context)
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // setMargins takes pixels, so the gap does not scale with screen density.
            lp.setMargins(8, 8, 8, 8)
            btn.layoutParams = lp
            btn.setTextColor(Color.WHITE)
            btn.setBackgroundResource(R.drawable.btn_grey)
            btn.text = map["title"]!!
            btn.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    // The tapped playlist's items are fetched, every button in llPlayList is reset
                    // to grey, and only the tapped one is then marked red.
                    queryPlayListItem(map["id"]!!)
                    for (i in 0 until viewRoot.findViewById<LinearLayout>(R.id.llPlayList).childCount) {
                        viewRoot.findViewById<LinearLayout>(R.id.llPlayList).getChildAt(i)
                            .setBackgroundResource(R.drawable.btn_grey)
                    }
                    view.setBackgroundResource(R.drawable.btn_red);
                }
            })
            viewRoot.findViewById<LinearLayout>(R.id.llPlayList).addView(btn)
        }
    }


    /**
     * Fetches up to 30 entries of one playlist with the snippet and contentDetails parts. The
     * reply goes to playlistItemQureyComplete, which replaces the song list.
     */
    fun queryPlayListItem(id: String) {
        val executor = Executors.newSingleThreadExecutor()
        executor.submit {
            val client = OkHttpClient()
            val request = Request.Builder()
                .url(String.format("https://www.googleapis.com/youtube/v3/playlistItems?part=snippet,contentDetails&playlistId=%s&maxResults=30&key=YOUR_YOUTUBE_API_KEY", id))
                .build()
            val response = client.newCall(request).execute()
            EventBus.getDefault().post(PlayListItemResult(response.body()!!.string()))
        }
        executor.shutdown()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public fun playlistItemQureyComplete(event: PlayListItemResult) {
        val json = JSONObject(event.result)
        val items = json.getJSONArray("items")
        val songs = ArrayList<YouTubeSong>()
        for (i in 0 until items.length()) {
            val song = YouTubeSong(items.getJSONObject(i))
            if (song.id != null) {
                songs.add(song)
            }
        }
        setData(songs)
    }

    override fun onClick(v: View?) {
        // Handles only the two buttons registered with this as listener; any other id does
        // nothing.
        when (v!!.id) {
            R.id.ibRecordingUpload -> startActivity(
                Intent(
                    context,
                    RecordActivity::class.java
                )
            )
            R.id.ibPasteYoutubeLink -> {
                // The link on the clipboard, as a watch URL or a youtu.be short link.
                val clip = (context!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip
                val link = Regex("(?:watch\\?v=|youtu\\.be/)([\\w-]{11})").find(clip?.getItemAt(0)?.text ?: "")
                if (link == null) {
                    Toast.makeText(context, R.string.no_youtube_link, Toast.LENGTH_SHORT).show()
                } else {
                    // Shaped as a playlist item, the one form that carries the video id alone.
                    uploadSong(YouTubeSong(JSONObject().put("contentDetails", JSONObject().put("videoId", link.groupValues[1]))))
                    fragmentManager!!.popBackStack()
                    hideSystemUI()
                }
            }
        }
    }

    /**
     * The raw response body travels as text to the matching handler. EventBus routes events by
     * class, so each kind of reply has its own class.
     */
    class QueryResult(res: String) {
        val result: String

        init {
            Log.d("TESTTEST", "QueryResult init")
            result = res
        }
    }

    class PlayListResult(res: String) {
        val result: String

        init {
            result = res
        }
    }

    class PlayListItemResult(res: String) {
        val result: String

        init {
            result = res
        }
    }

}
