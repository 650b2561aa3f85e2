/*
 * Shows one row per skin and marks the stored one. Tapping row i stores skin i, rebuilds the host
 * activity's ResourceManager, repaints the host's background and redraws the marks. rows, names
 * and nameRes are parallel arrays indexed by skin number in SKINS order.
 */
package com.obrara.lyratica.shop

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.obrara.lyratica.R
import com.obrara.lyratica.base.BaseFragment
import com.obrara.lyratica.base.SnowBaseActivity

/**
 * Lists the skins of ResourceManager.SKINS, one row each; tapping a row stores that skin.
 */
class ShopFragment : BaseFragment() {

    lateinit var rootView: View
    private val rows = intArrayOf(R.id.llSkin1, R.id.llSkin2)
    private val names = intArrayOf(R.id.tvSkin1, R.id.tvSkin2)
    private val nameRes = intArrayOf(R.string.shop_skin1, R.string.shop_skin2)

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        rootView = inflater.inflate(R.layout.fragment_shop, container, false)
        rows.forEachIndexed { i, id -> rootView.findViewById<View>(id).setOnClickListener { choose(i) } }
        showChosen()
        return rootView
    }

    private fun choose(skin: Int) {
        ResourceManager.setSkin(context!!, skin)
        // The host screen takes the new background at once; other screens read the skin when
        // they are created.
        (activity as? SnowBaseActivity)?.let {
            it.resourceManager = ResourceManager(it)
            // The first child of the content view is the layout root, which takes the new main
            // background.
            it.findViewById<ViewGroup>(android.R.id.content).getChildAt(0).setBackgroundResource(it.resourceManager.mainBG)
        }
        showChosen()
    }

    private fun showChosen() {
        val chosen = ResourceManager.getSkin(context!!)
        // Every row is reset, so only the chosen one stays tinted and ticked.
        rows.forEachIndexed { i, id ->
            rootView.findViewById<View>(id).setBackgroundColor(if (i == chosen) 0x66FFFFFF else Color.TRANSPARENT)
            rootView.findViewById<TextView>(names[i]).text = getString(nameRes[i]) + if (i == chosen) "  ✓" else ""
        }
    }
}
