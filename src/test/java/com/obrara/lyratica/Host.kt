package com.obrara.lyratica

import android.os.Looper
import org.robolectric.Shadows.shadowOf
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
 * (stubs/server) runs as its own process, and MediaPlayer learns each audio file's length from its
 * header.
 */
object Host {
	private var servers: Process? = null

	fun start() {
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
		DataSource.setFileDescriptorTransform { fd, offset -> "length:" + lengthOf(fd, offset) }
		ShadowMediaPlayer.setMediaInfoProvider { source ->
			val key = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(source) as String
			ShadowMediaPlayer.MediaInfo(if (key.startsWith("length:")) key.substring(7).toInt() else lengthOf(key), 0)
		}
	}

	private fun running() = try {
		java.net.Socket("127.0.0.1", 9527).close(); true
	} catch (e: java.io.IOException) {
		false
	}

	/** Tells the metadata retriever the length of an audio file, as the device would read it. */
	fun describe(file: File) =
			ShadowMediaMetadataRetriever.addMetadata(file.path, android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, lengthOf(file.path).toString())

	/** Runs the main looper, waiting for other threads, until the condition holds. */
	fun waitFor(seconds: Int = 20, condition: () -> Boolean) {
		val end = System.currentTimeMillis() + seconds * 1000
		while (true) {
			shadowOf(Looper.getMainLooper()).idle()
			if (condition()) return
			if (System.currentTimeMillis() > end) throw AssertionError("timed out")
			Thread.sleep(20)
		}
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
