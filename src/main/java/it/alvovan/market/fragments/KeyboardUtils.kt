/*
 * Extension helpers that hide the soft keyboard for a view's window, or force it open after giving
 * a view focus.
 */
package it.alvovan.market.fragments

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

/**
 * Helper to hide keyboard
 */
fun View.hideKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(windowToken, 0)
}

/**
 * Helper to show keyboard
 */
fun Activity?.showKeyboard(view: View) {
    // Focus moves first so the forced keyboard targets this view. With a null activity the focus
    // still moves, but no keyboard is shown.
    view.requestFocus()
    (this?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0)
}
