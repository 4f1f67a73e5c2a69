/*
 * Stores and reads Property rows through the RoomDatabase passed in. insert binds the property key
 * into an INSERT OR REPLACE inside a transaction. get reads every row into a list, building each
 * Property from its key alone.
 */
package com.alvovan.lib.player;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import com.alvovan.lib.managers.Property;

import java.util.ArrayList;
import java.util.List;

/**
 * Room implementation of PropertiesDao, in the generated form of ScoreCounterDao_Impl.
 */
public class PropertiesDao_Impl implements PropertiesDao {
  private final RoomDatabase __db;

  /**
   * Because the statement uses INSERT OR REPLACE, storing a name that is already there keeps a
   * single row, so setting a property again adds no duplicate.
   */
  private final EntityInsertionAdapter __insertionAdapterOfProperty;

  public PropertiesDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfProperty = new EntityInsertionAdapter<Property>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Property`(`key`) VALUES (?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Property value) {
        // A null key is bound as SQL NULL, which the NOT NULL key column rejects.
        if (value.getKey() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getKey());
        }
      }
    };
  }

  @Override
  public void insert(Property property) {
    // The row is committed only once setTransactionSuccessful is reached; a throw rolls it back in
    // finally.
    __db.beginTransaction();
    try {
      __insertionAdapterOfProperty.insert(property);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<Property> get() {
    final String _sql = "SELECT * FROM Property";
    // The query takes no arguments, so zero bind slots are acquired.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfKey = _cursor.getColumnIndexOrThrow("key");
      // Sized to the row count; an empty table yields an empty list, never null.
      final List<Property> _result = new ArrayList<Property>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Property _item;
        final String _tmpKey;
        _tmpKey = _cursor.getString(_cursorIndexOfKey);
        _item = new Property(_tmpKey);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the statement released even when reading a row throws.
      _cursor.close();
      _statement.release();
    }
  }
}
