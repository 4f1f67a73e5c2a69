/*
 * Adapts TextWatcher to a one-method listener. Each change the platform reports through
 * onTextChanged is passed on as a String, together with the EditText given at construction, so one
 * listener can tell several fields apart. The before and after callbacks do nothing.
 */
package com.alvovan.lib.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * TextWatcher that reports only the new text of its EditText, as a String.
 */
public class TextWatcherAdapter implements TextWatcher {

    public interface TextWatcherListener {
        void onTextChanged(EditText view, String text);
    }

    private final EditText mView;
    private final TextWatcherListener mListener;

    public TextWatcherAdapter(EditText editText, TextWatcherListener listener) {
        mView = editText;
        mListener = listener;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        mListener.onTextChanged(mView, s.toString());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
