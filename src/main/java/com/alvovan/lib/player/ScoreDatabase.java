/*
 * Single Room database named "score-db" that holds the counter and slide tables, with Converter
 * handling the array columns. getInstance builds it once per process through double-checked
 * locking on the volatile field, using the application context.
 */
package com.alvovan.lib.player;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.TypeConverters;
import android.content.Context;

@Database(entities = {ScoreCounterEntity.class, SlideScoreCounterEntity.class}, version = 2)
@TypeConverters(Converter.class)
abstract public class ScoreDatabase extends RoomDatabase {
    abstract public ScoreCounterDao scoreDao();

    private static volatile ScoreDatabase sInstance = null;

    public static void destroyInstance() {
    }

    public static ScoreDatabase getInstance(Context applicationContext) {
        if (sInstance == null) {
            synchronized (ScoreDatabase.class) {
                if (sInstance == null) {
                    // With destructive fallback, a schema version that has no migration makes Room
                    // drop and recreate the tables, so stored scores are lost.
                    sInstance = Room.databaseBuilder(applicationContext.getApplicationContext(),
                                    ScoreDatabase.class, "score-db")
                            .fallbackToDestructiveMigration()
                            .build();
                }
            }
        }
        return sInstance;
    }
}
