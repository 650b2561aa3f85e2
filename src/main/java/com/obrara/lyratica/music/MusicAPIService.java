/*
 * Runs one music conversion job per start command on a background thread. It reads the action,
 * source and title extras and calls MusicAPI. When the status code is "0" it moves the returned
 * sheet into the note directory, and for YouTube jobs also the audio into the song directory, then
 * inserts a Song row. Progress is reported through notifications on the "FCM_CHANNEL_DEFAULT"
 * channel and through EventBus posts. setAction must be called before setSource, and the worker
 * thread calls stopSelf when it has reported.
 */
package com.obrara.lyratica.music;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import com.obrara.lyratica.R;
import com.obrara.lyratica.base.Path;
import com.obrara.lyratica.firebase.FireDB;
import com.obrara.lyratica.firebase.Keys;
import com.obrara.lyratica.main.GlobalEvents;
import com.obrara.lyratica.main.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;

public class MusicAPIService extends Service{
    /**
     * The clock value in milliseconds, cast to int, serves as the notification id. The field is
     * static and reset by every start command, and sendNotification reads it at each call, so a
     * job's "complete" notice replaces its "uploading" notice only while no newer start command
     * has run.
     */
    private static int NOTIFICATION_BASIC_ID = (int) System.currentTimeMillis();

    /**
     * One of "youtubeConvert", "musicUpload" or "AFP"; the worker's branches and MusicAPI's mode
     * both follow it.
     */
    private String action;
    /**
     * For musicUpload this is the data field of the Song built from the extra; for the other
     * actions it is the extra as given.
     */
    private String source;

    // Database
    SongDatabase songDatabase;
    /**
     * Stays null until createDb runs, which happens only just before an insert.
     */
    Song.SongDao songDao;

    /**
     * Written only by setSource, and only for musicUpload. The worker copies it into its own field
     * when it is built.
     */
    private Song song;
    /**
     * Used for the start event and for the AFP completion message.
     */
    private String title;
    int completeIntdex = -1;
    ArrayList sources = new ArrayList();

    NotificationCompat.Builder mBuilder;
    NotificationManagerCompat notificationManager;

    /**
     * Called right before each insert, so the DAO is fetched on the worker thread that does the
     * write.
     */
    public void createDb(){
        songDatabase = SongDatabase.getDatabase(getBaseContext());
        songDao = songDatabase.songDao();
    }
    @Override
    public void onCreate() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so the service runs only through start commands.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int pflags, int startID) {
        Log.d("MusicAPIService", "Start");
        NOTIFICATION_BASIC_ID = (int) System.currentTimeMillis();
        // setAction must run before setSource, because setSource branches on the action. An intent
        // without extras makes getExtras() return null and throws here.
        setAction(intent.getExtras().getString("action"));
        setSource(intent.getExtras().getString("source"));
        title = intent.getExtras().getString("title");
        // On API 26 and above, the notifications posted below need this channel to exist.
        createNotificationChannel();

        // The Runnable's field initializers run here on the calling thread, so they capture this
        // command's values before the thread starts.
        new Thread(new Runnable() {
            // This job's own action, source, song and title: a later start command overwrites the
            // service's fields while this thread still runs.
            final String action = getAction(), source = getSource(), title = MusicAPIService.this.title;
            Song song = MusicAPIService.this.song;

            @Override
            public void run() {
                try{
                    // If posting the event with the title throws, the catch posts the generic
                    // uploading text instead.
                    EventBus.getDefault().post(new SongListFragment.UploadStartEvent(title));
                }catch (Exception e){
                    EventBus.getDefault().post(new SongListFragment.UploadStartEvent(getString(R.string.uploading)));
                }

                // These defaults stand if MusicAPI throws IllegalArgumentException: status "1"
                // sends the job down the failure path with an empty message.
                HashMap result = new HashMap();
                String tag = "MusicAPIService - ";
                {
                    result.put("status_code", "1");
                    result.put("msg", "");
                    result.put("audio_path", "");
                    result.put("music_sheet_path", "");
                }

                // An action other than the three known ones keeps the bare tag and posts no
                // uploading notification.
                if(action.equals("youtubeConvert")){
                    tag += "YoutubeDownload";
                    sendNotification(getString(R.string.uploading), getString(R.string.uploading_youtube_video));
                }else if(action.equals("musicUpload")){
                    tag += "UploadSongActivity";
                    sendNotification(getString(R.string.uploading), getString(R.string.uploading_local_file));
                }else if(action.equals("AFP")){
                    tag += "AFP";
                    sendNotification(getString(R.string.uploading), getString(R.string.uploading_local_file));
                }

                Log.d(tag, "Call MusicAPI ...");
                try{
                    // call() replaces the whole map. Later steps read status_code, msg,
                    // audio_path, music_sheet_path and, for YouTube, title.
                    result = new MusicAPI(getBaseContext(), action, source, Path.get_tmpDirPath(getBaseContext())).call();

                }catch(IllegalArgumentException e){
                    Log.d(tag, "Error in using MusicAPI: " + e.toString());
                }
                Log.d(tag, "Complete MusicAPI calling! : \n" + result.toString());

                // "0" is MusicAPI's success code. Every value read from the map is cast to String.
                if( ((String)result.get("status_code")).equals("0") ) { // no error in MusicAPI
                    // move new music sheet to SheetDir
                    File new_sheet = new File((String)result.get("music_sheet_path"));
                    File target_new_sheet = new File(Path.get_noteDirPath(getBaseContext()) + File.separator + new_sheet.getName());
                    // A sheet with the same name is deleted first so renameTo can take its place.
                    // The result map is then pointed at the new location.
                    if (target_new_sheet.isFile()){
                        target_new_sheet.delete();
                    }
                    new_sheet.renameTo(target_new_sheet);
                    result.put("music_sheet_path", target_new_sheet.getAbsolutePath());

                    // move audio to SongDir
                    File new_audio = new File((String)result.get("audio_path"));
                    File target_new_audio = new File(Path.get_songDirPath(getBaseContext()) + File.separator + new_audio.getName());
                    try {
                        // The canonical comparison stops the job from deleting its own audio when
                        // that audio already sits at the target path.
                        boolean isSameFile = target_new_audio.getCanonicalPath().equals(new_audio.getCanonicalPath());
                        if(target_new_audio.isFile() && !isSameFile){
                            target_new_audio.delete();
                            Log.d("File","Deleted");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    if(action.equals("youtubeConvert")) {
                        new FireDB(getBaseContext()).plusOne(Keys.Companion.getYOUTUBE_UPLOADED());

                        // Only YouTube audio is moved. Its original parent directory is then
                        // removed with whatever else is in it.
                        new_audio.renameTo(target_new_audio);
                        MusicAPI.deleteDirectory(new File(new_audio.getParent()));

                        // Update database
                        String code = target_new_audio.getAbsolutePath().split("/")[target_new_audio.getAbsolutePath().split("/").length-1].replace(".mp3", "");

                        // The title comes from MusicAPI's result. The -1 is passed as given.
                        song = new Song((String) result.get("title"),target_new_audio.getAbsolutePath(),-1,code);
                        song.setSheetDir(target_new_sheet.getAbsolutePath());
                        song.source = Song.SOURCE_YOUTUBE;
                        Log.d("MusicApiService", "Saved Youtube to DB : " + song.toString());
                        createDb();
                        songDao.insertSongs(song);


                    } else if (action.equals("musicUpload")) {
                        new FireDB(getBaseContext()).plusOne(Keys.Companion.getMUSICFILE_UPLOADED());

                        // Uploaded audio is not moved, so the reported audio path goes back to the
                        // original source.
                        result.put("audio_path",source);

                        //Now we update file sheet
                        song.setSheetDir(target_new_sheet.getAbsolutePath());
                        Log.d("MusicApiService", "Saved to DB : " + song.toString());
                        song.source = Song.SOURCE_UPLOAD;
                        createDb();
                        songDao.insertSongs(song);
                        closeDb();
                    }
                }

                String msg = (String) result.get("msg");

                // Get file name
                String filename = "\"" + (action.equals("musicUpload") ?  new File(source).getName() : source) + "\"";

                // File name or error message
                if(((String)result.get("status_code")).equals("0")){
                    // Uploads report song.title; AFP has no Song, so it reports the title extra.
                    switch (action){
                        case "youtubeConvert":
                            msg = String.format(getString(R.string.upload_this_complete), song.title);
                            break;
                        case "musicUpload":
                            msg = String.format(getString(R.string.upload_this_complete), song.title);
                            break;
                        case "AFP":
                            msg = String.format(getString(R.string.upload_this_complete), title);
                            break;
                    }
                }else {
                    // On failure the API message is prefixed, e.g. file "x" and message "bad" give
                    // "\"x\": bad".
                    msg = filename + ": " + msg;
                }

                Log.d(tag, "Music API Message: " + msg);
                sendNotification(getString(R.string.complete),msg);
                // The event carries the "complete" text whether the job succeeded or failed.
                final GlobalEvents.CharMsgBoxEvent evt = new GlobalEvents.CharMsgBoxEvent();
                evt.msg = getString(R.string.complete);
                EventBus.getDefault().post(evt);
                stopSelf();

            }
        }).start();
        // After a kill the system does not restart the service with a null intent, which
        // onStartCommand would dereference.
        return START_NOT_STICKY;
    }

    /**
     * type is the notification title and title is the body. Tapping opens MainActivity in a fresh
     * task. With request code 0 and flags 0, every notification shares one PendingIntent, and
     * auto-cancel is off so the notice stays after a tap.
     */
    private void sendNotification(String type, String title){
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        mBuilder = new NotificationCompat.Builder(this, "FCM_CHANNEL_DEFAULT")
                .setSmallIcon(R.mipmap.push_notify_icon)
                .setContentTitle(type)
                .setContentText(title)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(false);

        notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(NOTIFICATION_BASIC_ID, mBuilder.build());
    }
    /**
     * Creating a channel with an id that already exists only updates its name and description, so
     * calling this on every start is harmless.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.channel_name);
            String description = getString(R.string.channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("FCM_CHANNEL_DEFAULT", name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
    /**
     * Needs songDatabase, which is set only by createDb.
     */
    private void testDB(){
        Song[] songs = songDatabase.songDao().loadAllSongs();
        for(int i=0 ; i < songs.length  ; i++){
            Log.d("TestDB",songs[i].toString());
        }

    }
    public void closeDb(){
    }
    @Override
    public void onDestroy() {
        closeDb();
    }


    private String getAction(){
        return this.action;
    }
    private void setAction(String _action){
        this.action = _action;
    }

    private String getSource() {
        return source;
    }

    /**
     * Reads this.action, so setAction must be called first; a null action throws here.
     */
    private void setSource(String source) {
        if(this.action.equals("musicUpload")){
            this.song = new Song(source);
            this.source = this.song.data;
        } else {
            this.source = source;
        }

    }


}
