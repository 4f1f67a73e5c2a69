package com.alvovan.lib.dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

/**
 * Shows the dialog only after the webview has loaded the content.
 */
class ShowAfterLoadedWebViewDialog : WebViewDialog() {

    /**
     * Hide the dialog content until it's done loading.
     * @see super.onCreateView
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // mRootView is hidden below rather than the returned view.
        val rootView = super.onCreateView(inflater, container, savedInstanceState)
        // Stays hidden until onPageFinished. If the page never finishes loading, the content is
        // never shown.
        mRootView.visibility = View.GONE; // Hide content

        // Show content when done
        addClientListener(object : WebviewClientListener {
            // Nothing to do on start; the content is already hidden.
            override fun onPageStarted() {}

            override fun onPageFinished() {
                // Guarded because the callback can arrive when mRootView is unset.
                if (mRootView != null) mRootView.visibility = View.VISIBLE; // Show content
            }

        })

        return rootView
    }
}
