/*
 * Shows the result screen after a song is played. It reads the score and judgement counts from the
 * launching intent, saves any new best score or combo to the local song database, and uploads the
 * result to the remote score API. The reveal runs as three stages chained through handler delays
 * (showPart1, then showPart2, then showPart3), and each stage stops once onPause has set paused.
 * The upload reply feeds updateUserLevelData, which animates the experience bar and level digits
 * and calls itself again for each level gained. A RoomID other than "-1" puts the screen in party
 * mode: back becomes a next button to PartyEndActivity and retry is hidden.
 */
package com.obrara.lyratica.game;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obrara.lyratica.R;
import com.obrara.lyratica.account.User;
import com.obrara.lyratica.account.UserLevel;
import com.obrara.lyratica.base.Pref;
import com.obrara.lyratica.base.SnowBaseActivity;
import com.obrara.lyratica.firebase.FireDB;
import com.obrara.lyratica.firebase.Keys;
import com.obrara.lyratica.music.BgmManager;
import com.obrara.lyratica.music.Song;
import com.obrara.lyratica.music.SongDatabase;
import com.obrara.lyratica.music.SoundEffectManager;
import com.obrara.lyratica.question.FormHelper;
import com.obrara.lyratica.utils.LyraApiClient;
import com.obrara.lyratica.views.GameImageButton;

import java.io.IOException;

import evnotra.autobeat2.utils.ActivityUtil;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/** Level information is updated here even if the user plays in party mode,
 and the music record is updated here as well.
 **/

public class GameEndActivity extends SnowBaseActivity {

    /**
     * Rebuilt from the "song" string extra; its record fields may be raised here, and its toString
     * form is passed on to the retry and party screens.
     */
    private Song song;
    TextView tvSongTitle, tvDifficulty;

    /**
     * Taken from the intent and raised to PlayGameActivity2.MAX_SCORE on an all-perfect run; it
     * selects the rank badge, the character image, the music offset and the uploaded values.
     */
    private int score;
    private int longestCombo;
    private int numPerfect, numGood, numBad, numMiss;
    /**
     * Compared with longestCombo in showPart3 to decide the full-combo badge, and uploaded as
     * "notes".
     */
    private int totalNotes;
    private ProgressBar pbProfileExp;
    private LinearLayout llGeLevel;
    private TextView tvGeCurrentExp, tvGeNextExp;
    private ImageView profileLvD1, profileLvD2, profileLvD3;
    /**
     * "-1" means solo play; any other value read from the "RoomID" extra switches showPart3 to
     * party mode.
     */
    private String roomId = "-1";
    /**
     * Read from "pga.is.master" only in a room, and handed back to PartyEndActivity.
     */
    private Boolean isMaster = false;

    TextView tvScoreNum, tvComboNum, tvExp;
    TextView tvGameEndNummiss,
            tvGameEndNumbad,
            tvGameEndNumgood,
            tvGameEndNumperfect;
    GameImageButton btnGameEndBack, btnRetry, ibShare;
    MediaPlayer sfxPlayer;
    /**
     * handler chains the three reveal stages; expHandler schedules the repeat call of
     * updateUserLevelData once a level-up fill has finished.
     */
    Handler handler, expHandler;

    /**
     * Milliseconds for the experience bar to sweep the whole 0 to 100 range; shorter sweeps take a
     * proportional share of it.
     */
    final Long LevelUpAnimDuration = 2000L;
    /**
     * Set in onPause; every delayed showPart stage checks it first, so stages that fire after the
     * screen has left do nothing.
     */
    private boolean paused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_end);

        //get information from PlayGameActivity
        longestCombo = getIntent().getExtras().getInt("longestCombo", 0);
        // Each count falls back to 0 when its extra is absent.
        score = getIntent().getExtras().getInt("score", 0);
        numPerfect = getIntent().getExtras().getInt("numPerfect", 0);
        numGood = getIntent().getExtras().getInt("numGood", 0);
        numBad = getIntent().getExtras().getInt("numBad", 0);
        numMiss = getIntent().getExtras().getInt("numMiss", 0);

        // Room extras are read only when RoomID is present and not "-1", so roomId otherwise keeps
        // its "-1" default.
        if (!getIntent().getExtras().getString("RoomID", "-1").equals("-1")) {
            roomId = getIntent().getExtras().getString("RoomID");
            isMaster = getIntent().getExtras().getBoolean("pga.is.master");
        }

        // An all-perfect result always gets the full score.
        if (numPerfect > 0 && numGood == 0 && numBad == 0 && numMiss == 0) score = (int) PlayGameActivity2.MAX_SCORE;

        // Receive the song and update it after the game finished
        this.song = new Song(getIntent().getExtras().getString("song"));
        Log.d("SongInRecDB", "score:" + this.song.getHighestRecord() + " Combo:" + this.song.getLongestCombo());
        Log.d("DataInIntent", "score:" + score + " Combo:" + longestCombo + " miss:" + numMiss);
        // The log sets totalNotes against the sum of the four judgement counts.
        totalNotes = getIntent().getExtras().getInt("totalNotes", 0);
        Log.d("LyraticaGEA", "Total notes : " + totalNotes + "/" + (numBad + numGood + numMiss + numPerfect));

        //# Back Button
        btnGameEndBack = (GameImageButton) findViewById(R.id.btnGameEndBack);
        btnGameEndBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        //# Retry Button
        btnRetry = (GameImageButton) findViewById(R.id.btnEndRetry);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Difficulty text is mapped back to the int that PlayGameActivity2 reads: "hard"
                // in any letter case gives 1, anything else gives 0, and a missing extra defaults
                // to "Hard", which gives 1.
                Intent intent = new Intent(GameEndActivity.this, PlayGameActivity2.class);
                final Bundle bundle = new Bundle();
                bundle.putString("song", song.toString());
                String difficulty = getIntent().getExtras().getString("difficulty", "Hard");
                if (difficulty.equalsIgnoreCase("hard")) {
                    bundle.putInt("difficulty", 1);
                } else {
                    bundle.putInt("difficulty", 0);
                }
                // The music-continue flag is cleared and the background music paused before the
                // new game starts.
                setMusicContinue(false);
                BgmManager.Companion.pause(GameEndActivity.this);
                startActivity(intent.putExtras(bundle));
                // Finishing removes this screen, so backing out of the retried game does not
                // return here.
                finish();
            }
        });
        //# Share button
        ibShare = (GameImageButton) findViewById(R.id.ibShare);
        ibShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Share text is the sharing_content format filled with the song title and the
                // score as a string.
                ActivityUtil.Companion.shareScreenshot(GameEndActivity.this, String.format(getString(R.string.sharing_content), song.title, String.valueOf(score)));
            }
        });
        //# Song and difficulty name
        tvSongTitle = (TextView) findViewById(R.id.tvSongTitle);
        tvSongTitle.setText(song.title);
        tvDifficulty = (TextView) findViewById(R.id.tvDifficulty);
        tvDifficulty.setText(getIntent().getExtras().getString("difficulty", "Hard"));
        tvGameEndNumperfect = (TextView) findViewById(R.id.tvGameEndNumperfect);
        tvGameEndNumgood = (TextView) findViewById(R.id.tvGameEndNumgood);
        tvGameEndNumbad = (TextView) findViewById(R.id.tvGameEndNumbad);
        tvGameEndNummiss = (TextView) findViewById(R.id.tvGameEndNummiss);
        tvExp = (TextView) findViewById(R.id.tvExp);
        // Every number view starts fully transparent; showPart1 and showPart2 fade them in while
        // they count up.
        tvExp.setAlpha(0);
        tvGameEndNummiss.setAlpha(0);
        tvGameEndNumbad.setAlpha(0);
        tvGameEndNumgood.setAlpha(0);
        tvGameEndNumperfect.setAlpha(0);
        tvScoreNum = (TextView) findViewById(R.id.tvScoreNum);
        tvScoreNum.setAlpha(0);
        tvComboNum = (TextView) findViewById(R.id.tvComboNum);
        tvComboNum.setAlpha(0);

        // initialize profile
        llGeLevel = findViewById(R.id.llGeLevel);
        profileLvD3 = (ImageView) findViewById(R.id.profileLvD3);
        profileLvD2 = (ImageView) findViewById(R.id.profileLvD2);
        profileLvD1 = (ImageView) findViewById(R.id.profileLvD1);
        pbProfileExp = findViewById(R.id.pbProfileExp);
        tvGeCurrentExp = findViewById(R.id.tvGeCurrentExp);
        tvGeNextExp = findViewById(R.id.tvGeNextExp);

        //# show rank character
        showRankCharacter((ImageView) findViewById(R.id.ivGameEndChar), score);

        //# Check and update data base
        if(song.getLongestCombo() < longestCombo || song.getHighestRecord() < score) {
            // Only the fields that improved are overwritten, and the row is written only when at
            // least one did. Example: a stored 800000 with combo 120 against a new 750000 with
            // combo 150 changes only the combo to 150.
            if (song.getHighestRecord() < score) song.setHighestRecord(score);
            if (song.getLongestCombo() < longestCombo) song.setLongestCombo(longestCombo);
            Log.d("WriteSongResult", song.toString());
            SongDatabase.getDatabase(this).songDao().updateSongs(song);
        }
        // A GAME_ENDED counter in FireDB is bumped every time this screen is created, whether or
        // not a record was set.
        new FireDB(getBaseContext()).plusOne(Keys.Companion.getGAME_ENDED());

        // Initialize music
        handler = new Handler();
        // The reveal sequence starts one second after creation.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showPart1();
            }
        }, 1000);


        // Increase the stored play counter
        expHandler = new Handler();
        // The GAME_STARTED preference counter is read and written back incremented by one.
        int gamesStarted = new Pref(getBaseContext()).getSp().getInt(Keys.Companion.getGAME_STARTED(), 0);
        new Pref(getBaseContext()).getSp().edit().putInt(Keys.Companion.getGAME_STARTED(), gamesStarted + 1).apply();

        // feedback form
        new FormHelper(this).showForm();

        // Show current level
        User u = new User(this);
        // The bar first shows the locally stored exp as an integer percent of nextExp, for example
        // 30 of 120 gives 25. The number labels stay blank until the server reply has been
        // animated.
        pbProfileExp.setProgress(u.exp * 100 / u.nextExp);
        tvGeNextExp.setText("");
        tvGeCurrentExp.setText("");
        printLevel(u.level);

        // Upload runs last, after the local record and counters are written; its reply alone
        // drives the level animation.
        uploadScore();
    }

    /**
     * youtube_id is sent empty unless the song's source is SOURCE_YOUTUBE. The score goes out
     * twice: as a fraction of 1000000 (850000 becomes 0.85) and raw as "result". The song duration
     * is sent after integer division by 1000. The user ID forms the last path segment of the
     * request URL.
     */
    private void uploadScore() {
        String youtubeId = "";
        if (this.song.source == Song.SOURCE_YOUTUBE) youtubeId = this.song.id;
        new LyraApiClient().addBody("youtube_id", youtubeId)
                .addBody("mode", getIntent().getExtras().getString("difficulty", "Hard"))
                .addBody("score", (float) score / 1000000)
                .addBody("result", score)
                .addBody("notes", totalNotes)
                .addBody("duration", this.song.duration / 1000)
                .put(String.format("https://api.music.example:9527/v1/scores/%d", new User(getBaseContext()).userID), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // Only a reply whose "success" is true updates anything. nextExp is stored
                        // before the animation starts, and level, exp and nextExp from "result"
                        // are passed on. A JSON parse error is only printed.
                        String body = response.body().string();
                        Log.d("Score", "uploadScore" + body);
                        JSONObject reply;
                        try {
                            reply = new JSONObject(body);
                            if (reply.getBoolean("success")) {
                                JSONObject result = reply.getJSONObject("result");
                                UserLevel.setNextExp(getBaseContext(), result.getInt("nextExp"));
                                updateUserLevelData(result.getInt("level"),
                                        result.getInt("exp"),
                                        result.getInt("nextExp")
                                );
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                });
    }

    /**
     * When the reply level is above the stored level, this fills the bar to 100, raises the stored
     * level by one, pops the new digits in when the fill ends, and calls itself again after that
     * fill. The cycle repeats until the levels match, and then the final branch animates toward
     * the reply's exp and stores it. Both percentages divide by the reply's nextExp.
     */
    private void updateUserLevelData(final int level, final int exp, final int nextExp) {

        if (level > UserLevel.getLevel(getBaseContext())) {
            // Starting percent of the stored exp, for example 60 * 100 / 120 = 50.
            int oriExp = UserLevel.getExp(getBaseContext()) * 100 / nextExp;
            UserLevel.levelUp(getBaseContext());
            Handler handler = new Handler(Looper.getMainLooper());
            // Digits update when the fill reaches 100: (100 - 50) * 2000 / 100 = 1000 ms. The 2x
            // to 1x scale then pops the level block over 500 ms.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    printLevel(UserLevel.getLevel(getBaseContext()));
                    llGeLevel.setScaleY(2f);
                    llGeLevel.setScaleX(2f);
                    llGeLevel.animate().scaleY(1).scaleX(1).setDuration(500).start();
                }
            }, (100 - oriExp) * LevelUpAnimDuration / 100);
            animateUpdateProgressBar(oriExp, 100, "A");
            // The next pass waits for the same fill time plus 10 ms, computed in double: 0.5 *
            // 2000 + 10 = 1010 ms, so it starts after the bar has hit 100.
            expHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateUserLevelData(level, exp, nextExp);
                }
            }, (long)((100 - oriExp)/ 100.0 * LevelUpAnimDuration + 10));
        } else {
            // Target percent of the reply exp, for example 30 * 100 / 120 = 25.
            int endExpPercent = exp * 100 / nextExp;
            int oriExp = UserLevel.getExp(getBaseContext()) * 100 / nextExp;
            animateUpdateProgressBar(oriExp, endExpPercent, "B");
            // The stored exp is overwritten only after its old value has been used as the
            // animation's start.
            UserLevel.setExp(getBaseContext(), exp);
            Handler handler = new Handler(Looper.getMainLooper());
            // Labels and digits refresh after a full sweep time plus 10 ms (2010 ms), however far
            // the bar actually moves.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    printLevel(UserLevel.getLevel(getBaseContext()));
                    tvGeCurrentExp.setText(String.valueOf(exp));
                    tvGeNextExp.setText("/" + String.valueOf(nextExp));
                }
            }, LevelUpAnimDuration + 10);
        }
    }

    /**
     * The bar is redrawn every 40 ms on the main looper, with progress linear in elapsed
     * wall-clock time. Duration scales with distance: 50 to 100 takes 2000 * 50 / 100 + 10 = 1010
     * ms, and at 505 ms the bar shows 50 + 50 * 505 / 1010 = 75. Equal ends return at once. TAG
     * only labels the log lines.
     */
    private void animateUpdateProgressBar(final int from, final int to, final String TAG) {
        if (from == to) return;
        Log.d("updatePgBar start" + TAG, "" + from + "-" + to);
        final int frameLength = 40;
        pbProfileExp.setProgress(from);
        final Long duration = LevelUpAnimDuration * (to - from) / 100 + 10;
        final Long t0 = System.currentTimeMillis();
        final Handler h = new Handler(Looper.getMainLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                Long t = System.currentTimeMillis();
                t -= t0;
                // Clamping elapsed time to the duration makes the last frame land exactly on `to`
                // and stops further reposts.
                if (t >= duration) t = duration;
                pbProfileExp.setProgress((int) (from + (to - from) * t / duration));
                Log.d("updatePgBar " + TAG, (int) (from + (to - from) * t / duration) + "%   duration=" + duration);
                if (t < duration) h.postDelayed(this, frameLength);
            }
        });
    }

    private void writeToDB() {
        SongDatabase.getDatabase(this);
    }

    /**
     * The game_end_0 effect plays while score and combo count up and shrink from 1.5x into place
     * fading in; showPart2 follows 2500 ms later. sfxPlayer is kept in a field so onPause can
     * release it.
     */
    private void showPart1() {
        if(paused) return;
        sfxPlayer = SoundEffectManager.getSFXPlayer(this,R.raw.game_end_0);
        sfxPlayer.start();
        int durationMs = 6000;
        // animatedUpdateNumbers makes durationMs / 50 steps spaced 20 ms apart, so 6000 gives 120
        // steps lasting about 2.4 s.
        animatedUpdateNumbers(tvScoreNum, score, durationMs);
        tvScoreNum.setScaleX(1.5f);
        tvScoreNum.setScaleY(1.5f);
        tvScoreNum.animate().setDuration(1000).scaleX(1f).scaleY(1f).alpha(1f).start();

        durationMs = 1500;
        animatedUpdateNumbers(tvComboNum, longestCombo, durationMs);
        tvComboNum.setScaleX(1.5f);
        tvComboNum.setScaleY(1.5f);
        tvComboNum.animate().setDuration(1000).scaleX(1f).scaleY(1f).alpha(1f).start();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showPart2();
            }
        }, 2500);
    }

    /**
     * The exp label slides up 100 px while fading in, and the four judgement counts count up in 20
     * steps each; showPart3 runs 2746 ms later.
     */
    private void showPart2() {
        if(paused) return;
        tvExp.animate().setDuration(1000).alpha(1f).translationY(-100).start();

        animatedUpdateNumbers(tvGameEndNummiss, numMiss, 1000);
        tvGameEndNummiss.animate().alpha(1f).setDuration(500).start();
        animatedUpdateNumbers(tvGameEndNumbad, numBad, 1000);
        tvGameEndNumbad.animate().alpha(1f).setDuration(500).start();
        animatedUpdateNumbers(tvGameEndNumgood, numGood, 1000);
        tvGameEndNumgood.animate().alpha(1f).setDuration(500).start();

        animatedUpdateNumbers(tvGameEndNumperfect, numPerfect, 1000);
        tvGameEndNumperfect.animate().alpha(1f).setDuration(500).start();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showPart3();
            }
        }, 2746);

    }

    /**
     * Solo play shows back and retry. Party play turns back into a next button carrying the room,
     * master flag, song and difficulty int to PartyEndActivity, and hides retry. In both modes the
     * share button appears, then the rank badge, full-combo badge and end music.
     */
    private void showPart3() {
        if(paused) return;
        if(roomId.equals("-1")){
            //# set btn visible
            btnGameEndBack.setVisibility(View.VISIBLE);
            btnRetry.setVisibility(View.VISIBLE);
        }
        else{
            btnGameEndBack.setVisibility(View.VISIBLE);
            btnGameEndBack.setImageResource(R.mipmap.c_but_next1);
            btnGameEndBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    Intent intent = new Intent(GameEndActivity.this, PartyEndActivity.class);
                    bundle.putBoolean("pga.is.master", isMaster);
                    bundle.putString("RoomID", roomId);
                    bundle.putString("song", song.toString());
                    String difficulty = getIntent().getExtras().getString("difficulty", "Hard");
                    if (difficulty.equalsIgnoreCase("hard")) {
                        bundle.putInt("difficulty", 1);
                    } else {
                        bundle.putInt("difficulty", 0);
                    }
                    // Unlike retry, the music-continue flag is set here before moving to the party
                    // result.
                    setMusicContinue(true);
                    startActivity(intent.putExtras(bundle));
                }
            });
            btnRetry.setVisibility(View.INVISIBLE);;
        }
        ibShare.setVisibility(View.VISIBLE);

        //# score rank
        ImageView ivScoreRank = (ImageView)findViewById(R.id.ivScoreRank);
        // The badge starts half-size, turned 180 degrees and transparent; showRankBadge animates
        // it back to normal over 1000 ms.
        ivScoreRank.setAlpha(0f);
        ivScoreRank.setScaleX(0.5f);
        ivScoreRank.setScaleY(0.5f);
        ivScoreRank.setRotation(180);
        // The full-combo badge needs the longest combo to equal the note count exactly; it then
        // pops from half size and plays harp_gliss.
        if(totalNotes == longestCombo){
            findViewById(R.id.ivFullComboBadge).setVisibility(View.VISIBLE);
            findViewById(R.id.ivFullComboBadge).setScaleY(0.5f);
            findViewById(R.id.ivFullComboBadge).setScaleX(0.5f);
            findViewById(R.id.ivFullComboBadge).animate().scaleY(1).scaleX(1).setDuration(300).start();
            SoundEffectManager.getSFXPlayer(this,R.raw.harp_gliss).start();
        }
        else {
            findViewById(R.id.ivFullComboBadge).setVisibility(View.GONE);
        }

        //# Play the audio according to the result

        BgmManager.Companion.start(getApplicationContext(), R.raw.game_end, true);
        // The looping end track is started at volume 90, then seeked to an offset picked by the
        // same score bands as the rank badge.
        BgmManager.Companion.setVolume(90);

        // Bands are below 600000, below 700000, below 800000, below 900000, and the rest; 750000
        // takes the third branch, matching rank B.
        if(score < 600000){
            BgmManager.Companion.seekTo(getApplicationContext(), 1237);

        }
        else if(score < 700000){
            BgmManager.Companion.seekTo(getApplicationContext(), 174447);

        }
        else if(score < 800000){
            BgmManager.Companion.seekTo(getApplicationContext(), 43814);
        }
        else if(score < 900000){
            BgmManager.Companion.seekTo(getApplicationContext(), 195807);
        }else{
            BgmManager.Companion.seekTo(getApplicationContext(), 67838);
        }

        showRankBadge(ivScoreRank, score);

    }

    /**
     * The final number is set first, then step i of frames shows number * i / frames, and the last
     * step is forced to the exact number. Example: 37 over 1000 ms gives 20 steps; step 1 shows 1
     * and step 20 shows 37.
     */
    public void animatedUpdateNumbers(final TextView tv, final int number, int durationMs) {
        Log.d("updateAnim", "" + number);
        final int frames = durationMs / 50;
        tv.setText("" + number);
        final Handler h = new Handler();

        h.post(new Runnable() {
            int i = 0;

            @Override
            public void run() {
                i++;
                int n = (number * i / frames);
                if (i >= frames) n = number;
                tv.setText("" + n);
                if (i < frames) h.postDelayed(this, 20);
            }
        });
    }

    /**
     * Thresholds 600000, 700000, 800000 and 900000 map the score to F, C, B, A or S. The animation
     * restores full alpha, scale and zero rotation over 1000 ms from whatever start state the
     * caller set.
     */
    public static void showRankBadge(ImageView iv, int score){
        if(score < 600000) iv.setImageResource(R.mipmap.score_rank_f);
        else if(score < 700000) iv.setImageResource(R.mipmap.score_rank_c);
        else if(score < 800000) iv.setImageResource(R.mipmap.score_rank_b);
        else if(score < 900000) iv.setImageResource(R.mipmap.score_rank_a);
        else iv.setImageResource(R.mipmap.score_rank_s);
        iv.animate().alpha(1f).scaleX(1f).scaleY(1f).rotation(0).setDuration(1000).start();
    }

    /**
     * Uses the same five bands as showRankBadge to choose the character image; onCreate calls it
     * before any reveal stage.
     */
    public static void showRankCharacter(ImageView iv, int score){
        if(score < 600000) iv.setImageResource(R.mipmap.cha_alice_g_f);
        else if(score < 700000) iv.setImageResource(R.mipmap.cha_alice_g_c);
        else if(score < 800000) iv.setImageResource(R.mipmap.cha_alice_g_b);
        else if(score < 900000) iv.setImageResource(R.mipmap.cha_alice_g_a);
        else iv.setImageResource(R.mipmap.cha_alice_g_s);
        iv.animate().alpha(1f).scaleX(1f).scaleY(1f).rotation(0).setDuration(1000).start();
    }

    /**
     * The units digit always shows, tens hides below 10 and hundreds below 100; each digit indexes
     * fontBig. Example: 42 gives D1 = fontBig[2], D2 = fontBig[4] and hides D3. Above 999 only the
     * last three digits appear.
     */
    private void printLevel(int lv) {
        profileLvD1.setVisibility(View.VISIBLE);
        profileLvD2.setVisibility(View.VISIBLE);
        profileLvD3.setVisibility(View.VISIBLE);
        if (lv < 10) profileLvD2.setVisibility(View.GONE);
        if (lv < 100) profileLvD3.setVisibility(View.GONE);
        profileLvD1.setImageResource(NumberImageGenerator.fontBig[lv % 10]);
        profileLvD2.setImageResource(NumberImageGenerator.fontBig[(lv / 10) % 10]);
        profileLvD3.setImageResource(NumberImageGenerator.fontBig[(lv / 100) % 10]);
    }

    @Override
    protected void onPause() {
        // Leaving the screen ends it: paused stops pending stages, the effect player is released,
        // and the music is paused before finishing.
        super.onPause();
        paused=true;
        if(sfxPlayer!=null) sfxPlayer.release();
        BgmManager.Companion.pause(getApplicationContext());
        finish();
    }
    @Override
    public void onBackPressed() {
        // The music-continue flag is set after the default back handling, and the screen then
        // finishes.
        super.onBackPressed();
        setMusicContinue(true);
        finish();
    }

}
