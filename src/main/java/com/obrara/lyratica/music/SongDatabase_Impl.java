/*
 * Opens the SQLite database that holds the song table, using schema version 6. On first creation
 * it builds the table, its unique index and the master table that records the schema hash. On
 * every open it stores the database, starts change tracking and forwards the event to registered
 * callbacks. validateMigration compares the expected table layout with the one on disk and throws
 * if they differ. songDao hands out one DAO per database object, created on first use.
 */
package com.obrara.lyratica.music;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings("unchecked")
public class SongDatabase_Impl extends SongDatabase {
  /**
   * Volatile, so a DAO published inside the synchronized block in songDao is seen whole by threads
   * that read the field without taking the lock.
   */
  private volatile Song.SongDao _songDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The hash passed as the last argument must equal the one written into room_master_table
    // below; the helper compares the two when the database opens.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(6) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // data is both the primary key and NOT NULL, so every row needs a data value and no two
        // rows share one; columns without NOT NULL are exactly those validateMigration marks as
        // nullable.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `song` (`data` TEXT NOT NULL, `id` TEXT, `size` INTEGER NOT NULL, `jsonFromat` TEXT, `sheetDir` TEXT, `highestRecord` INTEGER NOT NULL, `highestRecord_easy` INTEGER NOT NULL, `longestCombo` INTEGER NOT NULL, `source` INTEGER NOT NULL, `album` TEXT, `artist` TEXT, `durationStr` TEXT, `duration` INTEGER NOT NULL, PRIMARY KEY(`data`))");
        // validateMigration expects this unique index by this exact name.
        _db.execSQL("CREATE UNIQUE INDEX `index_song_data` ON `song` (`data`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 stores the schema hash; this string and the one passed to RoomOpenHelper must
        // change together.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"d72aeb0738c44cc19c48c261a5d22194\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Only the song table is dropped; room_master_table is left in place.
        _db.execSQL("DROP TABLE IF EXISTS `song`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is null when no callbacks were registered, so the loop is skipped.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stored before the tracker and callbacks run, so the open database is in place when they
        // use it.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // In each Column, the boolean is the NOT NULL flag and the last number is the position in
        // the primary key: 1 for data, 0 for every other column.
        final HashMap<String, TableInfo.Column> _columnsSong = new HashMap<String, TableInfo.Column>(13);
        _columnsSong.put("data", new TableInfo.Column("data", "TEXT", true, 1));
        _columnsSong.put("id", new TableInfo.Column("id", "TEXT", false, 0));
        _columnsSong.put("size", new TableInfo.Column("size", "INTEGER", true, 0));
        _columnsSong.put("jsonFromat", new TableInfo.Column("jsonFromat", "TEXT", false, 0));
        _columnsSong.put("sheetDir", new TableInfo.Column("sheetDir", "TEXT", false, 0));
        _columnsSong.put("highestRecord", new TableInfo.Column("highestRecord", "INTEGER", true, 0));
        _columnsSong.put("highestRecord_easy", new TableInfo.Column("highestRecord_easy", "INTEGER", true, 0));
        _columnsSong.put("longestCombo", new TableInfo.Column("longestCombo", "INTEGER", true, 0));
        _columnsSong.put("source", new TableInfo.Column("source", "INTEGER", true, 0));
        _columnsSong.put("album", new TableInfo.Column("album", "TEXT", false, 0));
        _columnsSong.put("artist", new TableInfo.Column("artist", "TEXT", false, 0));
        _columnsSong.put("durationStr", new TableInfo.Column("durationStr", "TEXT", false, 0));
        _columnsSong.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSong = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSong = new HashSet<TableInfo.Index>(1);
        // Expected unique index over data, matching the CREATE INDEX statement above.
        _indicesSong.add(new TableInfo.Index("index_song_data", true, Arrays.asList("data")));
        final TableInfo _infoSong = new TableInfo("song", _columnsSong, _foreignKeysSong, _indicesSong);
        final TableInfo _existingSong = TableInfo.read(_db, "song");
        // Any difference in columns, types, nullability or indices throws, so the open stops
        // instead of using a table in another shape.
        if (! _infoSong.equals(_existingSong)) {
          throw new IllegalStateException("Migration didn't properly handle song(com.obrara.lyratica.music.Song).\n"
                  + " Expected:\n" + _infoSong + "\n"
                  + " Found:\n" + _existingSong);
        }
      }
    }, "d72aeb0738c44cc19c48c261a5d22194");
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory from the configuration builds the helper, named by configuration.name and driven
    // by the callback above.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only the song table is watched, so observers hear only of writes to it.
    return new InvalidationTracker(this, "song");
  }

  @Override
  public Song.SongDao songDao() {
    // Fast path without the lock; the second check inside the lock stops two threads from each
    // building a DAO.
    if (_songDao != null) {
      return _songDao;
    } else {
      synchronized(this) {
        if(_songDao == null) {
          _songDao = new SongDao_Impl(this);
        }
        return _songDao;
      }
    }
  }
}
