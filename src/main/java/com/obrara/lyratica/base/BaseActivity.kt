package com.obrara.lyratica.base

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.obrara.lyratica.R
import com.google.firebase.analytics.FirebaseAnalytics

open class BaseActivity : AppCompatActivity() {

    var bundle: Bundle = Bundle()
    fun addLog(tag: String, content: String) {
        // Entries are never removed, so every later pushLog sends all tags added so far, under
        // its own event name.
        bundle.putString(tag, content)
    }

    fun pushLog(event: String) {
        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        mFirebaseAnalytics.logEvent(event, bundle)
        Log.d("BaseActivity", "Firebase Log : ${bundle.toString()}")
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    fun startActivity(event: SwapActivityEvent) {
        // The intent targets the runtime class of event.activity. The instance is used only for
        // its class.
        val intent = Intent(baseContext, event.activity.javaClass)
        startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(this, event.sharedPair).toBundle())
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    /**
     * Wraps the Kotlin pair in the support Pair type that makeSceneTransitionAnimation takes.
     */
    class SwapActivityEvent(var activity: Activity, pair: kotlin.Pair<View, String>) {
        var sharedPair: android.support.v4.util.Pair<View, String> = android.support.v4.util.Pair(pair.first, pair.second)
    }

    private val mHideHandler = Handler()
    /**
     * Runs UI_ANIMATION_DELAY ms after hide(), so the controls are gone before the system bars are
     * removed. The layout must contain fullscreen_content, or this throws when it runs.
     */
    private val mHidePart2Runnable = Runnable {

        // Delayed removal of status and navigation bar
        findViewById<TextView>(R.id.fullscreen_content).systemUiVisibility =
                View.SYSTEM_UI_FLAG_LOW_PROFILE or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }
    private val mShowPart2Runnable = Runnable {
        // Delayed display of UI elements
        actionBar?.show()
        findViewById<LinearLayout>(R.id.fullscreen_content_controls).visibility = View.VISIBLE
    }
    private var mVisible: Boolean = false
    private val mHideRunnable = Runnable { hide() }

    /**
     * Touch listener to use for in-layout UI controls to delay hiding the
     * system UI.
     */
    private val mDelayHideTouchListener = View.OnTouchListener { _, _ ->
        if (AUTO_HIDE) {
            delayedHide(AUTO_HIDE_DELAY_MILLIS)
        }
        // Returning false leaves the touch unconsumed, so the control still gets its normal touch
        // handling.
        false
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Hides the UI 100 ms after creation. Any later delayedHide call replaces this pending
        // hide.
        delayedHide(100)
    }

    private fun toggle() {
        if (mVisible) {
            hide()
        } else {
            show()
        }
    }

    private fun hide() {
        // Hide UI first
        actionBar?.hide()
        findViewById<LinearLayout>(R.id.fullscreen_content_controls).visibility = View.GONE
        mVisible = false

        // Schedule a runnable to remove the status and navigation bar after a delay
        mHideHandler.removeCallbacks(mShowPart2Runnable)
        mHideHandler.postDelayed(mHidePart2Runnable, UI_ANIMATION_DELAY.toLong())
    }

    private fun show() {
        // Show the system bar
        findViewById<TextView>(R.id.fullscreen_content).systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        mVisible = true

        // Schedule a runnable to display UI elements after a delay
        mHideHandler.removeCallbacks(mHidePart2Runnable)
        mHideHandler.postDelayed(mShowPart2Runnable, UI_ANIMATION_DELAY.toLong())
    }

    /**
     * Schedules a call to hide() in [delayMillis], canceling any
     * previously scheduled calls.
     */
    private fun delayedHide(delayMillis: Int) {
        // Removing first keeps at most one pending hide, so each touch restarts the full delay,
        // for example 3000 ms.
        mHideHandler.removeCallbacks(mHideRunnable)
        mHideHandler.postDelayed(mHideRunnable, delayMillis.toLong())
    }

    fun swapFragment(containerId: Int, fragment: Fragment) {
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        return super.onKeyDown(keyCode, event)
    }


    class SwapFragmentEvent(fragment: android.app.Fragment, pair: kotlin.Pair<View, String>) {
        var frag: android.app.Fragment
        var sharedPair: android.support.v4.util.Pair<View, String>

        init {
            this.frag = fragment
            this.sharedPair = android.support.v4.util.Pair(pair.first, pair.second)
        }
    }

    companion object {
        /**
         * Whether or not the system UI should be auto-hidden after
         * [AUTO_HIDE_DELAY_MILLIS] milliseconds.
         */
        private val AUTO_HIDE = true

        /**
         * If [AUTO_HIDE] is set, the number of milliseconds to wait after
         * user interaction before hiding the system UI.
         */
        private val AUTO_HIDE_DELAY_MILLIS = 3000

        /**
         * Delay between hiding the UI controls and changing the status
         * and navigation bar.
         */
        private val UI_ANIMATION_DELAY = 300

        const val CHANNEL_ID = "FCM_CHANNEL_DEFAULT"
    }
}
