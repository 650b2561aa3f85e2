package com.obrara.lyratica

import android.app.Activity
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Environment
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.obrara.lyratica.account.User
import com.obrara.lyratica.base.HandleIntentActivity
import com.obrara.lyratica.base.Path
import com.obrara.lyratica.base.Pref
import com.obrara.lyratica.main.MainActivity
import com.obrara.lyratica.main.MainFragment
import com.obrara.lyratica.main.SplashScreenActivity
import com.obrara.lyratica.music.MusicAPI
import com.obrara.lyratica.music.MusicAPIService
import com.obrara.lyratica.music.MusicAPIServiceBackup
import com.obrara.lyratica.music.Song
import com.obrara.lyratica.music.SongDatabase
import com.obrara.lyratica.music.SongListFragment
import com.obrara.lyratica.music.SoundEffectManager
import com.obrara.lyratica.music.UploadSongFragment
import com.obrara.lyratica.music.YoutubeFragment
import com.obrara.lyratica.recording.recognition.RecordActivity
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Songs: the song list, uploads from the device, YouTube, recording, download links. */
@RunWith(RobolectricTestRunner::class)
class SongsTest {
	private val app get() = RuntimeEnvironment.getApplication()
	private val dao get() = SongDatabase.getDatabase(app).songDao()

	@Before
	fun reset() = Host.start()

	// play -> the library, newest first; tap previews; delete a YouTube song with its files; header -> add panel.
	@Test
	fun songListPreviewsDeletesAndOffersToAdd() {
		openMenu(defaultSong = true)
		Host.waitFor { dao.loadAllSongs().any { it.source == 3 } }
		val first = dao.loadAllSongs().single()
		store("Older", wav("older.wav", 6.0))
		store("Newer", wav("newer.wav", 6.0))
		val list = openSongList()
		assertEquals(listOf("Newer", "Older", first.title), titles(list))

		rows(list)[1].performClick()
		assertEquals(View.VISIBLE, list.view!!.findViewById<View>(R.id.ibNext).visibility)
		assertTrue(list.mp!!.isPlaying)

		// A song whose audio this device can't decode previews nothing, and can still be deleted.
		ShadowMediaPlayer.addException(DataSource.toDataSource(first.data), IOException())
		rows(list)[2].performClick()
		list.view!!.findViewById<View>(R.id.ibDeleteMusic).performClick()
		assertTrue(Host.texts(list.view!!).contains(app.getString(R.string.songlist_01_confirm_delete)))
		list.view!!.findViewById<View>(R.id.ibAlertRight).performClick()
		assertEquals(listOf("Newer", "Older"), titles(list))
		assertFalse(File(first.data).exists() || File(first.sheetDir).exists())
		assertEquals(2, dao.loadAllSongs().size)

		list.view!!.findViewById<View>(R.id.ivMusicListHeader).performClick()
		assertTrue(Host.texts(list.view!!).contains(app.getString(R.string.no_songs_upload_now)))
		list.view!!.findViewById<View>(R.id.ibAlertLeft).performClick()
		Host.waitFor { fragment<UploadSongFragment>() != null }
		// Back to the menu: the list is gone and no longer listens for uploads.
		Host.front.onBackPressed()
		Host.waitFor { fragment<SongListFragment>() != null }
		Host.front.onBackPressed()
		Host.waitFor { fragment<MainFragment>() != null }
		assertFalse(EventBus.getDefault().isRegistered(list))
	}

	// an empty library opens the add panel; the device's songs (20 a page, >= 5 s, audio only); upload -> listed.
	@Test
	fun deviceSongIsUploadedAndListed() {
		Host.addDeviceSong(wav("short.wav", 3.0))
		Host.addDeviceSong(File(music(), "cover.pdf").apply { writeText("%PDF-1.4") }, "application/pdf")
		for (i in 1..20) Host.addDeviceSong(wav("song%02d.wav".format(i), 6.0))
		openMenu()
		val list = openSongList()
		assertTrue(Host.texts(list.view!!).contains(app.getString(R.string.no_songs_upload_now)))
		list.view!!.findViewById<View>(R.id.ibAlertLeft).performClick()
		Host.waitFor { fragment<UploadSongFragment>() != null }
		val upload = fragment<UploadSongFragment>()!!
		val recycler = upload.view!!.findViewById<RecyclerView>(R.id.scoresLayout)
		Host.waitFor { recycler.adapter!!.itemCount == 18 && rows(upload).size > 5 }
		assertEquals((1..rows(upload).size).map { "song%02d".format(it) }, titles(upload))

		rows(upload)[4].performClick()
		Host.waitFor { upload.view!!.findViewById<View>(R.id.llCharBubbleUploadSongs).isShown }
		assertEquals(app.getString(R.string.about_to_upload, "song05\n", 0.1f),
				upload.view!!.findViewById<TextView>(R.id.tvBubbleContentUploadSongs).text.toString())
		// Scrolling to the end of the page reads the next one.
		recycler.scrollToPosition(17)
		Host.waitFor { rows(upload).isNotEmpty() && recycler.adapter!!.itemCount == 20 }
		recycler.scrollToPosition(19)
		assertEquals("song20", titles(upload).last())
		upload.view!!.findViewById<View>(R.id.ibUploadMusic).performClick()
		upload.view!!.findViewById<View>(R.id.ibAlertRight).performClick()
		assertTrue((SoundEffectManager::class.java.getDeclaredField("sfxPlayer").apply { isAccessible = true }.get(null) as MediaPlayer).isPlaying)
		Host.waitFor { fragment<SongListFragment>() != null && dao.loadAllSongs().isNotEmpty() }
		val song = dao.loadAllSongs().single()
		assertEquals(2, song.source)
		assertEquals(File(music(), "song05.wav").path, song.data)
		assertEquals(7, File(song.sheetDir).readLines().size)
		Host.waitFor { titles(fragment<SongListFragment>()!!) == listOf("song05") }
	}

	// YouTube playlists, their items, a keyword search; a result -> converted -> stored (source 3) and listed.
	@Test
	fun youtubeResultIsConvertedAndStored() {
		val youtube = openYoutube()
		val playlists = youtube.view!!.findViewById<LinearLayout>(R.id.llPlayList)
		Host.waitFor { playlists.childCount == 2 }
		assertEquals(listOf("Calm Warm-ups", "Fast Fingers"), Host.texts(playlists))
		playlists.getChildAt(1).performClick()
		Host.waitFor { titles(youtube) == listOf("Neon Tide Runner", "Six Lanes of Rain", "Paper Comet") }
		rows(youtube)[2].performClick()
		youtube.view!!.findViewById<EditText>(R.id.etKeyWord).setText("rain")
		youtube.view!!.findViewById<View>(R.id.btnSearch).performClick()
		Host.waitFor { titles(youtube) == listOf("Six Lanes of Rain") }
		// A new list has no row chosen: nothing to upload until one is tapped.
		assertEquals(View.INVISIBLE, youtube.view!!.findViewById<View>(R.id.btnUpload).visibility)

		rows(youtube)[0].performClick()
		youtube.view!!.findViewById<View>(R.id.btnUpload).performClick()
		Host.waitFor { dao.loadAllSongs().isNotEmpty() }
		val song = dao.loadAllSongs().single()
		assertEquals(3, song.source)
		assertEquals("Bv4nJ6rWt2o", song.id)
		assertEquals("Six Lanes of Rain", song.title)
		assertTrue(File(song.data).isFile && File(song.sheetDir).isFile)
		assertEquals(40, song.duration / 1000)
		Host.waitFor { fragment<SongListFragment>()?.let { titles(it) } == listOf("Six Lanes of Rain") }
	}

	// LINK adds the video whose link is on the clipboard; plain words start nothing and say so.
	@Test
	fun youtubeLinkOnTheClipboardIsAdded() {
		val link = openYoutube().view!!.findViewById<View>(R.id.ibPasteYoutubeLink)
		val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
		clipboard.setPrimaryClip(ClipData.newPlainText("", "a song I like"))
		link.performClick()
		assertEquals(app.getString(R.string.no_youtube_link), ShadowToast.getTextOfLatestToast())
		assertNull(shadowOf(app).peekNextStartedService())

		clipboard.setPrimaryClip(ClipData.newPlainText("", "https://youtu.be/hY8cD1sQm5U"))
		link.performClick()
		Host.waitFor { fragment<SongListFragment>() != null && dao.loadAllSongs().isNotEmpty() }
		val song = dao.loadAllSongs().single()
		assertEquals(3 to "Clockwork Meadow", song.source to song.title)
		assertTrue(File(song.data).isFile && File(song.sheetDir).isFile)
		Host.waitFor { titles(fragment<SongListFragment>()!!) == listOf("Clockwork Meadow") }
	}

	// the recording button -> RecordActivity records, sends the file for recognition -> completion notification.
	@Test
	fun recordingIsSentForRecognition() {
		openYoutube().view!!.findViewById<View>(R.id.ibRecordingUpload).performClick()
		Host.waitFor { Host.front is RecordActivity }
		val record = Host.front as RecordActivity
		record.findViewById<View>(R.id.ibRecord).performClick()
		assertEquals(app.getString(R.string.record_recording), record.tvStatus.text)
		// The microphone's sound: the recorder writes to its output file.
		val file = RecordActivity::class.java.getDeclaredField("file").apply { isAccessible = true }.get(record) as String
		File(file).writeBytes(ByteArray(4000) { it.toByte() })
		record.findViewById<View>(R.id.ibRecord).performClick()
		assertEquals(app.getString(R.string.record_sent), record.tvStatus.text)
		Host.waitFor { lastNotification() == app.getString(R.string.complete) to app.getString(R.string.upload_this_complete, File(file).name) }
	}

	// a download link starts the conversion, the menu shows the upload indicator, and the song is added.
	@Test
	fun downloadLinkAddsTheSong() {
		openMenu()
		// The menu as it shows after the link (the stand-in may answer before the next turn of the device).
		var shown = -1
		app.registerActivityLifecycleCallbacks(object : EmptyLifecycleCallbacks() {
			override fun onActivityPostResumed(activity: Activity) {
				if (activity is MainActivity && shown < 0) shown = activity.findViewById<View>(R.id.pbUploading).visibility
			}
		})
		Host.launch(HandleIntentActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("https://lyratica.example/download/q7Rb2LmVx0A")))
		Host.waitFor { Host.front is MainActivity && shown >= 0 }
		assertEquals(View.VISIBLE, shown)
		Host.waitFor { dao.loadAllSongs().any { it.id == "q7Rb2LmVx0A" && it.source == 3 } }
		Host.waitFor { Host.front.findViewById<View>(R.id.pbUploading).visibility == View.GONE }
	}

	// MusicAPI: a zip entry escaping the folder is refused; the server's error replies give the status and message.
	@Test
	fun musicApiRefusesEscapingZipsAndReportsServerErrors() {
		val dir = Path.get_tmpDirPath(app)
		val zip = File(dir, "evil.zip")
		ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("../escaped.txt")); it.write(1) }
		assertThrows<IOException> { MusicAPI(app, MusicAPI.ACT_YOUTUBE, "", dir).unzip(zip.path) }
		assertFalse(File(File(dir).parentFile, "escaped.txt").exists())

		val short = MusicAPI(app, MusicAPI.ACT_UPLOAD, wav("tiny.wav", 2.0).path, dir).call()
		assertEquals("1" to "Audio too short", short["status_code"] to short["msg"])
		// A silent recording matches no song: AFP's error answer is a failure.
		val silence = File(dir, "silence.m4a").apply { writeBytes(ByteArray(4000)) }
		val afp = MusicAPI(app, MusicAPI.ACT_AFP, silence.path, dir).call()
		assertEquals("1" to app.getString(R.string.service_exception), afp["status_code"] to afp["msg"])

		// An unknown video id ends in the error notification, and no song.
		val url = "https://www.youtube.com/watch?v=zzzzzzzzzzz"
		app.startService(Intent(app, MusicAPIService::class.java).putExtra("action", "youtubeConvert").putExtra("source", url).putExtra("title", ""))
		Host.waitFor { lastNotification() == app.getString(R.string.complete) to "\"$url\": Video not available: zzzzzzzzzzz" }
		assertEquals(0, dao.loadAllSongs().size)
	}

	// A start command while an earlier job still runs: each job stores its own song, in both services.
	@Test
	fun servicesKeepEachStartsJob() {
		val upload = Song("song01", wav("song01.wav", 6.0).path, 0, "song01").toString()
		for (type in listOf(MusicAPIService::class.java, MusicAPIServiceBackup::class.java)) {
			dao.nukeDatabase()
			val service = Robolectric.buildService(type).create().get()
			service.onStartCommand(Intent().putExtra("action", "youtubeConvert").putExtra("source", "https://youtu.be/hY8cD1sQm5U").putExtra("title", ""), 0, 1)
			service.onStartCommand(Intent().putExtra("action", "musicUpload").putExtra("source", upload), 0, 2)
			Host.waitFor { dao.loadAllSongs().map { it.source to File(it.sheetDir).name }.toSet() == setOf(3 to "hY8cD1sQm5U_note.txt", 2 to "song01_note.txt") }
		}
	}

	/** The launcher as a new user: the game server makes the user, then the menu shows. */
	private fun openMenu(defaultSong: Boolean = false): MainActivity {
		if (!defaultSong) Pref(app).saveBoolean("HasDownLoadedDefaultSong?", true)
		Host.launch(SplashScreenActivity::class.java)
		Host.waitFor { User(app).userID > 0 && Host.front is MainActivity && !Host.front.isFinishing && fragment<MainFragment>() != null }
		return Host.front as MainActivity
	}

	private fun openSongList(): SongListFragment {
		fragment<MainFragment>()!!.view!!.findViewById<View>(R.id.imageButton1).performClick()
		Host.waitFor { fragment<SongListFragment>() != null }
		return fragment<SongListFragment>()!!
	}

	/** The menu, the song list, then its right-hand add choice: the YouTube screen. */
	private fun openYoutube(): YoutubeFragment {
		openMenu()
		openSongList().view!!.findViewById<View>(R.id.ibAlertRight).performClick()
		Host.waitFor { fragment<YoutubeFragment>() != null }
		return fragment<YoutubeFragment>()!!
	}

	private inline fun <reified T : Fragment> fragment(): T? =
			(Host.front as? FragmentActivity)?.supportFragmentManager?.fragments?.firstOrNull { it is T && it.isResumed } as T?

	/** The rows a fragment's list shows on the screen. */
	private fun rows(fragment: Fragment): List<View> {
		val list = fragment.view!!.findViewById<RecyclerView>(R.id.scoresLayout)
		list.measure(View.MeasureSpec.makeMeasureSpec(list.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.height, View.MeasureSpec.EXACTLY))
		list.layout(list.left, list.top, list.right, list.bottom)
		return (0 until list.childCount).map { list.getChildAt(it) }
	}


	private fun titles(fragment: Fragment) = rows(fragment).map { it.findViewById<TextView>(R.id.tvSongTitle).text.toString() }

	private fun lastNotification(): Pair<String, String>? {
		val shown = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.lastOrNull()
		return shown?.let { shadowOf(it).contentTitle.toString() to shadowOf(it).contentText.toString() }
	}

	private fun music() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).apply { mkdirs() }

	/** A WAV of the given length in the device's music folder. */
	private fun wav(name: String, seconds: Double) = Host.wav(File(music(), name), (seconds * 1000).toInt(), 22050)

	/** A song already in the library, as an upload (2) or a YouTube download (3) with its sheet. */
	private fun store(title: String, file: File, source: Int = 2) {
		val sheet = File(Path.get_noteDirPath(app), file.nameWithoutExtension + "_note.txt").apply { writeText("2.0\t1\t0\n") }
		val song = Song(title, file.path, file.length().toInt() / 1024, file.nameWithoutExtension).setSheetDir(sheet.path)
		song.source = source
		dao.insertSongs(song)
	}

	private inline fun <reified T : Throwable> assertThrows(block: () -> Unit) {
		try {
			block()
		} catch (e: Throwable) {
			if (e is T) return
			throw e
		}
		throw AssertionError("expected " + T::class.java.simpleName)
	}
}
