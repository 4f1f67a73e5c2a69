/*
 * Supplies overridable creator hooks as member extensions. Each default body ignores its arguments
 * and only shows a long toast with the feature_only_on_tablet string. Because they are members,
 * they can be called only where an adapter instance is in scope as receiver.
 */
package com.alvovan.lib.adapters

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.widget.Toast

import com.alvovan.lib.R
import com.alvovan.lib.activities.SimpleCallback
import com.alvovan.lib.application.AlvoVanApplication
import com.alvovan.lib.repository.model.Game

/**
 * A No-op class for implementing creator adapter
 * Holdout object and extension method for creator
 */
open class CreatorAdapter {

    open fun FragmentActivity?.openSaveGameDialog(game: Game) {
        noOp()
    }

    open fun FragmentActivity?.openSaveGameDialogAlt(game: Game) {
        noOp()
    }

    open fun Fragment.startCreatorActivity(path: String) {
        noOp()
    }

    open fun Context.startGameCreatorActivity(game: Game, callback: SimpleCallback) {
        noOp()
    }

    /**
     * Uses the application context, so it works even when the receiver is null.
     */
    private fun noOp() {
        AlvoVanApplication.useAppContext {
            Toast.makeText(it, it.getString(R.string.feature_only_on_tablet), Toast.LENGTH_LONG).show()
        }
    }

}
