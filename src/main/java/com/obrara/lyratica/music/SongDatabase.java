/*
 * Opens one Room database of Song rows per process and hands the same instance to every caller;
 * the builder allows queries on the main thread.
 */
package com.obrara.lyratica.music;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

/**
 * Room finds SongDatabase_Impl by name; queries run on the main thread.
 */
@Database(entities = {Song.class}, version = 6)
public abstract class SongDatabase extends RoomDatabase {
    private static SongDatabase instance;

    public abstract Song.SongDao songDao();

    /** SongDatabase_Impl does not implement this one. */
    @Override
    public void clearAllTables() {
        getOpenHelper().getWritableDatabase().execSQL("DELETE FROM `song`");
    }

    // synchronized so two first callers cannot build two instances; the application context keeps
    // no activity alive in the static field.
    public static synchronized SongDatabase getDatabase(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(), SongDatabase.class, "song_database")
                    .allowMainThreadQueries()
                    .build();
        }
        return instance;
    }
}
