package com.obrara.lyratica.main

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.obrara.lyratica.R
import com.obrara.lyratica.base.Pref
import com.obrara.lyratica.firebase.FireDB

/**
 * Launcher. Seeds the player's record, then hands over to MainActivity. It touches no BGM, so
 * MainActivity's restart through here (onUserInfoUpdated) leaves the music to MainActivity.
 */
class SplashScreenActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_screen)
        // Nothing else seeds the record, and FireDB.plusOne counts only keys seeded here.
        FireDB.initFirebase(Pref(this).autoGetUserID())
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
