/*
 * Builds the about screen by inflating its layout and filling the version text from the installed
 * package's versionName, formatted through the about_version string resource.
 */
package com.obrara.lyratica.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.obrara.lyratica.R
import com.obrara.lyratica.base.BaseFragment

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * Shows the app's name, its version and what it is.
 */
class AboutFragment : BaseFragment() {

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_about, container, false)
        // Reads this app's own package info with no extra flags; context!! throws if the fragment
        // has no context at this point.
        val info = context!!.packageManager.getPackageInfo(context!!.packageName, 0)
        // A null versionName is passed to the format as an empty string rather than as the text
        // null.
        view.findViewById<TextView>(R.id.tvAboutVersion).text = getString(R.string.about_version, info.versionName ?: "")
        return view
    }
}
