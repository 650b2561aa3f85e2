/*
 * Robolectric tests that drive the app's screens end to end: each test starts Host, registers a
 * UserEvents counter on the default EventBus, clicks views, then checks preferences, the server's
 * copy of the user, shown texts and started intents. start and open are the shared steps: start
 * launches the splash screen and waits until the menu is resumed and a server id is stored; open
 * clicks a button and waits until the given fragment is resumed in MainActivity. returningUser
 * stores an id first, so createUser sends no request and posts no event.
 */
package com.obrara.lyratica

import android.accounts.AccountManager
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.os.Vibrator
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import com.google.firebase.database.FirebaseDatabase
import com.obrara.lyratica.account.GoogleSignInActivity
import com.obrara.lyratica.account.ProfileFragment
import com.obrara.lyratica.account.User
import com.obrara.lyratica.account.UserLevel
import com.obrara.lyratica.base.HandleIntentActivity
import com.obrara.lyratica.base.Pref
import com.obrara.lyratica.base.PrefKeys
import com.obrara.lyratica.game.NumberImageGenerator
import com.obrara.lyratica.game.SheetMakingActivity
import com.obrara.lyratica.main.AboutFragment
import com.obrara.lyratica.main.MainActivity
import com.obrara.lyratica.main.MainFragment
import com.obrara.lyratica.main.NewsFragment
import com.obrara.lyratica.main.SettingsFragment
import com.obrara.lyratica.main.SplashScreenActivity
import com.obrara.lyratica.music.Song
import com.obrara.lyratica.music.SongDatabase
import com.obrara.lyratica.music.SongListFragment
import com.obrara.lyratica.music.MusicAPIService
import com.obrara.lyratica.shop.ShopFragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.net.URL
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

/** The player's account and the menu's side screens (profile, settings, news, about, sheet making). */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
	/** Counts UserInfoUpdatedEvent posts (they come from OkHttp's thread). */
	class UserEvents {
		/**
		 * Atomic, so posts from another thread are seen by the test's reads.
		 */
		val count = AtomicInteger()
		@Subscribe fun on(event: MainActivity.Companion.UserInfoUpdatedEvent) { count.incrementAndGet() }
	}

	/**
	 * Every Pref and User here is built on this application and shares its preferences.
	 */
	private val app: Application get() = RuntimeEnvironment.getApplication()
	private val events = UserEvents()

	@Before fun setUp() {
		Host.start()
		// JUnit makes a new instance per test, so each count starts at 0; unregistering after
		// keeps old counters from receiving later posts.
		EventBus.getDefault().register(events)
	}

	@After fun tearDown() = EventBus.getDefault().unregister(events)

	private fun main() = Host.front as MainActivity
	/**
	 * Only a resumed fragment counts, so one on the back stack is ignored; null while the front
	 * activity is not MainActivity.
	 */
	private inline fun <reified T : Fragment> shown(): T? =
			(Host.front as? MainActivity)?.supportFragmentManager?.fragments?.firstOrNull { it is T && it.isResumed } as T?
	private inline fun <reified T : Fragment> open(button: () -> View): T {
		button().performClick()
		Host.waitFor { shown<T>() != null }
		return shown<T>()!!
	}

	/** Launcher to the menu of a user the server knows (on a first start, possibly before its restart). */
	private fun start(): MainActivity {
		// !isFinishing skips the MainActivity that a first start finishes for its restart; userID
		// > 0 waits for createUser's reply to be stored.
		Host.launch(SplashScreenActivity::class.java)
		Host.waitFor { !Host.front.isFinishing && shown<MainFragment>() != null && User(app).userID > 0 }
		return main()
	}

	/** A user the game server made on an earlier start, and the default song already fetched. */
	private fun returningUser() {
		Pref(app).saveInt(User.KEY_SERVER_ID, 1).saveBoolean("HasDownLoadedDefaultSong?", true)
	}

	private fun runFor(ms: Long) {
		// The condition only turns true once ms have passed.
		val end = System.currentTimeMillis() + ms
		Host.waitFor { System.currentTimeMillis() > end }
	}

	/**
	 * A plain GET on the URL User uses, returning the record's result object.
	 */
	private fun serverUser(id: Int) = JSONObject(URL("https://api.music.example:9527/v1/users/$id").readText()).getJSONObject("result")

	// the first start makes one user and restarts once through the splash; the next start asks for none.
	@Test fun firstStartMakesTheUserOnceTheNextAsksNone() {
		val created = ArrayList<String>()
		// Records each created activity's class name, in order.
		app.registerActivityLifecycleCallbacks(object : EmptyLifecycleCallbacks() {
			override fun onActivityCreated(activity: Activity, state: Bundle?) { created.add(activity.javaClass.simpleName) }
		})
		start()
		// A second MainActivity means the restart after createUser's event has happened.
		Host.waitFor { created.count { it == "MainActivity" } == 2 && !Host.front.isFinishing && shown<MainFragment>() != null }
		val user = User(app)
		// Exactly one event: createUser posted once.
		assertEquals(1, events.count.get())
		assertEquals(listOf("SplashScreenActivity", "MainActivity", "SplashScreenActivity", "MainActivity"), created)

		created.clear()
		// The stored id stops createUser, so the second start brings no event and no restart
		// within 1.5 s.
		start()
		runFor(1500)
		assertEquals(1, events.count.get())
		assertEquals(listOf("SplashScreenActivity", "MainActivity"), created)
		assertEquals(user.userID, User(app).userID)
		// The menu header shows the stored name and level.
		assertEquals(user.username, main().findViewById<TextView>(R.id.tvUserName).text.toString())
		assertEquals(user.level.toString(), main().findViewById<TextView>(R.id.tvUserLv).text.toString())
	}

	// header -> profile (name#id, level digits, exp bar), rename refused signed out, sign in, rename sent, page link, shop.
	@Test fun profileSignsInAndRenames() {
		start()
		Host.waitFor { events.count.get() == 1 && !Host.front.isFinishing && shown<MainFragment>() != null }
		val id = User(app).userID
		// Level 12 with exp 30 of 120: the profile should show digits 1 and 2 with the hundreds
		// digit hidden, and a bar at 30 * 100 / 120 = 25.
		Pref(app).saveInt(User.KEY_LEVEL, 12).saveInt(User.KEY_EXP, 30).saveInt(User.KEY_NEXT_EXP, 120)
		val profile = open<ProfileFragment> { main().findViewById(R.id.llUserInfo) }.view!!
		val name = profile.findViewById<TextView>(R.id.tvProfileUsername)
		assertEquals("${User(app).username}#$id", name.text.toString())
		// The drawable id of a visible digit view, or -1 when the view is not visible.
		fun digit(view: Int) = profile.findViewById<ImageView>(view).let { if (it.visibility == View.VISIBLE) shadowOf(it.drawable).createdFromResId else -1 }
		assertEquals(listOf(-1, NumberImageGenerator.fontBig[1], NumberImageGenerator.fontBig[2]),
				listOf(digit(R.id.profileLvD3), digit(R.id.profileLvD2), digit(R.id.profileLvD1)))
		assertEquals(25, profile.findViewById<ProgressBar>(R.id.pbProfileExp).progress)

		// Signed out, tapping the name only shows a notice, no rename box.
		name.performClick()
		val notice = ShadowAlertDialog.getLatestAlertDialog()
		assertEquals(app.getString(R.string.login_before_change_uername), shadowOf(notice).message.toString())
		notice.dismiss()

		// The sign-in button opens GoogleSignInActivity; the test answers its chooser as if an
		// account was picked.
		profile.findViewById<View>(R.id.btnLogin).performClick()
		Host.waitFor { Host.outside.isNotEmpty() }
		shadowOf(Host.front).receiveResult(Host.outside[0], Activity.RESULT_OK, Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "a@b.example"))
		// GoogleSignInActivity finishes and the profile is resumed again.
		Host.waitFor { Host.front is MainActivity && shown<ProfileFragment>() != null }
		val signedIn = shown<ProfileFragment>()!!.view!!
		assertEquals(app.getString(R.string.account_email_is, "a@b.example"), signedIn.findViewById<TextView>(R.id.tvLoginStatus).text.toString())
		// The email reaches the server through updateBasicInfoToServer.
		Host.waitFor { serverUser(id).getString("email") == "a@b.example" }

		signedIn.findViewById<TextView>(R.id.tvProfileUsername).performClick()
		val rename = ShadowAlertDialog.getLatestAlertDialog()
		(shadowOf(rename).view as EditText).setText("Neo\nName")
		// The entered name holds a newline; the stored name must have it removed.
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
		Host.step()
		assertEquals("NeoName", User(app).username)
		Host.waitFor { serverUser(id).getString("username") == "NeoName" }

		// The page button sends a view intent with a fixed deep link out of the app.
		signedIn.findViewById<View>(R.id.btnFb).performClick()
		Host.waitFor { Host.outside.any { it.action == Intent.ACTION_VIEW && it.data == Uri.parse("fb://page/100000000000000") } }
		// The shop can be opened from the profile as well.
		open<ShopFragment> { signedIn.findViewById(R.id.btnShop) }
	}

	// settings are stored under the keys the game reads, read back on reopening; clear database.
	@Test fun settingsAreStoredAndTheDatabaseCleared() {
		returningUser()
		val dir = app.filesDir
		// The "YT" row (source 3) owns an audio and a sheet file; the "Device" row (source 2)
		// points at a file that must survive the clear.
		val ytAudio = File(dir, "yt1.mp3").apply { writeBytes(ByteArray(64)) }
		val ytSheet = File(dir, "yt1.txt").apply { writeText("2.0\t1\t1\n") }
		val device = File(dir, "device.wav").apply { writeBytes(ByteArray(64)) }
		val dao = SongDatabase.getDatabase(app).songDao()
		dao.insertSongs(Song("YT", ytAudio.path, 64, "yt1").setSheetDir(ytSheet.path).apply { source = 3 },
				Song("Device", device.path, 64, "dev1").apply { source = 2 })
		start()

		var settings = open<SettingsFragment> { main().findViewById(R.id.btnSettings) }.view!!
		// Moving the strength bar vibrates as a preview: 0 gives none, 3 gives a 5 ms pulse.
		settings.findViewById<RadioButton>(R.id.rbTrackWide).performClick()
		val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
		settings.findViewById<SeekBar>(R.id.seekBarAmp).progress = 0
		assertEquals(0L, vibrator.milliseconds)
		settings.findViewById<SeekBar>(R.id.seekBarAmp).progress = 3
		assertEquals(5L, vibrator.milliseconds)
		// Background alpha 0 is labelled as disabled.
		settings.findViewById<SeekBar>(R.id.seekBarYtBg).progress = 0
		assertTrue(settings.findViewById<TextView>(R.id.tvYtBg).text.endsWith(app.getString(R.string.disabled)))
		settings.findViewById<Switch>(R.id.swWave).performClick()
		val pref = Pref(app)
		// Order: track width, vibration strength, background alpha, wave switch (1 on, 0 off); the
		// last three defaults differ from the expected values, so each was really written.
		assertEquals(listOf(SettingsFragment.TRACK_WIDE, 3, 0, 0),
				listOf(pref.getInt(PrefKeys.KEY_TRACKS_WIDTH, 1), pref.getInt(PrefKeys.KEY_VIBRATION_AMP, 1),
						pref.getInt(PrefKeys.KEY_YTBG_ALPHA, 4), if (pref.getBoolean(PrefKeys.KEY_GAME_BG_WAVE, true)) 1 else 0))

		main().onBackPressed()
		Host.waitFor { shown<MainFragment>() != null }
		// A new SettingsFragment must read every control back from preferences.
		settings = open<SettingsFragment> { main().findViewById(R.id.btnSettings) }.view!!
		assertTrue(settings.findViewById<RadioButton>(R.id.rbTrackWide).isChecked)
		assertEquals(3, settings.findViewById<SeekBar>(R.id.seekBarAmp).progress)
		assertEquals(0, settings.findViewById<SeekBar>(R.id.seekBarYtBg).progress)
		assertFalse(settings.findViewById<Switch>(R.id.swWave).isChecked)

		settings.findViewById<View>(R.id.btnSettingsClearDB).performClick()
		// Confirming must delete only the source-3 song's files but empty the whole table.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
		Host.step()
		assertFalse(ytAudio.exists() || ytSheet.exists())
		assertTrue(device.exists())
		assertEquals(0, dao.loadAllSongs().size)
		main().onBackPressed()
		Host.waitFor { shown<MainFragment>() != null }
		val list = open<SongListFragment> { main().findViewById(R.id.imageButton1) }.view!!
		// The song list reads the now empty table.
		assertEquals(0, list.findViewById<RecyclerView>(R.id.scoresLayout).adapter!!.itemCount)
	}

	// a newer news version shows the badge; the news page shows the seed's HTML, stores its version, and the badge is gone.
	@Test fun newsShowsTheSeedAndClearsTheBadge() {
		returningUser()
		start()
		fun badge() = main().findViewById<ImageView>(R.id.ivNewNews).drawable
		// A badge shows once the menu sees a news version newer than the stored one, which starts
		// at 0.
		Host.waitFor { badge() != null }
		val news = open<NewsFragment> { main().findViewById(R.id.btnNews) }.view!!
		// Opening the news stores the version it showed.
		Host.waitFor { Pref(app).getInt(PrefKeys.VERSION_NEWS, 0) > 0 }
		// The page's HTML is the seed data loaded into the WebView.
		assertTrue(shadowOf(news.findViewById<WebView>(R.id.wvNews)).lastLoadDataWithBaseURL.data.contains("Lyratica 最新消息"))
		main().onBackPressed()
		Host.waitFor { shown<MainFragment>() != null }
		runFor(500)
		// The stored version is no longer older, so the badge is gone.
		assertNull(badge())
		// a version that is no number: the page still shows, nothing is stored, and the menu shows no badge
		FirebaseDatabase.getInstance().reference.child("app_data/news_zhtw_ver").setValue("soon")
		val again = open<NewsFragment> { main().findViewById(R.id.btnNews) }.view!!
		runFor(300)
		assertTrue(shadowOf(again.findViewById<WebView>(R.id.wvNews)).lastLoadDataWithBaseURL.data.contains("Lyratica 最新消息"))
		// The stored version stays 1, from the first visit.
		assertEquals(1, Pref(app).getInt(PrefKeys.VERSION_NEWS, 0))
		main().onBackPressed()
		Host.waitFor { shown<MainFragment>() != null }
		runFor(300)
		assertNull(badge())
		// Puts the numeric version back to 1.
		FirebaseDatabase.getInstance().reference.child("app_data/news_zhtw_ver").setValue(1)
	}

	// Rules: the menu's loops end with their screen: a recreated menu keeps its one back-stack entry, the snow stops
	// when the screen is destroyed, the rings stop with their view.
	@Test fun menuLoopsEndWithTheirScreen() {
		returningUser()
		val looper = shadowOf(Looper.getMainLooper())
		// setup then recreate runs the create-to-resume path twice on one controller.
		val again = Robolectric.buildActivity(MainActivity::class.java).setup().recreate()
		looper.idle()
		// Recreation must not add a second back-stack entry.
		assertEquals(1, again.get().supportFragmentManager.backStackEntryCount)
		again.pause().stop().destroy()
		// After destroy, the snow Runnable must no longer be queued on bgHandler.
		assertFalse(again.get().bgHandler.hasCallbacks(again.get().snowLoop))
		// Frames follow the clock, so the rings turn as time runs.
		ShadowChoreographer.setPaused(true)
		val menu = Robolectric.buildActivity(MainActivity::class.java).setup()
		val ring = menu.get().findViewById<View>(R.id.iv1)
		menu.get().findViewById<View>(R.id.btnShop).performClick()
		// The ring may still move in the first 100 ms after opening the shop, but its rotation
		// must be the same at 100 ms and at 600 ms.
		looper.idleFor(Duration.ofMillis(100))
		val turned = ring.rotation
		looper.idleFor(Duration.ofMillis(500))
		assertEquals(turned, ring.rotation, 0f)
	}

	// the main menu's about button shows the app's name and version.
	@Test fun aboutShowsTheApp() {
		returningUser()
		start()
		open<AboutFragment> { main().findViewById(R.id.btnAbout) }
		// Host.texts gathers the shown texts; the about page must include the name and version
		// strings.
		assertTrue(Host.texts().containsAll(listOf("Lyratica", "Version 1.0")))
	}

	// the sheet-making screen is registered, hides its controls, and a tap toggles them.
	@Test fun sheetMakingTogglesItsControls() {
		// getActivityInfo throws when the activity is not in the manifest, so this checks
		// registration.
		assertNotNull(app.packageManager.getActivityInfo(ComponentName(app, SheetMakingActivity::class.java), 0))
		val screen = Host.launch(SheetMakingActivity::class.java)
		val controls = screen.findViewById<View>(R.id.fullscreen_content_controls)
		val looper = shadowOf(Looper.getMainLooper())
		// Controls start visible and are hidden within 150 ms.
		assertEquals(View.VISIBLE, controls.visibility)
		looper.idleFor(Duration.ofMillis(150))
		assertEquals(View.GONE, controls.visibility)
		screen.findViewById<View>(R.id.fullscreen_content).performClick()
		// A tap brings them back within 400 ms.
		looper.idleFor(Duration.ofMillis(400))
		assertEquals(View.VISIBLE, controls.visibility)
		screen.findViewById<View>(R.id.fullscreen_content).performClick()
		// A second tap hides them at once, with no looper time passing.
		assertEquals(View.GONE, controls.visibility)
	}

	// Rules: User defaults and levels, Pref's stable id, deep-link parsing, a cancelled sign-in.
	@Test fun userPrefAndLinkRules() {
		val fresh = User(app)
		// A fresh User reads the constructor's defaults.
		assertEquals(listOf(0, "Player", 1, 0, 100, false), listOf(fresh.userID, fresh.username, fresh.level, fresh.exp, fresh.nextExp, fresh.isLogin))
		// A stored nextExp of 0 reads back as 100.
		Pref(app).saveInt(User.KEY_NEXT_EXP, 0)
		assertEquals(100, User(app).nextExp)
		// setNextExp ignores 0 and levelUp resets exp 70 to 0, so the record reads level 2, exp 0,
		// next 100.
		UserLevel.setNextExp(app, 0)
		UserLevel.setExp(app, 70)
		UserLevel.levelUp(app)
		assertEquals(listOf(2, 0, 100), User(app).let { listOf(it.level, it.exp, it.nextExp) })

		val id = Pref(app).autoGetUserID()
		// Digits, an underscore, then a possibly negative number; the same value on a second call
		// shows it is stored.
		assertTrue(id.matches(Regex("\\d+_-?\\d+")))
		assertEquals(id, Pref(app).autoGetUserID())

		val device = shadowOf(app)
		// Each link launches HandleIntentActivity, which must start MainActivity every time.
		fun link(url: String?): Intent {
			Host.launch(HandleIntentActivity::class.java, Intent(Intent.ACTION_VIEW, url?.let { Uri.parse(it) }))
			return device.nextStartedActivity.also { assertEquals(MainActivity::class.java.name, it.component!!.className) }
		}
		// A song download link gives TASK_DOWNLOAD with an empty id and also starts
		// MusicAPIService to convert the video named by the last path segment.
		val download = link("https://lyratica.example/song/download/abc123")
		assertEquals(listOf(HandleIntentActivity.TASK_DOWNLOAD, ""), listOf(download.getIntExtra("task", 0), download.getStringExtra("id")))
		val service = device.nextStartedService
		assertEquals(MusicAPIService::class.java.name, service.component!!.className)
		assertEquals(listOf("youtubeConvert", "https://www.youtube.com/watch?v=abc123"), listOf(service.getStringExtra("action"), service.getStringExtra("source")))
		// A join link passes its last path segment as the id.
		val join = link("https://lyratica.example/party/join/4711")
		assertEquals(listOf(HandleIntentActivity.TASK_JOIN, "4711"), listOf(join.getIntExtra("task", 0), join.getStringExtra("id")))
		// Other paths and a missing Uri start MainActivity with no task and start no service.
		assertFalse(link("https://lyratica.example/news/5").hasExtra("task"))
		assertFalse(link(null).hasExtra("task"))
		assertNull(device.nextStartedService)

		val signIn = Host.launch(GoogleSignInActivity::class.java)
		Host.waitFor { Host.outside.isNotEmpty() }
		// A cancelled chooser result finishes the sign-in screen and leaves the user signed out.
		shadowOf(signIn).receiveResult(Host.outside[0], Activity.RESULT_CANCELED, null)
		assertTrue(signIn.isFinishing)
		assertFalse(User(app).isLogin)
	}
}
