/*
 * Runs a party tutorial as a timed chain of fades, driven by taps and Handler delays. The star,
 * its caption, both skills and the power head start hidden. Two seconds in, the star and its
 * caption fade in while the intro text fades out. A star tap bursts the star and then reveals the
 * shining skills. A tap on either skill reveals the start button, whose tap closes the screen and
 * records the tutorial as completed.
 */
package com.obrara.lyratica.game

import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.obrara.lyratica.R
import com.obrara.lyratica.base.Pref
import com.obrara.lyratica.base.PrefKeys
import com.obrara.lyratica.utils.AnimEffectsKt

class PartyTutorialActivity: AppCompatActivity(){
    // 0. show tut text
    // after a delay, appear star and disappear tut text
    // 1. on star click, change star image and text, then show both skills and shine them
    // 2. on skill click, hide skills and show start
    // click start
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide status and nav bars
        setContentView(R.layout.activity_party_tutorial)

        findViewById<TextView>(R.id.tvTut).visibility = View.VISIBLE
        val handler = Handler()
        // This fires 2000 ms after onCreate, long after the star is set INVISIBLE below, so the
        // star starts hidden even though that line comes later.
        handler.postDelayed({
            AnimEffectsKt.floatUpAndDown(findViewById<ImageButton>(R.id.ibTutStar), 100.0f, Handler())
            appear(findViewById<ImageButton>(R.id.ibTutStar))
            appear(findViewById<TextView>(R.id.tvTutStar))
            disappear(findViewById<TextView>(R.id.tvTut))
        }, 2000)

        findViewById<ImageButton>(R.id.ibTutStar).visibility = View.INVISIBLE
        findViewById<ImageButton>(R.id.ibTutStar).setOnClickListener {
            findViewById<ImageButton>(R.id.ibTutStar).setImageResource(R.mipmap.e_skill_event2)
            // The star fades to alpha 0 but stays VISIBLE; it is never set INVISIBLE. It takes no
            // more taps, so this step runs once.
            findViewById<ImageButton>(R.id.ibTutStar).isEnabled = false
            // The star doubles in size while fading to transparent over 200 ms, so it is gone well
            // before the skills begin fading in at 1500 ms.
            findViewById<ImageButton>(R.id.ibTutStar).animate()
                    .scaleX(2.0f).scaleY(2.0f).alpha(0.0f)
                    .setDuration(200).start()
            findViewById<TextView>(R.id.tvTutStar).text = getString(R.string.party_tuto_star1)
            // 0. show and shine skills 1500ms after, 1. disappear star text 2000ms after
            Handler().postDelayed({
                appear(findViewById<ImageButton>(R.id.ibTutSkill0))
                appear(findViewById<ImageButton>(R.id.ibTutSkill1))
                AnimEffectsKt.shinyEffect(findViewById<ImageButton>(R.id.ibTutSkill1))
                AnimEffectsKt.shinyEffect(findViewById<ImageButton>(R.id.ibTutSkill0))
                findViewById<TextView>(R.id.tvTut).setText(R.string.party_tuto_skill0)
                appear(findViewById<TextView>(R.id.tvTut))
                appear(findViewById<ImageView>(R.id.ivPowerHead))
            },1500)
            // The rewritten star caption stays readable for 2000 ms, which is 500 ms after the
            // skills start fading in.
            Handler().postDelayed({
                disappear(findViewById<TextView>(R.id.tvTutStar))
            },2000)
        }
        findViewById<ImageButton>(R.id.ibTutSkill1).visibility = View.INVISIBLE
        findViewById<ImageButton>(R.id.ibTutSkill0).visibility = View.INVISIBLE
        // Both skills run the same step, and its first run hides both at once, so an invisible
        // skill gets no further taps.
        findViewById<ImageButton>(R.id.ibTutSkill0).setOnClickListener {
            simSkill()
        }
        findViewById<ImageButton>(R.id.ibTutSkill1).setOnClickListener {
            simSkill()
        }
        findViewById<TextView>(R.id.tvTutStar).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.ivPowerHead).visibility = View.INVISIBLE
        findViewById<ImageButton>(R.id.ibTutStart).setOnClickListener {
            finish()
            // The flag is still written because finish() only asks for the activity to close and
            // does not stop this listener.
            Pref(baseContext).saveBoolean(PrefKeys.isPartyTutorialCompleted, true)
        }
    }

    /**
     * The skills vanish at once rather than fading, while the power head fades out. The start
     * button then fades in 1500 ms later.
     */
    private fun simSkill() {
        findViewById<TextView>(R.id.tvTut).setText(R.string.party_tuto_skill1)
        findViewById<ImageButton>(R.id.ibTutSkill1).visibility = View.INVISIBLE
        findViewById<ImageButton>(R.id.ibTutSkill0).visibility = View.INVISIBLE
        disappear(findViewById<ImageView>(R.id.ivPowerHead))
        Handler().postDelayed({
            appear(findViewById<ImageButton>(R.id.ibTutStart))
        }, 1500)
    }

    /**
     * Setting alpha to 0 first makes each fade start from fully transparent, even if the view was
     * already showing.
     */
    fun appear(v: View) {
        v.visibility = View.VISIBLE
        v.alpha = 0.0f
        v.animate().alpha(1.0f).setDuration(1000).start()
    }

    /**
     * Only alpha changes here, so once the fade ends the view is still VISIBLE at alpha 0.
     */
    fun disappear(v: View) {
        v.alpha = 1.0f
        v.animate().alpha(0.0f).setDuration(1000).start()
    }
}
