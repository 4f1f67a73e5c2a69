package com.alvovan.lib.managers;

import com.alvovan.lib.player.PropertiesDatabase;

/**
 * Stores the name of a user property that was set, so that logout can clear it. Runs on the
 * calling thread, which must not be the main thread.
 */
public class AddPropertyNameTask {

    public AddPropertyNameTask(Property property) {
        PropertiesDatabase.getInstance().propertiesDao().insert(property);
    }
}
