/*
 * Manages one player's place in a multiplayer room stored under Rooms/<roomNumber>. createRoom,
 * joinRoom or setRoomNumber must run first, because they set roomDB, which leaveRoom,
 * updateRoomScore and sendFinishMsg write through. createRoom and joinRoom report their outcome by
 * posting a RoomReadyEvent on the default EventBus once their transaction commits. joinRoom and
 * leaveRoom change num_players through transactions, and the counted flag ties each counted entry
 * to at most one later decrement. The player's ID, name and level are read from User once at
 * construction.
 */
package com.obrara.lyratica.firebase

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.obrara.lyratica.account.User
import com.obrara.lyratica.base.Pref
import com.obrara.lyratica.utils.LyDate
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction
import java.security.SecureRandom
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject

class GameRoom(context: Context) {

    var userID: String
    var context: Context
    var sp: SharedPreferences
    /**
     * Stays null until setRoomNumber or joinRoom runs, or until createRoom's transaction commits.
     * The methods below dereference it with !!.
     */
    var roomDB: DatabaseReference? = null
    var username: String? = null
    var level: Int = 0

    init{
        this.context = context
        sp = Pref(context).sp
        userID = User(context).getUserID().toString()
        username = User(context).username
        level = User(context).level
    }


    companion object {

        fun getGameRoom(roomId: String): DatabaseReference {
            val mDatabase = FirebaseDatabase.getInstance().reference
            return mDatabase.child("Rooms").child(roomId)
        }
    }

    /**
     * Non-null view of roomDB; reading it before a room is set throws a NullPointerException.
     */
    val roomDb: DatabaseReference
        get() = roomDB!!

    fun createRoom(musicId: String, musicTitle: String){

        var roomsDB = FirebaseDatabase.getInstance().reference.child("Rooms")
        // The transaction on Rooms/roomIndex only counts the room; the room is written once the
        // count is committed, since the handler may run again on a newer index.
        roomsDB.child("roomIndex").runTransaction(object : Transaction.Handler {

            // When roomIndex doesn't exist yet, the null is committed unchanged and onComplete
            // returns early, so no room is created.
            override fun doTransaction(mutableData: MutableData): Transaction.Result {
                val index = mutableData.value
                if (index != null) {
                    // The room index is incremented and the room number is drawn at random
                    mutableData.value = index.toString().toInt() + 1; // Update room index
                    return Transaction.success(mutableData)
                }

                return Transaction.success(mutableData)
            }

            override fun onComplete(databaseError: DatabaseError?, committed: Boolean, dataSnapshot: DataSnapshot?) {
                // Transaction completed
                Log.d("GameRoom", "postTransaction:onComplete")
                // An error, an aborted transaction or a missing index ends here without creating a
                // room or posting any event.
                if (databaseError != null || !committed || dataSnapshot?.value == null) return
                val rand = SecureRandom()
                // nextInt(100000) gives a number from 0 to 99999, which does not depend on the
                // index counted above.
                val roomNumber = rand.nextInt(100000);
                roomDB = roomsDB.child(roomNumber.toString())
                roomDB!!.child("created").setValue(LyDate.getDateTimeString())
                roomDB!!.child("start").setValue(false)
                roomDB!!.child("musicId").setValue(musicId)
                roomDB!!.child("musicTitle").setValue(musicTitle)
                roomDB!!.child("master").setValue(username)
                roomDB!!.child("masterId").setValue(userID)
                roomDB!!.child("difficulty").setValue(1)
                // The creator is the first player, so num_players is written directly as 1.
                // counted is set below so that leaveRoom can later take this player off the count.
                roomDB!!.child("num_players").setValue(1)
                roomDB!!.child("Players").child(userID).child("username").setValue(username)
                roomDB!!.child("Players").child(userID).child("finished").setValue(false)
                roomDB!!.child("Players").child(userID).child("ready").setValue(true)
                roomDB!!.child("Players").child(userID).child("score").setValue(0)
                roomDB!!.child("Players").child(userID).child("level").setValue(level)
                roomDB!!.child("Players").child(userID).child("isMaster").setValue(true);
                counted = true
                val res = JSONObject()
                res.put("text", "Create room "+roomNumber+" : "+musicTitle)
                // Posted once the writes are queued locally; setValue does not wait for the server
                // to confirm them.
                EventBus.getDefault().post(RoomReadyEvent(roomNumber.toString(), true))
            }
        })
    }

    /**
     * Points roomDB at a room without adding a player or touching num_players, so counted keeps
     * its value.
     */
    fun setRoomNumber(roomNumber: String){

        if(userID.isEmpty()) throw Exception()

        val mDatabase = FirebaseDatabase.getInstance().reference
        roomDB = mDatabase.child("Rooms").child(roomNumber)
    }

    fun joinRoom(roomNumber: String){
        // Joins as an ordinary player, not as master.
        joinRoom(roomNumber, false)
    }

    fun joinRoom(roomNumber: String, isMaster: Boolean){

        if(userID.isEmpty()) throw Exception()

        val mDatabase = FirebaseDatabase.getInstance().reference
        roomDB = mDatabase.child("Rooms").child(roomNumber)
        roomDB!!.child("num_players").runTransaction(object : Transaction.Handler {
            // What the last run of the handler found; only the committed run is acted on.
            var full = false
            override fun doTransaction(mutableData: MutableData): Transaction.Result {
                val value = mutableData.value
                if(value != null) {
                    // For example, a count of 3 becomes 4 and the join goes ahead, while a count
                    // of 4 is committed unchanged with full left true.
                    val count = value.toString().toInt()
                    // A room holds at most 4 players
                    full = count >= 4
                    if (full) {
                        return Transaction.success(mutableData)
                    }
                    mutableData.value = count + 1
                    return Transaction.success(mutableData)
                }
                return Transaction.success(mutableData)

            }
            override fun onComplete(databaseError: DatabaseError?, committed: Boolean, dataSnapshot: DataSnapshot?) {
                // Transaction completed
                Log.d("GameRoom", "postTransaction:onComplete")
                // A room with no num_players child commits null and returns here, so no event is
                // posted.
                if (databaseError != null || !committed || dataSnapshot?.value == null) return
                if (full) {
                    EventBus.getDefault().post(RoomReadyEvent(roomNumber, false))
                    return
                }
                // The entry is written whole and replaces any earlier entry under this userID.
                // ready starts false here, unlike the creator's entry.
                val player = HashMap<String,Any>();
                player["username"] = username!!
                player["finished"] = false
                player["ready"] = false
                player["score"] = 0
                player["level"] = level
                player.put("isMaster", isMaster);

                roomDB!!.child("Players").child(userID).setValue(player)
                counted = true

                EventBus.getDefault().post(RoomReadyEvent(roomNumber, true))
            }
        })

    }

    // Whether this player is counted in the room's num_players, so that leaving counts it out once.
    private var counted = false

    /**
     * Removes this player's entry, then lowers num_players only if this instance had counted
     * itself in.
     */
    fun leaveRoom(){
        if(userID.isEmpty()) throw Exception()

        roomDB!!.child("Players").child(userID).removeValue()
        if (!counted) return
        // counted is cleared before the transaction runs, so a second call skips the decrement
        // even while the first one is still pending.
        counted = false
        roomDB!!.child("num_players").runTransaction(object : Transaction.Handler {
            override fun doTransaction(mutableData: MutableData): Transaction.Result {
                // A missing count stays missing; otherwise a stored 3 becomes 2.
                mutableData.value?.let { mutableData.value = it.toString().toInt() - 1 }
                return Transaction.success(mutableData)
            }
            override fun onComplete(databaseError: DatabaseError?, committed: Boolean, dataSnapshot: DataSnapshot?) {}
        })
    }

    fun updateRoomScore(score: Double){

        // Needs a room set by createRoom, joinRoom or setRoomNumber. The score is stored as given
        // and overwrites the previous one.
        if(roomDB == null) throw Exception()

        roomDB!!.child("Players").child(userID).child("score").setValue(score)
    }

    fun sendFinishMsg(finished: Boolean){

        if(roomDB == null) throw Exception()

        // Overwrites this player's finished flag, which joinRoom and createRoom start as false.
        roomDB!!.child("Players").child(userID).child("finished").setValue(finished)
    }

    /**
     * id is the room number as text. In the code here, success is false only when joinRoom finds
     * the room full.
     */
    class RoomReadyEvent(val id : String, val success: Boolean)



}
