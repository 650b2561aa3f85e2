/*
 * Subscribes to a game's skill effects in the Firebase Realtime Database: for each Skills
 * constant, a value listener is attached under gameRef's "SkillEffect" child named after that
 * constant.
 */
package com.obrara.lyratica.game;

import android.support.annotation.NonNull;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;

public class GameSkillListener {

    /**
     * Holds one int slot per Skills constant, sized from Skills.values() when the object is
     * created.
     */
    private int[] id = new int[Skills.values().length];

    public class SkillCastEvent {

        SkillCastEvent(Skill selfSkill, int selfId, int targetId) {

        }
    }

    public GameSkillListener(final DatabaseReference gameRef) {
        for (Skills s : Skills.values()) {
            gameRef.child("SkillEffect").child(s.name()).addValueEventListener(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {

                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
        }
    }
}
