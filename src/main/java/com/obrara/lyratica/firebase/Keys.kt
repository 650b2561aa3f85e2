/*
 * Holds shared string keys for user identity, YouTube and local upload counts, AFP counts, game
 * start and finish, device, open times and the Firebase token.
 */
package com.obrara.lyratica.firebase

class Keys {
    companion object {
        val USER_ID = "user_id"
        val USER_NAME = "username"
        val USER_EMAIL = "user.email"
        val YOUTUBE_UPLOADED = "counts_youtube"
        val MUSICFILE_UPLOADED = "counts_local"
        val AFP_USED ="times_afp_used"
        val AFP_UPLOADED ="times_afp_uploaded"
        val GAME_STARTED ="game_started"
        val GAME_ENDED ="game_finished"
        val DEVICE ="device"
        val LAST_OPEN ="open_last_time"
        val FIRST_OPEN = "open_first_time"
        val FIREBASE_TOKEN = "firebase_token"
    }
}
