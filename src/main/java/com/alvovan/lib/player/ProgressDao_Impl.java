/*
 * Stores and reads ProgressEntity rows through the RoomDatabase handed to the constructor. insert
 * writes one row inside a transaction, through an insertion adapter that binds the store pk and
 * the progress array turned into text by Converter. get binds one store pk into a SELECT and
 * builds an entity from the first row of the cursor, or returns null.
 */
package com.alvovan.lib.player;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

/**
 * Room implementation of ProgressDao, in the generated form of ScoreCounterDao_Impl.
 */
public class ProgressDao_Impl implements ProgressDao {
  private final RoomDatabase __db;

  /**
   * Built once in the constructor and reused by every insert; its INSERT OR REPLACE statement is
   * what overwrites an earlier row with the same store pk.
   */
  private final EntityInsertionAdapter __insertionAdapterOfProgressEntity;

  public ProgressDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfProgressEntity = new EntityInsertionAdapter<ProgressEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `ProgressEntity`(`storePk`,`progress`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ProgressEntity value) {
        // A null pk is bound as SQL NULL, which the NOT NULL storePk column rejects, so such an
        // insert fails.
        if (value.storePk == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.storePk);
        }
        final String _tmp;
        // A null from the converter is bound as NULL, which the nullable progress column accepts.
        _tmp = Converter.fromIntArray(value.progress);
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
      }
    };
  }

  @Override
  public void insert(ProgressEntity progress) {
    // If the adapter throws, setTransactionSuccessful is skipped and endTransaction in finally
    // rolls the insert back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfProgressEntity.insert(progress);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public ProgressEntity get(String storePk) {
    final String _sql = "SELECT * FROM ProgressEntity WHERE storePk = ?";
    // Takes a statement with one argument slot, given back by release in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A bound NULL never equals anything in SQL, so get(null) finds no row and returns null.
    if (storePk == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, storePk);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfStorePk = _cursor.getColumnIndexOrThrow("storePk");
      final int _cursorIndexOfProgress = _cursor.getColumnIndexOrThrow("progress");
      final ProgressEntity _result;
      // storePk is the primary key, so at most one row matches; an empty cursor gives null.
      if(_cursor.moveToFirst()) {
        _result = new ProgressEntity();
        _result.storePk = _cursor.getString(_cursorIndexOfStorePk);
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfProgress);
        // Reverses the text form written by bind back into the per-page int array.
        _result.progress = Converter.toIntArray(_tmp);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
