package com.alvovan.lib.listeners;

/**
 * Implemented by a host that shows a busy spinner while its fragments load.
 */
public interface SpinnerListener {

    void showSpinner();

    void hideSpinner();
}
