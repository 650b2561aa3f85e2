package com.obrara.lyratica

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.obrara.lyratica.account.User
import com.obrara.lyratica.account.UserLevel
import com.obrara.lyratica.base.Path
import com.obrara.lyratica.base.Pref
import com.obrara.lyratica.base.PrefKeys
import com.obrara.lyratica.firebase.FireDB
import com.obrara.lyratica.firebase.Keys
import com.obrara.lyratica.game.GameEndActivity
import com.obrara.lyratica.game.MusicSheetManager
import com.obrara.lyratica.game.Note
import com.obrara.lyratica.game.NumberImageGenerator
import com.obrara.lyratica.game.PlayGameActivity2
import com.obrara.lyratica.game.ReadyFragment
import com.obrara.lyratica.main.MainActivity
import com.obrara.lyratica.music.BgmService
import com.obrara.lyratica.music.MusicPlayer
import com.obrara.lyratica.music.Song
import com.obrara.lyratica.music.SongDatabase
import com.obrara.lyratica.music.SongListFragment
import com.obrara.lyratica.shop.ShopFragment
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayerView
import java.io.File
import java.io.IOException
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Solo play, its results, the shop's skins, music and sounds, and their rules. */
@RunWith(RobolectricTestRunner::class)
class GameTest {
	private val app get() = RuntimeEnvironment.getApplication()

	/** (seconds, track 1-6): 8 notes in 6 s; the easy sheet keeps 5 of them (1.0, 1.5, 2.0, 2.6, 4.0). */
	private val notes = listOf(1.0 to 1, 1.5 to 2, 2.0 to 3, 2.2 to 4, 2.4 to 5, 2.6 to 6, 3.0 to 1, 4.0 to 2)

	@Before
	fun reset() {
		// Frames wait for the clock instead of pushing it on, so running animations don't skip the song ahead.
		ShadowChoreographer.setPaused(true)
		Host.start()
	}

	// the ready screen shows the song's record; GO plays it: countdown, notes falling on their tracks,
	// taps judged, combo, score and wave, pause/resume, retry; the song's end leads to the results, and back
	// to the ready screen with the new record.
	@Test
	fun soloGameFromReadyToResults() {
		newPlayer()
		storeSong(notes, 6) { setHighestRecord(850000).setLongestCombo(8) }
		val main = Host.launch(MainActivity::class.java)
		main.findViewById<View>(R.id.imageButton1).performClick()
		val list = fragment<SongListFragment>(main).view!!.findViewById<RecyclerView>(R.id.scoresLayout)
		Host.waitFor { advance(20); list.findViewHolderForAdapterPosition(0) != null }
		list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
		fragment<SongListFragment>(main).view!!.findViewById<View>(R.id.ibNext).performClick()
		val ready = fragment<ReadyFragment>(main).view!!
		assertEquals("850000", ready.findViewById<TextView>(R.id.tvScoreRecord).text)
		assertEquals("8", ready.findViewById<TextView>(R.id.tvComboRecord).text)
		assertEquals(R.mipmap.score_rank_a, res(ready.findViewById(R.id.ivGrade)))
		assertEquals(View.VISIBLE, ready.findViewById<View>(R.id.ivFullComboRecord).visibility)
		assertEquals(1, ready.findViewById<LinearLayout>(R.id.llStars).childCount) // easy: 5 notes in 6 s
		ready.findViewById<View>(R.id.btnHard).performClick()
		assertEquals(2, ready.findViewById<LinearLayout>(R.id.llStars).childCount) // hard: 8 notes in 6 s
		val preview = ReadyFragment::class.java.getDeclaredField("mp").apply { isAccessible = true }.get(fragment<ReadyFragment>(main))
		assertTrue((preview as MediaPlayer).isPlaying)
		ready.findViewById<View>(R.id.ibNextHover).performClick()
		Host.waitFor { Host.front is PlayGameActivity2 }

		val game = Host.front as PlayGameActivity2
		val center = game.findViewById<ImageView>(R.id.ivCenter)
		advance(3000)
		assertEquals(R.mipmap.a_status3_count3, res(center)) // 3-2-1-go, and the music waits for the lead-in
		assertFalse(MusicPlayer.mp!!.isPlaying)
		leadIn()
		playUntil(850)
		val note0 = game.findViewById<ImageView>(R.id.ivNote0)
		val width = game.findViewById<View>(R.id.ibBaseLine).width
		assertEquals(View.VISIBLE, note0.visibility)
		assertEquals(0.25f * width, note0.x + note0.width / 2f, 2f) // track 1's centre on the normal layout
		val wave = game.findViewById<View>(R.id.ivMyWave).translationY
		for ((seconds, track) in notes.take(3)) {
			playUntil((seconds * 1000).toInt())
			tap(game, track)
			assertEquals(R.mipmap.game_perfect, res(center))
		}
		assertEquals("3", digits(game.findViewById(R.id.llComboCounter)))
		assertEquals("375000", digits(game.findViewById(R.id.llScore)))
		playUntil(2450) // 250 ms after the 2.2 s note
		tap(game, 4)
		assertEquals(R.mipmap.game_bad, res(center))
		assertEquals(View.INVISIBLE, game.findViewById<View>(R.id.llComboCounter).visibility)
		assertEquals("437500", digits(game.findViewById(R.id.llScore)))
		playUntil(2720) // the 2.4 s note passes the line untouched
		assertEquals(R.mipmap.game_miss, res(center))
		advance(200)
		assertTrue(game.findViewById<View>(R.id.ivMyWave).translationY < wave)

		// Pause holds the song; resume counts down and plays on from there.
		game.findViewById<View>(R.id.btnPause).performClick()
		val mp = MusicPlayer.mp!!
		val at = mp.currentPosition
		assertEquals(View.VISIBLE, game.findViewById<View>(R.id.screenHover).visibility)
		advance(1000)
		assertEquals(at, mp.currentPosition)
		game.findViewById<View>(R.id.btnResumeHover).performClick()
		advance(3100)
		assertTrue(mp.isPlaying && mp.currentPosition in at..at + 300)

		// Retry starts over with a clean score; this time every note is perfect.
		game.findViewById<View>(R.id.btnPause).performClick()
		game.findViewById<View>(R.id.btnInGameRetry).performClick()
		assertEquals("0", digits(game.findViewById(R.id.llScore)))
		advance(3000)
		leadIn()
		assertTrue(mp.currentPosition < 300)
		for ((seconds, track) in notes) {
			playUntil((seconds * 1000).toInt())
			tap(game, track)
		}
		Host.waitFor { advance(100); Host.front is GameEndActivity }
		val end = Host.front
		advance(7000)
		assertEquals("1000000", end.findViewById<TextView>(R.id.tvScoreNum).text)
		assertEquals(listOf("8", "8", "0", "0", "0"), listOf(R.id.tvComboNum, R.id.tvGameEndNumperfect, R.id.tvGameEndNumgood,
				R.id.tvGameEndNumbad, R.id.tvGameEndNummiss).map { end.findViewById<TextView>(it).text.toString() })
		end.findViewById<View>(R.id.btnGameEndBack).performClick()
		Host.waitFor { Host.front is MainActivity && fragment<ReadyFragment>(Host.front).isResumed }
		assertEquals("1000000", fragment<ReadyFragment>(Host.front).view!!.findViewById<TextView>(R.id.tvScoreRecord).text)

		// GO again and back out in the countdown: the closed game starts nothing later (its player, once
		// released, fails as a device's does).
		fragment<ReadyFragment>(main).view!!.findViewById<View>(R.id.ibNextHover).performClick()
		Host.waitFor { Host.front is PlayGameActivity2 }
		shadowOf(MusicPlayer.mp!!).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE)
		advance(1000)
		Host.front.onBackPressed()
		Host.step()
		advance(4000)
		// Leaving the ready screen releases its preview.
		main.onBackPressed()
		Host.step()
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(preview as MediaPlayer).state)
		// A song whose file can't be decoded has a ready screen without a preview.
		val bad = storeSong(notes, 6, id = "bad")
		ShadowMediaPlayer.addException(DataSource.toDataSource(bad.data), IOException("undecodable"))
		main.supportFragmentManager.beginTransaction().replace(R.id.containerMainPage, ReadyFragment.newInstance(bad.toString())).commitNow()
		assertEquals("Test bad", fragment<ReadyFragment>(main).view!!.findViewById<TextView>(R.id.tvReadySongName).text)
	}

	// the results: rank character, record stored, counters raised and the feedback form at once; then the
	// staged numbers, rank and full-combo badges; the game server's reply levels the bar up twice; share; retry.
	@Test
	fun resultsAreStoredSentStagedAndShared() {
		newPlayer()
		val song = storeSong(notes, 6) { setHighestRecord(500000) }
		val end = Host.launch(GameEndActivity::class.java, results(song, 1000000, 1600, 1600, 1600))
		assertEquals(R.mipmap.cha_alice_g_s, res(end.findViewById(R.id.ivGameEndChar)))
		val stored = SongDatabase.getDatabase(app).songDao().getSongByData(song.data)
		assertEquals(listOf(1000000, 1600), listOf(stored.highestRecord, stored.longestCombo))
		assertEquals(1, Pref(app).getInt(Keys.GAME_STARTED))
		val form = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
		(shadowOf(form).view as EditText).setText("More songs please")
		form.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

		// The server's reply (level 3, exp 10 of 200 from level 1, exp 0) sweeps the bar twice, then to 5 %;
		// each new level shows once its sweep is done.
		val bar = end.findViewById<ProgressBar>(R.id.pbProfileExp)
		val level = end.findViewById<ImageView>(R.id.profileLvD1)
		var last = bar.progress
		var sweeps = 0
		var levelMidSweep = -1
		Host.waitFor(40) {
			advance(40)
			Thread.sleep(40)
			if (bar.progress < last) sweeps++
			if (sweeps == 0 && bar.progress in 30..70 && levelMidSweep < 0) levelMidSweep = NumberImageGenerator.fontBig.indexOf(res(level))
			last = bar.progress
			end.findViewById<TextView>(R.id.tvGeNextExp).text == "/200"
		}
		assertEquals(1, levelMidSweep)
		assertEquals(2, sweeps)
		assertEquals(listOf(3, 10, 200, 5), listOf(UserLevel.getLevel(app), UserLevel.getExp(app), User(app).nextExp, bar.progress))
		assertEquals(R.mipmap.number_s3big, res(level))
		assertEquals("10", end.findViewById<TextView>(R.id.tvGeCurrentExp).text)

		advance(1000) // all stages shown
		assertEquals(listOf("1000000", "1600", "1600", "0", "0", "0"), listOf(R.id.tvScoreNum, R.id.tvComboNum, R.id.tvGameEndNumperfect,
				R.id.tvGameEndNumgood, R.id.tvGameEndNumbad, R.id.tvGameEndNummiss).map { end.findViewById<TextView>(it).text.toString() })
		assertEquals(R.mipmap.score_rank_s, res(end.findViewById(R.id.ivScoreRank)))
		assertEquals(View.VISIBLE, end.findViewById<View>(R.id.ivFullComboBadge).visibility)
		val user = Pref(app).autoGetUserID()
		assertEquals(1L, fire("Users", user, Keys.GAME_ENDED))
		assertEquals("More songs please", fire("Users", user, "feedback"))

		end.findViewById<View>(R.id.ibShare).performClick()
		Host.step()
		val chooser = Host.outside.last()
		assertEquals(Intent.ACTION_CHOOSER, chooser.action)
		val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(song.title))
		assertEquals("com.obrara.lyratica.fileprovider", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.authority)
		assertTrue(File(app.cacheDir, "screenshots/screenshot.png").length() > 0)

		end.findViewById<View>(R.id.btnEndRetry).performClick()
		Host.waitFor { Host.front is PlayGameActivity2 }
		assertEquals(1, Host.front.intent.getIntExtra("difficulty", -1))
		assertEquals(song.data, Song(Host.front.intent.getStringExtra("song")).data)
	}

	// the shop (the menu's shop button) stores the chosen skin; the menu takes its background at once, and
	// the game its background, tracks and lights.
	@Test
	fun shopSkinDressesTheMenuAndTheGame() {
		newPlayer()
		val song = storeSong(notes, 6)
		val main = Host.launch(MainActivity::class.java)
		main.findViewById<View>(R.id.btnShop).performClick()
		val shop = fragment<ShopFragment>(main).view!!
		shop.findViewById<View>(R.id.llSkin2).performClick()
		assertTrue(shop.findViewById<TextView>(R.id.tvSkin2).text.endsWith("✓"))
		assertEquals(skin("main_bg"), shadowOf(root(main).background).createdFromResId)

		val game = Host.launch(PlayGameActivity2::class.java, play(song))
		assertEquals(skin("main_bg"), shadowOf(root(game).background).createdFromResId)
		val tracks = listOf(R.id.ivTrackBg0, R.id.ivTrackBg1, R.id.ivTrackBg2, R.id.ivTrackBg3, R.id.ivTrackBg4, R.id.ivTrackBg5)
		assertEquals((0..5).map { skin("track_bg$it") }, tracks.map { res(game.findViewById(it)) })
		game.onTouchEvent(1000, 0)
		assertEquals(skin("track_perfect0"), res(game.findViewById(R.id.ivColorTrack0)))
	}

	// BgmService plays the menu's music; button taps and screen swaps sound; the results' music starts at its
	// score band's place at volume 90 and pauses when the screen goes.
	@Test
	fun musicAndSoundsFollowTheScreens() {
		newPlayer()
		val song = storeSong(notes, 6)
		val sounds = ArrayList<ShadowMediaPlayer>()
		ShadowMediaPlayer.setCreateListener { _, shadow -> sounds.add(shadow) }
		val main = Host.launch(MainActivity::class.java)
		Host.step()
		val menuMusic = BgmService.bgmPlayer!!
		assertEquals(R.raw.bensound_scifi, shadowOf(menuMusic).sourceResId)
		assertTrue(menuMusic.isPlaying)
		sounds.clear()
		main.findViewById<View>(R.id.btnSettings).performClick()
		val taps = listOf(R.raw.tap0, R.raw.tap1, R.raw.tap2)
		val swaps = listOf(R.raw.wesely_am_1, R.raw.wesely_am_2, R.raw.wesely_am_3)
		assertEquals(listOf(true, true), listOf(sounds[0].sourceResId in taps, sounds[1].sourceResId in swaps))
		assertTrue(sounds.all { it.state == ShadowMediaPlayer.State.STARTED })

		val end = Host.launch(GameEndActivity::class.java, results(song, 650000, 8, 4, 3))
		advance(6500)
		val endMusic = BgmService.bgmPlayer!!
		assertEquals(R.raw.game_end, shadowOf(endMusic).sourceResId)
		assertTrue(endMusic.isPlaying)
		assertTrue(endMusic.currentPosition in 174447..174747) // the C band's place
		assertEquals(0.9f, shadowOf(endMusic).leftVolume, 0.001f)
		end.findViewById<View>(R.id.btnGameEndBack).performClick()
		Host.step()
		Host.step()
		assertFalse(endMusic.isPlaying)
	}

	// Rules: judgeTiming's bounds (perfect under 75 ms off, good under 200, bad up to 300, later a miss), the
	// combo (shown from 3 hits, broken by bad and miss) and skill energy (0.1 x combo up to combo 30, then 3 a
	// hit, capped at 100, kept through a break), the score's digits, and the counts at the end adding up.
	@Test
	fun judgingComboEnergyAndScore() {
		val song = storeSong((0 until 60).map { 1.0 + it * 0.5 to it % 6 + 1 }, 32)
		// "-1" is the room id of a solo game.
		val game = Host.launch(PlayGameActivity2::class.java, play(song).putExtra("RoomID", "-1"))
		val center = game.findViewById<ImageView>(R.id.ivCenter)
		val combo = game.findViewById<LinearLayout>(R.id.llComboCounter)
		val energy = game.findViewById<ProgressBar>(R.id.pbSkillEnergy)
		fun hit(note: Int, off: Int) = game.onTouchEvent(1000 + note * 500 + off, note % 6)
		val judged = listOf(74, -75, 199, -200, 300, 301).mapIndexed { note, off ->
			hit(note, off)
			listOf(res(center), digits(game.findViewById(R.id.llScore)), if (combo.visibility == View.VISIBLE) digits(combo) else "")
		}
		assertEquals(listOf(
				listOf(R.mipmap.game_perfect, "16666", ""), listOf(R.mipmap.game_good, "30000", ""), listOf(R.mipmap.game_good, "43333", "3"),
				listOf(R.mipmap.game_bad, "51666", ""), listOf(R.mipmap.game_bad, "60000", ""), listOf(R.mipmap.game_miss, "60000", "")
		).map { it.toString() }, judged.map { it.toString() })
		val levels = (6 until 54).map { hit(it, 0); energy.progress }
		assertEquals(listOf(0, 47, 98, 100), listOf(levels[0], levels[29], levels[46], levels[47]))
		game.updatePosition(40000) // the last 6 notes pass the line
		assertEquals(R.mipmap.game_miss, res(center))

		game.onCompletion(MusicPlayer.mp)
		Host.waitFor { advance(100); Host.front is GameEndActivity }
		advance(6500)
		assertEquals(listOf("859999", "48", "49", "2", "2", "7"), listOf(R.id.tvScoreNum, R.id.tvComboNum, R.id.tvGameEndNumperfect,
				R.id.tvGameEndNumgood, R.id.tvGameEndNumbad, R.id.tvGameEndNummiss).map { Host.front.findViewById<TextView>(it).text.toString() })
	}

	// the thin and wide layouts put tracks and notes where the track width setting says; a YouTube
	// song plays its video behind the game at the alpha set, and alpha 0 turns it off.
	@Test
	fun trackWidthAndVideoBackgroundFollowTheSettings() {
		val song = storeSong(notes, 6, source = 3, id = "Z3kPw9TnEe4")
		for ((width, alpha, centre, share) in listOf(listOf(0, 7, 0.29166666f, 1 / 12f), listOf(2, 0, 1 / 6f, 2 / 15f))) {
			Pref(app).saveInt(PrefKeys.KEY_TRACKS_WIDTH, width as Int).saveInt(PrefKeys.KEY_YTBG_ALPHA, alpha as Int)
			val game = Host.launch(PlayGameActivity2::class.java, play(song))
			advance(100)
			val screen = game.findViewById<View>(R.id.ibBaseLine).width
			val track = game.findViewById<View>(R.id.ivTrackBg0)
			assertEquals(share as Float * screen, track.width.toFloat(), 1f)
			assertEquals(centre as Float * screen, track.left + track.width / 2f, 1f)
			game.updatePosition(1000)
			advance(20)
			game.updatePosition(1000)
			val note = game.findViewById<ImageView>(R.id.ivNote0)
			assertEquals(centre * screen, note.x + note.width / 2f, 1f)
			assertEquals(root(game).height * 0.85f, note.y + note.height / 2f, 1f)
			assertEquals(screen / (if (width == 0) 18 else 12), (note.drawable as BitmapDrawable).bitmap.width)
			val video = game.findViewById<YouTubePlayerView>(R.id.youtubeView)
			if (alpha == 0) assertEquals(null, video.youTubePlayer)
			else {
				assertEquals(listOf(View.VISIBLE, 0.7f, "Z3kPw9TnEe4", 0), listOf(video.visibility, video.alpha, video.youTubePlayer.videoId, video.youTubePlayer.volume))
				assertEquals(0f, game.findViewById<View>(R.id.ivBG2).alpha)
			}
		}
	}

	// Rules: the rank bands (F under 600000, C, B, A, S from 900000) of the badge and the character, and
	// reading a sheet: comment and blank lines skipped, seconds to ms, tracks 1-6 to 0-5, the easy sheet's
	// gaps; a missing sheet reads as empty.
	@Test
	fun rankBandsAndSheetReading() {
		val scores = listOf(599999, 600000, 699999, 700000, 799999, 800000, 899999, 900000)
		val badge = ImageView(app)
		assertEquals(listOf("f", "c", "c", "b", "b", "a", "a", "s"), scores.map {
			GameEndActivity.showRankBadge(badge, it)
			app.resources.getResourceEntryName(res(badge)).removePrefix("score_rank_")
		})
		assertEquals(listOf("f", "c", "c", "b", "b", "a", "a", "s"), scores.map {
			GameEndActivity.showRankCharacter(badge, it)
			app.resources.getResourceEntryName(res(badge)).removePrefix("cha_alice_g_")
		})

		val sheet = File(Path.get_noteDirPath(app), "rules.txt")
		sheet.writeText("# made by hand\n0\t1\t1\n0.1\t2\t1\n%\n\n \n0.3\t3\t2\n0.6\t4\t1\n0.6\t5\t1\n0.95\t6\t1\t1\n")
		val read = MusicSheetManager(app, sheet.path)
		fun Note.get(name: String) = Note::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this)
		assertEquals(listOf(0, 100, 300, 600, 600, 950), read.all_notes.map { it.get("time") })
		assertEquals(listOf(0, 1, 2, 3, 4, 5), read.all_notes.map { it.get("track") })
		assertEquals(listOf(0, 1, 2, 3, 4, 5), read.all_notes.map { it.get("id") })
		assertEquals(listOf(false, false, false, false, false, true), read.all_notes.map { it.get("isBeat") })
		assertEquals(listOf(0, 100, 600, 600), read.easy_notes.map { it.get("time") })
		sheet.writeText("1.0\t1\t0\n2.0\t2\t0\n") // with fewer than 3 notes the easy sheet is the whole sheet
		val two = MusicSheetManager(app, sheet.path)
		assertSame(two.all_notes, two.easy_notes)
		assertEquals(0, MusicSheetManager(app, File(sheet.parent, "none.txt").path).all_notes.size)
	}

	// ---- helpers ----

	private fun play(song: Song, difficulty: Int = 1) = Intent().putExtra("song", song.toString()).putExtra("difficulty", difficulty)

	/** The extras a solo game hands to its results. */
	private fun results(song: Song, score: Int, total: Int, perfect: Int, combo: Int) = Intent().putExtra("song", song.toString())
			.putExtra("score", score).putExtra("totalNotes", total).putExtra("numPerfect", perfect).putExtra("longestCombo", combo)
			.putExtra("numGood", 0).putExtra("numBad", 0).putExtra("numMiss", total - perfect).putExtra("difficulty", "Hard")

	private fun skin(name: String) = app.resources.getIdentifier("skin2_$name", "mipmap", app.packageName)

	private fun root(activity: android.app.Activity) = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

	/** A value in the Firebase stand-in's tree. */
	private fun fire(vararg path: String): Any? {
		var ref = FirebaseDatabase.getInstance().reference
		for (name in path) ref = ref.child(name)
		var value: Any? = null
		var read = false
		ref.addListenerForSingleValueEvent(object : ValueEventListener {
			override fun onDataChange(snapshot: DataSnapshot) {
				value = snapshot.value
				read = true
			}

			override fun onCancelled(error: DatabaseError) {}
		})
		Host.waitFor { read }
		return value
	}

	/** A player as the start leaves one: made on the game server, seeded in Firebase; the default song's download is
	 * marked done, as the tests make their own songs. */
	private fun newPlayer(): User {
		User(app).createUser()
		Host.waitFor { User(app).userID > 0 }
		FireDB.initFirebase(Pref(app).autoGetUserID())
		Host.waitFor { fire("Users", Pref(app).autoGetUserID(), Keys.GAME_ENDED) == 0L }
		Pref(app).saveBoolean("HasDownLoadedDefaultSong?", true)
		return User(app)
	}

	/** A song as the app stores one: a WAV of the given seconds and a sheet of (seconds, track 1-6) notes. */
	private fun storeSong(notes: List<Pair<Double, Int>>, seconds: Int, source: Int = 2, id: String = "own", edit: Song.() -> Unit = {}): Song {
		val wav = Host.wav(File(Path.get_songDirPath(app), "$id.wav"), seconds * 1000)
		val sheet = File(Path.get_noteDirPath(app), "$id.txt")
		sheet.writeText(notes.joinToString("\n") { "${it.first}\t${it.second}\t1" })
		val song = Song("Test $id", wav.path, wav.length().toInt(), id).setSheetDir(sheet.path)
		song.source = source
		song.edit()
		SongDatabase.getDatabase(app).songDao().insertSongs(song)
		return song
	}

	private inline fun <reified T : Fragment> fragment(activity: android.app.Activity): T {
		Host.waitFor { advance(20); (activity as AppCompatActivity).supportFragmentManager.fragments.any { it is T && it.isResumed } }
		return (activity as AppCompatActivity).supportFragmentManager.fragments.first { it is T } as T
	}

	/** Moves the device's clock (which the song's player follows) in 4 ms frames, running what falls due. */
	private fun advance(ms: Long) {
		for (i in 0 until ms / 4) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4))
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms % 4))
		Host.step()
	}

	/** The 3 s lead-in is timed by the wall clock, so it takes real time. */
	private fun leadIn() {
		while (MusicPlayer.mp?.isPlaying != true) {
			advance(4)
			Thread.sleep(4)
		}
	}

	/** Plays the song up to about ms into it. */
	private fun playUntil(ms: Int) {
		val mp = MusicPlayer.mp!!
		while (mp.currentPosition < ms - 10) advance(10)
		if (mp.currentPosition < ms) advance((ms - mp.currentPosition).toLong())
	}

	/** A finger on the base line over the track (1-6), as the six columns split it. */
	private fun tap(game: PlayGameActivity2, track: Int) {
		val line = game.findViewById<View>(R.id.ibBaseLine)
		val now = SystemClock.uptimeMillis()
		val x = line.width * (track - 0.5f) / 6
		line.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, line.height / 2f, 0))
		line.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, line.height / 2f, 0))
	}

	private fun res(view: ImageView) = shadowOf(view.drawable).createdFromResId

	/** The number a row of digit images shows. */
	private fun digits(row: LinearLayout) = (0 until row.childCount).joinToString("") {
		Regex("\\d").find(app.resources.getResourceEntryName(res(row.getChildAt(it) as ImageView)))!!.value
	}
}
