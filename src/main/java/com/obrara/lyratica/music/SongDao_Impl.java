/*
 * Implements the song DAO on Room's support classes: adapters hold the INSERT OR REPLACE, DELETE
 * and UPDATE statements and bind a Song's fields to positional parameters, and the query methods
 * map cursor rows back to Song objects. Write methods run inside a transaction that is marked
 * successful only after every statement finishes. Reads first rebuild each Song from the stored
 * JSON column and then overwrite its fields from the individual columns, so columns win where both
 * exist and title comes only from the JSON. Every cursor and pooled statement is released in a
 * finally block.
 */
package com.obrara.lyratica.music;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import org.json.JSONObject;

public class SongDao_Impl implements Song.SongDao {
  /**
   * Database every statement and query runs on; it also supplies the transactions below.
   */
  private final RoomDatabase __db;

  /**
   * Inserts with REPLACE, binding the thirteen columns in the order named in its INSERT.
   */
  private final EntityInsertionAdapter __insertionAdapterOfSong;

  /**
   * Deletes by primary key only.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfSong;

  /**
   * Rewrites all thirteen columns of the row matched by data.
   */
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfSong;

  /**
   * One reusable DELETE statement, acquired and released around each nukeDatabase call.
   */
  private final SharedSQLiteStatement __preparedStmtOfNukeDatabase;

  public SongDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSong = new EntityInsertionAdapter<Song>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `song`(`data`,`id`,`size`,`jsonFromat`,`sheetDir`,`highestRecord`,`highestRecord_easy`,`longestCombo`,`source`,`album`,`artist`,`durationStr`,`duration`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Parameter positions must follow the column list above: 1 data, 2 id, 3 size, 4 jsonFromat
      // and so on to 13 duration; reordering the column list without the binds would store values
      // in the wrong columns.
      @Override
      public void bind(SupportSQLiteStatement stmt, Song value) {
        // Null strings are bound as SQL NULL rather than skipped, so every position is always set.
        if (value.data == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.data);
        }
        if (value.id == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.id);
        }
        // int fields are bound as SQLite integers through bindLong.
        stmt.bindLong(3, value.size);
        final String _tmp;
        // The JSON column stores the object's text; a null jsonFromat, as the String constructor
        // leaves on bad input, becomes NULL.
        _tmp = Song.Converters.jsonToString(value.jsonFromat);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        if (value.sheetDir == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.sheetDir);
        }
        stmt.bindLong(6, value.highestRecord);
        stmt.bindLong(7, value.highestRecord_easy);
        stmt.bindLong(8, value.longestCombo);
        stmt.bindLong(9, value.source);
        if (value.album == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.album);
        }
        if (value.artist == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.artist);
        }
        if (value.durationStr == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.durationStr);
        }
        stmt.bindLong(13, value.duration);
      }
    };
    this.__deletionAdapterOfSong = new EntityDeletionOrUpdateAdapter<Song>(__db) {
      @Override
      public String createQuery() {
        // Matches on data alone; a Song whose data was changed after it was read no longer deletes
        // its old row.
        return "DELETE FROM `song` WHERE `data` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Song value) {
        if (value.data == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.data);
        }
      }
    };
    this.__updateAdapterOfSong = new EntityDeletionOrUpdateAdapter<Song>(__db) {
      @Override
      public String createQuery() {
        // The SET list repeats the insert's column order and the WHERE adds a fourteenth
        // parameter, so the row is found by the Song's current path. OR ABORT makes a constraint
        // failure abort the statement.
        return "UPDATE OR ABORT `song` SET `data` = ?,`id` = ?,`size` = ?,`jsonFromat` = ?,`sheetDir` = ?,`highestRecord` = ?,`highestRecord_easy` = ?,`longestCombo` = ?,`source` = ?,`album` = ?,`artist` = ?,`durationStr` = ?,`duration` = ? WHERE `data` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Song value) {
        if (value.data == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.data);
        }
        if (value.id == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.id);
        }
        stmt.bindLong(3, value.size);
        final String _tmp;
        _tmp = Song.Converters.jsonToString(value.jsonFromat);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        if (value.sheetDir == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.sheetDir);
        }
        stmt.bindLong(6, value.highestRecord);
        stmt.bindLong(7, value.highestRecord_easy);
        stmt.bindLong(8, value.longestCombo);
        stmt.bindLong(9, value.source);
        if (value.album == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.album);
        }
        if (value.artist == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.artist);
        }
        if (value.durationStr == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.durationStr);
        }
        stmt.bindLong(13, value.duration);
        // The WHERE key comes from the same field as position 1, so an update never moves a row to
        // another path.
        if (value.data == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.data);
        }
      }
    };
    this.__preparedStmtOfNukeDatabase = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE from song";
        return _query;
      }
    };
  }

  @Override
  public void insertSongs(Song... songs) {
    // setTransactionSuccessful is reached only if every statement finishes; on an exception it
    // stays unset and endTransaction rolls the whole batch back.
    __db.beginTransaction();
    try {
      // Executes the INSERT OR REPLACE once per song in array order; an empty array does nothing.
      __insertionAdapterOfSong.insert(songs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteSongs(Song... songs) {
    __db.beginTransaction();
    try {
      // Runs the DELETE for each song; a song with no matching row changes nothing.
      __deletionAdapterOfSong.handleMultiple(songs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateSongs(Song... songs) {
    __db.beginTransaction();
    try {
      // Songs whose data matches no row update nothing.
      __updateAdapterOfSong.handleMultiple(songs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void nukeDatabase() {
    // Acquired before the transaction and released in the finally after endTransaction, so it is
    // returned even when the delete fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfNukeDatabase.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfNukeDatabase.release(_stmt);
    }
  }

  @Override
  public Song[] loadAllSongs() {
    final String _sql = "SELECT * FROM song";
    // Pooled query with zero bound arguments; released in the finally together with the cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up once by name before the loop; a missing column throws
      // IllegalArgumentException.
      final int _cursorIndexOfData = _cursor.getColumnIndexOrThrow("data");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
      final int _cursorIndexOfJsonFromat = _cursor.getColumnIndexOrThrow("jsonFromat");
      final int _cursorIndexOfSheetDir = _cursor.getColumnIndexOrThrow("sheetDir");
      final int _cursorIndexOfHighestRecord = _cursor.getColumnIndexOrThrow("highestRecord");
      final int _cursorIndexOfHighestRecordEasy = _cursor.getColumnIndexOrThrow("highestRecord_easy");
      final int _cursorIndexOfLongestCombo = _cursor.getColumnIndexOrThrow("longestCombo");
      final int _cursorIndexOfSource = _cursor.getColumnIndexOrThrow("source");
      final int _cursorIndexOfAlbum = _cursor.getColumnIndexOrThrow("album");
      final int _cursorIndexOfArtist = _cursor.getColumnIndexOrThrow("artist");
      final int _cursorIndexOfDurationStr = _cursor.getColumnIndexOrThrow("durationStr");
      final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
      // Sized from the row count before iterating, so each row fills the next slot in cursor
      // order; an empty table yields an empty array.
      final Song[] _result = new Song[_cursor.getCount()];
      int _index = 0;
      while(_cursor.moveToNext()) {
        final JSONObject _tmpJsonFromat;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfJsonFromat);
        // A NULL column or text that is not valid JSON yields null here, which is then passed to
        // the JSONObject constructor.
        _tmpJsonFromat = Song.Converters.fromString(_tmp);
        final Song _item;
        // The JSON constructor runs first because title has no column and can only come from the
        // stored JSON; the column values then overwrite every other field but not jsonFromat,
        // which keeps the stored JSON as it was.
        _item = new Song(_tmpJsonFromat);
        _item.data = _cursor.getString(_cursorIndexOfData);
        _item.id = _cursor.getString(_cursorIndexOfId);
        _item.size = _cursor.getInt(_cursorIndexOfSize);
        _item.sheetDir = _cursor.getString(_cursorIndexOfSheetDir);
        _item.highestRecord = _cursor.getInt(_cursorIndexOfHighestRecord);
        _item.highestRecord_easy = _cursor.getInt(_cursorIndexOfHighestRecordEasy);
        _item.longestCombo = _cursor.getInt(_cursorIndexOfLongestCombo);
        _item.source = _cursor.getInt(_cursorIndexOfSource);
        _item.album = _cursor.getString(_cursorIndexOfAlbum);
        _item.artist = _cursor.getString(_cursorIndexOfArtist);
        _item.durationStr = _cursor.getString(_cursorIndexOfDurationStr);
        _item.duration = _cursor.getInt(_cursorIndexOfDuration);
        _result[_index] = _item;
        _index ++;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Song getSongByData(String data) {
    final String _sql = "SELECT * FROM song WHERE data = ?";
    // One argument, bound at position 1 below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null data binds NULL, and since data = NULL is never true in SQL the query then returns no
    // row and the method returns null.
    if (data == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, data);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfData = _cursor.getColumnIndexOrThrow("data");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
      final int _cursorIndexOfJsonFromat = _cursor.getColumnIndexOrThrow("jsonFromat");
      final int _cursorIndexOfSheetDir = _cursor.getColumnIndexOrThrow("sheetDir");
      final int _cursorIndexOfHighestRecord = _cursor.getColumnIndexOrThrow("highestRecord");
      final int _cursorIndexOfHighestRecordEasy = _cursor.getColumnIndexOrThrow("highestRecord_easy");
      final int _cursorIndexOfLongestCombo = _cursor.getColumnIndexOrThrow("longestCombo");
      final int _cursorIndexOfSource = _cursor.getColumnIndexOrThrow("source");
      final int _cursorIndexOfAlbum = _cursor.getColumnIndexOrThrow("album");
      final int _cursorIndexOfArtist = _cursor.getColumnIndexOrThrow("artist");
      final int _cursorIndexOfDurationStr = _cursor.getColumnIndexOrThrow("durationStr");
      final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
      final Song _result;
      // data is the primary key, so at most one row can match; no row gives null.
      if(_cursor.moveToFirst()) {
        final JSONObject _tmpJsonFromat;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfJsonFromat);
        _tmpJsonFromat = Song.Converters.fromString(_tmp);
        // Same mapping as loadAllSongs: title from the JSON, every other field from its column.
        _result = new Song(_tmpJsonFromat);
        _result.data = _cursor.getString(_cursorIndexOfData);
        _result.id = _cursor.getString(_cursorIndexOfId);
        _result.size = _cursor.getInt(_cursorIndexOfSize);
        _result.sheetDir = _cursor.getString(_cursorIndexOfSheetDir);
        _result.highestRecord = _cursor.getInt(_cursorIndexOfHighestRecord);
        _result.highestRecord_easy = _cursor.getInt(_cursorIndexOfHighestRecordEasy);
        _result.longestCombo = _cursor.getInt(_cursorIndexOfLongestCombo);
        _result.source = _cursor.getInt(_cursorIndexOfSource);
        _result.album = _cursor.getString(_cursorIndexOfAlbum);
        _result.artist = _cursor.getString(_cursorIndexOfArtist);
        _result.durationStr = _cursor.getString(_cursorIndexOfDurationStr);
        _result.duration = _cursor.getInt(_cursorIndexOfDuration);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Song getSongById(String id) {
    final String _sql = "SELECT * FROM song WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null id binds NULL, which matches no row.
    if (id == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, id);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfData = _cursor.getColumnIndexOrThrow("data");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
      final int _cursorIndexOfJsonFromat = _cursor.getColumnIndexOrThrow("jsonFromat");
      final int _cursorIndexOfSheetDir = _cursor.getColumnIndexOrThrow("sheetDir");
      final int _cursorIndexOfHighestRecord = _cursor.getColumnIndexOrThrow("highestRecord");
      final int _cursorIndexOfHighestRecordEasy = _cursor.getColumnIndexOrThrow("highestRecord_easy");
      final int _cursorIndexOfLongestCombo = _cursor.getColumnIndexOrThrow("longestCombo");
      final int _cursorIndexOfSource = _cursor.getColumnIndexOrThrow("source");
      final int _cursorIndexOfAlbum = _cursor.getColumnIndexOrThrow("album");
      final int _cursorIndexOfArtist = _cursor.getColumnIndexOrThrow("artist");
      final int _cursorIndexOfDurationStr = _cursor.getColumnIndexOrThrow("durationStr");
      final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
      final Song _result;
      // Several rows may share an id; only the first row the cursor returns is mapped, and the
      // query sets no order.
      if(_cursor.moveToFirst()) {
        final JSONObject _tmpJsonFromat;
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfJsonFromat);
        _tmpJsonFromat = Song.Converters.fromString(_tmp);
        _result = new Song(_tmpJsonFromat);
        _result.data = _cursor.getString(_cursorIndexOfData);
        _result.id = _cursor.getString(_cursorIndexOfId);
        _result.size = _cursor.getInt(_cursorIndexOfSize);
        _result.sheetDir = _cursor.getString(_cursorIndexOfSheetDir);
        _result.highestRecord = _cursor.getInt(_cursorIndexOfHighestRecord);
        _result.highestRecord_easy = _cursor.getInt(_cursorIndexOfHighestRecordEasy);
        _result.longestCombo = _cursor.getInt(_cursorIndexOfLongestCombo);
        _result.source = _cursor.getInt(_cursorIndexOfSource);
        _result.album = _cursor.getString(_cursorIndexOfAlbum);
        _result.artist = _cursor.getString(_cursorIndexOfArtist);
        _result.durationStr = _cursor.getString(_cursorIndexOfDurationStr);
        _result.duration = _cursor.getInt(_cursorIndexOfDuration);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Cursor and pooled query are released whether mapping succeeds or throws.
      _cursor.close();
      _statement.release();
    }
  }
}
