/*
 * Callback interface through which a text-input shape gets its TweenManager and reports correct
 * input, errors, focus and rect changes, completion, entered text and sound cancellation.
 */
package com.alvovan.lib.newdrawing.shapes.listeners;

import android.graphics.Rect;
import android.util.Pair;

import aurelienribon.tweenengine.TweenManager;

import com.alvovan.lib.repository.model.ShapeState;

public interface TextInputListener
{
    TweenManager getTweenManager();
    void onCorrectInput(Pair<Integer, Integer> p);
    void onErrorOccured();
    void onFocuseChanged(boolean isVisible, Rect rect);
    void onCompleted();
    void onTextEntered(boolean isMoveNextItem, ShapeState state);
    void cancelTextInputItemSoundPlaying();
}
