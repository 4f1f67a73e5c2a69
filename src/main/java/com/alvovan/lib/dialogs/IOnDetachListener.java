package com.alvovan.lib.dialogs;

/**
 * Told once when a dialog detaches from its activity.
 */
public interface IOnDetachListener {
    void onDetached();
}
