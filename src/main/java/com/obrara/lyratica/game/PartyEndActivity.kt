/*
 * Shows the end-of-party results for one multiplayer room. onCreate reads the song, room ID and
 * difficulty from the launching intent, hides all four player rows, and calls setData. setData
 * reads the room's players from Firebase once, sorted by score. The listener walks the players
 * twice: the first pass fills names and scores and finds the top score, and the second sizes each
 * score bar against that score through setScoreBar and sets the rank badges. onResume refreshes
 * the current user's name, level and experience ring whenever the screen comes to the front.
 */
package com.obrara.lyratica.game

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.obrara.lyratica.R
import com.obrara.lyratica.account.User
import com.obrara.lyratica.base.SnowBaseActivity
import com.obrara.lyratica.firebase.GameRoom
import com.obrara.lyratica.music.BgmManager
import com.obrara.lyratica.music.Song
import com.obrara.lyratica.utils.Screen
import com.obrara.lyratica.views.GameImageButton
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class PartyEndActivity : SnowBaseActivity() {
    /**
     * Set in onCreate from the "song" extra. Because it is lateinit, reading it before onCreate
     * throws UninitializedPropertyAccessException.
     */
    lateinit var song: Song
    /**
     * Set from the "difficulty" extra. Bundle.getInt gives 0 when the key is absent, so a missing
     * extra reads as EASY.
     */
    var difficulty = 0
    /**
     * Room key passed to GameRoom.setRoomNumber in setData, so the query reads this room's Players
     * node.
     */
    lateinit var roomId : String


    /**
     * A new User is built from the base context on every resume, so the name, level and ring show
     * current values. This also runs right after onCreate on first start.
     */
    override fun onResume() {
        Log.d("PartyEndActivity", "--onResume()")
        BgmManager.setVolume(60f)
        /** 初始化User物件 */
        val user = User(baseContext)
        /** 使用者名稱 */
        findViewById<TextView>(R.id.tvUserName).text = user.username
        /** 等級 */
        Log.d("PartyEndActivity", "--onResume() Lv." + user.level.toString())
        // findViewById returns null when the inflated layout lacks the ID, so the level text and
        // the ring are only filled when present.
        if (findViewById<TextView>(R.id.tvUserLv) != null)
            findViewById<TextView>(R.id.tvUserLv).text = user.level.toString()
        /** Exp條 */
        if (findViewById<ProgressBar>(R.id.circular_progress_bar) != null) {
            // Max is set before progress because ProgressBar clamps progress to the current max.
            // For example, exp 30 with nextExp 120 fills a quarter of the ring.
            findViewById<ProgressBar>(R.id.circular_progress_bar).max = user.nextExp
            findViewById<ProgressBar>(R.id.circular_progress_bar).progress = user.exp
        }

        super.onResume()
    }

    /** Function：onCreate */
    /** 遊戲結果頁面實作與動畫設定 */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Every findViewById below looks up views in this layout, so this call must come first.
        setContentView(R.layout.activity_party_end2)
        /**
         * 點擊頭像返回主頁面
         * musicContinue 代表「不停止 BGM 播放」
         */
        findViewById<GameImageButton>(R.id.btnBack).setOnClickListener {
            musicContinue = true
            finish()
        }

        /** 從遊戲頁面帶入歌曲與難度資訊 */
        song = Song(intent.extras!!.getString("song"))
        // extras!! throws NullPointerException if the activity started without extras. The same
        // holds for the song and difficulty reads.
        roomId = intent.extras!!.getString("RoomID")
        difficulty = intent.extras!!.getInt("difficulty")
        // 0代表簡單；1代表困難
        when (difficulty) {
            // A difficulty other than 0 or 1 matches neither branch, so the label keeps its layout
            // text.
            0 -> findViewById<TextView>(R.id.tvDiffPartyEnd).text = "EASY"
            1 -> findViewById<TextView>(R.id.tvDiffPartyEnd).text = "HARD"
        }

        /** 設定標題歌名 */
        findViewById<TextView>(R.id.tvGESongTitle).text = song.title

        /** 先隱藏所有玩家資訊，之後只顯示存在的玩家 */
        findViewById<ImageView>(R.id.ivPlace1).visibility = View.INVISIBLE; findViewById<ConstraintLayout>(R.id.clP1).visibility = View.INVISIBLE; findViewById<TextView>(R.id.tvP1).visibility = View.INVISIBLE
        // A row hidden here stays hidden unless onDataChange reaches its place number. For
        // example, a two-player room shows only rows 1 and 2.
        findViewById<ImageView>(R.id.ivPlace2).visibility = View.INVISIBLE; findViewById<ConstraintLayout>(R.id.clP2).visibility = View.INVISIBLE; findViewById<TextView>(R.id.tvP2).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.ivPlace3).visibility = View.INVISIBLE; findViewById<ConstraintLayout>(R.id.clP3).visibility = View.INVISIBLE; findViewById<TextView>(R.id.tvP3).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.ivPlace4).visibility = View.INVISIBLE; findViewById<ConstraintLayout>(R.id.clP4).visibility = View.INVISIBLE; findViewById<TextView>(R.id.tvP4).visibility = View.INVISIBLE
        // Rank badges become visible only for places that a player fills.
        findViewById<ImageView>(R.id.ivRankP1).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.ivRankP2).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.ivRankP3).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.ivRankP4).visibility = View.INVISIBLE


        /** 按鈕：OK */
        val btnOK = findViewById<ImageButton>(R.id.ibGEAOK)
        // Behaves the same as tapping btnBack.
        btnOK.setOnClickListener {
            /** musicContinue 代表「繼續播放 BGM 」*/
            musicContinue = true
            finish()
        }


        // setData only starts an asynchronous read. The rows fill in when Firebase calls back,
        // after onCreate has returned.
        setData()
    }

    /** 設定玩家排行榜的分數條 */
    private fun setScoreBar(imageView: ImageView, playerScore: Int, maxScore: Int, maxWidth: Int) {
        // The bar width is half of screenInfo.w scaled by playerScore / maxScore, plus a base of a
        // quarter of that half, so a zero score still draws a short bar. With screenInfo.w = 1080,
        // a score of 800 out of 1000 gives round(540 × 0.8) = 432, plus 135, for 567. The top
        // scorer gets 540 + 135 = 675. If every score is 0, the division gives NaN,
        // Math.round(NaN) is 0, and each bar gets only the base width.
        val screenInfo = Screen(baseContext)
        // 計算分數條長度
        val playerScoreBarWidth = Math.round((0.5 * screenInfo.w) * playerScore / maxScore).toInt()
        // 設定玩家的分數條長度（另加上基準寬度的四分之一）
        imageView.layoutParams.width = ((playerScoreBarWidth + 0.25*(0.5 * screenInfo.w))).toInt()
    }

    /** 設定遊戲結束後的分數排行榜（最多顯示四名） */
    private fun setData() {
        val gameRoom = GameRoom(baseContext)
        gameRoom.setRoomNumber(roomId)
        // These locals are captured by the listener and written inside onDataChange, which runs
        // after setData has returned.
        var place = 0   // 從最後一名開始定義排名 1 ~ 4
        var playerScore = 0   // 單個玩家的分數
        var maxScore = 0 // 排行榜中分數最高者
        // Collects the largest layout width among the shown name views and is passed on to
        // setScoreBar.
        var maxWidth = 0 // 排行榜中玩家名稱寬度最大者
        // 限定遊戲房間中所存在的玩家（不一定會到 4 名玩家）
        gameRoom.roomDb.child("Players").orderByChild("score").addListenerForSingleValueEvent(object : ValueEventListener
        {
            // 先處理有存在的玩家資訊顯示
            override fun onDataChange(playerList: DataSnapshot) {
                // orderByChild("score") yields children in ascending score order, so counting
                // place down from the child count gives the last child place 1. For example,
                // scores 300, 500 and 900 get places 3, 2 and 1. With five or more players, the
                // lowest scorers get places above 4, match no branch and are left out.
                place = playerList.childrenCount.toInt() // 計算當下房間內存在玩家數量

                // 依分數由低到高來跑，排名由最後一名往第一名遞減
                for(someone in playerList.children) {
                    // 依排名顯示該名玩家資訊
                    when (place)
                    {
                        // The four branches differ only in their view IDs, so a change to one must
                        // be copied to the others.
                        1 -> {
                            findViewById<ImageView>(R.id.ivPlace1).visibility = View.VISIBLE
                            findViewById<ConstraintLayout>(R.id.clP1).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tvP1).visibility = View.VISIBLE
                            findViewById<ImageView>(R.id.ivRankP1).visibility = View.VISIBLE
                            findViewById<ImageView>(R.id.ivScoreBarP1).visibility = View.VISIBLE
                            // 顯示名字
                            findViewById<TextView>(R.id.tvP1).text = someone.child("username").value.toString()
                            maxWidth = maxOf(findViewById<TextView>(R.id.tvP1).layoutParams.width, maxWidth)
                            // 顯示與紀錄分數
                            playerScore = Math.round(someone.child("score").value.toString().toDouble()).toInt()
                            // 比較大小保留最高者的資料
                            if (playerScore > maxScore) maxScore = playerScore
                            // The score is the child's value turned into a string, parsed as
                            // Double and rounded, so 812.5 shows as 813. A value that does not
                            // parse throws NumberFormatException.
                            findViewById<TextView>(R.id.tvScoreP1).text = playerScore.toString()
                            // 在排行榜分數條標示自己
                            if (someone.key == User(baseContext).userID.toString()) findViewById<ImageView>(R.id.ivScoreBarP1).setImageResource(R.drawable.rounded_gradient_scorebar)
                        }
                        2 -> {
                            findViewById<ImageView>(R.id.ivPlace2).visibility = View.VISIBLE
                            findViewById<ConstraintLayout>(R.id.clP2).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tvP2).visibility = View.VISIBLE
                            findViewById<ImageView>(R.id.ivRankP2).visibility = View.VISIBLE
                            findViewById<ImageView>(R.id.ivScoreBarP2).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tvP2).text = someone.child("username").value.toString()
                            maxWidth = maxOf(findViewById<TextView>(R.id.tvP2).layoutParams.width, maxWidth)
                            playerScore = Math.round(someone.child("score").value.toString().toDouble()).toInt()
                            // 比較大小保留最高者的資料
                            if (playerScore > maxScore) maxScore = playerScore
                            findViewById<TextView>(R.id.tvScoreP2).text = playerScore.toString()
                            // The snapshot key is compared with the current user's ID, and only
                            // the local player's bar gets the gradient drawable. Other bars keep
                            // the layout's image.
                            if (someone.key == User(baseContext).userID.toString()) findViewById<ImageView>(R.id.ivScoreBarP2).setImageResource(R.drawable.rounded_gradient_scorebar)
                        }
                        3 -> {
                            findViewById<ImageView>(R.id.ivPlace3).visibility = View.VISIBLE
                            findViewById<ConstraintLayout>(R.id.clP3).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tvP3).visibility = View.VISIBLE
                            findViewById<ImageView>(R.id.ivRankP3).visibility = View.VISIBLE
                            findViewById<ImageView>(R.id.ivScoreBarP3).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tvP3).text = someone.child("username").value.toString()
                            maxWidth = maxOf(findViewById<TextView>(R.id.tvP3).layoutParams.width, maxWidth)
                            playerScore = Math.round(someone.child("score").value.toString().toDouble()).toInt()
                            // 比較大小保留最高者的資料
                            if (playerScore > maxScore) maxScore = playerScore
                            findViewById<TextView>(R.id.tvScoreP3).text = playerScore.toString()
                            if (someone.key == User(baseContext).userID.toString()) findViewById<ImageView>(R.id.ivScoreBarP3).setImageResource(R.drawable.rounded_gradient_scorebar)
                        }
                        4 -> {
                            findViewById<ImageView>(R.id.ivPlace4).visibility = View.VISIBLE
                            findViewById<ConstraintLayout>(R.id.clP4).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tvP4).visibility = View.VISIBLE
                            findViewById<ImageView>(R.id.ivRankP4).visibility = View.VISIBLE
                            findViewById<ImageView>(R.id.ivScoreBarP4).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tvP4).text = someone.child("username").value.toString()
                            maxWidth = maxOf(findViewById<TextView>(R.id.tvP4).layoutParams.width, maxWidth)
                            playerScore = Math.round(someone.child("score").value.toString().toDouble()).toInt()
                            // 比較大小保留最高者的資料
                            if (playerScore > maxScore) maxScore = playerScore
                            findViewById<TextView>(R.id.tvScoreP4).text = playerScore.toString()
                            if (someone.key == User(baseContext).userID.toString()) findViewById<ImageView>(R.id.ivScoreBarP4).setImageResource(R.drawable.rounded_gradient_scorebar)
                        }
                    }
                    // Place drops after every child, including ones that matched no branch, so it
                    // stays tied to the child's position in the sorted list.
                    place -= 1
                }

                // 第二輪：依各自分數設定好分數條長度
                var place = playerList.childrenCount.toInt() // 再從最後一名開始
                // This pass needs maxScore from the whole first pass, because each bar is sized
                // relative to the highest score. It counts places the same way, so each bar lines
                // up with the row filled before. The inner place shadows the captured one, which
                // is 0 by now.
                for(someone in playerList.children) {
                    // 依排名顯示該名玩家排行榜的資訊
                    when (place)
                    {
                        // The score is parsed again from the snapshot rather than kept from the
                        // first pass, with the same rounding.
                        1 -> {
                            // 與現存所有人的最高分相比之下去設定玩家條長度
                            playerScore = Math.round(someone.child("score").value.toString().toDouble()).toInt()
                            setScoreBar(findViewById<ImageView>(R.id.ivScoreBarP1), playerScore, maxScore, maxWidth)
                            // showRankBadge gets the row's badge view, which the first pass
                            // already made visible, and the rounded score.
                            GameEndActivity.showRankBadge(findViewById(R.id.ivRankP1), playerScore)
                        }

                        2 -> {
                            // 與現存所有人的最高分相比之下去設定玩家條長度
                            playerScore = Math.round(someone.child("score").value.toString().toDouble()).toInt()
                            setScoreBar(findViewById<ImageView>(R.id.ivScoreBarP2), playerScore, maxScore, maxWidth)
                            GameEndActivity.showRankBadge(findViewById(R.id.ivRankP2), playerScore)
                        }

                        3 -> {
                            // 與現存所有人的最高分相比之下去設定玩家條長度
                            playerScore = Math.round(someone.child("score").value.toString().toDouble()).toInt()
                            setScoreBar(findViewById<ImageView>(R.id.ivScoreBarP3), playerScore, maxScore, maxWidth)
                            GameEndActivity.showRankBadge(findViewById(R.id.ivRankP3), playerScore)
                        }

                        // Reached only when the room holds at least four players.
                        4 -> {
                            // 與現存所有人的最高分相比之下去設定玩家條長度
                            playerScore = Math.round(someone.child("score").value.toString().toDouble()).toInt()
                            setScoreBar(findViewById<ImageView>(R.id.ivScoreBarP4), playerScore, maxScore, maxWidth)
                            GameEndActivity.showRankBadge(findViewById(R.id.ivRankP4), playerScore)
                        }
                    }
                    // 重要的是用現在排名情形來承接分數條設定，所以再倒回來
                    place -= 1
                }
            }

            // A failed read shows an error, and all player rows stay hidden as set in onCreate.
            override fun onCancelled(error: DatabaseError) {
                // The code "#PEA-1" is formatted into the found_error string resource. The read is
                // not retried.
                Toast.makeText(baseContext, getString(R.string.found_error, "#PEA-1"), Toast.LENGTH_SHORT).show()
            }
        })
    }
}
