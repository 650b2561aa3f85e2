package com.obrara.lyratica

import android.app.Activity
import android.app.Application
import android.app.IntentService
import android.app.Service
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import com.obrara.lyratica.music.BgmService
import com.obrara.lyratica.music.MusicPlayer
import com.obrara.lyratica.music.SongDatabase
import org.greenrobot.eventbus.EventBus
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The device's part under Robolectric, for the tests and the start: the servers' stand-in
 * (stubs/server) runs as its own process; the activities and services that the app starts run,
 * in a stack as on a device; MediaPlayer learns each audio file's length from its header.
 */
object Host {
	private var servers: Process? = null
	private val stack = ArrayList<ActivityController<out Activity>>()
	/** What the app asked of the world outside it (choosers, the account picker), oldest first. */
	val outside = ArrayList<Intent>()
	val front: Activity get() = stack.last().get()

	/**
	 * A fresh run of the app on the device: the app's statics outlive a test while Robolectric gives
	 * each test fresh data, so the database singleton, the event bus and the players start anew.
	 */
	fun start() {
		SongDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.run { (get(null) as SongDatabase?)?.close(); set(null, null) }
		EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
		MusicPlayer.mp = null
		BgmService.bgmPlayer = null
		BgmService.volume = 0.7f
		// A stand-in already running on this machine (started by hand, or by another run) is used as it is.
		if (servers == null && !running()) {
			val process = ProcessBuilder("java", "stubs/server/StandInServer.java",
					System.getProperty("standin.keystore"), System.getProperty("javax.net.ssl.trustStorePassword"))
					.redirectErrorStream(true).start()
			val out = process.inputStream.bufferedReader()
			while (true) {
				val line = out.readLine() ?: throw IllegalStateException("the servers' stand-in stopped")
				if (line == "READY") break
			}
			Thread { out.forEachLine { println("[servers] $it") } }.apply { isDaemon = true }.start()
			Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
			servers = process
		}
		// The user allows what the app asks for: each permission its manifest requests is granted.
		RuntimeEnvironment.getApplication().let { app ->
			shadowOf(app).grantPermissions(*app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions)
		}
		deviceSongs.clear()
		Robolectric.setupContentProvider(AudioStore::class.java, MediaStore.AUTHORITY)
		DataSource.setFileDescriptorTransform { fd, offset -> "length:" + lengthOf(fd, offset) }
		ShadowMediaPlayer.setMediaInfoProvider { source ->
			val key = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String
			ShadowMediaPlayer.MediaInfo(when {
				key.startsWith("length:") -> key.substring(7).toInt()
				// MediaPlayer.create(context, R.raw.x) names the resource as android.resource://<package>/<id>.
				key.startsWith("android.resource://") -> File.createTempFile("raw", null).let { copy ->
					RuntimeEnvironment.getApplication().resources.openRawResource(key.substringAfterLast('/').toInt()).use { raw -> copy.writeBytes(raw.readBytes()) }
					lengthOf(copy.path).also { copy.delete() }
				}
				else -> lengthOf(key)
			}, 0)
		}
	}

	private fun running() = try {
		java.net.Socket("127.0.0.1", 9527).close(); true
	} catch (e: java.io.IOException) {
		false
	}

	/** The device's songs: files the media scanner found, with their MIME types, as rows of MediaStore's audio table. */
	val deviceSongs = ArrayList<Pair<File, String>>()

	fun addDeviceSong(file: File, mime: String = "audio/x-wav") {
		deviceSongs.add(file to mime)
	}

	/** MediaStore (authority "media"): its audio table holds deviceSongs, with the length read from each file's header. */
	class AudioStore : ContentProvider() {
		override fun onCreate() = true
		override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor {
			val columns = arrayOf("_id", "_data", "_display_name", "title", "artist", "album", "duration", "_size", "mime_type")
			return MatrixCursor(columns).apply {
				deviceSongs.forEachIndexed { i, (file, mime) ->
					addRow(arrayOf(i + 1, file.path, file.name, file.nameWithoutExtension, "<unknown>", "<unknown>", lengthOf(file.path), file.length(), mime))
				}
			}
		}
		override fun getType(uri: Uri): String? = null
		override fun insert(uri: Uri, values: ContentValues?): Uri? = null
		override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
		override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
	}

	fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent()): T {
		stack.clear()
		outside.clear()
		open(intent.setClass(RuntimeEnvironment.getApplication(), type))
		return type.cast(front)
	}

	@Suppress("UNCHECKED_CAST")
	private fun open(intent: Intent) {
		stack.lastOrNull()?.pause()
		val opened = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
		stack.lastOrNull()?.stop()
		stack.add(opened)
	}

	@Suppress("UNCHECKED_CAST")
	private fun run(intent: Intent) {
		val type = Class.forName(intent.component!!.className) as Class<Service>
		if (IntentService::class.java.isAssignableFrom(type))
			Robolectric.buildIntentService(type as Class<IntentService>, intent).create().handleIntent()
		else Robolectric.buildService(type, intent).create().startCommand(0, 1)
	}

	/** The user leaves the app and comes back to it; [meanwhile] runs while it is away. */
	fun away(meanwhile: () -> Unit) {
		stack.last().pause().stop()
		meanwhile()
		stack.last().restart().resume()
	}

	/** One turn of the device: the main looper runs, started services and activities start, finished activities close. */
	fun step() {
		shadowOf(Looper.getMainLooper()).idle()
		val app = shadowOf(RuntimeEnvironment.getApplication())
		while (true) run(app.nextStartedService ?: break)
		while (true) {
			val intent = app.nextStartedActivity ?: break
			if (intent.component?.packageName == RuntimeEnvironment.getApplication().packageName) open(intent) else outside.add(intent)
		}
		val top = stack.lastOrNull()
		stack.filter { it.get().isFinishing }.forEach {
			stack.remove(it)
			if (it == top) it.pause()
			it.stop().destroy()
		}
		if (stack.isNotEmpty() && stack.last() != top) stack.last().restart().resume()
	}

	/** Runs the device, waiting for other threads, until the condition holds. */
	fun waitFor(seconds: Int = 20, condition: () -> Boolean) {
		val end = System.currentTimeMillis() + seconds * 1000
		while (true) {
			step()
			if (condition()) return
			if (System.currentTimeMillis() > end) throw AssertionError("timed out")
			Thread.sleep(20)
		}
	}

	/** A PCM WAV (8-bit mono) of the given length, as a recording on the device would be. */
	fun wav(file: File, ms: Int, rate: Int = 8000): File {
		val size = (rate.toLong() * ms / 1000).toInt()
		val head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
		head.put("RIFF".toByteArray()).putInt(36 + size).put("WAVEfmt ".toByteArray()).putInt(16)
				.putShort(1).putShort(1).putInt(rate).putInt(rate).putShort(1).putShort(8)
				.put("data".toByteArray()).putInt(size)
		file.writeBytes(head.array() + ByteArray(size) { (it % 7 * 9).toByte() })
		return file
	}

	/** The texts a person sees on the screen. */
	fun texts(view: View = front.window.decorView): List<String> = when {
		!view.isShown -> emptyList()
		view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
		view is TextView && view.text.isNotBlank() -> listOf(view.text.toString())
		view is ImageButton && view.id != View.NO_ID -> listOf("[" + view.resources.getResourceEntryName(view.id) + "]")
		else -> emptyList()
	}

	fun screenshot(file: File) {
		val view = front.window.decorView
		val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
		view.draw(Canvas(bitmap))
		file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
	}

	fun lengthOf(path: String): Int {
		val file = File(path.removePrefix("file://"))
		if (!file.isFile) return 0
		RandomAccessFile(file, "r").use { raf -> return lengthOf(raf.fd, 0) }
	}

	/** Milliseconds of a PCM WAV (byte rate and data size) or a constant-bitrate MP3 (bitrate and size). */
	fun lengthOf(fd: FileDescriptor, offset: Long): Int {
		val channel = FileInputStream(fd).channel
		val head = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN)
		channel.read(head, offset)
		val bytes = head.array()
		if (String(bytes, 0, 4) == "RIFF") {
			var at = 12
			var byteRate = 0
			while (at + 8 <= 64) {
				val size = head.getInt(at + 4)
				when (String(bytes, at, 4)) {
					"fmt " -> byteRate = head.getInt(at + 16)
					"data" -> return (size * 1000L / byteRate).toInt()
				}
				at += 8 + size
			}
			return 0
		}
		if (bytes[0] == 0xFF.toByte() && bytes[1].toInt() and 0xE0 == 0xE0) {
			val kbps = intArrayOf(0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0)[(bytes[2].toInt() shr 4) and 15]
			return if (kbps == 0) 0 else ((channel.size() - offset) * 8 / kbps).toInt()
		}
		return 0
	}
}

/** The device's metadata retriever: an audio file's length is read from its header (see robolectric.properties). */
@Implements(android.media.MediaMetadataRetriever::class)
class DeviceMetadataRetriever : ShadowMediaMetadataRetriever() {
	private var key: String? = null

	override fun setDataSource(source: DataSource) {
		key = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String
		super.setDataSource(source)
	}

	@Implementation
	override fun extractMetadata(keyCode: Int): String? = super.extractMetadata(keyCode)
			?: if (keyCode == android.media.MediaMetadataRetriever.METADATA_KEY_DURATION) key?.let { Host.lengthOf(it).toString() } else null
}

/** Activity lifecycle callbacks that do nothing, for a test to override the one it watches. */
open class EmptyLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
	override fun onActivityCreated(activity: Activity, state: Bundle?) {}
	override fun onActivityStarted(activity: Activity) {}
	override fun onActivityResumed(activity: Activity) {}
	override fun onActivityPaused(activity: Activity) {}
	override fun onActivityStopped(activity: Activity) {}
	override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
	override fun onActivityDestroyed(activity: Activity) {}
}
