package com.alvovan.lib.player;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import com.alvovan.lib.managers.Property;

import java.util.List;

@Dao
public interface PropertiesDao {

    /**
     * Every user property name set so far (the values are not stored).
     */
    @Query("SELECT * FROM Property")
    List<Property> get();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Property property);
}
