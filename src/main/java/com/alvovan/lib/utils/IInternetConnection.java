/*
 * Single-method callback that gives implementers the current connected state as a boolean.
 */
package com.alvovan.lib.utils;

public interface IInternetConnection {

    public void onConnectionChange(boolean isConnected);
}
