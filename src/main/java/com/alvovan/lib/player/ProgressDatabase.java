package com.alvovan.lib.player;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.TypeConverters;

import com.alvovan.lib.application.AlvoVanApplication;

/**
 * Per-page progress of the games played. Like ScoreDatabase, queries must run off the main thread.
 */
@Database(entities = {ProgressEntity.class}, version = 1)
@TypeConverters(Converter.class)
abstract public class ProgressDatabase extends RoomDatabase {
    abstract public ProgressDao progressDao();

    private static ProgressDatabase sInstance = null;

    public static void destroyInstance() {
    }

    // One shared instance, built lazily under a class lock with the application context. A schema
    // version change drops and recreates the table instead of migrating.
    public static ProgressDatabase getInstance() {
        if (sInstance == null) {
            synchronized (ProgressDatabase.class) {
                if (sInstance == null) {
                    sInstance = Room.databaseBuilder(AlvoVanApplication.getAppContext(),
                                    ProgressDatabase.class, "progress-db")
                            .fallbackToDestructiveMigration()
                            .build();
                }
            }
        }
        return sInstance;
    }
}
