/*
 * Runs one music conversion job per start command on a background thread. It calls MusicAPI with
 * the action and source extras, and when the status code is "0" it moves the result files into the
 * note and song directories and stores a Song row. Only notifications report progress: one
 * "uploading" notice for every job, and a "Complete" notice when a song exists and the call
 * succeeded. The final message is built but only logged. setAction must be called before
 * setSource, and the thread calls stopSelf at the end.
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
import com.obrara.lyratica.main.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MusicAPIServiceBackup extends Service{
    /**
     * The id is static and reset on each start command. sendNotification reads it at each call, so
     * a job's notices share an id only until the next start.
     */
    private static int NOTIFICATION_BASIC_ID = (int) System.currentTimeMillis();

    /**
     * Selects both the worker's branch and MusicAPI's mode.
     */
    private String action;
    /**
     * For musicUpload this is the Song's data field; otherwise it is the raw extra.
     */
    private String source;

    // Database
    SongDatabase songDatabase;
    Song.SongDao songDao;

    /**
     * Set only by setSource for musicUpload and copied by the worker when it is built.
     */
    private Song song;
    int completeIntdex = -1;
    ArrayList sources = new ArrayList();

    NotificationCompat.Builder mBuilder;
    NotificationManagerCompat notificationManager;

    /**
     * Run just before each insert on the worker thread; songDao is null until then.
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
        // Binding is not supported; the service is driven by start commands only.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int pflags, int startID) {
        Log.d("MusicAPIService", "Start");
        NOTIFICATION_BASIC_ID = (int) System.currentTimeMillis();
        // Must come before setSource, which branches on the action. Missing extras make
        // getExtras() null and throw.
        setAction(intent.getExtras().getString("action"));
        setSource(intent.getExtras().getString("source"));
        // Creates the channel the notifications below use on API 26 and above.
        createNotificationChannel();

        // The field initializers run here on the caller's thread and capture this command's
        // action, source and song.
        new Thread(new Runnable() {
            // This job's own action, source and song: a later start command overwrites the
            // service's fields while this thread still runs.
            final String action = getAction(), source = getSource();
            Song song = MusicAPIServiceBackup.this.song;

            @Override
            public void run() {
                HashMap result = new HashMap();
                String tag = "MusicAPIService - ";
                {

                    // Status "1" with empty paths stands if MusicAPI throws
                    // IllegalArgumentException.
                    result.put("status_code", "1");
                    result.put("msg", "");
                    result.put("audio_path", "");
                    result.put("music_sheet_path", "");

                }
                if(action.equals("youtubeConvert")){
                    tag += "YoutubeDownload";
                }else if(action.equals("musicUpload")){
                    tag += "UploadSongActivity";
                }else if(action.equals("AFP")){
                    tag += "AFP";
                }
                // Posted for every action, including unknown ones, with the action's raw name in
                // the text.
                sendNotification(getString(R.string.uploading), action + " in Progress...");

                Log.d(tag, "Call MusicAPI ...");
                try{
                    // The returned map replaces the defaults. status_code, msg, audio_path,
                    // music_sheet_path and title are read from it later.
                    result = new MusicAPI(getBaseContext(), action, source, Path.get_tmpDirPath(getBaseContext())).call();
                }catch(IllegalArgumentException e){
                    Log.d(tag, "Error in using MusicAPI: " + e.toString());
                }
                Log.d(tag, "Complete MusicAPI calling! : \n" + result.toString());

                if( ((String)result.get("status_code")).equals("0") ){

                    // move new music sheet to SheetDir
                    File new_sheet = new File((String)result.get("music_sheet_path"));
                    // An existing sheet with the same name is deleted so the rename can take its
                    // place.
                    File target_new_sheet = new File(Path.get_noteDirPath(getBaseContext()) + File.separator + new_sheet.getName());
                    if (target_new_sheet.isFile()){
                        target_new_sheet.delete();
                    }
                    new_sheet.renameTo(target_new_sheet);
                    result.put("music_sheet_path", target_new_sheet.getAbsolutePath());

                    // move audio to SongDir
                    File new_audio = new File((String)result.get("audio_path"));
                    File target_new_audio = new File(Path.get_songDirPath(getBaseContext()) + File.separator + new_audio.getName());
                    try {
                        // Skips the delete when the target is the audio file itself, which would
                        // otherwise be lost.
                        boolean isSameFile = target_new_audio.getCanonicalPath().equals(new_audio.getCanonicalPath());
                        if(target_new_audio.isFile() && !isSameFile){
                            target_new_audio.delete();
                            Log.d("File","Deleted");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    if(action.equals("youtubeConvert")) {
                        // Only YouTube audio is moved, and its old parent directory is then
                        // removed.
                        new_audio.renameTo(target_new_audio);
                        MusicAPI.deleteDirectory(new File(new_audio.getParent()));

                        // Update database
                        String code = target_new_audio.getAbsolutePath().split("/")[target_new_audio.getAbsolutePath().split("/").length-1].replace(".mp3", "");

                        // This assigns the Runnable's own song, so the check below sees it.
                        song = new Song((String) result.get("title"),target_new_audio.getAbsolutePath(),-1,code);
                        song.setSheetDir(target_new_sheet.getAbsolutePath());
                        song.source = Song.SOURCE_YOUTUBE;
                        Log.d("MusicApiService", "Saved Youtube to DB : " + song.toString());
                        createDb();
                        songDao.insertSongs(song);


                    } else if (action.equals("musicUpload")) {
                        // Uploaded audio stays where it is, so the result points back at the
                        // source.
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
                // "Complete" only after a successful call: for uploads song is set in setSource,
                // whatever the call gives.
                if(song != null && ((String)result.get("status_code")).equals("0")){
                    sendNotification("Complete",song.title);
                }

                String msg = (String) result.get("msg");

                // Get file name
                String filename = "\"" + (action.equals("musicUpload") ?  new File(source).getName() : source) + "\"";

                if(((String)result.get("status_code")).equals("0")){
                    switch (action){
                        case "youtubeConvert":
                            msg = getString(R.string.success_sheet);
                            break;
                        case "musicUpload":
                            msg = getString(R.string.success_sheet);
                            break;
                        case "AFP":
                            // AFP appends the quoted name with no space, e.g. source "s" gives
                            // "AFP uploaded.\"s\"".
                            msg = "AFP uploaded." + filename;
                            break;
                    }
                }else {
                    // e.g. file "x" with API message "bad" gives "\"x\": bad".
                    msg = filename + ": " + msg;
                }

                Log.d(tag, "Music API Message: " + msg);

                stopSelf();

            }
        }).start();
        // The service is not restarted with a null intent after a kill, which onStartCommand could
        // not handle.
        return START_NOT_STICKY;
    }

    /**
     * type becomes the notification title and title the body. Every notice shares one
     * PendingIntent that opens MainActivity in a new task.
     */
    private void sendNotification(String type, String title){
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        mBuilder = new NotificationCompat.Builder(this, "FCM_CHANNEL_DEFAULT")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(type)
                .setContentText(title)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(false);

        notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(NOTIFICATION_BASIC_ID, mBuilder.build());
    }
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
     * Requires songDatabase, which only createDb sets.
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
     * Depends on action being set already; a null action throws.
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
