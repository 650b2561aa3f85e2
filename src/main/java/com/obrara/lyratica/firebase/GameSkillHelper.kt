/*
 * Keeps skill effects in step among a room's players through the SkillEffects node of a Firebase
 * Realtime Database. Each skill has a slot holding an id, caster id and caster name. The listener
 * compares each slot's id with skillLog and posts a SkillDetectedEvent on EventBus when it
 * changes. Exclusive skills first take the counter lock at casting, then write their slot with the
 * new counter as id, and unlockCasting releases the lock. Small skills write a random id at once,
 * with no lock. Events arrive only between startListening and stopListening.
 */
package com.obrara.lyratica.firebase

import android.content.Context
import android.util.Log
import com.obrara.lyratica.account.User
import com.obrara.lyratica.game.Skills
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction
import com.google.firebase.database.ValueEventListener
import java.util.HashMap
import java.util.Random
import org.greenrobot.eventbus.EventBus

class GameSkillHelper(val context: Context, val roomDB: DatabaseReference) {
    val TAG = "GameSkillHelper"
    var user = User(context)
    var skillDb: DatabaseReference = roomDB.child("SkillEffects")
    var casting: DatabaseReference = skillDb.child("casting")
    var caster: DatabaseReference = skillDb.child("caster")
    /**
     * Last id seen for each skill name, so a snapshot posts only for slots whose id moved.
     */
    var skillLog : HashMap<String, Long> = HashMap()

    /**
     * Ids start at 0 both in the database and in skillLog, so the first snapshot after a reset
     * posts no event. Only the first client of the room resets; one that comes later keeps the
     * lock and the ids that are there.
     */
    init {
        skillDb.runTransaction(object : Transaction.Handler {
            override fun onComplete(error: DatabaseError?, committed: Boolean, snapshot: DataSnapshot?) {}

            override fun doTransaction(data: MutableData): Transaction.Result {
                if (data.value != null) return Transaction.abort()
                val slots = HashMap<String, Any>()
                // Reset every skill slot and release the casting lock
                for (skill in Skills.values()) {
                    val initial = HashMap<String, Any>()
                    initial["id"] = 0
                    initial["casterId"] = 0
                    initial["casterName"] = ""
                    slots[skill.name] = initial
                }
                slots["casting"] = -1
                slots["caster"] = -1
                data.value = slots
                return Transaction.success(data)
            }
        })
        for (skill in Skills.values()) skillLog[skill.name] = 0
    }


    /**
     * casterId comes from the database as a Long and is narrowed to Int when posted.
     */
    class SkillDetectedEvent(val skill: Skills, val id: Long, val casterId: Int, val casterName: String)


    var listener = object: ValueEventListener {
        override fun onDataChange(snapshot: DataSnapshot) {
            for (skill in Skills.values()) {
                // A slot without an id, as before the reset transaction lands, ends the whole
                // pass, so later skills in enum order are not checked in this snapshot either.
                if (snapshot.child(skill.name).child("id").value == null) return

                val id = snapshot.child(skill.name).child("id").value as Long
                val casterId = snapshot.child(skill.name).child("casterId").value as Long
                val casterName = snapshot.child(skill.name).child("casterName").value as String
                // Any change counts, not only an increase: a random id from castSmallSkill and a
                // new lock counter both post.
                if (skillLog[skill.name] == null || id != skillLog[skill.name]) {
                    Log.d(TAG, "Skill Detected : ${skill.name} # ${skillLog[skill.name]}->${id} by $casterName")
                    skillLog[skill.name] = id
                    EventBus.getDefault().post(SkillDetectedEvent(skill, id, casterId.toInt(), casterName))
                }


            }
        }

        override fun onCancelled(error: DatabaseError) {


        }
    }

    fun startListening() {
        skillDb.addValueEventListener(listener)
    }

    fun stopListening() {
        skillDb.removeEventListener(listener)
    }

    fun castExclusiveSkill(skill: Skills) {
        casting.runTransaction(object : Transaction.Handler{
            // The effect is written only once this client holds the lock: the handler may run
            // first on a stale value and again on the one stored, so only its last run counts.
            var taken = false
            override fun onComplete(error: DatabaseError?, committed: Boolean, snapshot: DataSnapshot?) {
                Log.d(TAG, "Cast Complete.")
                if (error != null || !committed || !taken) return
                skillDb.child(skill.name)
                val fx = HashMap<String, Any>()

                // snapshot is the casting node as committed, so its value is the new counter, such
                // as 2 after taking -1, and each exclusive cast gets its own id.
                fx["id"] = snapshot!!.value as Long
                fx["casterId"] = user.userID
                fx["casterName"] = user.username
                skillDb.child(skill.name).setValue(fx)
                // Records which user holds the lock; unlockCasting sets it back to -1.
                skillDb.child("caster").setValue(user.userID)
            }

            override fun doTransaction(data: MutableData): Transaction.Result {
                taken = false
                // With no value yet, the transaction commits unchanged and taken stays false, so
                // no effect is written.
                if (data.value == null) return Transaction.success(data)
                val value = data.value as Long
                // A positive value means another cast holds the lock
                if (value > 0) {
                    return Transaction.success(data)
                }

                if (value <= 0) {
                    // Taking the lock flips and bumps the counter: -1 becomes 2, and after a
                    // release to -2 the next cast makes it 3.
                    data.value = value*-1 +1
                    taken = true
                }

                return Transaction.success(data)
            }
        })

    }


    fun castSmallSkill(skill: Skills) {
        val fx = HashMap<String, Any>()
        // A fresh random id almost surely differs from the stored one, so listeners post even when
        // the same skill is cast twice in a row.
        fx["id"] = Random().nextLong()
        fx["casterId"] = user.userID
        fx["casterName"] = user.username
        skillDb.child(skill.name).setValue(fx)
    }

    fun unlockCasting() {
        casting.runTransaction(object: Transaction.Handler {
            override fun onComplete(error: DatabaseError?, committed: Boolean, snapshot: DataSnapshot?) {
                Log.d(TAG, "Cast Complete.")
            }

            override fun doTransaction(data: MutableData): Transaction.Result {
                if (data.value == null) return Transaction.success(data)
                val value = data.value as Long
                // A lock already released, or never taken, is committed unchanged.
                if (value <= 0) return Transaction.success(data)

                // Negate the value to release the lock
                if (value > 0) {
                    data.value = value*-1
                }
                // Sets the caster record back to -1, the value the reset writes.
                skillDb.child("caster").setValue(-1)
                return Transaction.success(data)

            }
        })
    }
}
