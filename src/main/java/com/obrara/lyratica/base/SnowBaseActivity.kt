/*
 * Base activity that keeps the screen full-screen, draws a tap ripple and falling snowflake images
 * on top of the window's decor view, and pauses background music whenever the activity pauses.
 * onCreate must run before setContentView, which reads the screen size, adds the ripple view,
 * builds the flakes and starts a 10 ms loop on the main-thread Handler that moves each flake.
 * Focus changes schedule a hide of the system bars. The musicContinue flag is raised by each
 * startActivity call and cleared again in onResume.
 */
package com.obrara.lyratica.base

import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.support.v7.app.AppCompatActivity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.obrara.lyratica.R
import com.obrara.lyratica.music.BgmManager
import com.obrara.lyratica.shop.ResourceManager

import java.util.Random

open class SnowBaseActivity : AppCompatActivity() {

    /**
     * Set to true right after startActivity and back to false on every onResume, so subclasses can
     * read whether this activity launched another one since it last resumed.
     */
    protected var musicContinue = false


    /**
     * Any message with what 0 hides the system bars; delayedHide and focus loss both remove
     * pending 0 messages, so only the latest scheduled hide runs.
     */
    private val mHideHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            hideSystemUI()
        }
    }

    /**
     * Assigned in onCreate and read by setContentView and onResume for the background, so
     * subclasses must call setContentView only after super.onCreate.
     */
    lateinit var resourceManager: ResourceManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        resourceManager = ResourceManager(this)

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            SNOW_FLAKE_NUM = 0
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N) {
            SNOW_FLAKE_NUM = 0
        } else {
            SNOW_FLAKE_NUM = 0
        }
    }

    /**
     * Read by setUpSnowEffect as the number of Snow flakes to add on each call.
     */
    var SNOW_FLAKE_NUM = 20

    lateinit var snowLoop: Runnable
    var bgHandler = Handler()

    var screenW: Int = 0
    var screenH: Int = 0
    var snowList = ArrayList<Snow>()

    lateinit var ivTouchEffect: ImageView

    /**
     * Only touches not consumed by child views reach here. ivTouchEffect is lateinit, so a touch
     * before setContentView would throw. With the 200 px view, a tap at (500, 800) puts its
     * top-left at (400, 700) so the image is centred on the finger.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event != null && event.action == MotionEvent.ACTION_DOWN) {
            this.ivTouchEffect.alpha = 1f
            this.ivTouchEffect.translationX = event.x - this.ivTouchEffect.layoutParams.width / 2
            this.ivTouchEffect.translationY = event.y - this.ivTouchEffect.layoutParams.height / 2
            this.ivTouchEffect.scaleX = 0.2f
            this.ivTouchEffect.scaleY = 0.2f
            // Starts small and opaque, then grows to 2x while fading to fully transparent over 600
            // ms.
            this.ivTouchEffect.animate().alpha(0f).scaleX(2f).scaleY(2f).duration = 600
        }
        return super.onTouchEvent(event)
    }

    override fun setContentView(layoutResID: Int) {
        super.setContentView(layoutResID)

        // (ステータス バーなし)を実現するには必要
        var uiOptions = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        window.decorView.systemUiVisibility = uiOptions // 全画面表示
        val display = Point()
        // getRealSize includes the area under the system bars, matching the full-screen layout
        // that the flakes wrap within.
        windowManager.defaultDisplay.getRealSize(display)
        var con = window.decorView as ViewGroup
        screenW = display.x
        screenH = display.y

        this.ivTouchEffect = ImageView(baseContext)
        this.ivTouchEffect.setImageResource(R.mipmap.a_but_effect)
        con.addView(this.ivTouchEffect)
        // Size is set after addView because the decor view supplies the layout params only when
        // the view is added.
        this.ivTouchEffect.layoutParams.width = 200
        this.ivTouchEffect.layoutParams.height = 200
        this.ivTouchEffect.alpha = 0f
        // Flakes are added after the ripple view, so they are drawn above it.
        setUpSnowEffect()

        // A null first child, meaning no layout was inflated, makes this cast throw.
        val activityRootView = (findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0)
        val mainView = activityRootView as ViewGroup
        mainView.setBackgroundResource(resourceManager.mainBG)

    }


    override fun onPause() {
        super.onPause()
        BgmManager.pause(applicationContext)
    }

    override fun onResume() {
        super.onResume()
        hideSystemUI()
        try {
            // Wrapped in try because the cast throws if the content has no ViewGroup child.
            val activityRootView =
                (findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0)
            val mainView = activityRootView as ViewGroup
            mainView.setBackgroundResource(resourceManager.mainBG)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        this.musicContinue = false
    }


    override fun startActivity(intent: Intent?, options: Bundle?) {
        super.startActivity(intent, options)
        this.musicContinue = true
    }

    override fun startActivity(intent: Intent?) {
        super.startActivity(intent)
        this.musicContinue = true
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        // Hide UI elements with a delay
        if (hasFocus) {
            // Each focus gain restarts a 300 ms delay before the bars are hidden again.
            delayedHide(300)
        } else {
            mHideHandler.removeMessages(0)
        }
    }

    // This snippet hides the system bars.
    private fun hideSystemUI() {
        // Set the content to appear under the system bars so that the
        // content doesn't resize when the system bars hide and show.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                // Hide the nav bar and status bar
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LOW_PROFILE)

    }

    // This snippet shows the system bars. It does this by removing all the flags
    // except for the ones that make the content appear under the system bars.
    private fun showSystemUI() {
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
    }


    /**
     * Clearing the pending message first means rapid calls give one hide, delayMillis after the
     * last call.
     */
    private fun delayedHide(delayMillis: Int) {
        mHideHandler.removeMessages(0)
        mHideHandler.sendEmptyMessageDelayed(0, delayMillis.toLong())
    }

    fun setUpSnowEffect() {
        val con = window.decorView as ViewGroup
        for (i in 0 until SNOW_FLAKE_NUM) {
            snowList.add(Snow(baseContext, screenW.toFloat(), screenH.toFloat(), con))
        }

        // A layout set again replaces the running loop.
        if (::snowLoop.isInitialized) bgHandler.removeCallbacks(snowLoop)
        snowLoop = Runnable {
            for (s in snowList) {
                s.update()
            }
            // The runnable reposts itself every 10 ms on the main looper until onDestroy removes
            // it.
            bgHandler.postDelayed(snowLoop, 10)
        }
        bgHandler.post(snowLoop)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (::snowLoop.isInitialized) bgHandler.removeCallbacks(snowLoop)
    }

    /**
     * Each instance creates one ImageView and adds it to parent in init, so building a Snow is
     * enough to show it.
     */
    class Snow(context: Context, private val screenW: Float, private val screenH: Float, parent: ViewGroup) {

        private val snowRes = IntArray(5)
        private var iv: ImageView? = null
        private var distance = 0.7f
        val fallingSpeed = 6
        var randomParam = 0f

        init {
            snowRes[0] = R.mipmap.snowflake1
            snowRes[1] = R.mipmap.snowflake2
            snowRes[2] = R.mipmap.snowflake5
            snowRes[3] = R.mipmap.snowflake4
            snowRes[4] = R.mipmap.snowflake5
            iv = ImageView(context)

            // distance lies in [0.5, 1.0); larger values make the flake smaller, fainter and
            // slower.
            distance = Random().nextFloat() * 0.5f + 0.5f


            iv!!.setBackgroundResource(snowRes[Random().nextInt(snowRes.size)])
            parent.addView(iv)

            // With screenH 1920, a random factor of 1 and distance 0.5, the side is 1920*0.03/0.5
            // = 115 px; width and height draw separate random factors.
            iv!!.layoutParams.height = (Random().nextFloat() * this.screenH * 0.03 / distance).toInt()
            iv!!.layoutParams.width = (Random().nextFloat() * this.screenH * 0.03 / distance).toInt()

            // Alpha runs from 0.65 at distance 0.5 down to about 0.3 near distance 1.0.
            iv!!.alpha = (1.0 - distance * 0.7).toFloat()
            iv!!.translationX = Random().nextFloat() * this.screenW
            iv!!.translationY = Random().nextFloat() * this.screenH
            iv!!.rotation = Random().nextFloat() * 360


            // randomParam lies in [-0.3, 0.3), giving a rotation of up to 2.1 degrees per tick in
            // either direction.
            randomParam = Random().nextFloat() * 0.6f - 0.3f
        }


        fun update() {
            // Per tick the flake moves down 8*(1-0.8*distance) and right a quarter of that, e.g.
            // 4.8 px and 1.2 px at distance 0.5, or 1.6 px and 0.4 px at distance 1.0.
            iv!!.translationY = (iv!!.translationY.toDouble() + 8 * (1 - distance * 0.8)).toFloat()
            iv!!.translationX = (iv!!.translationX.toDouble() + 2 * (1 - distance * 0.8)).toFloat()
            val t = System.currentTimeMillis() % 1000

            // Wrap the flake back once it has left the screen
            if (iv!!.translationY > screenH) {
                // Subtracting screenH rather than resetting to 0 keeps the overshoot, so the flake
                // re-enters at the top at the matching offset.
                iv!!.translationY = iv!!.translationY - screenH
            }

            if (iv!!.translationX > screenW) {
                iv!!.translationX = iv!!.translationX - screenW
            }

            iv!!.rotation = iv!!.rotation + 7 * randomParam
        }

    }

}
