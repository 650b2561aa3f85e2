/*
 * Reads and writes one user's record under Users/<userID> in the Firebase Realtime Database. The
 * companion functions take the user ID as an argument. initFirebase stamps the last-open time,
 * then reads the record once and writes defaults only for the children that are missing. The
 * instance methods use the ID that Pref supplied at construction. getUserDB refuses an empty ID,
 * so plusOne and updateValue throw before any write when no ID is stored.
 */
package com.obrara.lyratica.firebase

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.obrara.lyratica.base.Pref
import com.obrara.lyratica.utils.LyDate
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction
import com.google.firebase.database.ValueEventListener

class FireDB (ctx: Context){


    var context: Context
    var sp: SharedPreferences
    /**
     * Taken from Pref once in init, and every instance method builds its database path from it.
     */
    var userID: String

    init{
        context = ctx
        sp = Pref(context).sp
        userID = Pref(context).autoGetUserID()
    }

    companion object {
        val LOGTAG = "FireDB"

        fun getUserDB(userID: String): DatabaseReference {
            val mDatabase = FirebaseDatabase.getInstance().reference
            return mDatabase.child("Users").child(userID)
        }

        fun initFirebase(userID: String){
            Log.d(LOGTAG, "Initializing...")
            var userDB = getUserDB(userID)
            // This write is issued before the read is registered, so it doesn't wait on the
            // listener. LAST_OPEN is overwritten on every call, while FIRST_OPEN below is set only
            // when absent.
            userDB.child(Keys.LAST_OPEN).setValue(LyDate.getDateTimeString())

            userDB
                    .addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onCancelled(error: DatabaseError) {
                            error.toException().printStackTrace()
                        }
                        override fun onDataChange(userDB: DataSnapshot) {
                            val database = FirebaseDatabase.getInstance()
                            val myRef = database.getReference("Users").child(userID)
                            // The ID is written on every callback, whether or not the record
                            // already held it.
                            myRef.child(Keys.USER_ID).setValue(userID)

                            // Fill in default values for keys the user record doesn't have yet
                            checkInit(userDB, Keys.MUSICFILE_UPLOADED, 0)
                            checkInit(userDB, Keys.USER_NAME, 0)
                            checkInit(userDB, Keys.AFP_USED, 0)
                            checkInit(userDB, Keys.GAME_STARTED, 0)
                            checkInit(userDB, Keys.GAME_ENDED, 0)
                            checkInit(userDB, Keys.YOUTUBE_UPLOADED, 0)
                            checkInit(userDB, Keys.AFP_UPLOADED, 0)
                            checkInit(userDB, Keys.FIRST_OPEN, LyDate.getDateTimeString())
                            checkInit(userDB, Keys.FIREBASE_TOKEN, LyDate.getDateTimeString())
                        }
                    });
            // This is logged right after the listener is registered, before onDataChange has run,
            // so the defaults may not be written yet.
            Log.d(LOGTAG, "Initializing... Complete!")
        }

        /**
         * Writes value only when the snapshot lacks key, so an existing value such as 0 is kept.
         * The test uses the snapshot taken at read time.
         */
        fun checkInit(userDB: DataSnapshot, key: String, value: Any){
            if(!userDB.hasChild(key)) {
                userDB.ref.child(key).setValue(value)
            }
        }
    }

    fun getUserDB() : DatabaseReference {
        // Throws before any database access when no user ID was found.
        if(userID.isEmpty()) throw Exception()
        val mDatabase = FirebaseDatabase.getInstance().reference
        return mDatabase.child("Users").child(userID)
    }

    fun plusOne(key: String){
        // A transaction, so that two increments at once both count.
        getUserDB().child(key)
                .runTransaction(object : Transaction.Handler {

                    override fun onComplete(error: DatabaseError?, committed: Boolean, snapshot: DataSnapshot?) {
                        error?.toException()?.printStackTrace()
                    }

                    // The handler may run more than once, first on a locally cached value, so it
                    // only computes the new value. A missing key is committed as still missing
                    // rather than started at 1. A stored 5 becomes 6, since the value is read
                    // through its string form.
                    override fun doTransaction(data: MutableData): Transaction.Result {
                        if(data.value == null) return Transaction.success(data)
                        data.value = data.value.toString().toInt() + 1
                        return Transaction.success(data)
                    }
                })
    }

    fun updateValue(key: String, value: Any){
        // This is a plain overwrite with no transaction, so it replaces whatever is stored under
        // key.
        getUserDB().child(key).setValue(value);
    }
}
