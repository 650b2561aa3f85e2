/*
 * Builds the main menu screen: it inflates the layout, points the menu's buttons and its root view
 * at one click handler, and starts a looping animation that spins four ring images. On each resume
 * it reads a news version number once from the Firebase Realtime Database and shows an animated
 * badge if that number is above the one kept in preferences, which NewsFragment updates. Clicks
 * either hand a new fragment to swapFragment, start an activity, or open the alert panel, which
 * any click other than the two party buttons closes first. It stays registered with EventBus from
 * onCreate to onDestroy to show character messages, and its host must implement the nested
 * swap-listener interface.
 */
package com.obrara.lyratica.main

import android.animation.ValueAnimator
import android.annotation.TargetApi
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.obrara.lyratica.R
import com.obrara.lyratica.base.BaseActivity
import com.obrara.lyratica.base.BaseFragment
import com.obrara.lyratica.base.Pref
import com.obrara.lyratica.base.PrefKeys
import com.obrara.lyratica.game.JoinPartyActivity
import com.obrara.lyratica.game.PartyTutorialActivity
import com.obrara.lyratica.music.SongListFragment
import com.obrara.lyratica.music.SoundEffectManager
import com.obrara.lyratica.shop.ShopFragment
import com.obrara.lyratica.utils.AnimEffectsKt
import com.obrara.lyratica.views.GameImageButton
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * Implements OnClickListener itself, so every wired view shares onClick, which tells them apart by
 * view id.
 */
class MainFragment : BaseFragment(), View.OnClickListener {
    private var param1: String? = null
    private var param2: String? = null
    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached.
     */
    private var listenerSwap: OnSwapFragmentRequestListener? = null
    /**
     * Assigned in onCreateView; the animator, the news callback and the EventBus handler all read
     * it, so each needs the view to have been created first.
     */
    lateinit var viewRoot: ViewGroup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with the unregister in onDestroy; events arrive at onUpdateMsgBox.
        EventBus.getDefault().register(this)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        viewRoot = inflater.inflate(R.layout.fragment_main, container, false) as ViewGroup
        // The root listens too, so a tap on empty space reaches onClick and closes an open alert
        // panel without matching any button.
        viewRoot.setOnClickListener(this)

        // Must run after viewRoot is inflated, because its update listener looks up the ring
        // images in it.
        rotateButton()
        viewRoot.findViewById<GameImageButton>(R.id.imageButton1).setOnClickListener(this)
        viewRoot.findViewById<GameImageButton>(R.id.btnAbout).setOnClickListener(this)
        viewRoot.findViewById<ImageButton>(R.id.btnShop).setOnClickListener(this)
        viewRoot.findViewById<GameImageButton>(R.id.btnSettings).setOnClickListener(this)
        viewRoot.findViewById<GameImageButton>(R.id.btnNews).setOnClickListener(this)
        viewRoot.findViewById<GameImageButton>(R.id.ibParty).setOnClickListener(this)

        viewRoot.findViewById<ImageButton>(R.id.btnPartyCreate).setOnClickListener(this)
        viewRoot.findViewById<ImageButton>(R.id.btnPartyJoin).setOnClickListener(this)

        viewRoot.findViewById<ImageButton>(R.id.btnFB).setOnClickListener(this)

        return viewRoot
    }

    override fun onResume() {
        super.onResume()
        checkNewNews()
    }

    private fun checkNewNews() {
        val database = FirebaseDatabase.getInstance()
        val myRef: DatabaseReference = database.reference

        // A single-value read fires once per resume and leaves no listener to remove.
        myRef.child("app_data").child("news_zhtw_ver")
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        // A fragment already left has no context, and nothing to show the badge on.
                        val pref = Pref(context ?: return)
                        // The default of 0 means any stored remote version of 1 or more shows the
                        // badge on a first run.
                        val lastNewsVersion = pref.getInt(PrefKeys.VERSION_NEWS, 0)

                        // Works whether the node holds a number or a string. A missing or
                        // non-numeric version shows no badge.
                        val newsVersion = dataSnapshot.value.toString().toIntOrNull() ?: return

                        // For example, a stored 3 and a remote 4 show the badge, while a remote 3
                        // does not.
                        if (newsVersion > lastNewsVersion) {
                            AnimEffectsKt.shinyEffect(viewRoot.findViewById<ImageView>(R.id.ivNewNews))
                            Glide.with(context!!).asGif().load(R.raw.somethingnew)
                                .into(viewRoot.findViewById<ImageView>(R.id.ivNewNews))
                        }
                    }

                    // Errors are ignored, so the badge simply stays hidden.
                    override fun onCancelled(databaseError: DatabaseError) {}
                })
    }

    override fun onClick(v: View?) {
        // If users click ui when Alert Panel is showing, hide Alert Panel.
        if (v!!.id != R.id.btnPartyCreate
            && v.id != R.id.btnPartyJoin
            && view!!.findViewById<ConstraintLayout>(R.id.clAlertPanel).visibility == View.VISIBLE
        ) {
            view!!.findViewById<ConstraintLayout>(R.id.clAlertPanel).visibility = View.INVISIBLE
            return
        }

        // Reached only when the alert panel is hidden, or when the click is on one of the two
        // party buttons.
        when (v.id) {
            R.id.imageButton1 -> {
                SoundEffectManager.getSFXPlayer(context, R.raw.sfx_space_blaseter).start()
                val songList = SongListFragment.newInstance(isParty = false, isMaster = false)
                val animatedView: View = viewRoot.findViewById(R.id.ivChar)
                // Plain play opens the song list with both party flags false, and ivChar is handed
                // on as the view to animate.
                swapFragment(songList, "SongList", animatedView)
            }
            R.id.btnShop -> {
                swapFragment(ShopFragment(), "ShopFragment")
            }
            R.id.btnAbout -> {
                swapFragment(AboutFragment(), "aboutFragment")
            }
            R.id.btnSettings -> {
                swapFragment(SettingsFragment(), "SettingsFragment")
            }
            R.id.btnNews -> {
                swapFragment(NewsFragment(), "SettingsFragment")
            }
            R.id.ibParty -> {
                // The tutorial opens only until its preference flag is set, but the panel below is
                // made visible either way.
                if (!Pref(context!!).getBoolean(PrefKeys.isPartyTutorialCompleted)) startActivity(
                    Intent(
                        context,
                        PartyTutorialActivity::class.java
                    )
                )
                // Stays visible until a click on anything but the create or join button hides it.
                view!!.findViewById<ConstraintLayout>(R.id.clAlertPanel).visibility = View.VISIBLE
            }
            R.id.btnPartyCreate -> {
                // Creating a party opens the song list with isParty = true and isMaster = true,
                // unlike the plain play button.
                val songList = SongListFragment.newInstance(isParty = true, isMaster = true)
                val animatedView: View = viewRoot.findViewById(R.id.ivChar)
                swapFragment(songList, "SongList", animatedView)
            }
            // Joining goes to a separate activity, not a fragment swap.
            R.id.btnPartyJoin -> {
                startActivity(Intent(context, JoinPartyActivity::class.java))
            }
            R.id.btnFB -> {
                val appURI = Uri.parse("fb://page/100000000000000")
                startActivity(Intent(Intent.ACTION_VIEW, appURI))
            }
        }
    }

    /**
     * Animates from 0 to 2160 degrees every 3 seconds, linearly and without end. iv1 and iv4 turn
     * angle/3, two full turns per cycle, and iv2 and iv3 turn angle/6, one full turn, with iv2
     * going the other way. Each cycle ends on a whole multiple of 360 degrees, so the restart
     * shows no jump.
     */
    fun rotateButton() {
        val valueAnimator = ValueAnimator.ofFloat(0f, 360f * 6)
        valueAnimator.addUpdateListener { animator ->
            val angle = animator.animatedValue as Float
            viewRoot.findViewById<ImageView>(R.id.iv1).rotation = angle / 3
            viewRoot.findViewById<ImageView>(R.id.iv2).rotation = -angle / 6
            viewRoot.findViewById<ImageView>(R.id.iv3).rotation = angle / 6
            viewRoot.findViewById<ImageView>(R.id.iv4).rotation = angle / 3
        }
        valueAnimator.repeatMode = ValueAnimator.RESTART
        valueAnimator.repeatCount = ValueAnimator.INFINITE
        valueAnimator.interpolator = LinearInterpolator()
        valueAnimator.duration = 3_000
        valueAnimator.start()
        // Kept so onDestroyView can stop it.
        rotation = valueAnimator
    }

    // The menu's spinning rings; they stop with the view that they turn.
    private var rotation: ValueAnimator? = null

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancelling stops the update listener from reaching into a view that no longer exists.
        rotation?.cancel()
    }

    /**
     * MAIN thread mode makes the view changes run on the UI thread whatever thread posts the
     * event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateMsgBox(event: GlobalEvents.CharMsgBoxEvent) {
        viewRoot.findViewById<TextView>(R.id.tvChar).visibility = View.VISIBLE
        viewRoot.findViewById<TextView>(R.id.tvChar).text = event.msg
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Any host that does not implement the listener fails here, as soon as it attaches.
        if (context is OnSwapFragmentRequestListener) {
            listenerSwap = context
        } else throw RuntimeException(
            context.toString()
                    + " must implement OnSwapFragmentRequestListener"
        )
    }

    override fun onDetach() {
        super.onDetach()
        listenerSwap = null
    }


    interface OnSwapFragmentRequestListener {
        fun onSwapFragmentRequested(event: BaseActivity.SwapFragmentEvent)
    }

    companion object {

        /**
         * The two values go into the arguments bundle and are read back in onCreate.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            MainFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }

}
