/*
 * Defines the Room entity for one song row, keyed by the song's file path and carrying a JSON copy
 * of its fields in its own text column, with the converter Room uses for that column and the DAO
 * interface over the table. A Song is built either from a path, reading the track length from the
 * file's media metadata, or from a JSONObject or JSON string with the same thirteen keys. The DAO
 * implementation rebuilds each row through the JSONObject constructor and then overwrites the
 * fields from the columns. toString writes the current fields as JSON in a form the String
 * constructor reads back.
 */
package com.obrara.lyratica.music;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.PrimaryKey;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.TypeConverter;
import android.arch.persistence.room.TypeConverters;
import android.arch.persistence.room.Update;
import android.media.MediaMetadataRetriever;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Rows are keyed by data, which is both the primary key and a unique index, so no two songs can
 * share a path.
 */
@Entity(tableName = Song.TABLE_SONG,indices = {@Index(value = "data", unique = true)})
@TypeConverters(Song.Converters.class)
public class Song {

    public static final String TABLE_SONG = "song";
    // Lets Room store jsonFromat as text: a null or unparseable string becomes a null object, and
    // a null object becomes a null column.
    public static class Converters {

        @TypeConverter
        public static JSONObject fromString(String data) {
            JSONObject jsonOb = null;
            try {
                if (data != null) {
                    jsonOb = new JSONObject(data);
                }
            }catch (org.json.JSONException e){
                e.printStackTrace();
                return null;
            }
            return jsonOb;
        }

        @TypeConverter
        public static String jsonToString(JSONObject data){
            return (data==null)? null : data.toString();
        }
    }

    // The path constructor sets source to -1, outside these three values.
    static public final int SOURCE_BUNDLED = 1;
    static public final int SOURCE_UPLOAD = 2;
    static public final int SOURCE_YOUTUBE = 3;
    // JSON mirror of the fields, stored as its own column. Only the constructors and the setters
    // that write both (setData, setSheetDir, setAlbum, setArtist, setDuration) keep it in step.
    // Direct field writes, setHighestRecord, setHighestRecordEasy and setLongestCombo change the
    // field alone.
    public JSONObject jsonFromat;

    // Not a table column; a Song read back through the DAO gets its title only from the "title"
    // key of the stored JSON.
    @Ignore
    public String title;
    // File path of the track, also passed to getMP3Duration; as primary key it decides which row
    // an insert replaces and which row update and delete match.
    @PrimaryKey
    @NonNull
    public String data;
    // Not unique, unlike data, so a lookup by id may match several rows.
    public String id;
    public int size;
    public String album;
    public String artist;
    public int source;
    public String durationStr;
    // Track length in milliseconds as read from the media metadata; durationStr holds its m:ss
    // form.
    public int duration;
    public String sheetDir;

    public int getHighestRecord() {
        return highestRecord;
    }

    // Returns this so calls can be chained, as every setter here does.
    public Song setHighestRecord(int highestRecord) {
        this.highestRecord = highestRecord;
        return this;
    }

    public int getHighestRecordEasy() {
        return highestRecord_easy;
    }

    public Song setHighestRecordEasy(int highestRecord_easy) {
        this.highestRecord_easy = highestRecord_easy;
        return this;
    }

    public int getLongestCombo() {
        return longestCombo;
    }

    public Song setLongestCombo(int longestCombo) {
        this.longestCombo = longestCombo;
        return this;
    }

    // Initializers run before every constructor body, so a JSON constructor that stops early on a
    // missing key leaves these at 0.
    public int highestRecord = 0;
    public int highestRecord_easy = 0;
    public int longestCombo = 0;

    public Song(String title, String data, int size, String id) {
        this.sheetDir = "";
        this.title = title;
        this.size = size;
        this.data = data;
        this.id = id;
        this.album = "";
        this.artist = "";
        this.source = -1;
        // Reads the file at data now; a missing file or a path shorter than three characters gives
        // duration 0 and durationStr "0:00".
        duration = getMP3Duration(data);
        durationStr = parseTime(duration);
        highestRecord = 0;
        highestRecord_easy = 0;
        longestCombo = 0;
        // Writes the same thirteen keys toString emits, so this JSON can be read back by either
        // JSON constructor.
        jsonFromat = new JSONObject();
        try{
            jsonFromat.put("sheetDir",this.sheetDir);
        jsonFromat.put("title", this.title);
        jsonFromat.put("data", this.data);
        jsonFromat.put("id", this.id);
        jsonFromat.put("album", this.album);
        jsonFromat.put("artist", this.artist);
        jsonFromat.put("size", size);
        jsonFromat.put("durationStr", this.durationStr);
        jsonFromat.put("source", this.source);
        jsonFromat.put("duration", this.duration);
        jsonFromat.put("highestRecord", this.highestRecord);
        jsonFromat.put("longestCombo", this.longestCombo);
        jsonFromat.put("highestRecord_easy", this.highestRecord_easy);
    } catch (JSONException e) {
        e.printStackTrace();
    }

    }

    // Keeps ob itself as jsonFromat, so the syncing setters write into the caller's object. Keys
    // are read in order: a missing key, or a value that cannot be read as the needed type, raises
    // JSONException, which is printed and leaves that field and every later one at its default
    // (null or 0). Only highestRecord_easy may be absent without that, reading as 0. ob must not
    // be null, since the first getString dereferences it.
    public Song(JSONObject ob) {
        jsonFromat = ob;
        try {
            sheetDir = ob.getString("sheetDir");
            title = ob.getString("title");
            data = ob.getString("data");
            id = ob.getString("id");
            album = ob.getString("album");
            size = jsonFromat.getInt("size");
            artist = ob.getString("artist");
            source = jsonFromat.getInt("source");
            durationStr = ob.getString("durationStr");
            duration = ob.getInt("duration");
            highestRecord = ob.getInt("highestRecord");
            longestCombo = ob.getInt("longestCombo");
            highestRecord_easy = ob.has("highestRecord_easy") ? jsonFromat.getInt("highestRecord_easy") : 0;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Formats milliseconds as minutes:seconds with seconds padded to two digits: 185000 gives
    // 185000 % 60000 = 5000, so 5 seconds, and 3 minutes, hence "3:05". Minutes are not capped, so
    // 3725000 gives "62:05".
    public static String parseTime(int duration) {
        String seconds = String.valueOf((duration % (1000 * 60)) / 1000);
        String minutes = String.valueOf((duration / (1000 * 60)));
        if (seconds.length() < 2) {
            return minutes +":0" + seconds;
        } else {
            return minutes +":"+ seconds;
        }
    }

    // Parses str first; if it is not valid JSON the exception is caught before any field is set,
    // leaving jsonFromat null and every field at its default. Otherwise it reads the same keys as
    // the JSONObject constructor.
    public Song(String str) {
            try {
                jsonFromat = new JSONObject(str);
                sheetDir = jsonFromat.getString("sheetDir");
                title = jsonFromat.getString("title");
                data = jsonFromat.getString("data");
                id = jsonFromat.getString("id");
                size = jsonFromat.getInt("size");
                album = jsonFromat.getString("album");
                artist = jsonFromat.getString("artist");
                source = jsonFromat.getInt("source");
                durationStr = jsonFromat.getString("durationStr");
                duration = jsonFromat.getInt("duration");
                highestRecord = jsonFromat.getInt("highestRecord");
                this.longestCombo = jsonFromat.getInt("longestCombo");
                highestRecord_easy = jsonFromat.has("highestRecord_easy") ? jsonFromat.getInt("highestRecord_easy") : 0;
            } catch (JSONException e) {
                e.printStackTrace();
                highestRecord_easy = 0;
            }
        }

        // Changes the primary key: a later updateSongs matches the row whose data equals the new
        // value, not the old one.
        public Song setData(String data) {
            this.data = data;
            try {
                jsonFromat.put("data", data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

    public Song setSheetDir(String sheetDir) {
        this.sheetDir = sheetDir;
        try {
            jsonFromat.put("sheetDir", sheetDir);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }
        public Song setAlbum(String album) {
            this.album = album;
            try {
                jsonFromat.put("album", album);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public Song setArtist(String artist) {
            this.artist = artist;
            try {
                jsonFromat.put("artist", artist);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

    // Derives durationStr the same way parseTime does: 185000 ms gives 185 s, 185 % 60 = 5 seconds
    // and (185 - 5) / 60 = 3 minutes, so "3:05".
    public Song setDuration(int duration) {
        this.duration = duration;
        int seconds = (duration/1000) % 60;
        int minutes = (duration/1000 - seconds)/60;
        if (seconds < 10) {
            this.durationStr = String.valueOf(minutes) + ":0" + String.valueOf(seconds);
        } else {
            this.durationStr = String.valueOf(minutes) + ":" + String.valueOf(seconds);
        }
        try {
            jsonFromat.put("durationStr", durationStr);
            // milliseconds, as the constructor stores it
            jsonFromat.put("duration", duration);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public String getTitle() {
            return title;
        }

        public String getData() {
            return data;
        }

        public String getAlbum() {
            return album;
        }

        public String getArtist() {
            // The check is case-sensitive, so "Unknown" is returned unchanged.
            if (artist.contains("unknown")) {
                return "";
            } else {
                return artist;
            }
        }

        public String getDurationStr() {
            // Ignores the stored durationStr and re-reads the file's metadata on each call, so it
            // gives "0:00" once the file at data is gone, whatever duration holds.
            return parseTime(getMP3Duration(data));
        }

        public int getDuration() {
            return duration;
        }

        @Override
        public String toString() {
            // Builds a fresh object from the fields rather than returning jsonFromat, so it
            // reflects direct field writes and the record setters.
            JSONObject ob = new JSONObject();
            try {
                ob.put("sheetDir",sheetDir);
                ob.put("title", title);
                ob.put("data", data);
                ob.put("id", id);
                ob.put("size", size);
                ob.put("album", this.album);
                ob.put("artist", this.artist);
                ob.put("source", this.source);
                ob.put("durationStr", this.durationStr);
                ob.put("duration", this.duration);
                ob.put("highestRecord", this.highestRecord);
                ob.put("highestRecord_easy", this.highestRecord_easy);
                ob.put("longestCombo", this.longestCombo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return ob.toString();
        }

    public String getId() {
        return id;
    }

    // Returns the track length in milliseconds, or 0 when the path is null or under three
    // characters, the file does not exist, or the file has no duration entry. An exception from
    // setDataSource is not caught here; the finally block still releases the retriever.
    public static int getMP3Duration(String uri) {
        Log.d("getDuration", uri);
        if (uri != null && uri.length() >= 3) {
            if (new File(uri).exists()) {
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                String duration;
                try {
                    mediaMetadataRetriever.setDataSource(uri);
                    duration = mediaMetadataRetriever.
                            extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                } finally {
                    try { mediaMetadataRetriever.release(); } catch (IOException e) { e.printStackTrace(); }
                }
                if (duration != null) {
                    Log.v("time", duration);
                } else {
                    return 0;
                }
                // The metadata value is a decimal string; a non-numeric one makes parseLong throw,
                // and the cast to int keeps only the low 32 bits.
                long dur = Long.parseLong(duration);
                return (int) dur;
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    // Room's contract for the song table; SongDao_Impl in this package implements it.
    @Dao
    public interface SongDao {

        /**
         * A song whose data matches an existing row replaces that row instead of failing.
         */
        @Insert(onConflict = OnConflictStrategy.REPLACE)
        void insertSongs(Song... songs);

        @Delete
        void deleteSongs(Song... songs);

        @Query("SELECT * FROM "+TABLE_SONG)
        Song[] loadAllSongs();

        @Query("SELECT * FROM "+TABLE_SONG+" WHERE data = :data")
        Song getSongByData(String data);

        /**
         * id is not unique, so this returns the first matching row, or null when none match.
         */
        @Query("SELECT * FROM "+TABLE_SONG+" WHERE id = :id")
        Song getSongById(String id);

        @Update
        public void updateSongs(Song... songs);

        /**
         * Removes every row of the song table in one statement.
         */
        @Query("DELETE from "+TABLE_SONG)
        void nukeDatabase();
    }
}
