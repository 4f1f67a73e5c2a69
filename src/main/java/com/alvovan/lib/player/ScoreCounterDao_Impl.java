/*
 * Room's concrete ScoreCounterDao. Two insertion adapters write slide and counter rows with INSERT
 * OR REPLACE, turning each array field into a string through Converter, and two shared delete
 * statements remove rows by storePk. _loadCounter reads the counter row, registers its storePk in
 * a map with an empty slide list, then fills that list with a second query on the slide table, all
 * in one transaction so both reads see the same data. Each write method opens and ends its own
 * transaction.
 */
package com.alvovan.lib.player;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;
import android.support.v4.util.ArrayMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ScoreCounterDao_Impl extends ScoreCounterDao {
  private final RoomDatabase __db;

  /**
   * Prepared INSERT OR REPLACE adapters, reused by every insert call.
   */
  private final EntityInsertionAdapter __insertionAdapterOfSlideScoreCounterEntity;

  private final EntityInsertionAdapter __insertionAdapterOfScoreCounterEntity;

  /**
   * Shared delete statements are acquired per call and released in finally so the next call can
   * reuse them.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteScoreCounter;

  private final SharedSQLiteStatement __preparedStmtOfDeleteSlides;

  public ScoreCounterDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSlideScoreCounterEntity = new EntityInsertionAdapter<SlideScoreCounterEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `SlideScoreCounterEntity`(`id`,`storePk`,`questionsAnswers`,`heartsLostInQuestion`,`secondsByQuestion`,`correctAnswersCounter`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SlideScoreCounterEntity value) {
        stmt.bindLong(1, value.id);
        if (value.storePk == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.storePk);
        }
        final String _tmp;
        // Each array is stored as one text column; the matching Converter to* methods rebuild it
        // when loading.
        _tmp = Converter.fromBoolArray(value.questionsAnswers);
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = Converter.fromIntArray(value.heartsLostInQuestion);
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_1);
        }
        final String _tmp_2;
        _tmp_2 = Converter.fromDoubleArray(value.secondsByQuestion);
        if (_tmp_2 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_2);
        }
        final String _tmp_3;
        _tmp_3 = Converter.fromIntArray(value.correctAnswersCounter);
        if (_tmp_3 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_3);
        }
      }
    };
    this.__insertionAdapterOfScoreCounterEntity = new EntityInsertionAdapter<ScoreCounterEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `ScoreCounterEntity`(`storePk`) VALUES (?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ScoreCounterEntity value) {
        if (value.storePk == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.storePk);
        }
      }
    };
    this.__preparedStmtOfDeleteScoreCounter = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM ScoreCounterEntity WHERE storePk = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteSlides = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM SlideScoreCounterEntity WHERE storePk = ?";
        return _query;
      }
    };
  }

  @Override
  void _insertSlides(List<SlideScoreCounterEntity> slides) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfSlideScoreCounterEntity.insert(slides);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  void _insert(ScoreCounterEntity counter) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfScoreCounterEntity.insert(counter);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteScoreCounter(String storePk) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteScoreCounter.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      if (storePk == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, storePk);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteScoreCounter.release(_stmt);
    }
  }

  @Override
  public void deleteSlides(String storePk) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteSlides.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      if (storePk == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, storePk);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteSlides.release(_stmt);
    }
  }

  @Override
  ScoreCounterWithSlidesEntity _loadCounter(String storePk) {
    final String _sql = "SELECT * FROM ScoreCounterEntity WHERE storePk = ?";
    // The pooled query is released in the inner finally after the cursor is closed.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (storePk == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, storePk);
    }
    __db.beginTransaction();
    try {
      final Cursor _cursor = __db.query(_statement);
      try {
        final ArrayMap<String, ArrayList<SlideScoreCounterEntity>> _collectionSlides = new ArrayMap<>();
        final int _cursorIndexOfStorePk = _cursor.getColumnIndexOrThrow("storePk");
        final ScoreCounterWithSlidesEntity _result;
        if(_cursor.moveToFirst()) {
          final ScoreCounterEntity _tmpCounter;
          if (! (_cursor.isNull(_cursorIndexOfStorePk) && _cursor.isNull(_cursorIndexOfStorePk))) {
            _tmpCounter = new ScoreCounterEntity();
            _tmpCounter.storePk = _cursor.getString(_cursorIndexOfStorePk);
          }  else  {
            _tmpCounter = null;
          }
          _result = new ScoreCounterWithSlidesEntity();
          // Only a non-null key gets a slide list; with a null key the result's slides stays null.
          if (!_cursor.isNull(_cursorIndexOfStorePk)) {
            final String _tmpKey = _cursor.getString(_cursorIndexOfStorePk);
            ArrayList<SlideScoreCounterEntity> _tmpSlidesCollection = _collectionSlides.get(_tmpKey);
            if (_tmpSlidesCollection == null) {
              _tmpSlidesCollection = new ArrayList<SlideScoreCounterEntity>();
              _collectionSlides.put(_tmpKey, _tmpSlidesCollection);
            }
            _result.slides = _tmpSlidesCollection;
          }
          _result.counter = _tmpCounter;
        }  else  {
          _result = null;
        }
        // Runs even when no row was found; the map is then empty and the fetch returns at once.
        __fetchRelationshipSlideScoreCounterEntityAscomAlvovanLibPlayerSlideScoreCounterEntity(_collectionSlides);
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Fills the lists in _map with slide rows whose storePk is one of its keys, using one IN query
   * with a placeholder per key.
   */
  private void __fetchRelationshipSlideScoreCounterEntityAscomAlvovanLibPlayerSlideScoreCounterEntity(final ArrayMap<String, ArrayList<SlideScoreCounterEntity>> _map) {
    final Set<String> __mapKeys = _map.keySet();
    if (__mapKeys.isEmpty()) {
      return;
    }
    // Past the bind-parameter limit the keys are split into batches of that size, each fetched
    // recursively; with a limit L and 2L + 1 keys that gives batches of L, L and 1. _loadCounter
    // adds at most one key, so this branch is never taken from there.
    if(_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      ArrayMap<String, ArrayList<SlideScoreCounterEntity>> _tmpInnerMap = new ArrayMap<>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while(_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if(_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipSlideScoreCounterEntityAscomAlvovanLibPlayerSlideScoreCounterEntity(_tmpInnerMap);
          _tmpInnerMap = new ArrayMap<>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      if(_tmpIndex > 0) {
        __fetchRelationshipSlideScoreCounterEntityAscomAlvovanLibPlayerSlideScoreCounterEntity(_tmpInnerMap);
      }
      return;
    }
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `id`,`storePk`,`questionsAnswers`,`heartsLostInQuestion`,`secondsByQuestion`,`correctAnswersCounter` FROM `SlideScoreCounterEntity` WHERE `storePk` IN (");
    final int _inputSize = __mapKeys.size();
    // One placeholder per key, so three keys give IN (?,?,?).
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (String _item : __mapKeys) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, _item);
      }
      _argIndex ++;
    }
    final Cursor _cursor = __db.query(_stmt);
    try {
      final int _itemKeyIndex = _cursor.getColumnIndex("storePk");
      // Without a storePk column no row can be matched to a list, so the lists are left as they
      // are.
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfStorePk = _cursor.getColumnIndexOrThrow("storePk");
      final int _cursorIndexOfQuestionsAnswers = _cursor.getColumnIndexOrThrow("questionsAnswers");
      final int _cursorIndexOfHeartsLostInQuestion = _cursor.getColumnIndexOrThrow("heartsLostInQuestion");
      final int _cursorIndexOfSecondsByQuestion = _cursor.getColumnIndexOrThrow("secondsByQuestion");
      final int _cursorIndexOfCorrectAnswersCounter = _cursor.getColumnIndexOrThrow("correctAnswersCounter");
      while(_cursor.moveToNext()) {
        if (!_cursor.isNull(_itemKeyIndex)) {
          final String _tmpKey = _cursor.getString(_itemKeyIndex);
          ArrayList<SlideScoreCounterEntity> _tmpRelation = _map.get(_tmpKey);
          // Rows whose key is not in the map are skipped.
          if (_tmpRelation != null) {
            final SlideScoreCounterEntity _item_1;
            // Each matching row becomes a new entity appended to its key's list, in cursor order.
            _item_1 = new SlideScoreCounterEntity();
            _item_1.id = _cursor.getInt(_cursorIndexOfId);
            _item_1.storePk = _cursor.getString(_cursorIndexOfStorePk);
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfQuestionsAnswers);
            _item_1.questionsAnswers = Converter.toBoolArray(_tmp);
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfHeartsLostInQuestion);
            _item_1.heartsLostInQuestion = Converter.toIntArray(_tmp_1);
            final String _tmp_2;
            _tmp_2 = _cursor.getString(_cursorIndexOfSecondsByQuestion);
            _item_1.secondsByQuestion = Converter.toDoubleArray(_tmp_2);
            final String _tmp_3;
            _tmp_3 = _cursor.getString(_cursorIndexOfCorrectAnswersCounter);
            _item_1.correctAnswersCounter = Converter.toIntArray(_tmp_3);
            _tmpRelation.add(_item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }
}
