/*
 * Builds the Room database for score data. createOpenHelper wires a schema delegate that creates,
 * drops and validates the ScoreCounterEntity and SlideScoreCounterEntity tables, then passes it to
 * the configured SQLite helper factory. The invalidation tracker watches those same two tables,
 * and clearAllTables empties both in one transaction. scoreDao lazily builds one
 * ScoreCounterDao_Impl bound to this database. When the database opens, the handle is stored and
 * invalidation tracking starts before any user callback runs.
 */
package com.alvovan.lib.player;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

@SuppressWarnings({"unchecked", "deprecation"})
public class ScoreDatabase_Impl extends ScoreDatabase {
  // Volatile so that the unsynchronized first read in scoreDao sees a fully built DAO that another
  // thread published.
  private volatile ScoreCounterDao _scoreCounterDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version is 2. The first hash string must equal the one createAllTables writes into
    // room_master_table, because the helper compares the stored value on open to detect a schema
    // that does not match.
    final RoomOpenHelper _openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ScoreCounterEntity` (`storePk` TEXT NOT NULL, PRIMARY KEY(`storePk`))");
        // storePk is nullable here, unlike in ScoreCounterEntity where it is the NOT NULL primary
        // key; id alone is the key.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `SlideScoreCounterEntity` (`id` INTEGER NOT NULL, `storePk` TEXT, `questionsAnswers` TEXT, `heartsLostInQuestion` TEXT, `secondsByQuestion` TEXT, `correctAnswersCounter` TEXT, PRIMARY KEY(`id`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // The fixed id keeps a single row, and INSERT OR REPLACE overwrites that row rather than
        // adding another when this runs again.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"bffe7bec0fe06bb07015de5037fbf1b3\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `ScoreCounterEntity`");
        _db.execSQL("DROP TABLE IF EXISTS `SlideScoreCounterEntity`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // The callback list is optional, so a null list is skipped; otherwise each callback is
        // told in list order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The handle is stored and tracking is initialised before the callbacks run, so a callback
        // that queries the database already has tracking in place.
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
        // Builds the expected shape of each table (column name, type, NOT NULL flag, primary-key
        // position) and compares it with what TableInfo.read finds after a migration; any
        // difference throws with both shapes in the message.
        final HashMap<String, TableInfo.Column> _columnsScoreCounterEntity = new HashMap<String, TableInfo.Column>(1);
        _columnsScoreCounterEntity.put("storePk", new TableInfo.Column("storePk", "TEXT", true, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysScoreCounterEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesScoreCounterEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoScoreCounterEntity = new TableInfo("ScoreCounterEntity", _columnsScoreCounterEntity, _foreignKeysScoreCounterEntity, _indicesScoreCounterEntity);
        final TableInfo _existingScoreCounterEntity = TableInfo.read(_db, "ScoreCounterEntity");
        if (! _infoScoreCounterEntity.equals(_existingScoreCounterEntity)) {
          throw new IllegalStateException("Migration didn't properly handle ScoreCounterEntity(com.alvovan.lib.player.ScoreCounterEntity).\n"
                  + " Expected:\n" + _infoScoreCounterEntity + "\n"
                  + " Found:\n" + _existingScoreCounterEntity);
        }
        final HashMap<String, TableInfo.Column> _columnsSlideScoreCounterEntity = new HashMap<String, TableInfo.Column>(6);
        _columnsSlideScoreCounterEntity.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        // Non-key columns are nullable with primary-key position 0, matching the CREATE statement
        // above.
        _columnsSlideScoreCounterEntity.put("storePk", new TableInfo.Column("storePk", "TEXT", false, 0));
        _columnsSlideScoreCounterEntity.put("questionsAnswers", new TableInfo.Column("questionsAnswers", "TEXT", false, 0));
        _columnsSlideScoreCounterEntity.put("heartsLostInQuestion", new TableInfo.Column("heartsLostInQuestion", "TEXT", false, 0));
        _columnsSlideScoreCounterEntity.put("secondsByQuestion", new TableInfo.Column("secondsByQuestion", "TEXT", false, 0));
        _columnsSlideScoreCounterEntity.put("correctAnswersCounter", new TableInfo.Column("correctAnswersCounter", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSlideScoreCounterEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSlideScoreCounterEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSlideScoreCounterEntity = new TableInfo("SlideScoreCounterEntity", _columnsSlideScoreCounterEntity, _foreignKeysSlideScoreCounterEntity, _indicesSlideScoreCounterEntity);
        final TableInfo _existingSlideScoreCounterEntity = TableInfo.read(_db, "SlideScoreCounterEntity");
        if (! _infoSlideScoreCounterEntity.equals(_existingSlideScoreCounterEntity)) {
          throw new IllegalStateException("Migration didn't properly handle SlideScoreCounterEntity(com.alvovan.lib.player.SlideScoreCounterEntity).\n"
                  + " Expected:\n" + _infoSlideScoreCounterEntity + "\n"
                  + " Found:\n" + _existingSlideScoreCounterEntity);
        }
      }
    }, "bffe7bec0fe06bb07015de5037fbf1b3", "286f1c945c9081b9d72fe10f620196d6");
    // Passing the RoomOpenHelper as the callback routes create and open events into the delegate
    // above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openHelper)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Only these two table names are tracked, so writes to any other table do not trigger
    // invalidation.
    return new InvalidationTracker(this, "ScoreCounterEntity","SlideScoreCounterEntity");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, because the deletes, the checkpoint and VACUUM block on
    // disk I/O.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `ScoreCounterEntity`");
      _db.execSQL("DELETE FROM `SlideScoreCounterEntity`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // The checkpoint and VACUUM run in finally after endTransaction, so they happen even if a
      // delete failed. VACUUM is skipped while an outer transaction is still open, because SQLite
      // refuses VACUUM inside a transaction.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ScoreCounterDao scoreDao() {
    if (_scoreCounterDao != null) {
      return _scoreCounterDao;
    } else {
      // The null test is repeated under the lock, so two threads that both pass the first check
      // still create only one DAO.
      synchronized(this) {
        if(_scoreCounterDao == null) {
          _scoreCounterDao = new ScoreCounterDao_Impl(this);
        }
        return _scoreCounterDao;
      }
    }
  }
}
