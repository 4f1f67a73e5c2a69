package com.alvovan.lib.listeners;

/**
 * Gets the item a wheel settled on after the user scrolled it.
 */
public interface WheelViewChangeListener<T> {
    void onChanged(T value);
}
