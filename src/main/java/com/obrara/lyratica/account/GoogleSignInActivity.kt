package com.obrara.lyratica.account

import android.accounts.AccountManager
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

/**
 * Opens the platform's account chooser for Google accounts. A chosen account's name (its email) is
 * stored on User, which marks it signed in, and sent to the server; a cancel changes nothing.
 */
class GoogleSignInActivity : AppCompatActivity() {

    // ProfileFragment passes 9002 under this key; it is the chooser's request code.
    private val chooserCode get() = intent.getIntExtra("sing in key flag", 9002)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) startActivityForResult(
                AccountManager.newChooseAccountIntent(null, null, arrayOf("com.google"), null, null, null, null),
                chooserCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val name = data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME)
        if (requestCode == chooserCode && resultCode == RESULT_OK && name != null) {
            User(this).setEmail(name).updateBasicInfoToServer()
            setResult(RESULT_OK)
        }
        finish()
    }
}
