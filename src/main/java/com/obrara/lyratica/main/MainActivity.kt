/*
 * Runs the main screen: a fragment container whose back stack it manages, a user header, an upload
 * indicator and the background music. onCreate registers with EventBus, which onDestroy undoes. It
 * also loads MainFragment when the back stack is empty and starts user creation and a one-time
 * default-song download. onResume refreshes the header from User, restarts the music, and acts
 * once on a task passed in the intent extras before removing those extras. Main-thread subscribers
 * show or hide the upload indicator, restart music, or replace this activity with
 * SplashScreenActivity when user info changes.
 */
package com.obrara.lyratica.main

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.PersistableBundle
import android.support.constraint.ConstraintLayout
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.obrara.lyratica.R
import com.obrara.lyratica.account.ProfileFragment
import com.obrara.lyratica.account.User
import com.obrara.lyratica.base.BaseActivity
import com.obrara.lyratica.base.BaseFragment
import com.obrara.lyratica.base.HandleIntentActivity
import com.obrara.lyratica.base.Pref
import com.obrara.lyratica.base.SnowBaseActivity
import com.obrara.lyratica.game.JoinPartyActivity
import com.obrara.lyratica.music.BgmManager
import com.obrara.lyratica.music.MusicAPIService
import com.obrara.lyratica.music.SongListFragment
import com.obrara.lyratica.utils.AnimEffectsKt
import com.obrara.lyratica.views.GameImageButton

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : SnowBaseActivity(), MainFragment.OnSwapFragmentRequestListener{

    companion object {
        const val CHANNEL_ID = "FCM_CHANNEL_DEFAULT"
        /**
         * Posting this makes onUserInfoUpdated finish this activity and open SplashScreenActivity.
         */
        class UserInfoUpdatedEvent
    }
    /**
     * Marker event; receiving it restarts the background track through onAskedToPlayMusic.
     */
    class PlayMusicEvent

    override fun onResume() {
        Log.d("MainAct", "--onResume()")
        val user = User(baseContext)
        val tvUserName = findViewById<TextView>(R.id.tvUserName)
        tvUserName.text = user.username
        Log.d("MainAct", "--onResume() Lv."+user.level)
        // findViewById returns null when the current layout lacks the view, so the level text and
        // the progress ring are each filled only if present.
        if (findViewById<TextView>(R.id.tvUserLv) != null){
            val tvUserLv = findViewById<TextView>(R.id.tvUserLv)
            tvUserLv.text = user.level.toString()
        }
        if (findViewById<ProgressBar>(R.id.circular_progress_bar) != null){
            val pbProg = findViewById<ProgressBar>(R.id.circular_progress_bar)
            // The ring shows exp out of nextExp, e.g. exp 30 with nextExp 120 fills a quarter of
            // it.
            pbProg.max = user.nextExp
            pbProg.progress = user.exp
        }
        super.onResume()
        // Reset on every resume; onUserInfoUpdated is the only place here that sets it to true.
        musicContinue = false
        BgmManager.start(applicationContext, R.raw.bensound_scifi)
        Log.d("deepLink", "MainActivity-onResume")
        // Extras are acted on only when they contain task; id is read as given and may be null.
        intent?.extras?.let{
            if(intent!!.extras!!.containsKey("task")){
                val b = intent!!.extras!!
                val id = intent!!.extras!!.getString("id")
                Log.d("deepLink", "MainActivity $id")
                // A task value matching neither case does nothing, but the extras are still
                // removed below.
                when(b.getInt("task")){
                    // A download task only shows the animated upload indicator; uploadComplete
                    // hides it again.
                    HandleIntentActivity.TASK_DOWNLOAD -> {
                        findViewById<ImageView>(R.id.pbUploading).visibility = View.VISIBLE
                        AnimEffectsKt.shinyEffect(findViewById<ImageView>(R.id.pbUploading))
                    }

                    //joinParty
                    HandleIntentActivity.TASK_JOIN ->{
                        // This local intent shadows the activity's own intent and forwards the
                        // received id to JoinPartyActivity.
                        val intent = Intent(baseContext, JoinPartyActivity::class.java)
                        val b = Bundle()
                        b.putString("id", id)
                        intent.putExtras(b)
                        startActivity(intent)
                    }
                }
                // Removing the extras stops the same task from running again on the next onResume
                // with this intent.
                getIntent()!!.removeExtra("id")
                getIntent()!!.removeExtra("task")
                getIntent()!!.removeExtra("msg")
            }

        }

    }
    override fun onDestroy() {
        // Pairs with the register call in onCreate so the bus holds no reference to a destroyed
        // activity.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }
    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        // Only logs; the one-argument onCreate below is the one that builds the screen.
        super.onCreate(savedInstanceState, persistentState)

        Log.d("deepLink", "onCreate persistentState")

    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("deepLink", "onCreate savedInstanceState")
        EventBus.getDefault().register(this)
        setContentView(R.layout.activity_main)
        val fm = supportFragmentManager
        // MainFragment is added only when the back stack is empty, so restored back-stack entries
        // do not get a second MainFragment on top.
        if (fm.backStackEntryCount == 0){
            loadFragment(MainFragment(),"MainFragment")
        }
        // Both the header and its tail open ProfileFragment through the same duplicate check in
        // loadFragment.
        findViewById<ConstraintLayout>(R.id.llUserInfo).setOnClickListener {
            loadFragment(ProfileFragment(), "ProfileFragment")
        }
        findViewById<ImageView>(R.id.userInfoTail).setOnClickListener {
            loadFragment(ProfileFragment(), "ProfileFragment")
        }
        findViewById<GameImageButton>(R.id.btnBack).setOnClickListener {
            onBackPressed()
        }

        getOrCreateUserOnServer()
        getFirstSong()
    }

    private fun getFirstSong() {
        val pref = Pref(baseContext)
        // The flag is saved right after the service is started, so the request is sent at most
        // once while the preference keeps it.
        if (pref.getBoolean("HasDownLoadedDefaultSong?", false)) {
        } else {
            // Asks MusicAPIService to convert one fixed video, passed as a watch URL built from
            // the video id, along with a display title.
            val intent = Intent(baseContext, MusicAPIService::class.java)
            intent.putExtra("action", "youtubeConvert")
            val videoId = "Fjujv1htIGg"
            val source: String = String.format("https://www.youtube.com/watch?v=%s", videoId)
            intent.putExtra("source", source)
            intent.putExtra("title", " \"Reminiscences\" by Nigel Hess")
            baseContext.startService(intent)
            pref.saveBoolean("HasDownLoadedDefaultSong?", true)
        }
    }

    private fun getOrCreateUserOnServer() {
        val user = User(baseContext)
        user.createUser()
    }

    private fun loadFragment(fragment: BaseFragment, tag: String) {
                // load fragment
        val fragman = supportFragmentManager
        // Skips the transaction when more than one entry exists and the top entry has this tag.
        // E.g. with MainFragment alone (count 1), a header tap pushes ProfileFragment (count 2),
        // and a second tap then does nothing.
        if (fragman.backStackEntryCount > 1 && supportFragmentManager.getBackStackEntryAt(fragman.backStackEntryCount - 1).name == tag) {
        } else{
            val transaction = supportFragmentManager.beginTransaction()
            transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right)
            transaction.replace(R.id.containerMainPage, fragment)
            // Each load is recorded under its tag, which lets onBackPressed pop it and lets the
            // check above compare tags.
            transaction.addToBackStack(tag)
            transaction.commit()
        }
    }

    /**
     * Stays true for 2000 ms after the first BACK press at the root entry.
     */
    private var doubleBackToExitPressedOnce = false

    override fun onBackPressed() {
        BgmManager.start(applicationContext, R.raw.bensound_scifi,false)
        // With more than one entry, BACK only pops. With exactly one, two presses within 2000 ms
        // are needed to finish. With zero entries, nothing happens.
        if (supportFragmentManager.backStackEntryCount > 1) {
            supportFragmentManager.popBackStack()
        }
        else if (supportFragmentManager.backStackEntryCount == 1) {
            if (doubleBackToExitPressedOnce) {
                finish()
                return
            }
            this.doubleBackToExitPressedOnce = true
            Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show()
            // Clears the flag after 2000 ms, so a later press shows the toast again instead of
            // exiting.
            Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun uploadStart(event: SongListFragment.UploadStartEvent){
        findViewById<ImageView>(R.id.pbUploading).visibility = View.VISIBLE
        AnimEffectsKt.shinyEffect(findViewById<ImageView>(R.id.pbUploading))
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun uploadComplete(event: GlobalEvents.CharMsgBoxEvent){
        findViewById<ImageView>(R.id.pbUploading).visibility = View.GONE
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserInfoUpdated(event: UserInfoUpdatedEvent){
        // Sets musicContinue, then replaces this activity with SplashScreenActivity.
        musicContinue = true
        finish()
        startActivity(Intent(this, SplashScreenActivity::class.java))
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAskedToPlayMusic(event: PlayMusicEvent){
        // Restarts the same background track that onResume starts.
        BgmManager.start(applicationContext, R.raw.bensound_scifi)
    }

    override fun onSwapFragmentRequested(event: BaseActivity.SwapFragmentEvent) {
    }
}
