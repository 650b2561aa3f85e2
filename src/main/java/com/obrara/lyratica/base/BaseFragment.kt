/*
 * Base fragment giving subclasses a character message box, immersive system UI, and back-stacked
 * fragment swaps with a fade and a random sound effect. registerCharacterBox must run before
 * updateCharcterMsg or hideCharacterMsg, because both use lateinit fields that throw until set.
 * Each onResume reapplies the immersive flags, and both swapFragment variants replace
 * containerMainPage under a tag that also names the back stack entry.
 */
package com.obrara.lyratica.base

import android.content.Intent
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v4.app.Fragment
import android.transition.Fade
import android.transition.TransitionInflater
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.obrara.lyratica.R
import com.obrara.lyratica.music.SoundEffectManager

import java.util.Random

open class BaseFragment : Fragment() {
    /**
     * Set only by registerCharacterBox; updateCharcterMsg shows this whole view, while
     * hideCharacterMsg changes only its llDialog child.
     */
    lateinit var dialogContainer: View
    lateinit var tvCharDialog: TextView
    open var usingEventBus = false

    /**
     * Placeholder view used when a subclass does not override this.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = TextView(activity)
        view.setText(R.string.hello_blank_fragment)
        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Shared element transitions are set only from Lollipop on: entering moves shared views,
        // returning fades them.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            sharedElementEnterTransition = TransitionInflater.from(context).inflateTransition(android.R.transition.move)
            sharedElementReturnTransition = TransitionInflater.from(context).inflateTransition(android.R.transition.fade)
        }
    }

    fun registerCharacterBox(container: View, text: TextView) {
        dialogContainer = container
        tvCharDialog = text
    }

    fun updateCharcterMsg(@StringRes text: Int) {
        updateCharcterMsg(getString(text))
    }

    fun updateCharcterMsg(text: String) {
        tvCharDialog.text = text
        dialogContainer.visibility = View.VISIBLE
    }

    fun hideCharacterMsg() {
        // INVISIBLE keeps the dialog's space in the layout; only the llDialog child changes, not
        // dialogContainer.
        dialogContainer.findViewById<LinearLayout>(R.id.llDialog).visibility = View.INVISIBLE
    }

    fun hideSystemUI() {
        // view!! throws if called before onCreateView or after the view is destroyed.
        view!!.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }

    override fun onResume() {
        Log.d("BaseFragment", "onResume()")
        hideSystemUI()
        super.onResume()


    }

    fun swapFragment(frag: Fragment, stackTag: String, sharedView: View) {
        val fade = Fade()

        fade.startDelay = 0

        fade.duration = 200

        frag.enterTransition = fade


        var transaction = activity!!.supportFragmentManager.beginTransaction()
        // The shared view's own transitionName is used as the target name in the new fragment.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            transaction.addSharedElement(sharedView, sharedView.transitionName)
        }
        val sfx = listOf(R.raw.wesely_am_1, R.raw.wesely_am_2, R.raw.wesely_am_3)
        // nextInt(3) yields 0 to 2, one index into the three clips; the sound plays before the tag
        // check, so it also plays when no swap happens.
        SoundEffectManager.getSFXPlayer(context, sfx[Random().nextInt(3)]).start()
        // An existing fragment under stackTag blocks the swap, so repeated calls add no
        // duplicates; commitAllowingStateLoss commits even after state is saved.
        if (fragmentManager!!.findFragmentByTag(stackTag) == null) {
            transaction.replace(R.id.containerMainPage, frag, stackTag).addToBackStack(stackTag).commitAllowingStateLoss()
        }
    }

    fun swapFragment(frag: Fragment, stackTag: String) {
        val fade = Fade()

        fade.startDelay = 0

        fade.duration = 200

        frag.enterTransition = fade


        var transaction = activity!!.supportFragmentManager.beginTransaction()
        val sfx = listOf(R.raw.wesely_am_1, R.raw.wesely_am_2, R.raw.wesely_am_3)
        SoundEffectManager.getSFXPlayer(context, sfx[Random().nextInt(3)]).start()
        if (fragmentManager!!.findFragmentByTag(stackTag) == null) {
            transaction.replace(R.id.containerMainPage, frag, stackTag).addToBackStack(stackTag).commitAllowingStateLoss()
        }
    }

    /**
     * Every activity start from a fragment plays one of the three clips first.
     */
    override fun startActivity(intent: Intent?) {
        val sfx = listOf(R.raw.wesely_am_1, R.raw.wesely_am_2, R.raw.wesely_am_3)
        SoundEffectManager.getSFXPlayer(context, sfx[Random().nextInt(3)]).start()
        super.startActivity(intent)
    }

}
