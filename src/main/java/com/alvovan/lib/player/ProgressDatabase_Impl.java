/*
 * Supplies the Room machinery behind ProgressDatabase. createOpenHelper builds the SQLite helper,
 * whose delegate creates, drops and checks the ProgressEntity table when Room opens the file.
 * createInvalidationTracker watches that table, clearAllTables empties it, and progressDao hands
 * out one lazily built ProgressDao_Impl. The identity hash written into room_master_table is the
 * same string passed to RoomOpenHelper, and Room compares the two on later opens to accept the
 * stored schema.
 */
package com.alvovan.lib.player;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Room database implementation of ProgressDatabase, in the generated form of ScoreDatabase_Impl.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public class ProgressDatabase_Impl extends ProgressDatabase {
  // Volatile so that the lazy creation in progressDao publishes a fully built DAO to other
  // threads.
  private volatile ProgressDao _progressDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 1 matches the @Database version; on a version change, ProgressDatabase's
    // destructive fallback drops the table and recreates it through dropAllTables and
    // createAllTables.
    final RoomOpenHelper _openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // storePk is the non-null primary key, as on ProgressEntity; progress holds the converted
        // array as nullable text.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `ProgressEntity` (`storePk` TEXT NOT NULL, `progress` TEXT, PRIMARY KEY(`storePk`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"63e3126016d8059c9a358094826bc50c\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `ProgressEntity`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Runs the callbacks added on the builder, in the order they were registered.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The handle and the invalidation tracker are set up before the open callbacks run, so the
        // callbacks find a working database.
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
        // Builds the expected shape: two columns, with storePk as the first and only key column
        // and no foreign keys or indices. It compares this with the table read from the file, and
        // any difference throws, which stops the open.
        final HashMap<String, TableInfo.Column> _columnsProgressEntity = new HashMap<String, TableInfo.Column>(2);
        _columnsProgressEntity.put("storePk", new TableInfo.Column("storePk", "TEXT", true, 1));
        _columnsProgressEntity.put("progress", new TableInfo.Column("progress", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysProgressEntity = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesProgressEntity = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoProgressEntity = new TableInfo("ProgressEntity", _columnsProgressEntity, _foreignKeysProgressEntity, _indicesProgressEntity);
        final TableInfo _existingProgressEntity = TableInfo.read(_db, "ProgressEntity");
        if (! _infoProgressEntity.equals(_existingProgressEntity)) {
          throw new IllegalStateException("Migration didn't properly handle ProgressEntity(com.alvovan.lib.player.ProgressEntity).\n"
                  + " Expected:\n" + _infoProgressEntity + "\n"
                  + " Found:\n" + _existingProgressEntity);
        }
      }
    }, "63e3126016d8059c9a358094826bc50c", "9da0a465ab20c73cd7fcd5ffeed5422c");
    // Gives the helper the file name from the builder and the RoomOpenHelper as its callback, so
    // the create, open and upgrade hooks above run.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openHelper)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "ProgressEntity");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // After the delete commits, the WAL checkpoint flushes the log into the file. VACUUM then
      // shrinks it, but only when no outer transaction is still open, since VACUUM cannot run
      // inside one.
      _db.execSQL("DELETE FROM `ProgressEntity`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public ProgressDao progressDao() {
    // Once the DAO exists it is returned without taking the lock; the lock is needed only for the
    // first build.
    if (_progressDao != null) {
      return _progressDao;
    } else {
      synchronized(this) {
        if(_progressDao == null) {
          _progressDao = new ProgressDao_Impl(this);
        }
        return _progressDao;
      }
    }
  }
}
