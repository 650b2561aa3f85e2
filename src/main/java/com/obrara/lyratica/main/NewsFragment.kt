/*
 * Shows the news page. When its view is created, it reads the whole app_data node once from the
 * Firebase Realtime Database, loads the news_zhtw HTML into a WebView and then stores
 * news_zhtw_ver in preferences as the last version seen. MainFragment compares against that stored
 * number, so opening this screen clears its badge on the next resume.
 */
package com.obrara.lyratica.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import com.obrara.lyratica.R
import com.obrara.lyratica.base.BaseFragment
import com.obrara.lyratica.base.Pref
import com.obrara.lyratica.base.PrefKeys
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class NewsFragment : BaseFragment(){

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_news, container, false)
        val wv = view.findViewById<WebView>(R.id.wvNews)

        // The read is asynchronous, so the view is returned empty and the page fills in when the
        // data arrives.
        loadNews(wv)
        return view
    }

    private fun loadNews(wv: WebView) {
        val database = FirebaseDatabase.getInstance()
        val myRef: DatabaseReference = database.reference

        myRef.child("app_data")
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        val newsData = dataSnapshot.child("news_zhtw").value.toString()
                        // Relative links and resources in the HTML resolve against the given base
                        // URL.
                        wv.loadDataWithBaseURL("https://google.com", newsData, "text/html", "UTF-8", "")

                        // A missing or non-numeric version is not stored; the page still shows.
                        val newsVersion = dataSnapshot.child("news_zhtw_ver").value.toString().toIntOrNull() ?: return
                        // A fragment already left has no context; the version stays unread.
                        val pref = Pref(context ?: return)
                        // Saving after the page loads means a later, unchanged version no longer
                        // counts as new.
                        pref.saveInt(PrefKeys.VERSION_NEWS, newsVersion)
                    }
                    // On a failed read the WebView stays blank and no version is saved.
                    override fun onCancelled(databaseError: DatabaseError) {}
                })
    }
}
