package com.obrara.lyratica

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.obrara.lyratica.account.User
import com.obrara.lyratica.base.HandleIntentActivity
import com.obrara.lyratica.base.Pref
import com.obrara.lyratica.base.PrefKeys
import com.obrara.lyratica.firebase.GameRoom
import com.obrara.lyratica.firebase.GameSkillHelper
import com.obrara.lyratica.game.GameEndActivity
import com.obrara.lyratica.game.JoinPartyActivity
import com.obrara.lyratica.game.PartyActivity
import com.obrara.lyratica.game.PartyEndActivity
import com.obrara.lyratica.game.PartyTutorialActivity
import com.obrara.lyratica.game.PlayGameActivity2
import com.obrara.lyratica.game.Skills
import com.obrara.lyratica.main.GlobalEvents
import com.obrara.lyratica.main.MainActivity
import com.obrara.lyratica.main.MainFragment
import com.obrara.lyratica.main.SplashScreenActivity
import com.obrara.lyratica.music.MusicPlayer
import com.obrara.lyratica.music.Song
import com.obrara.lyratica.music.SongDatabase
import com.obrara.lyratica.music.SongListFragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Collects the events the party code posts. */
class PartyEvents {
	val rooms = ArrayList<GameRoom.RoomReadyEvent>()
	val skills = ArrayList<GameSkillHelper.SkillDetectedEvent>()
	@Subscribe fun on(e: GameRoom.RoomReadyEvent) { rooms.add(e) }
	@Subscribe fun on(e: GameSkillHelper.SkillDetectedEvent) { skills.add(e) }
}

/** Party mode (with its join link) over the Firebase stand-in, and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class PartyTest {
	private val app get() = RuntimeEnvironment.getApplication()

	@Before
	fun start() = Host.start()

	// the party button shows the tutorial the first time only; its steps lead to start, which stores completion.
	@Test
	fun partyTutorialRunsOnceToStart() {
		menu()
		click(R.id.ibParty)
		Host.waitFor { Host.front is PartyTutorialActivity }
		assertFalseShown(R.id.ibTutStar)
		advance(3100)
		assertTrue(shown(R.id.ibTutStar))
		click(R.id.ibTutStar)
		advance(2600)
		assertTrue(shown(R.id.ibTutSkill0) && shown(R.id.ibTutSkill1))
		assertFalseShown(R.id.ibTutStart)
		click(R.id.ibTutSkill0)
		advance(2600)
		assertTrue(shown(R.id.ibTutStart))
		click(R.id.ibTutStart)
		Host.waitFor { Host.front is MainActivity }
		assertTrue(Pref(app).getBoolean(PrefKeys.isPartyTutorialCompleted))
		click(R.id.ibParty) // closes the party panel left open
		click(R.id.ibParty)
		Host.waitFor { shown(R.id.btnPartyCreate) }
		assertTrue(Host.front is MainActivity)
	}

	// create -> party song list without device uploads -> room from roomIndex -> invite -> a guest joins -> difficulty -> start.
	@Test
	fun masterCreatesRoomInvitesAndStarts() {
		menu()
		Pref(app).saveBoolean(PrefKeys.isPartyTutorialCompleted, true)
		val song = song("partyA", "Party Anthem", 20000, (0 until 69).map { 2.0 + it * 0.25 })
		song("upl", "Device Upload", 10000, listOf(2.0), source = 2)
		val index = (value("Rooms/roomIndex") as Long)
		click(R.id.ibParty)
		click(R.id.btnPartyCreate)
		Host.waitFor { fragment<SongListFragment>()?.isResumed == true }
		val titles = Host.texts()
		assertTrue(titles.toString(), "Party Anthem" in titles && "Device Upload" !in titles)
		val list = Host.front.findViewById<RecyclerView>(R.id.scoresLayout)
		(0 until list.childCount).map { list.getChildAt(it) }.first { "Party Anthem" in Host.texts(it) }.performClick()
		click(R.id.ibNextHover)
		Host.waitFor { Host.front is PartyActivity && text(R.id.tvRoomId).matches(Regex("\\d+")) }
		val room = text(R.id.tvRoomId)
		assertEquals(index + 1, value("Rooms/roomIndex"))
		assertEquals("partyA", value("Rooms/$room/musicId"))
		assertEquals(true, value("Rooms/$room/Players/${User(app).userID}/isMaster"))
		click(R.id.btnInvite)
		Host.step()
		val shared = Host.outside.last().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
		assertTrue(shared, shared.contains("https://lyratica.example/join/$room"))
		assertFalseShown(R.id.ibNextHover)
		// A guest joins as GameRoom.joinRoom writes it.
		write("Rooms/$room/Players/77001", player("Guest", 7, 0, false))
		write("Rooms/$room/num_players", 2)
		Host.waitFor { text(R.id.tvP2) == "Guest" }
		assertEquals("7", text(R.id.tvLvP2))
		assertTrue(shown(R.id.ibNextHover))
		click(R.id.btnHard)
		Host.step()
		assertEquals(1L, value("Rooms/$room/difficulty"))
		assertEquals(69 * 60000 / 20000 / 35, stars())
		click(R.id.btnEasy)
		Host.step()
		assertEquals(0L, value("Rooms/$room/difficulty"))
		assertEquals(35 * 60000 / 20000 / 35, stars())
		click(R.id.ibNextHover)
		Host.waitFor { Host.front is PlayGameActivity2 }
		assertEquals(room, Host.front.intent.getStringExtra("RoomID"))
		assertEquals(song.toString(), Host.front.intent.getStringExtra("song"))
	}

	// keypad search (unknown room, then a room whose song is missing), download, join as guest; a full room sends back to joining.
	@Test
	fun guestFindsRoomDownloadsSongAndJoins() {
		menu()
		Pref(app).saveBoolean(PrefKeys.isPartyTutorialCompleted, true)
		room("424242", "q7Rb2LmVx0A", "Paper Comet", "Hostess", 1)
		click(R.id.ibParty)
		click(R.id.btnPartyJoin)
		Host.waitFor { Host.front is JoinPartyActivity }
		keypad("131313")
		Host.waitFor { text(R.id.tvRoomId) == app.getString(R.string.room_not_found) }
		click(R.id.btnDel)
		keypad("424242")
		Host.waitFor { text(R.id.tvMaster) == "Hostess" }
		assertEquals("Paper Comet", text(R.id.tvPartySongName))
		assertEquals(app.getString(R.string.must_have_file), text(R.id.tvSongStatus))
		assertFalseShown(R.id.ibJoinRoom)
		// another download's message does not offer to join without the song
		EventBus.getDefault().post(GlobalEvents.CharMsgBoxEvent().apply { msg = app.getString(R.string.uploading) })
		assertFalseShown(R.id.ibJoinRoom)
		click(R.id.ibYesDownload)
		Host.waitFor(60) { shown(R.id.ibJoinRoom) }
		assertEquals(3, SongDatabase.getDatabase(app).songDao().getSongById("q7Rb2LmVx0A").source)
		click(R.id.button9) // a digit typed after the search leaves the room found
		click(R.id.ibJoinRoom)
		Host.waitFor { Host.front is PartyActivity && text(R.id.tvRoomId) == "424242" && text(R.id.tvP2) == User(app).username }
		assertEquals("Hostess", text(R.id.tvMaster))
		assertEquals(2L, value("Rooms/424242/num_players"))
		assertEquals(false, value("Rooms/424242/Players/${User(app).userID}/isMaster"))
		assertFalseShown(R.id.ibNextHover)
		write("Rooms/424242/start", true)
		Host.waitFor { Host.front is PlayGameActivity2 }
		assertFalse(Host.front.intent.getBooleanExtra("pga.is.master", true))
		// A full room says so and goes back to joining.
		room("434343", "q7Rb2LmVx0A", "Paper Comet", "Hostess", 4)
		val joining = Host.launch(JoinPartyActivity::class.java)
		keypad("434343")
		Host.waitFor { shown(R.id.ibJoinRoom) }
		click(R.id.btnDel)
		keypad("131313") // not found: the room found before is no longer offered
		Host.waitFor { text(R.id.tvRoomId) == app.getString(R.string.room_not_found) }
		assertTrue(!shown(R.id.llSongInfo) && !shown(R.id.ibJoinRoom))
		click(R.id.btnDel)
		keypad("434343")
		Host.waitFor { shown(R.id.ibJoinRoom) }
		click(R.id.ibJoinRoom)
		Host.waitFor { Host.front is JoinPartyActivity && Host.front !== joining }
		assertEquals(app.getString(R.string.room_full), ShadowToast.getTextOfLatestToast())
		assertEquals(4L, value("Rooms/434343/num_players"))
		assertNull(value("Rooms/434343/Players/${User(app).userID}"))
	}

	// a join link opens the menu with task 123, which opens joining with the room searched at once; joining uses that room.
	@Test
	fun joinLinkSearchesTheRoomAtOnce() {
		menu()
		song("linkSong", "Link Song", 12000, (0 until 20).map { 2.0 + it * 0.5 })
		room("454545", "linkSong", "Link Song", "Linker", 1)
		Host.launch(HandleIntentActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("https://lyratica.example/join/454545")))
		Host.waitFor { Host.front is JoinPartyActivity && text(R.id.tvMaster) == "Linker" }
		assertEquals(app.getString(R.string.u_have_file), text(R.id.tvSongStatus))
		click(R.id.ibJoinRoom)
		Host.waitFor { Host.front is PartyActivity }
		assertEquals("454545", Host.front.intent.getStringExtra(PartyActivity.KEY_SONG_JOIN_ID))
		Host.waitFor { value("Rooms/454545/Players/${User(app).userID}/username") == User(app).username }
	}

	// score pushed, a higher rival moves its wave and the badge, full energy shows skills and a cast writes SkillEffects,
	// a rival's cast shows the hint and fades the notes; the end leads through GameEndActivity's next to the party ranking.
	@Test
	fun partyGamePushesScoreUsesSkillsAndEndsInRanking() {
		menu()
		val me = User(app)
		// Frames follow the clock, so a step of the device does not run time ahead (the game's clock is the song).
		ShadowChoreographer.setPaused(true)
		val times = (0 until 60).map { 1.0 + it * 0.2 }
		val song = song("playA", "Play Along", 15000, times)
		room("464646", "playA", "Play Along", "Rival", 2)
		write("Rooms/464646/Players/${me.userID}", player(me.username, me.level, 0, false))
		val game = Host.launch(PlayGameActivity2::class.java, Intent().putExtra("song", song.toString())
				.putExtra("difficulty", PlayGameActivity2.HARD).putExtra("RoomID", "464646").putExtra("pga.is.master", false))
		tap(game, times[0])
		assertTrue((value("Rooms/464646/Players/${me.userID}/score") as Number).toDouble() > 0)
		write("Rooms/464646/Players/88001/score", 500000)
		tap(game, times[1])
		val wave = game.findViewById<View>(R.id.ivMyWave2)
		assertTrue(wave.visibility == View.VISIBLE && wave.translationY < game.window.decorView.height * 0.6)
		assertEquals(R.mipmap.g_gpa_2, shadowOf(game.findViewById<ImageView>(R.id.ivRanking).drawable).createdFromResId)
		// The rival casts as GameSkillHelper does: lock, effect, and release.
		write("Rooms/464646/SkillEffects/casting", 2)
		write("Rooms/464646/SkillEffects/FadeOut", mapOf("id" to 2, "casterId" to 88001, "casterName" to "Rival"))
		tap(game, times[2])
		assertEquals(app.getString(R.string.someone_casted_skill, "Rival"), game.findViewById<TextView>(R.id.tvSkillHint).text.toString())
		assertTrue((0 until 30).map { game.findViewById<View>(resId("ivNote$it")) }.any { it.visibility == View.VISIBLE && it.alpha < 0.5f })
		write("Rooms/464646/SkillEffects/casting", -2)
		for (t in times.subList(3, 48)) tap(game, t)
		assertTrue(game.findViewById<View>(R.id.btnSkill1).visibility == View.VISIBLE)
		game.findViewById<View>(R.id.btnSkill1).performClick()
		advance(20)
		assertEquals(3L, value("Rooms/464646/SkillEffects/FadeIn/id"))
		assertEquals(me.userID.toLong(), value("Rooms/464646/SkillEffects/FadeIn/casterId"))
		var left = 60
		while (Host.front !is GameEndActivity && left-- > 0) advance(500)
		assertFalse(EventBus.getDefault().isRegistered(game))
		val ranking = game.findViewById<ImageView>(R.id.ivRanking).apply { setImageDrawable(null) }
		write("Rooms/464646/Players/88001/level", 10)
		advance(20)
		assertNull(ranking.drawable) // the ended game no longer follows the room
		Host.waitFor { advance(100); Host.front.findViewById<View>(R.id.btnGameEndBack).visibility == View.VISIBLE }
		click(R.id.btnGameEndBack)
		Host.waitFor { advance(20); Host.front is PartyEndActivity && text(R.id.tvP1).isNotEmpty() }
		assertEquals(listOf(me.username, "Rival"), listOf(text(R.id.tvP1), text(R.id.tvP2)))
		assertEquals(R.drawable.rounded_gradient_scorebar, shadowOf(Host.front.findViewById<ImageView>(R.id.ivScoreBarP1).drawable).createdFromResId)
		assertEquals(true, value("Rooms/464646/Players/${me.userID}/finished"))
	}

	// Rules: the room screen's preview pauses while the app is away; start hides when the last guest leaves;
	// the master's system back leaves the room.
	@Test
	fun partyRoomPausesHidesStartAndLeaves() {
		user(8001, "Boss")
		song("roomA", "Room Song", 10000, listOf(2.0, 3.0))
		val party = Host.launch(PartyActivity::class.java, Intent().putExtra(PartyActivity.KEY_SONG_ID, "roomA")
				.putExtra(PartyActivity.KEY_SONG_IS_MASTER, true))
		Host.waitFor { text(R.id.tvRoomId).matches(Regex("\\d+")) }
		val room = text(R.id.tvRoomId)
		Host.away { assertFalse(party.getMp()!!.isPlaying) }
		assertTrue(party.getMp()!!.isPlaying)
		write("Rooms/$room/Players/77001", player("Guest", 7, 0, false))
		Host.waitFor { shown(R.id.ibNextHover) }
		write("Rooms/$room/Players/77001", null)
		Host.waitFor { text(R.id.tvP2) == app.getString(R.string.game_room_empty_space) }
		assertFalseShown(R.id.ibNextHover)
		party.onBackPressed()
		Host.step()
		assertNull(value("Rooms/$room/Players/8001"))
	}

	// Rules: GameRoom's create and join transactions and the cap of 4 players.
	@Test
	fun gameRoomTransactionsAndCap() {
		user(5001, "Rooma")
		val events = PartyEvents().also { EventBus.getDefault().register(it) }
		val index = value("Rooms/roomIndex") as Long
		val host = GameRoom(app)
		host.createRoom("song1", "Song One")
		Host.waitFor { events.rooms.isNotEmpty() }
		val created = events.rooms.last().id
		assertEquals(index + 1, value("Rooms/roomIndex"))
		assertEquals(1L, value("Rooms/$created/num_players"))
		assertEquals(true, value("Rooms/$created/Players/5001/ready"))
		// joins count up to 4, then a full room refuses and writes nothing
		room("474747", "song1", "Song One", "Host", 3)
		val joined = GameRoom(app).apply { joinRoom("474747") }
		Host.waitFor { events.rooms.size == 2 }
		assertTrue(events.rooms.last().success)
		assertEquals(4L, value("Rooms/474747/num_players"))
		assertEquals(false, value("Rooms/474747/Players/5001/ready"))
		user(5002, "Late")
		val late = GameRoom(app).apply { joinRoom("474747") }
		Host.waitFor { events.rooms.size == 3 }
		assertEquals(false, events.rooms.last().success)
		assertEquals(4L, value("Rooms/474747/num_players"))
		assertNull(value("Rooms/474747/Players/5002"))
		// leaving frees the place of one who was counted, once however often it is asked
		late.leaveRoom()
		joined.leaveRoom()
		joined.leaveRoom()
		advance(50)
		assertEquals(3L, value("Rooms/474747/num_players"))
		assertNull(value("Rooms/474747/Players/5001"))
		// a room without num_players: nothing written, no event
		write("Rooms/484848/musicId", "song1")
		GameRoom(app).joinRoom("484848")
		advance(100)
		assertEquals(3, events.rooms.size)
		assertNull(value("Rooms/484848/Players"))
	}

	// Rules: GameSkillHelper's casting lock and its detection of changed skill ids only.
	@Test
	fun skillLockAndChangeDetection() {
		user(6001, "Caster")
		val events = PartyEvents().also { EventBus.getDefault().register(it) }
		val roomDb = FirebaseDatabase.getInstance().reference.child("Rooms/494949")
		val skills = GameSkillHelper(app, roomDb)
		skills.startListening()
		advance(50)
		assertTrue(events.skills.isEmpty())
		skills.castExclusiveSkill(Skills.FadeIn)
		advance(50)
		assertEquals(listOf(Skills.FadeIn to 2L), events.skills.map { it.skill to it.id })
		assertEquals(6001, events.skills[0].casterId)
		// a second client arrives while the lock is held: it resets nothing, and its cast is refused
		GameSkillHelper(app, roomDb).castExclusiveSkill(Skills.FadeOut)
		advance(50)
		assertEquals(1, events.skills.size)
		assertEquals(2L, value("Rooms/494949/SkillEffects/casting"))
		skills.unlockCasting()
		advance(50)
		assertEquals(-2L, value("Rooms/494949/SkillEffects/casting"))
		assertEquals(-1L, value("Rooms/494949/SkillEffects/caster"))
		skills.castExclusiveSkill(Skills.FadeOut)
		advance(50)
		assertEquals(Skills.FadeOut to 3L, events.skills.last().let { it.skill to it.id })
		skills.castSmallSkill(Skills.Notify)
		advance(50)
		assertEquals(Skills.Notify, events.skills.last().skill)
		// another change under SkillEffects with the same ids posts nothing
		write("Rooms/494949/SkillEffects/caster", 99)
		advance(50)
		assertEquals(3, events.skills.size)
		skills.stopListening()
	}

	// Rules: PartyEndActivity ranks the room's players by score, highest first, marks the own bar and hides empty places.
	@Test
	fun partyEndRanksByScore() {
		user(7001, "Me")
		val song = song("endA", "End Song", 10000, listOf(2.0, 3.0))
		write("Rooms/505050/Players", mapOf(
				"7001" to player("Me", 3, 550000.5, false),
				"7002" to player("Ann", 4, 900000, true),
				"7003" to player("Bob", 2, 300, false)))
		Host.launch(PartyEndActivity::class.java, Intent().putExtra("song", song.toString()).putExtra("RoomID", "505050").putExtra("difficulty", 1))
		Host.waitFor { text(R.id.tvP1).isNotEmpty() }
		assertEquals(listOf("Ann", "Me", "Bob"), listOf(text(R.id.tvP1), text(R.id.tvP2), text(R.id.tvP3)))
		assertEquals(listOf("900000", "550001", "300"), listOf(text(R.id.tvScoreP1), text(R.id.tvScoreP2), text(R.id.tvScoreP3)))
		assertEquals(R.drawable.rounded_gradient_scorebar, shadowOf(Host.front.findViewById<ImageView>(R.id.ivScoreBarP2).drawable).createdFromResId)
		assertTrue(Host.front.findViewById<ImageView>(R.id.ivScoreBarP1).drawable?.let { shadowOf(it).createdFromResId } != R.drawable.rounded_gradient_scorebar)
		assertFalseShown(R.id.tvP4)
		assertEquals("HARD", text(R.id.tvDiffPartyEnd))
	}

	// ---- helpers ----

	/** The launcher's way to the menu, with the user the game server made. */
	private fun menu() {
		Host.launch(SplashScreenActivity::class.java)
		Host.waitFor { User(Host.front).userID > 0 && Host.front is MainActivity && !Host.front.isFinishing }
		Host.waitFor { fragment<MainFragment>()?.isResumed == true }
		// The default song a new user gets is fetched once; let it land so its events do not cross later steps.
		Host.waitFor(60) { SongDatabase.getDatabase(app).songDao().getSongById("Fjujv1htIGg") != null }
		Thread.sleep(200)
		Host.step()
	}

	private inline fun <reified T> fragment() =
			(Host.front as? MainActivity)?.supportFragmentManager?.fragments?.lastOrNull { it is T } as T?

	private fun user(id: Int, name: String) =
			Pref(app).sp.edit().putInt(User.KEY_SERVER_ID, id).putString(User.KEY_USERNAME, name).commit()

	private fun click(id: Int) {
		Host.front.findViewById<View>(id).performClick()
		Host.step()
	}

	private fun keypad(digits: String) {
		for (d in digits) click(if (d == '0') R.id.btn0 else resId("button$d"))
		click(R.id.btnSearch)
	}

	private fun resId(name: String) = app.resources.getIdentifier(name, "id", app.packageName)
	private fun text(id: Int) = Host.front.findViewById<TextView>(id).text.toString()
	private fun shown(id: Int) = Host.front.findViewById<View>(id).let { it.isShown && it.alpha > 0.5f }
	private fun assertFalseShown(id: Int) = assertTrue("shown: " + app.resources.getResourceEntryName(id), !shown(id))
	private fun stars() = Host.front.findViewById<LinearLayout>(R.id.llStars).childCount

	/** Runs the main looper's clock forward (animations, delays, the media player's position). */
	private fun advance(ms: Long) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
		Host.step()
	}

	/** Waits for the song position to reach the note at [seconds] on track 1, then taps that track. */
	private fun tap(game: PlayGameActivity2, seconds: Double) {
		var guard = 3000
		while ((MusicPlayer.mp?.currentPosition ?: -9999) < seconds * 1000 - 5 && guard-- > 0) {
			advance(5)
			// the lead-in before the music counts wall-clock time (System.currentTimeMillis)
			if (MusicPlayer.mp?.isPlaying != true) Thread.sleep(5)
		}
		val base = game.findViewById<View>(R.id.ibBaseLine)
		val now = SystemClock.uptimeMillis()
		for (action in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
			base.dispatchTouchEvent(MotionEvent.obtain(now, now, action, base.width / 12f, base.height / 2f, 0))
	}

	/** A song as the device would hold it: a WAV with a real header, its sheet, and its row. */
	private fun song(id: String, title: String, ms: Int, notes: List<Double>, source: Int = -1): Song {
		val wav = Host.wav(File(app.filesDir, "$id.wav"), ms)
		val sheet = File(app.filesDir, "$id.txt")
		sheet.writeText(notes.joinToString("") { "$it\t1\t1\n" })
		val song = Song(title, wav.path, wav.length().toInt(), id).setSheetDir(sheet.path)
		song.source = source
		SongDatabase.getDatabase(app).songDao().insertSongs(song)
		return song
	}

	private fun player(name: String, level: Int, score: Number, master: Boolean) = mapOf("username" to name, "level" to level,
			"score" to score, "ready" to master, "finished" to false, "isMaster" to master)

	/** A room as another player's GameRoom made it, with [count] players counted. */
	private fun room(id: String, musicId: String, title: String, master: String, count: Int) {
		write("Rooms/$id", mapOf("musicId" to musicId, "musicTitle" to title, "master" to master, "masterId" to "88001",
				"difficulty" to 1, "start" to false, "num_players" to count, "created" to "2024-01-01 10:00:00",
				"Players" to mapOf("88001" to player(master, 9, 0, true))))
	}

	private fun write(path: String, value: Any?) = FirebaseDatabase.getInstance().reference.child(path).setValue(value)

	private fun value(path: String): Any? {
		var got: Any? = null
		var done = false
		FirebaseDatabase.getInstance().reference.child(path).addListenerForSingleValueEvent(object : ValueEventListener {
			override fun onDataChange(s: DataSnapshot) { got = s.value; done = true }
			override fun onCancelled(e: DatabaseError) {}
		})
		var turns = 1000
		while (!done && turns-- > 0) advance(1)
		assertTrue("no value at $path", done)
		return got
	}
}
