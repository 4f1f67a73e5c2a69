package com.alvovan.lib.player;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

@Dao
public interface ProgressDao {

    /**
     * Returns null when nothing is stored for the game.
     */
    @Query("SELECT * FROM ProgressEntity WHERE storePk = :storePk")
    ProgressEntity get(String storePk);

    /**
     * Replaces whatever was stored for the same store pk.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(ProgressEntity progress);
}
