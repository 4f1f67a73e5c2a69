/*
 * Supplies the Room machinery behind PropertiesDatabase. createOpenHelper builds the SQLite
 * helper, whose delegate creates, drops and checks the single Property table.
 * createInvalidationTracker watches that table, clearAllTables empties it, and propertiesDao hands
 * out one lazily built PropertiesDao_Impl. The identity hash written at creation equals the one
 * given to RoomOpenHelper, which Room checks on later opens.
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
 * Room database implementation of PropertiesDatabase, in the generated form of ScoreDatabase_Impl.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public class PropertiesDatabase_Impl extends PropertiesDatabase {
  // Volatile so that the double-checked creation in propertiesDao shows other threads a fully
  // built DAO.
  private volatile PropertiesDao _propertiesDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Version 1 matches the @Database version; a mismatch falls back to dropping and recreating
    // the table, as set on the builder.
    final RoomOpenHelper _openHelper = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // key is the only column and the primary key, so each property name is stored at most once
        // and no value is kept.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Property` (`key` TEXT NOT NULL, PRIMARY KEY(`key`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"720afda15599abab69fc90c97822dce3\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `Property`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Forwards creation to each callback registered on the builder, in order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Keeps the open handle and starts change tracking before any open callback runs.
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
        // Describes the one-column table Room expects and compares it with the table found in the
        // file; a mismatch throws and stops the open.
        final HashMap<String, TableInfo.Column> _columnsProperty = new HashMap<String, TableInfo.Column>(1);
        _columnsProperty.put("key", new TableInfo.Column("key", "TEXT", true, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysProperty = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesProperty = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoProperty = new TableInfo("Property", _columnsProperty, _foreignKeysProperty, _indicesProperty);
        final TableInfo _existingProperty = TableInfo.read(_db, "Property");
        if (! _infoProperty.equals(_existingProperty)) {
          throw new IllegalStateException("Migration didn't properly handle Property(com.alvovan.lib.managers.Property).\n"
                  + " Expected:\n" + _infoProperty + "\n"
                  + " Found:\n" + _existingProperty);
        }
      }
    }, "720afda15599abab69fc90c97822dce3", "5ad234cb2cde4266195252a23ca7d84e");
    // Names the file after the builder's name and routes the helper's lifecycle hooks to the
    // RoomOpenHelper.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openHelper)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "Property");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // The checkpoint then flushes the write-ahead log, and VACUUM shrinks the file only when no
      // outer transaction is open, since it cannot run inside one.
      _db.execSQL("DELETE FROM `Property`");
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
  public PropertiesDao propertiesDao() {
    // The lock is taken only until the DAO exists; later calls return the cached instance
    // directly.
    if (_propertiesDao != null) {
      return _propertiesDao;
    } else {
      synchronized(this) {
        if(_propertiesDao == null) {
          _propertiesDao = new PropertiesDao_Impl(this);
        }
        return _propertiesDao;
      }
    }
  }
}
