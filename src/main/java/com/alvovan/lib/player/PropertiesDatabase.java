package com.alvovan.lib.player;

import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;

import com.alvovan.lib.application.AlvoVanApplication;
import com.alvovan.lib.managers.Property;

/**
 * The names of the analytics user properties that were set, so that logout can clear each of
 * them. Queries must run off the main thread.
 */
@Database(entities = {Property.class}, version = 1)
abstract public class PropertiesDatabase extends RoomDatabase {
    abstract public PropertiesDao propertiesDao();

    private static volatile PropertiesDatabase sInstance = null;

    public static PropertiesDatabase getInstance() {
        if (sInstance == null) {
            synchronized (PropertiesDatabase.class) {
                if (sInstance == null) {
                    sInstance = Room.databaseBuilder(AlvoVanApplication.getAppContext(),
                                    PropertiesDatabase.class, "properties-db")
                            .fallbackToDestructiveMigration()
                            .build();
                }
            }
        }
        return sInstance;
    }
}
