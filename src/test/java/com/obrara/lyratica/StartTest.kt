/*
 * Starts the app from its launcher on a freshly started Host and waits for the menu with a newly
 * made user. It then checks that the menu shows that user's name and level, prints the screen's
 * texts and saves a non-empty screenshot.
 */
package com.obrara.lyratica

import android.widget.TextView
import com.obrara.lyratica.account.User
import com.obrara.lyratica.main.MainActivity
import com.obrara.lyratica.main.MainFragment
import com.obrara.lyratica.main.SplashScreenActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The start (README): the launcher leads to the menu with the user the game server made. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
	@Test
	fun splashLeadsToTheMenuWithTheNewUser() {
		Host.start()
		Host.launch(SplashScreenActivity::class.java)
		// The user id becomes positive only after the game server has created the user. Waiting
		// until the front MainActivity is not finishing means the later lookups read the activity
		// that stays on screen.
		Host.waitFor { User(Host.front).userID > 0 && Host.front is MainActivity && !Host.front.isFinishing }
		// The name and level are read only once a resumed MainFragment exists, so that the menu is
		// fully shown before the checks.
		Host.waitFor { (Host.front as MainActivity).supportFragmentManager.fragments.any { it is MainFragment && it.isResumed } }
		val user = User(Host.front)
		assertEquals(user.username, Host.front.findViewById<TextView>(R.id.tvUserName).text)
		assertEquals(user.level.toString(), Host.front.findViewById<TextView>(R.id.tvUserLv).text)
		println("Screen: " + Host.texts())
		Host.screenshot(File("target/start.png"))
		assertTrue(File("target/start.png").length() > 0)
	}
}
