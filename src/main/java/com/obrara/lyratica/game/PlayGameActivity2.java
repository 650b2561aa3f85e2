package com.obrara.lyratica.game;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.obrara.lyratica.R;
import com.obrara.lyratica.account.User;
import com.obrara.lyratica.base.Pref;
import com.obrara.lyratica.base.PrefKeys;
import com.obrara.lyratica.base.SnowBaseActivity;
import com.obrara.lyratica.firebase.GameRoom;
import com.obrara.lyratica.firebase.GameSkillHelper;
import com.obrara.lyratica.main.MainActivity;
import com.obrara.lyratica.main.SettingsFragment;
import com.obrara.lyratica.music.MusicPlayer;
import com.obrara.lyratica.music.Song;
import com.obrara.lyratica.recording.Audio;
import com.obrara.lyratica.shop.ResourceManager;
import com.obrara.lyratica.utils.AnimEffects;
import com.obrara.lyratica.utils.AnimEffectsKt;
import com.obrara.lyratica.utils.Screen;
import com.obrara.lyratica.views.GameImageButton;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.YouTubePlayerView;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.player.listeners.YouTubePlayerInitListener;

import java.util.ArrayList;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Implements OnCompletionListener so the end of the song opens the results screen, and
 * OnTouchListener so the base-line button can judge several fingers at once.
 */
public class PlayGameActivity2 extends SnowBaseActivity implements
        MediaPlayer.OnCompletionListener,
        View.OnTouchListener{

    /**
     * Intent extra keys; KEY_SONG is required, and without it onCreate logs an error and finishes
     * the activity.
     */
    public static final String KEY_SONG = "song";
    public static final String KEY_DIFFICULTY = "difficulty";
    public static final String KEY_ROOM_ID = "RoomID";
    public static final String KEY_IS_MASTER = "pga.is.master";
    public static final String KEY_ENABLE_AUDIO_RECOGNITION = "key.enable.audio.input";

    /**
     * Difficulty values: any value other than EASY uses the full note list, and the results bundle
     * labels any value other than HARD as Easy.
     */
    public static final int HARD = 1;
    public static final int EASY = 0;
    /**
     * Timing windows in ms of absolute offset between tap and note time. They are public and
     * static, so a change applies to every session; BAD_TIMING_LIMIT also sets how long past its
     * time a note stays catchable before updatePosition counts it as missed.
     */
    public static int BAD_TIMING_LIMIT = 300;// +-

    public static int GOOD_TIMING_LIMIT = 200;// +-
    public static int PERFECT_TIMING_LIMIT = 75; // +-
    /**
     * MAX_SCORE is split evenly over the notes, so a fully perfect run ends at exactly this score
     * before skill bonuses, and the wave heights use it as the top of their scale.
     * TIME_PREPARE_BLANK is the lead-in, in ms, between the countdown and the music.
     */
    public static double MAX_SCORE = 1000000;
    public static int TIME_PREPARE_BLANK = 3000;
    /**
     * Tags telling showCountDown whether its last step begins the lead-in or resumes from
     * timePaused.
     */
    private static final int TASK_START = 56;
    private static final int TASK_RESUME = 87;
    /**
     * Playback position in ms saved by gamePause and read back by the resume countdown; being
     * static, it is shared by all instances.
     */
    private static long timePaused;
    /**
     * Wall-clock ms at which the current lead-in started.
     */
    private long BLANK_TIME_START;
    private int difficulty;
    /**
     * "-1" marks a single-player session; every multiplayer branch compares against it.
     */
    private String roomId = "-1";
    private String username;
    /**
     * Points for one perfect hit; setFallingNotes replaces this with MAX_SCORE divided by the note
     * count.
     */
    private double note_score = 1000;
    private User user;
    private Song song;
    /**
     * Target redraw rate; the loops repost every (long)(1000 / fps) ms, which is 4 ms at 220.
     */
    private double fps = 220;
    private Audio audio;
    /**
     * Lane x positions as fractions of screen width, at the top (starts) and the bottom (ends).
     * readWidthSetting points both at the same preset table, so each lane is vertical; on a
     * 1080-pixel screen lane 0 sits at 270 px in the normal table, 315 px in the thin one and 180
     * px in the wide one.
     */
    float[] starts = {0.25F, 0.35F, 0.45F, 0.55F, 0.65F, 0.75F};
    float[] ends = {0.25F, 0.35F, 0.45F, 0.55F, 0.65F, 0.75F};
    float[] wide = {0.16666667F, 0.3F, 0.43333334F, 0.56666666F, 0.7F, 0.8333333F};
    float[] thin = {0.29166666F, 0.375F, 0.45833334F, 0.5416667F, 0.625F, 0.7083333F};
    float[] original = {0.25F, 0.35F, 0.45F, 0.55F, 0.65F, 0.75F};

    /**
     * Read from preferences in initParams; 0 turns vibration off, and any other value vibrates for
     * vibrationAmp * 2 - 1 ms per hit.
     */
    private int vibrationAmp = 1;
    /**
     * Per-run counters reset by initParams and passed to the results screen by onCompletion.
     */
    private int combo = 0;
    private int longestCombo = 0;
    private double score = 0;
    private int numPerfect = 0;
    private int numGood = 0;
    private int numBad = 0;
    private int numMiss = 0;

    /**
     * handler drives the lead-in, the main loop and the delayed skill and combo effects;
     * countdownHandler carries only the countdown and the video restart, so onDestroy can clear it
     * whole.
     */
    Handler handler = new Handler();
    Handler countdownHandler = new Handler();

    //MainTask init:
    private Runnable mainTask;

    /**
     * tracks is rebuilt by genTracks and notes by setFallingNotes; updatePosition, findNote and
     * onCompletion read notes, so setFallingNotes must have run before any of them.
     */
    private ArrayList<Track> tracks;
    private ArrayList<Punch> punchs = new ArrayList<>();
    private ArrayList<Note> notes;

    /**
     * Real display size in pixels including system bars, taken before the layout is chosen because
     * noteWidth and lane positions derive from it.
     */
    private int screenWidth;
    private int screenHeight;
    private int noteWidth;

    private MediaPlayer mMediaPlayer;
    private ResourceManager rm;
    private MusicPlayer musicPlayer;

    private Context context;
    private ConstraintLayout rlGameBG;
    private Runnable renderBlankTask;
    /**
     * Read from the intent; only the master clears the room's start flag when the music begins.
     */
    private Boolean isMaster = false;

    //Views:
    private ImageButton ibBaseLine;
    private ImageView ivBG2;
    private ImageView ivPowerHead;

    private ImageView ivTrackBg0;
    private ImageView ivTrackBg1;
    private ImageView ivTrackBg2;
    private ImageView ivTrackBg3;
    private ImageView ivTrackBg4;
    private ImageView ivTrackBg5;
    private ProgressBar progressBar;
    private ImageView ivCombo;
    private ImageView ivComboBonus0;
    private ImageView ivComboBonus1;
    private LinearLayout llScore;
    private LinearLayout llComboCounter;
    private LinearLayout llBigCombo;

    private GameImageButton btnResume;
    private GameImageButton btnRetry;
    private GameImageButton btnPause;
    private GameImageButton btnMenu;
    private View screenHover;
    private ImageView ivMyWave;
    private ImageView ivCenter;

    private YouTubePlayerView youtubeView;
    /**
     * Preference value divided by 10; below 0.05 the YouTube background is never set up.
     */
    private float ytBgTransparency = 0;

    /**
     * A fixed pool of 30 note views reused by note id modulo the pool size, plus the three dot
     * bitmaps chosen by lane.
     */
    private ArrayList<ImageView> ivNotes;
    ArrayList<Bitmap> bmpPool;
    NumberImageGenerator scoreImages;
    NumberImageGenerator comboImages;
    NumberImageGenerator comboBigImages;

    private View llSkillEnergyContainer;
    private GameImageButton btnSkill1;
    private GameImageButton btnSkill0;
    private ImageView ivEnergyFull;
    private GameImageButton btnSkillRnd;
    private TextView tvExtraScore;
    private ProgressBar pbSkillEnergy;
    /**
     * Skill meter from 0 to 100, filled by hits in updateCombo and emptied only when btnSkill0 or
     * btnSkill1 casts.
     */
    private double skillEnergy = 0;
    /**
     * Whether score waves are drawn; the preference is read in onCreate with a default of true.
     */
    private Boolean showWave = true;
    GameSkillHelper gameSkill;
    /**
     * Skill cast by another player that currently changes note alpha in updatePosition; null when
     * none is active.
     */
    private Skills showingSkill = null;
    private SkillPresenter skillPresenter;
    private ImageView ivColorTrack0;
    private ImageView ivColorTrack1;
    private ImageView ivColorTrack2;
    private ImageView ivColorTrack3;
    private ImageView ivColorTrack4;
    private ImageView ivColorTrack5;
    Interpolator ip;
    private GameRoom gameRoom;
    ImageView iv1;
    int minNoteID = -1;
    int lastBeatTiming = 0;
    Handler multiPlayerHandler;
    Runnable multiPlayerRunnable;
    /**
     * Held so onDestroy can remove the room listener again.
     */
    private ValueEventListener waveListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // context has to be set before readWidthSetting, which reads preferences through it.
        context = this;
        rm = new ResourceManager(this);
        // requestWindowFeature must come before setContentView, which readWidthSetting calls.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        user = new User(context);

        Point point = new Point();
        // getRealSize gives the full display size, which matches the immersive full-screen mode
        // set below.
        getWindowManager().getDefaultDisplay().getRealSize(point);
        screenWidth = point.x;
        screenHeight = point.y;
        // Sets the content view, so every findViewById below depends on this call coming first.
        readWidthSetting();
        skillPresenter = new SkillPresenter(this);

        // Immersive sticky mode hides the status and navigation bars; an edge swipe shows them
        // only briefly without leaving the mode.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        /*Get Intent Extras*/
        if (getIntent().hasExtra(KEY_SONG)) {
            // The song arrives as a string that Song parses; everything below runs only when this
            // extra is present.
            song = new Song(getIntent().getExtras().getString(KEY_SONG, ""));
            Log.d("SongInPlaying", song.toString());
            //Intent extra: difficulty
            if(getIntent().hasExtra(KEY_DIFFICULTY)) {
                // A missing difficulty defaults to HARD, which selects the full note list.
                difficulty = getIntent().getExtras().getInt(KEY_DIFFICULTY, HARD);
            }else{
                difficulty = HARD;
            }


            tvExtraScore = findViewById(R.id.tvExtraScore);
            tvExtraScore.setVisibility(View.INVISIBLE);

            //Skill Feature
            pbSkillEnergy = findViewById(R.id.pbSkillEnergy);
            btnSkillRnd = findViewById(R.id.btnSkillRnd);
            btnSkillRnd.setVisibility(View.INVISIBLE);

            //Intent extra: roomId
            if (getIntent().hasExtra(KEY_ROOM_ID)) {
                // A room id other than "-1" switches the session to multiplayer; setMultiPlayer
                // needs gameRoom built first.
                roomId = getIntent().getExtras().getString(KEY_ROOM_ID);
                if (!roomId.equals("-1")) {
                    username = user.username;
                    gameRoom = new GameRoom(context);
                    gameRoom.setRoomNumber(roomId);
                    setMultiPlayer();
                }
            }

            //Intent extra: isMaster
            if (getIntent().hasExtra(KEY_IS_MASTER)) {
                isMaster = getIntent().getExtras().getBoolean(KEY_IS_MASTER);
            }


            progressBar = findViewById(R.id.progressBar);
            ivCenter = findViewById(R.id.ivCenter);
            rlGameBG = findViewById(R.id.rlGameBG);
            ibBaseLine = findViewById(R.id.ibBaseLine);
            // The base-line button takes every lane touch; onTouch splits its width into six
            // slices.
            ibBaseLine.setOnTouchListener(this);
            llScore = findViewById(R.id.llScore);
            ivCombo = findViewById(R.id.ivCombo);


            btnPause = findViewById(R.id.btnPause);
            btnPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    gamePause();
                }
            });

            ivComboBonus0 = findViewById(R.id.ivComboBonus0);
            ivComboBonus1 = findViewById(R.id.ivComboBonus1);
            llComboCounter = findViewById(R.id.llComboCounter);
            llComboCounter.removeAllViews();

            ivMyWave = findViewById(R.id.ivMyWave);

            Pref pref = new Pref(context);
            // Defaults to true when the preference was never stored.
            showWave = pref.getBoolean(PrefKeys.Companion.getKEY_GAME_BG_WAVE(), true);
            if (showWave) {
                Glide.with(context).asGif().load(R.raw.wavetest).into(ivMyWave);
            } else {
                ivMyWave.setVisibility(View.GONE);
            }

            ivBG2 = findViewById(R.id.ivBG2);
            ivTrackBg0 = findViewById(R.id.ivTrackBg0);
            ivTrackBg0.setImageResource(rm.trackBG0);
            ivTrackBg1 = findViewById(R.id.ivTrackBg1);
            ivTrackBg1.setImageResource(rm.trackBG1);
            ivTrackBg2 = findViewById(R.id.ivTrackBg2);
            ivTrackBg2.setImageResource(rm.trackBG2);
            ivTrackBg3 = findViewById(R.id.ivTrackBg3);
            ivTrackBg3.setImageResource(rm.trackBG3);
            ivTrackBg4 = findViewById(R.id.ivTrackBg4);
            ivTrackBg4.setImageResource(rm.trackBG4);
            ivTrackBg5 = findViewById(R.id.ivTrackBg5);
            ivTrackBg5.setImageResource(rm.trackBG5);

            ivColorTrack0 = findViewById(R.id.ivColorTrack0);
            ivColorTrack1 = findViewById(R.id.ivColorTrack1);
            ivColorTrack2 = findViewById(R.id.ivColorTrack2);
            ivColorTrack3 = findViewById(R.id.ivColorTrack3);
            ivColorTrack4 = findViewById(R.id.ivColorTrack4);
            ivColorTrack5 = findViewById(R.id.ivColorTrack5);

            llBigCombo = findViewById(R.id.llBigCombo);

            // Three digit renderers start from the current score value: the score display, the
            // small combo counter, and the big combo shown every 50 hits.
            scoreImages = new NumberImageGenerator(context, llScore, score)
                    .setFont(NumberImageGenerator.FONT_SCORE);
            comboImages = new NumberImageGenerator(context, llComboCounter, score)
                    .setFont(NumberImageGenerator.FONT_COMBO);
            comboBigImages = new NumberImageGenerator(context, llBigCombo, score)
                    .setFont(NumberImageGenerator.FONT_BIG);


            // The MediaPlayer is reached through MusicPlayer's static field; the completion
            // listener set on it ends the session.
            musicPlayer = new MusicPlayer(this, song.data);
            mMediaPlayer = MusicPlayer.mp;
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setScreenOnWhilePlaying(true);

            youtubeView = findViewById(R.id.youtubeView);
            // 0.95 of the screen height is where the wave sits for a score of 0, the same value
            // updateWavePosition computes at score 0.
            ivMyWave.setTranslationY((float) (screenHeight * 0.95));
            AnimEffectsKt.Companion.shinyEffect(ivMyWave);
            Log.d("PGA-RealSize", "screenWidth:" + screenWidth + " , screenHeight:" + screenHeight);

            // initParams needs mMediaPlayer and scoreImages, so it follows them. showCountDown
            // only posts its first step, which runs after onCreate returns, so genTracks and
            // setFallingNotes below fill tracks and notes before the first updatePosition.
            initParams();
            initYouTube();
            showCountDown(TASK_START);
            genTracks();
            setFallingNotes();
            setAnimBG();

        } else {
            Log.e("PlayGameActivity", "Should use bundle pass a Song in String format");
            finish();
        }
    }

    /**
     * Picks one of three layouts and lane tables from the lane-width preference and sizes notes
     * from the screen width: thin uses width / 18, normal width / 15, wide width / 12, so a
     * 1080-pixel screen gets 60, 72 or 90-pixel notes. Unknown values fall through to the normal
     * layout.
     */
    private void readWidthSetting() {

        Pref pref = new Pref(context);
        int tracksWidth = pref.getInt(PrefKeys.Companion.getKEY_TRACKS_WIDTH(), SettingsFragment.TRACK_NORMAL);

        switch (tracksWidth) {
            case SettingsFragment.TRACK_THIN:
                setContentView(R.layout.activity_play_game2_thin);
                starts = thin;
                ends = thin;
                noteWidth = screenWidth / 18;
                break;
            case SettingsFragment.TRACK_NORMAL:
            default:
                setContentView(R.layout.activity_play_game2);
                starts = original;
                ends = original;
                noteWidth = screenWidth / 15;
                break;
            case SettingsFragment.TRACK_WIDE:
                setContentView(R.layout.activity_play_game2_wide);
                starts = wide;
                ends = wide;
                noteWidth = screenWidth / 12;
                break;

        }


    }

    /**
     * The skill buttons are only bound in setMultiPlayer; updateCombo calls this only when roomId
     * is not "-1".
     */
    private void showSkillButton(){
        btnSkill1.setVisibility(View.VISIBLE);
        btnSkill0.setVisibility(View.VISIBLE);
        ivEnergyFull.setVisibility(View.VISIBLE);
    }

    private void hideSkillButton(){
        btnSkill1.setVisibility(View.INVISIBLE);
        btnSkill0.setVisibility(View.INVISIBLE);
        ivEnergyFull.setVisibility(View.INVISIBLE);
    }

    /**
     * For YouTube songs, plays the video muted behind the lanes at the alpha chosen in
     * preferences; the stored default 4 gives 0.4. A stored 0 returns before the view is
     * initialised, leaving youTubePlayer null so every later YouTube call is skipped.
     */
    private void initYouTube() {

        Pref pref = new Pref(context);
        ytBgTransparency = pref.getInt(PrefKeys.Companion.getKEY_YTBG_ALPHA(), 4) / 10.0F;
        if (ytBgTransparency < 0.05F) {
            return;
        }
        // Registering the view as a lifecycle observer lets it follow the activity's pause and
        // destroy.
        getLifecycle().addObserver(youtubeView);
        youtubeView.getPlayerUIController().showUI(false);

        if (song.source == Song.SOURCE_YOUTUBE) {
            youtubeView.initialize(new YouTubePlayerInitListener() {
                @Override
                public void onInitSuccess(@NonNull YouTubePlayer youTubePlayer) {
                    // youTubePlayer stays null until this callback runs, which is why every other
                    // use checks for null.
                    PlayGameActivity2.this.youTubePlayer = youTubePlayer;
                    PlayGameActivity2.this.youTubePlayer.addListener(new AbstractYouTubePlayerListener() {
                        @Override
                        public void onReady() {
                            youtubeView.setVisibility(View.VISIBLE);
                            youtubeView.setAlpha(ytBgTransparency);
                            // Muted because the sound comes from the MediaPlayer; the countdown
                            // pauses the video and the lead-in restarts it from 0.
                            PlayGameActivity2.this.youTubePlayer.cueVideo(song.id, 0);
                            PlayGameActivity2.this.youTubePlayer.setVolume(0);
                            PlayGameActivity2.this.youTubePlayer.play();
                            // Half-transparent lanes, a hidden ivBG2 and a black root background
                            // let the video show through.
                            ivTrackBg0.setAlpha(0.5F);
                            ivTrackBg1.setAlpha(0.5F);
                            ivTrackBg2.setAlpha(0.5F);
                            ivTrackBg3.setAlpha(0.5F);
                            ivTrackBg4.setAlpha(0.5F);
                            ivTrackBg5.setAlpha(0.5F);
                            ivBG2.setAlpha(0F);
                            ((ViewGroup) findViewById(android.R.id.content))
                                    .getChildAt(0).setBackgroundResource(R.color.black);

                        }
                    });
                }
            }, true);
        } else {
            youtubeView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Turns on the multiplayer view parts, starts skill listening, registers for EventBus skill
     * events and subscribes to the room's player list sorted by score. onDestroy removes these
     * only when gameSkill is set, which happens here.
     */
    private void setMultiPlayer(){
        // Matched by the unregister in onDestroy.
        EventBus.getDefault().register(this);

        ivPowerHead = findViewById(R.id.ivPowerHead);
        ivPowerHead.setVisibility(View.VISIBLE);
        pbSkillEnergy.setVisibility(View.VISIBLE);

        gameSkill = new GameSkillHelper(context, gameRoom.getRoomDb());
        gameSkill.startListening();

        btnSkill1 = findViewById(R.id.btnSkill1);
        btnSkill0 = findViewById(R.id.btnSkill0);
        ivEnergyFull = findViewById(R.id.ivEnergyFull);
        AnimEffectsKt.Companion.shinyEffect(btnSkill1);
        AnimEffectsKt.Companion.shinyEffect(btnSkill0);
        // Both skill buttons stay hidden until the meter reaches 100.
        btnSkill1.setVisibility(View.INVISIBLE);
        btnSkill0.setVisibility(View.INVISIBLE);

        btnSkill0.setOnClickListener(castSkillOCL);
        btnSkill1.setOnClickListener(castSkillOCL);

        ImageView ivRanking = findViewById(R.id.ivRanking);
        ivRanking.setVisibility(View.VISIBLE);

        findViewById(R.id.ivMyWave2).setVisibility(View.INVISIBLE);
        findViewById(R.id.ivMyWave3).setVisibility(View.INVISIBLE);
        findViewById(R.id.ivMyWave4).setVisibility(View.INVISIBLE);
        // Opponent waves start at the score-0 position, as ivMyWave does.
        findViewById(R.id.ivMyWave2).setTranslationY((float) (screenHeight * 0.95));
        findViewById(R.id.ivMyWave3).setTranslationY((float) (screenHeight * 0.95));
        findViewById(R.id.ivMyWave4).setTranslationY((float) (screenHeight * 0.95));
        btnSkillRnd.setOnClickListener(castSkillOCL);
        AnimEffectsKt.Companion.floatUpAndDown(btnSkillRnd, screenHeight / 20, new Handler());


        if (showWave) {
            Glide.with(context).asGif().load(R.raw.party_wavetest2).into((ImageView) findViewById(R.id.ivMyWave2));
            Glide.with(context).asGif().load(R.raw.party_wavetest2).into((ImageView) findViewById(R.id.ivMyWave3));
            Glide.with(context).asGif().load(R.raw.party_wavetest2).into((ImageView) findViewById(R.id.ivMyWave4));
        }

        // Player entries are keyed by user id, so this key picks out the local entry. Firebase
        // orderByChild delivers children in ascending score order, so the first position in the
        // loop below is the lowest score.
        final String myKey = String.valueOf(user.userID);
        /* Update Wave */
        waveListener = FirebaseDatabase.getInstance().getReference().child("Rooms").child(roomId).child("Players")
                .orderByChild("score").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // An empty player list ends the session.
                if (dataSnapshot.getChildrenCount() <= 0) finish();
                int rank = 0;
                int numHigher = 0;
                for (DataSnapshot player : dataSnapshot.getChildren()) {
                    if (rank > dataSnapshot.getChildrenCount()) break;
                    TextView tvPlayer = findViewById(R.id.tvRankName0);
                    // The score is read through toString, so a numeric or a text value both parse.
                    double hisScore = Double.valueOf(player.child("score").getValue().toString());
                    int height = (int) hisScore;

                    // Positions 0 to 3 map to the four name labels; the label starts as
                    // tvRankName0 before this switch.
                    switch (rank) {
                        case 0:
                            tvPlayer = findViewById(R.id.tvRankName0);
                            break;
                        case 1:
                            tvPlayer = findViewById(R.id.tvRankName1);
                            break;
                        case 2:
                            tvPlayer = findViewById(R.id.tvRankName2);
                            break;
                        case 3:
                            tvPlayer = findViewById(R.id.tvRankName3);
                            break;
                    }
                    tvPlayer.setVisibility(View.VISIBLE);
                    // The local entry gets the highlighted label and padding, and is skipped for
                    // counting and wave drawing; its own wave is ivMyWave, moved by
                    // updateWavePosition.
                    if (player.getKey().equals(myKey)) {
                        tvPlayer.setText(player.child("username").getValue().toString());
                        tvPlayer.setBackgroundResource(R.mipmap.g_grade_1);
                        tvPlayer.setPadding(4, 4, 4, 4);// in pixels
                        rank++;
                        continue;
                    }
                    tvPlayer.setText(player.child("username").getValue().toString());
                    tvPlayer.setPadding(0, 0, 0, 0);
                    tvPlayer.setBackgroundResource(R.mipmap.g_grade_2);
                    // numHigher counts opponents strictly ahead of the local score.
                    if (hisScore > score) numHigher++;

                    if (showWave) {
                        // Wave height from score: on a 1920-pixel screen, 250000 points gives 1824
                        // * 750000 / 1000000 = 1368 px down, and 1000000 points reaches 0. Only
                        // positions 1 to 3 have opponent wave views.
                        switch (rank) {
                            case 1:
                                findViewById(R.id.ivMyWave2).animate()
                                        .translationY((float) (screenHeight * 0.95 * (MAX_SCORE - height) / MAX_SCORE))
                                        .setDuration(100);
                                findViewById(R.id.ivMyWave2).setVisibility(View.VISIBLE);

                                break;
                            case 2:
                                findViewById(R.id.ivMyWave3).animate()
                                        .translationY((float) (screenHeight * 0.95 * (MAX_SCORE - height) / MAX_SCORE))
                                        .setDuration(100);
                                findViewById(R.id.ivMyWave3).setVisibility(View.VISIBLE);
                                break;
                            case 3:
                                findViewById(R.id.ivMyWave4).animate()
                                        .translationY((float) (screenHeight * 0.95 * (MAX_SCORE - height) / MAX_SCORE))
                                        .setDuration(100);
                                findViewById(R.id.ivMyWave4).setVisibility(View.VISIBLE);
                                break;


                        }
                    }
                    rank++;


                }
                // The badge shows local standing: nobody ahead gives g_gpa_1, one ahead g_gpa_2,
                // up to three ahead g_gpa_4, and four or more leaves the previous badge. Own
                // 500000 against 600000 and 300000 gives numHigher 1 and g_gpa_2.
                switch (numHigher) {
                    case 0:
                        ivRanking.setImageResource(R.mipmap.g_gpa_1);
                        break;
                    case 1:
                        ivRanking.setImageResource(R.mipmap.g_gpa_2);
                        break;
                    case 2:
                        ivRanking.setImageResource(R.mipmap.g_gpa_3);
                        break;
                    case 3:
                        ivRanking.setImageResource(R.mipmap.g_gpa_4);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Shows the bonus skill button at a random x offset for three seconds. nextFloat in [0, 1)
     * minus 0.5, times half the width, keeps it within a quarter width either side: 0.9 on a
     * 1080-pixel screen gives 216 px right. After 3000 ms it stops taking clicks and fades out.
     */
    private void showRndSkillBtn(){
        btnSkillRnd.setClickable(true);
        btnSkillRnd.animate().setDuration(200)
                .scaleX(1)
                .scaleY(1)
                .alpha(1)
                .start();
        btnSkillRnd.setImageResource(R.mipmap.e_skill_event);
        btnSkillRnd.setTranslationX((new Random().nextFloat()-0.5F)*screenWidth/2);
        btnSkillRnd.setVisibility(View.VISIBLE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                btnSkillRnd.setClickable(false);
                btnSkillRnd.animate().setDuration(300)
                        .scaleY(0.5F)
                        .scaleX(0.5F)
                        .alpha(0)
                        .start();
            }
        }, 3000);
    }

    /**
     * Shared by all three skill buttons. Each cast adds 20000 to score and floats the bonus label
     * up from the button; scoreImages and the room score pick up the bonus only on the next
     * onTrackHit. The random button casts Notify, which receivers ignore; btnSkill1 casts FadeIn
     * and btnSkill0 FadeOut, and both empty the meter.
     */
    private View.OnClickListener castSkillOCL = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            tvExtraScore.setVisibility(View.VISIBLE);
            tvExtraScore.setX(view.getX());
            tvExtraScore.setY(view.getY());
            tvExtraScore.setAlpha(1F);
            // -screenHeight / 5 is integer division: a 1920-pixel screen moves the label 384 px
            // up.
            tvExtraScore.animate().setDuration(2000)
                    .alpha(0)
                    .translationYBy(-screenHeight/5)
                    .start();
            score+=20000;

            switch (view.getId()) {
                case R.id.btnSkillRnd:
                    gameSkill.castSmallSkill(Skills.Notify);
                    btnSkillRnd.setImageResource(R.mipmap.e_skill_event2);
                    btnSkillRnd.setClickable(false);
                    btnSkillRnd.animate().setDuration(300)
                            .scaleY(2)
                            .scaleX(2)
                            .alpha(0)
                            .start();
                    break;
                case R.id.btnSkill1:
                    gameSkill.castExclusiveSkill(Skills.FadeIn);
                    skillEnergy = 0;
                    pbSkillEnergy.setProgress(0);
                    hideSkillButton();
                    break;
                case R.id.btnSkill0:
                    gameSkill.castExclusiveSkill(Skills.FadeOut);
                    skillEnergy = 0;
                    pbSkillEnergy.setProgress(0);
                    hideSkillButton();
                    break;
            }
        }
    };

    /**
     * Receives skills cast in the room, including the local player's own. Notify is ignored. For
     * the caster, the skill background lasts 6000 ms, after which casting unlocks again; other
     * players get a hint, a white background and, through showingSkill, changed note alpha in
     * updatePosition for 6000 ms.
     */
    @Subscribe
    public void onSkillDetectedEvent(GameSkillHelper.SkillDetectedEvent e){
        if (e.getSkill() == Skills.Notify){
            return;
        }
        else {
            skillPresenter.showSkillBg();
            if (e.getCasterId()==user.userID) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        gameSkill.unlockCasting();
                        skillPresenter.hideSkillBg();
                    }
                }, 6000);
            }else {
                TextView tvSkillHint = findViewById(R.id.tvSkillHint);
                tvSkillHint.setText(String.format(getString(R.string.someone_casted_skill), e.getCasterName()));
                AnimEffectsKt.Companion.showLeftHintWindow(tvSkillHint, 300);
                showingSkill = e.getSkill();
                rlGameBG.setBackgroundColor(getResources().getColor(R.color.white));
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showingSkill = null;
                        skillPresenter.hideSkillBg();
                        rlGameBG.setBackgroundColor(getResources().getColor(R.color.black));
                    }
                }, 6000);
            }
        }
    }

    /**
     * Same score-to-height mapping as the opponent waves, animated over 100 ms.
     */
    private void updateWavePosition() {
        ivMyWave.animate().translationY((float) (screenHeight * 0.95 * (MAX_SCORE - score) / MAX_SCORE)).setDuration(100);
    }

    /**
     * Does nothing until the YouTube player has initialised.
     */
    private void youTubeSeekTo(float seconds) {
        if (youTubePlayer != null) {
            youTubePlayer.seekTo(seconds);
            youTubePlayer.play();
        }
    }

    /**
     * Builds six lanes from the fraction tables, each running from y 0 to screenHeight at its x;
     * num_tracks may not exceed the tables' length of 6.
     */
    private void genTracks() {
        tracks = new ArrayList<>();
        for (int i = 0; i < num_tracks; i++) {
            FloatPoint top = new FloatPoint(starts[i] * screenWidth, 0);
            FloatPoint bottom = new FloatPoint(ends[i] * screenWidth, screenHeight);
            tracks.add(new Track(top, bottom));
        }
    }

    /**
     * Stops the music and pauses the video alongside the default back handling, which finishes the
     * activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        mMediaPlayer.stop();
        if (youTubePlayer != null) {
            youTubePlayer.pause();
        }

    }

    /**
     * fallingDuration is the ms a note spends per unit of fall ratio: 2000 / 2 = 1000. postMillis
     * is the delay before the results screen opens.
     */
    private final int num_tracks = 6;
    private float falling_speed = 2F;
    private int fallingDuration = (int) (2000 / falling_speed);
    private int preMillis = 3900;
    private int postMillis = 2000;


    /**
     * Loads the sheet for the song, decodes the three dot bitmaps scaled to noteWidth, binds the
     * note views and picks the note list by difficulty. note_score = MAX_SCORE / count, so a
     * 500-note sheet gives 2000 points per perfect hit.
     */
    private void setFallingNotes() {

        MusicSheetManager ms = new MusicSheetManager(context, song.sheetDir);
        BitmapFactory.Options bmpOptions = new BitmapFactory.Options();
        // RGB_565 takes 2 bytes per pixel and has no alpha channel.
        bmpOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        bmpOptions.inPurgeable = true;
        bmpOptions.inInputShareable = true;

        bmpPool = new ArrayList<>();
        bmpPool.add(Screen.getResizedBitmap(BitmapFactory.decodeResource(getResources(), rm.noteDotA, bmpOptions), noteWidth));
        bmpPool.add(Screen.getResizedBitmap(BitmapFactory.decodeResource(getResources(), rm.noteDotB, bmpOptions), noteWidth));
        bmpPool.add(Screen.getResizedBitmap(BitmapFactory.decodeResource(getResources(), rm.noteDotC, bmpOptions), noteWidth));

        findIvNotes();
        if (difficulty != EASY) {
            notes = ms.all_notes;
        } else {
            notes = ms.easy_notes;
        }

        note_score = MAX_SCORE*1.0/notes.size();

    }

    /**
     * Thirty views serve every note; getIVbyIndex maps a note id modulo 30, so notes 3 and 33
     * share ivNote3 and cannot both be drawn at once.
     */
    private void findIvNotes() {
        ivNotes = new ArrayList<>();
        ivNotes.add(findViewById(R.id.ivNote0));
        ivNotes.add(findViewById(R.id.ivNote1));
        ivNotes.add(findViewById(R.id.ivNote2));
        ivNotes.add(findViewById(R.id.ivNote3));
        ivNotes.add(findViewById(R.id.ivNote4));
        ivNotes.add(findViewById(R.id.ivNote5));
        ivNotes.add(findViewById(R.id.ivNote6));
        ivNotes.add(findViewById(R.id.ivNote7));
        ivNotes.add(findViewById(R.id.ivNote8));
        ivNotes.add(findViewById(R.id.ivNote9));

        ivNotes.add(findViewById(R.id.ivNote10));
        ivNotes.add(findViewById(R.id.ivNote11));
        ivNotes.add(findViewById(R.id.ivNote12));
        ivNotes.add(findViewById(R.id.ivNote13));
        ivNotes.add(findViewById(R.id.ivNote14));
        ivNotes.add(findViewById(R.id.ivNote15));
        ivNotes.add(findViewById(R.id.ivNote16));
        ivNotes.add(findViewById(R.id.ivNote17));
        ivNotes.add(findViewById(R.id.ivNote18));
        ivNotes.add(findViewById(R.id.ivNote19));

        ivNotes.add(findViewById(R.id.ivNote20));
        ivNotes.add(findViewById(R.id.ivNote21));
        ivNotes.add(findViewById(R.id.ivNote22));
        ivNotes.add(findViewById(R.id.ivNote23));
        ivNotes.add(findViewById(R.id.ivNote24));
        ivNotes.add(findViewById(R.id.ivNote25));
        ivNotes.add(findViewById(R.id.ivNote26));
        ivNotes.add(findViewById(R.id.ivNote27));
        ivNotes.add(findViewById(R.id.ivNote28));
        ivNotes.add(findViewById(R.id.ivNote29));
    }


    /**
     * Runs the lead-in before the music: it feeds updatePosition timestamps from about -3000 up to
     * 0, so notes timed near the start are already falling when the song begins. Each frame
     * reposts itself after 4 ms; once the remaining time is 0 or less it calls setUpMainTask and
     * stops reposting.
     */
    private void renderingBlankTime() {

        BLANK_TIME_START = System.currentTimeMillis();
        final long blankTimeEnd = BLANK_TIME_START + TIME_PREPARE_BLANK;
        renderBlankTask = new Runnable() {
            @Override
            public void run() {
                long nowTime = System.currentTimeMillis();
                long reMilliSec = blankTimeEnd - nowTime;
                // With 1200 ms left, notes are drawn as at song time -1200.
                updatePosition((int) (-reMilliSec));

                if (reMilliSec <= 0) { // lead-in time is over, start the song
                    setUpMainTask();
                } else {
                    handler.postDelayed(renderBlankTask, (long) (1000 / fps));
                }

            }

        };

        handler.post(renderBlankTask);

    }

    /**
     * Pauses single-player play only. It returns early unless the MediaPlayer is playing, so it
     * does nothing during the countdown or lead-in. Otherwise it saves the position to timePaused,
     * pauses music and video, stops the main loop and shows the overlay whose buttons resume, quit
     * to the menu or retry.
     */
    private void gamePause() {
        if (!roomId.equals("-1")) {
            Toast.makeText(this, getString(R.string.cant_pause_multi_player), Toast.LENGTH_SHORT).show();
            return;
        }

        Log.d("PGA2", "pause...");
        if (mMediaPlayer == null) return;
        if (!mMediaPlayer.isPlaying()) return;

        screenHover = findViewById(R.id.screenHover);
        screenHover.setVisibility(View.VISIBLE);

        View.OnClickListener hoverListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry rewinds music and video, hides every note view and repeats the onCreate
                // start sequence; setFallingNotes reloads the sheet, so all notes come back alive.
                switch (view.getId()) {
                    case R.id.btnResumeHover:
                        showCountDown(TASK_RESUME);
                        screenHover.setVisibility(View.INVISIBLE);
                        break;
                    case R.id.btnInGameMenu:
                        startActivity(new Intent(PlayGameActivity2.this, MainActivity.class));
                        finish();
                        break;
                    case R.id.btnInGameRetry:

                        screenHover.setVisibility(View.INVISIBLE);
                        mMediaPlayer.seekTo(0);
                        youTubeSeekTo(0);
                        updatePosition(-TIME_PREPARE_BLANK);
                        
                        for (int i = 0; i < ivNotes.size(); i++) {
                            ivNotes.get(i).setVisibility(View.INVISIBLE);
                        }
                        initParams();
                        showCountDown(TASK_START);
                        genTracks();
                        setFallingNotes();
                        setAnimBG();
                        break;
                }
            }
        };

        btnRetry = findViewById(R.id.btnInGameRetry);
        btnRetry.setOnClickListener(hoverListener);
        btnMenu = findViewById(R.id.btnInGameMenu);
        btnMenu.setOnClickListener(hoverListener);
        btnResume = findViewById(R.id.btnResumeHover);
        btnResume.setOnClickListener(hoverListener);

        // Read before pausing so the resume countdown can seek back to this ms.
        timePaused = mMediaPlayer.getCurrentPosition();

        mMediaPlayer.pause();

        if (youTubePlayer != null) {
            youTubePlayer.pause();
        }
        // The loop would also stop on its own once isPlaying turns false; removing it here ends it
        // at once.
        handler.removeCallbacks(mainTask);

    }


    /**
     * The MediaPlayer position is the game clock; it drives both the progress bar, whose maximum
     * is the song duration, and the note positions.
     */
    private void syncNotes() {
        if (mMediaPlayer.isPlaying()) {
            progressBar.setProgress(mMediaPlayer.getCurrentPosition());
            updatePosition(mMediaPlayer.getCurrentPosition());
        }
    }


    /**
     * Starts the music through musicPlayer.run, resumes the video, lets the master clear the
     * room's start flag, then runs syncNotes every 4 ms while the player plays. The loop ends
     * itself once playback stops, whether by pause or by the song ending.
     */
    private void setUpMainTask() {
        musicPlayer.run();
        if (youTubePlayer != null) {
            youTubePlayer.play();
        }

        if (isMaster) {
            gameRoom.getRoomDB().child("start").setValue(false);
        }

        mainTask = new Runnable() {
            @Override
            public void run() {
                if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                    syncNotes();
                    handler.postDelayed(mainTask, (long) (1000 / fps));
                } else {
                    handler.removeCallbacks(mainTask);
                }
            }
        };
        handler.post(mainTask);
    }

    /**
     * Taps before the music plays or while paused are ignored. Otherwise the lane flashes its
     * plain light, the combo label is reset, and the tap is judged at the current playback
     * position. Lane -1 from touchTrackJudge matches no case here and in trackLightOn, so it is
     * ignored.
     */
    private void clickTrackAction(int track) {
        if (!mMediaPlayer.isPlaying()) return;
        trackLightOn(track, false);
        ivCombo.setScaleX(1);
        ivCombo.setScaleY(1);
        ivCombo.setImageResource(R.mipmap.game_combo);
        comboImages.setFont(NumberImageGenerator.FONT_COMBO);
        switch (track) {
            //Left
            case 0:
                Log.d("OnTouch", "btnHit 1");
                onTouchEvent(mMediaPlayer.getCurrentPosition(), 0);
                break;
            case 1:
                Log.d("OnTouch", "btnHit 2");
                onTouchEvent(mMediaPlayer.getCurrentPosition(), 1);
                break;
            case 2:
                Log.d("OnTouch", "btnHit 3");
                onTouchEvent(mMediaPlayer.getCurrentPosition(), 2);
                break;
            case 3:
                Log.d("OnTouch", "btnHit 4");
                onTouchEvent(mMediaPlayer.getCurrentPosition(), 3);
                break;
            case 4:
                Log.d("OnTouch", "btnHit 5");
                onTouchEvent(mMediaPlayer.getCurrentPosition(), 4);
                break;
            case 5:
                Log.d("OnTouch", "btnHit 6");
                onTouchEvent(mMediaPlayer.getCurrentPosition(), 5);
                break;
            default:
                break;
        }
    }

    /**
     * Handles every finger on the base-line button. Only down events judge a tap, so sliding onto
     * a lane does nothing; up and cancel only record where the finger left. Returning true keeps
     * the later events of each gesture coming here.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        Log.d("PGA", "onTouch" + event.getAction());
        int eventAction = event.getAction();
        int action = eventAction & MotionEvent.ACTION_MASK;
        // Extracts the pointer index from the action bits. The index is then mapped to a stable
        // pointer id for the touch-point arrays.
        int pointer = (eventAction & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
        int pointerId = event.getPointerId(pointer);
        // The point arrays have six slots, so pointer ids above 5 are dropped.
        if (pointerId > 5) return false;
        switch (action & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:// 主点按下
            case MotionEvent.ACTION_POINTER_DOWN:// 副点按下
                touchScreenStartPtArr[pointerId].x = event.getX(pointer);
                touchScreenStartPtArr[pointerId].y = event.getY(pointer);
                int trackHit = touchTrackJudge(event.getX(pointer), event.getY(pointer));
                Log.d("PGA", "onTouch" + trackHit + "-Down");
                clickTrackAction(trackHit);
                pressStartTime = System.currentTimeMillis();
                break;

            case MotionEvent.ACTION_MOVE:    // 移动
                // Do Nothing
                break;

            case MotionEvent.ACTION_UP:  // 主点起来
            case MotionEvent.ACTION_POINTER_UP:// 副点起来
            case MotionEvent.ACTION_CANCEL:// 取消触屏
                touchScreenStopPtArr[pointerId].x = event.getX(pointer);
                touchScreenStopPtArr[pointerId].y = event.getY(pointer);
                break;
        }
        return true;
    }

    /**
     * Flashes one lane with the perfect image for perfect hits and the plain light otherwise, then
     * fades it out over 500 ms. Values outside 0 to 5 change nothing.
     */
    private void trackLightOn(int trackHit, boolean isPerfect) {
        switch (trackHit) {
            case 0:
                if (!isPerfect) ivColorTrack0.setImageResource(rm.trackLight0);
                else ivColorTrack0.setImageResource(rm.trackPerfect0);
                ivColorTrack0.setAlpha(1.0F);
                ivColorTrack0.animate().setDuration(500)
                        .alpha(0).start();
                break;
            case 1:
                if (!isPerfect) ivColorTrack1.setImageResource(rm.trackLight1);
                else ivColorTrack1.setImageResource(rm.trackPerfect1);
                ivColorTrack1.setAlpha(1.0F);
                ivColorTrack1.animate().setDuration(500)
                        .alpha(0).start();
                break;
            case 2:
                if (!isPerfect) ivColorTrack2.setImageResource(rm.trackLight2);
                else ivColorTrack2.setImageResource(rm.trackPerfect2);
                ivColorTrack2.setAlpha(1.0F);
                ivColorTrack2.animate().setDuration(500)
                        .alpha(0).start();
                break;
            case 3:
                if (!isPerfect) ivColorTrack3.setImageResource(rm.trackLight3);
                else ivColorTrack3.setImageResource(rm.trackPerfect3);
                ivColorTrack3.setAlpha(1.0F);
                ivColorTrack3.animate().setDuration(500)
                        .alpha(0).start();
                break;
            case 4:
                if (!isPerfect) ivColorTrack4.setImageResource(rm.trackLight4);
                else ivColorTrack4.setImageResource(rm.trackPerfect4);
                ivColorTrack4.setAlpha(1.0F);
                ivColorTrack4.animate().setDuration(500)
                        .alpha(0).start();
                break;
            case 5:
                if (!isPerfect) ivColorTrack5.setImageResource(rm.trackLight5);
                else ivColorTrack5.setImageResource(rm.trackPerfect5);
                ivColorTrack5.setAlpha(1.0F);
                ivColorTrack5.animate().setDuration(500)
                        .alpha(0).start();
                break;

        }
    }


    //触点坐标阵列
    private FloatPoint[] touchScreenStartPtArr = new FloatPoint[6];
    /**
     * Per-pointer start, stop and move points indexed by pointer id; initParams fills all six
     * slots before any touch can arrive.
     */
    private FloatPoint[] touchScreenStopPtArr = new FloatPoint[6];
    private FloatPoint[] touchScreenMovingPtArr = new FloatPoint[6];

    private long pressStartTime = 0;

    /**
     * Splits the base-line button's width into six equal slices, whatever lane table is in use.
     * With a width of 1080 and x at 400, x / width is 0.37, not below 2/6 but below 3/6, so lane
     * 2. An x at or past the right edge gives -1.
     */
    private int touchTrackJudge(float x, float y) {
        float screenBase = ibBaseLine.getRight() - ibBaseLine.getLeft();
        float xInPortion = x / screenBase;
        for (int i = 0; i < 6; i++) {
            if (xInPortion < (i + 1) / 6f)
                return i;
        }
        return -1;
    }


    /**
     * Judges one consumed note and applies its result. Perfect adds the full note_score, good 80%
     * and bad 50%; at 2000 per note that is 2000, 1600 or 1000. Perfect and good extend the combo,
     * bad and miss reset it. The new score then goes to the room, the score display and the wave.
     */
    public void onTrackHit(int track, int timeDiff) {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator.hasVibrator() && vibrationAmp > 0) {
            // vibrationAmp 1 gives a 1 ms pulse, 3 gives 5 ms.
            vibrator.vibrate(vibrationAmp * 2 - 1);
        }

        // Offsets above 86400 end here after the vibration, with no score, combo or effect change.
        if (timeDiff > 86400)
            return;
        // Starts at the first lane's effect view so an out-of-range lane still has a view to
        // animate.
        ImageView ivAnim = findViewById(R.id.ivHitAnim1);
        switch (track) {
            //Left
            case 0:
                Log.d("OnTouch-Hit", "btnHit 1");
                ivAnim = findViewById(R.id.ivHitAnim1);
                break;
            case 1:
                Log.d("OnTouch-Hit", "btnHit 2");
                ivAnim = findViewById(R.id.ivHitAnim2);
                break;
            case 2:
                Log.d("OnTouch-Hit", "btnHit 3");
                ivAnim = findViewById(R.id.ivHitAnim3);
                break;
            case 3:
                Log.d("OnTouch-Hit", "btnHit 4");
                ivAnim = findViewById(R.id.ivHitAnim4);
                break;
            case 4:
                Log.d("OnTouch-Hit", "btnHit 5");
                ivAnim = findViewById(R.id.ivHitAnim5);
                break;
            case 5:
                Log.d("OnTouch-Hit", "btnHit 6");
                ivAnim = findViewById(R.id.ivHitAnim6);
                break;
            default:
                break;
        }
        Log.d("OnTouch-Hit", "timeDiff = " + timeDiff);
        // Cleared first so a miss shows no hit effect.
        ivAnim.setImageResource(0);
        ivAnim.setAlpha(1.0F);
        ivAnim.setScaleX(1);
        ivAnim.setScaleY(1);

        ivCenter.setVisibility(View.VISIBLE);
        ivCenter.setAlpha(1F);

        int resultHit = judgeTiming(timeDiff);
        switch (resultHit) {
            case TIMING_RESULT_PERFECT:
                Log.d("UpdateCombo", "O - Perfect");
                score += note_score;
                updateCombo(true);
                trackLightOn(track, true);
                ivCenter.setImageResource(R.mipmap.game_perfect);
                AnimEffects.animFadeOut(ivCenter);
                ivAnim.setImageResource(R.mipmap.d_dot_effect);
                ivAnim.animate()
                        .scaleX(2)
                        .scaleY(2)
                        .setInterpolator(ip)
                        .setDuration(300)
                        .alpha(0);
                break;
            case TIMING_RESULT_GOOD:
                Log.d("UpdateCombo", "O - Good");
                score += note_score * 0.8;
                updateCombo(true);
                ivCenter.setImageResource(R.mipmap.game_good);
                AnimEffects.animFadeOut(ivCenter);
                ivAnim.setImageResource(R.mipmap.game_hit_effect);
                ivAnim.animate()
                        .scaleX(1.5F)
                        .scaleY(1.5F)
                        .setInterpolator(ip)
                        .setDuration(150)
                        .alpha(0);
                break;
            case TIMING_RESULT_BAD:
                Log.d("UpdateCombo", "X - Bad");
                score += note_score * 0.5;
                updateCombo(false);
                ivCenter.setImageResource(R.mipmap.game_bad);
                AnimEffects.animFadeOut(ivCenter);
                ivAnim.setImageResource(R.mipmap.game_hit_effect);
                ivAnim.animate()
                        .scaleX(1.5F)
                        .scaleY(1.5F)
                        .setInterpolator(ip)
                        .setDuration(100)
                        .alpha(0);
                break;
            case TIMING_RESULT_MISS:
                Log.d("UpdateCombo", "X - Miss");
                // The tap consumed the note, so onMissNote will not count it.
                numMiss++;
                updateCombo(false);
                ivCenter.setImageResource(R.mipmap.game_miss);
                AnimEffects.animFadeOut(ivCenter);
                ivAnim.setImageResource(0);
                break;
        }
        // The room score is pushed on every judged hit, but not on misses retired by
        // updatePosition.
        if (!roomId.equals("-1")) gameRoom.updateRoomScore(score);
        scoreImages.updateNum(score);
        if (showWave) updateWavePosition();
    }

    /**
     * Called from updatePosition for a note that passed BAD_TIMING_LIMIT untouched; shows the miss
     * image, counts the miss and breaks the combo. noteID and timing are only logged.
     */
    public void onMissNote(int noteID, int timing) {
        ivCenter.setAlpha(1.0F);
        ivCenter.setImageResource(R.mipmap.game_miss);
        AnimEffects.animFadeOut(ivCenter);
        numMiss++;
        Log.d("onMissNote", "#" + noteID + "  " + timing);
        updateCombo(false);
    }

    /**
     * A hit adds 0.1 * combo energy up to combo 30, then 3 per hit, capped at 100. From empty,
     * combo 30 brings 0.1 * 465 = 46.5, and combo 48 reaches the cap, since 46.5 + 18 * 3 = 100.5.
     * A miss resets combo but keeps the energy.
     */
    private void updateCombo(boolean hit) {
        if (hit) {
            combo++;
            if (combo>30) skillEnergy+=3; else skillEnergy+=0.1*combo;
            if (skillEnergy>100) skillEnergy=100;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                pbSkillEnergy.setProgress((int)skillEnergy,true);
            } else {
                pbSkillEnergy.setProgress((int)skillEnergy);
            }
            // The cap makes exactly 100 reachable. The room check matters because the skill
            // buttons are only bound in setMultiPlayer.
            if(skillEnergy==100&&!roomId.equals("-1")){
                showSkillButton();
            }
            if (combo > longestCombo) longestCombo = combo;

            // The counter appears from combo 3 and fades over 2000 ms after each hit.
            if (combo > 2) {
                comboImages.updateNum(combo);
                llComboCounter.setVisibility(View.VISIBLE);
                ivCombo.setVisibility(View.VISIBLE);
                ivCombo.setAlpha(0.6F);
                llComboCounter.setAlpha(0.6F);
                llComboCounter.setTranslationY(0);
                AnimEffects.animJumpOnce(llComboCounter);
                ivCombo.animate()
                        .setDuration(2000)
                        .alpha(0);
                llComboCounter.animate().
                        setDuration(2000).
                        alpha(0);
            }

            // Every 33rd combo hit in a room (33, 66, 99 and so on) offers the bonus skill button.
            if(combo % 33 ==0 && !roomId.equals("-1")){
                showRndSkillBtn();
            }

            // Every 50th hit shows the big counter growing and fading over 500 ms.
            if ((combo % 50 == 0) && combo > 0) {
                comboBigImages.updateNum(combo);
                llBigCombo.setScaleX(1);
                llBigCombo.setScaleY(1);
                llBigCombo.setAlpha(1);
                llBigCombo.animate()
                        .scaleX(3F)
                        .scaleY(3F)
                        .alpha(0)
                        .setDuration(500);

                comboImages.updateNum(combo);

                // Multiples of 100 use ivComboBonus1, other multiples of 50 ivComboBonus0; the
                // badge grows in over 600 ms and shrinks and fades after 2000 ms. finalView is
                // never reassigned, which lets the Runnable capture it.
                View finalView = (combo % 100 == 0) ? ivComboBonus1 : ivComboBonus0;
                finalView.setScaleX(1);
                finalView.setScaleY(1);
                finalView.setAlpha(0F);
                finalView.setRotation(0);
                finalView.animate()
                        .setDuration(600)
                        .alpha(1F)
                        .scaleX(1.3F)
                        .scaleY(1.3F);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finalView.animate()
                                .scaleX(1F)
                                .scaleY(1F)
                                .alpha(0)
                                .rotation(0)
                                .setDuration(500);
                    }
                }, 2000);
            }


        } else {
            // A broken combo fades both bonus badges and the judgment image and hides the counter.
            combo = 0;
            ivComboBonus0.animate().
                    setDuration(500).
                    alpha(0).
                    scaleX(0.5F).
                    scaleY(0.5F);
            ivComboBonus1.animate().
                    setDuration(500).
                    alpha(0).
                    scaleX(0.5F).
                    scaleY(0.5F);

            comboImages.updateNum(0);
            llComboCounter.setVisibility(View.INVISIBLE);
            ivCombo.setVisibility(View.INVISIBLE);

            ivCenter.animate()
                    .setDuration(500)
                    .alpha(0)
                    .scaleX(0.5F)
                    .scaleY(0.5F);
        }

    }

    /**
     * Tags returned by judgeTiming and matched in onTrackHit's switch; they must stay distinct.
     */
    private static final int TIMING_RESULT_PERFECT = 6666;
    private static final int TIMING_RESULT_GOOD = 5566;
    private static final int TIMING_RESULT_BAD = 2266;
    private static final int TIMING_RESULT_MISS = 8877;

    /**
     * Boundaries in ms of absolute offset: below 75 is perfect, below 200 is good, 300 or less is
     * bad. Only the first three counters are incremented here; numMiss is counted in onMissNote,
     * or in onTrackHit for a tap that came too late.
     */
    private int judgeTiming(int timingDiff) {
        // Example: 74 ms is perfect, 75 good, 200 and 300 bad, 301 a miss.
        if (timingDiff < PERFECT_TIMING_LIMIT) {
            numPerfect++;
            return TIMING_RESULT_PERFECT;
        } else if (timingDiff < GOOD_TIMING_LIMIT) {
            numGood++;
            return TIMING_RESULT_GOOD;
        } else if (timingDiff <= BAD_TIMING_LIMIT) {
            numBad++;
            return TIMING_RESULT_BAD;
        } else {
            return TIMING_RESULT_MISS;
        }
    }

    /**
     * Steps one runnable through four frames a second apart, with x as its step counter and the
     * pause button disabled until the last frame. Steps 1 to 3 keep the video paused. The last
     * step starts the lead-in for TASK_START or, for TASK_RESUME, seeks back to timePaused and
     * restarts playback and the main loop; it does not repost, so the countdown ends there.
     */
    private void showCountDown(final int task) {
        countdownHandler.post(new Runnable() {
            int x = 0;

            @Override
            public void run() {
                Log.d("countdown", x + "");
                if (x == 0) {
                    btnPause.setClickable(false);
                    ivCenter.setScaleY(1);
                    ivCenter.setScaleX(1);
                    ivCenter.setVisibility(View.VISIBLE);
                    ivCenter.setAlpha(1F);
                    ivCenter.setImageResource(R.mipmap.a_status3_count0);
                    countdownHandler.postDelayed(this, 1000);
                } else if (x == 1) {
                    if (youTubePlayer != null) {
                        youTubePlayer.pause();
                    }
                    ivCenter.setAlpha(1F);
                    ivCenter.setImageResource(R.mipmap.a_status3_count1);
                    countdownHandler.postDelayed(this, 1000);
                } else if (x == 2) {
                    if (youTubePlayer != null) {
                        youTubePlayer.pause();
                    }
                    ivCenter.setAlpha(1F);
                    ivCenter.setImageResource(R.mipmap.a_status3_count2);
                    countdownHandler.postDelayed(this, 1000);
                } else if (x == 3) {
                    if (youTubePlayer != null) {
                        youTubePlayer.pause();
                    }
                    btnPause.setClickable(true);
                    ivCenter.setImageResource(R.mipmap.a_status3_count3);
                    ivCenter.setAlpha(1F);
                    ivCenter.animate()
                            .alpha(0)
                            .scaleX(2)
                            .scaleY(2)
                            .setDuration(500);
                    if (task == TASK_START) {
                        renderingBlankTime();
                        // The player is positioned at -TIME_PREPARE_BLANK here, but the music only
                        // starts when setUpMainTask runs at the end of the lead-in.
                        if (mMediaPlayer != null)
                            mMediaPlayer.seekTo(-TIME_PREPARE_BLANK);
                        // The video restarts from 0 once the 3000 ms lead-in has passed, together
                        // with the music.
                        countdownHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (youTubePlayer != null) {
                                    youTubePlayer.seekTo(0F);
                                    youTubePlayer.play();

                                }
                            }
                        }, TIME_PREPARE_BLANK);

                    } else if (task == TASK_RESUME) {
                        mMediaPlayer.seekTo((int) timePaused);
                        mMediaPlayer.start();
                        if (youTubePlayer != null) {
                            Log.d("YoutubePlayer", "seek to :" + (float) (timePaused / 1000));
                            // timePaused / 1000 is long division, so 12750 ms seeks the video to
                            // 12 s.
                            youTubePlayer.seekTo(timePaused / 1000);
                        }
                        // setUpMainTask also calls musicPlayer.run and resumes the video.
                        setUpMainTask();
                    }

                }
                x++;
            }
        });
    }


    /**
     * When the song ends, waits postMillis (2000 ms) and then opens GameEndActivity with the
     * totals; in a room it also passes the room id and master flag and reports the finish. The
     * score is truncated to int in the bundle.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.d("PGA", "onCompletion of MediaPlayer");
        handler.removeCallbacks(musicPlayer);
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {

                Bundle bundle = new Bundle();
                bundle.putInt("totalNotes", notes.size());
                bundle.putInt("longestCombo", longestCombo);
                bundle.putInt("score", (int) score);
                bundle.putInt("numPerfect", numPerfect);
                bundle.putInt("numGood", numGood);
                bundle.putInt("numBad", numBad);
                bundle.putInt("numMiss", numMiss);
                bundle.putString("song", song.toString());
                // Any difficulty other than HARD is labelled Easy.
                bundle.putString("difficulty", difficulty == HARD ? "Hard" : "Easy");
                if (!roomId.equals("-1")) {
                    bundle.putString("RoomID", roomId);
                    bundle.putBoolean(KEY_IS_MASTER, isMaster);
                }
                startActivity(new Intent(PlayGameActivity2.this, GameEndActivity.class).putExtras(bundle));
                finish();
                if (!roomId.equals("-1")) gameRoom.sendFinishMsg(true);
            }
        }, postMillis);
    }

    /**
     * Null until the YouTube player initialises; every use checks for null.
     */
    YouTubePlayer youTubePlayer = null;

    /**
     * Resets per-run state for the first run and for retry: vibration setting, combo, score, hit
     * counts, the progress bar range and the touch point slots. It needs mMediaPlayer and
     * scoreImages to exist already; skillEnergy is not touched here.
     */
    private void initParams() {
        Pref pref = new Pref(this);
        vibrationAmp = pref.getInt(PrefKeys.Companion.getKEY_VIBRATION_AMP(), 1);
        combo = 0;
        longestCombo = 0;
        score = 0;
        numBad = 0;
        numGood = 0;
        numMiss = 0;
        numPerfect = 0;
        scoreImages.updateNum(0);
        progressBar.setMax(mMediaPlayer.getDuration());

        for (int i = 0; i < num_tracks; i++) {
            touchScreenStartPtArr[i] = new FloatPoint(-1, -1);
            touchScreenStopPtArr[i] = new FloatPoint(-1, -1);
            touchScreenMovingPtArr[i] = new FloatPoint(-1, -1);
        }

    }

    /**
     * Maps any note id, however large, onto the 30-view pool.
     */
    private ImageView getIVbyIndex(int i) {
        return ivNotes.get(i % ivNotes.size());
    }


    /**
     * Draws every live note due within the visible window at song time t in ms, negative during
     * the lead-in, and retires overdue ones. rightBord = t + 850; a note at rightBord has ratio 0,
     * a note at t has 0.85, and one at t - 300 reaches 1.15 just before it is missed. For t =
     * 10000 and a note at 10200, the ratio is (10850 - 10200) / 1000 = 0.65. Each frame scans the
     * whole note list.
     */
    public void updatePosition(int currentTimeStamp) {
        // Notes older than t - BAD_TIMING_LIMIT can no longer be hit.
        int relevant_timestamp = currentTimeStamp - BAD_TIMING_LIMIT;

        // notes later than this are not yet on screen
        int rightBord = (int) (currentTimeStamp + fallingDuration * 0.85);
        for (Note n : notes) {
            if (!n.alive) continue;
            if (n.time > rightBord) continue;

            // minNoteID keeps the id of the latest note retired this way.
            if (n.time < relevant_timestamp) {    //Miss check
                n.alive = false;
                Log.d("onMissNote", n.id + " " + n.time + " track:" + n.track);
                onMissNote(n.id, n.time);
                getIVbyIndex(n.id).setVisibility(View.INVISIBLE);
                minNoteID = n.id;
                continue;
            }

            float fallingRatio = (rightBord + 0f - n.time) / fallingDuration;
            getIVbyIndex(n.id).setImageBitmap(getDotByTrack(n.track));
            FloatPoint nCord = tracks.get(n.track).getPositionByRatio(fallingRatio);
            // Offsets by half the view size so the dot is centred on the lane point.
            getIVbyIndex(n.id).setX(nCord.x - getIVbyIndex(n.id).getWidth() / 2);
            getIVbyIndex(n.id).setY(nCord.y - getIVbyIndex(n.id).getHeight() / 2);
            if (showingSkill == null) {
                getIVbyIndex(n.id).setAlpha(1);
            } else if (showingSkill == Skills.FadeIn) {
                // FadeIn alpha (0.5 + cos(r * pi) / 2) ^ 1.5 is 1 at ratio 0, about 0.35 at 0.5
                // and 0 at 1, so notes vanish as they near the base line.
                getIVbyIndex(n.id).setAlpha((float) Math.pow(0.5 + Math.cos(fallingRatio * Math.PI) / 2, 1.5));
            } else if (showingSkill == Skills.FadeOut) {
                // FadeOut alpha (r + 0.1) ^ 3 is 0.001 at ratio 0, about 0.22 at 0.5 and 1 at 0.9,
                // so notes become visible only late in their fall.
                getIVbyIndex(n.id).setAlpha((float) Math.pow(fallingRatio + 0.1, 3));
            }
            getIVbyIndex(n.id).requestLayout();
            getIVbyIndex(n.id).setVisibility(View.VISIBLE);
        }

    }

    /**
     * Dot colours mirror across the lanes: outer lanes 0 and 5 use the first dot, 1 and 4 the
     * second, and the middle two and any other value the third.
     */
    private Bitmap getDotByTrack(int track) {
        switch (track) {
            case 0:
            case 5:
                return bmpPool.get(0);
            case 1:
            case 4:
                return bmpPool.get(1);
            case 2:
            case 3:
            default:
                return bmpPool.get(2);
        }
    }

    /**
     * Consumes the first live note on the lane within 500 ms of the tap, so it cannot be hit twice
     * or be counted as missed later, hides its view and judges the absolute offset: a tap at 5130
     * on a note at 5000 passes 130, a good. A tap with no such note does nothing.
     */
    public void onTouchEvent(int timing, int track) {
        Note n = findNote(track, timing);
        if (n == null) {
            return;
        }
        if (!n.alive) {
            return;
        }
        n.alive = false;
        if (n.id >= 0) {
            getIVbyIndex(n.id).setVisibility(View.INVISIBLE);
        }

        onTrackHit(n.track, Math.abs(timing - n.time));

    }

    /**
     * Collects live notes on the lane within 500 ms either side and returns the first in list
     * order, or null. Offsets between 300 and 500 ms still match, and judgeTiming turns them into
     * misses.
     */
    private Note findNote(int track, int timing) {
        ArrayList<Note> noteInRange = new ArrayList<>();
        for (Note n : notes) {
            if (Math.abs(n.time - timing) < 500 && n.track == track && n.alive) {
                noteInRange.add(n);
            }
        }
        Log.d("Memory", "notesInRange.size()=" + noteInRange.size());
        if (noteInRange.size() > 0) return noteInRange.get(0);
        else return null;
    }

    /**
     * Leaving the app pauses a single-player game through gamePause; in a room it only shows the
     * cannot-pause toast.
     */
    @Override
    protected void onPause() {
        gamePause();
        super.onPause();
    }


    /**
     * Releases the video view and the music player and clears the pending countdown, lead-in and
     * main-loop tasks; the multiplayer listeners are removed only when gameSkill is set, which
     * happens in setMultiPlayer.
     */
    @Override
    protected void onDestroy() {

        youtubeView.release();
        musicPlayer.close();
        // The countdown, the lead-in and the main loop must not start the closed player later.
        countdownHandler.removeCallbacksAndMessages(null);
        handler.removeCallbacks(renderBlankTask);
        handler.removeCallbacks(mainTask);
        if (gameSkill!=null) {
            gameSkill.stopListening();
            gameRoom.getRoomDb().child("Players").orderByChild("score").removeEventListener(waveListener);
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    private void setAnimBG() {
        // A shown YouTube video replaces ivBG2 (its alpha is set to 0), so it is left still then.
        if (song.source != Song.SOURCE_YOUTUBE || ytBgTransparency < 0.05F) AnimEffectsKt.Companion.shinyEffectAssigned(ivBG2, 0.3f, 0.8f);
    }


    /**
     * Records a lane and the playback position in ms at creation; as an inner class it needs the
     * activity instance and a set mMediaPlayer.
     */
    public class FiringEvent {
        public int track;
        public int timing;

        public FiringEvent(int track) {
            this.track = track;
            this.timing = mMediaPlayer.getCurrentPosition();
        }
    }

    /**
     * Holder for a lane, a timing offset and an alive flag; isBeat always starts false.
     */
    public static class HitEvent {
        public int track;
        boolean isBeat = false;
        boolean alive;
        int timeDiff;

        HitEvent(int track, int timeDiff, boolean alive) {
            this.track = track;
            this.alive = alive;
            this.timeDiff = timeDiff;
            isBeat = false;
        }
    }


}
