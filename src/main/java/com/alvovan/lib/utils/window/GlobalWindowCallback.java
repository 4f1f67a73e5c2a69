/*
 * Wraps the Window.Callback a window already has. On a touch, the listener is told first; then the
 * call is forwarded to the wrapped callback with the same arguments, and its result is returned.
 * The shown key, menu, panel, lifecycle, action mode and search methods are forwarded the same
 * way, so the window behaves as before. The listener cannot consume or change a touch. With a null
 * listener the wrapper only passes calls through. To install it, set it as the window's callback
 * and pass the previous callback as the original.
 */
package com.alvovan.lib.utils.window;

import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import java.util.List;

/**
 * Window callback that reports every touch to a listener and then hands all calls to the callback
 * it replaces.
 */
public class GlobalWindowCallback implements Window.Callback {

    /**
     * Every forwarded call goes to this callback, so it must not be null.
     */
    private final Window.Callback mOriginal;
    /**
     * May be null. Only touch dispatch uses it.
     */
    private final WindowEventListener mListener;

    public GlobalWindowCallback(Window.Callback original, WindowEventListener listener) {
        mOriginal = original;
        mListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The listener runs before the original dispatch, so it sees the event even when a view
        // later consumes it.
        if (mListener != null) {
            mListener.onGlobalTouchEvent(event);
        }
        // The wrapper returns the original's result, so whether a touch counts as handled does not
        // change.
        return mOriginal.dispatchTouchEvent(event);
    }

    /**
     * Key, shortcut, trackball and generic motion events go straight through and never reach the
     * listener.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return mOriginal.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return mOriginal.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return mOriginal.dispatchTrackballEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return mOriginal.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return mOriginal.dispatchPopulateAccessibilityEvent(event);
    }

    /**
     * The results of the panel and menu calls decide what the window shows. They are returned
     * unchanged so that the wrapped callback keeps that control.
     */
    @Override
    public View onCreatePanelView(int featureId) {
        return mOriginal.onCreatePanelView(featureId);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return mOriginal.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return mOriginal.onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return mOriginal.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return mOriginal.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attrs) {
        mOriginal.onWindowAttributesChanged(attrs);
    }

    @Override
    public void onContentChanged() {
        mOriginal.onContentChanged();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        mOriginal.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onAttachedToWindow() {
        mOriginal.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        mOriginal.onDetachedFromWindow();
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        mOriginal.onPanelClosed(featureId, menu);
    }

    @Override
    public boolean onSearchRequested() {
        return mOriginal.onSearchRequested();
    }

    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        return mOriginal.onSearchRequested(searchEvent);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return mOriginal.onWindowStartingActionMode(callback);
    }

    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return mOriginal.onWindowStartingActionMode(callback, type);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        mOriginal.onActionModeStarted(mode);
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        mOriginal.onActionModeFinished(mode);
    }

    @Override
    public void onProvideKeyboardShortcuts(List<KeyboardShortcutGroup> data, Menu menu, int deviceId) {
        mOriginal.onProvideKeyboardShortcuts(data, menu, deviceId);
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        mOriginal.onPointerCaptureChanged(hasCapture);
    }
}
