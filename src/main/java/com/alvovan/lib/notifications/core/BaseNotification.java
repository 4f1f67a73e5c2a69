package com.alvovan.lib.notifications.core;

public class BaseNotification {

    /**
     * Determine if the notification is to be dealt with synchronously
     * i.e - if the notification is broadcasted from the UI
     * thread, the observers are notified immediately,
     * otherwise, if not in the UI thread, the broadcasting of the notification
     * will block the invoking thread until the notification has broadcasted
     *
     * @return true for synchronous notifications
     */
    public boolean isSynchronous() {
        // The default is asynchronous: broadcast posts delivery to the main thread and returns at
        // once.
        return false;
    }
}
