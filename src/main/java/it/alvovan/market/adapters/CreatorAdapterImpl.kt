/*
 * Provides the market app's creator adapter hooks as extension functions. Two of them show a
 * SaveGameDialog built from a MutableGame made from the given game. The other two launch
 * MarketGameCreatorActivity with a game path as the edit target.
 */
package it.alvovan.market.adapters

import android.content.Context
import android.content.Intent
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity

import com.alvovan.lib.activities.SimpleCallback
import com.alvovan.lib.activities.gamecreator.CreatorActivityPrototype
import com.alvovan.lib.adapters.CreatorAdapter
import com.alvovan.lib.dialogs.SaveGameDialog
import com.alvovan.lib.repository.model.Game
import com.alvovan.lib.repository.model.mutable.MutableGame

import it.alvovan.market.activities.MarketGameCreatorActivity

class CreatorAdapterImpl : CreatorAdapter() {

    override fun FragmentActivity?.openSaveGameDialog(game: Game) {
        val dialog = SaveGameDialog.newInstance(MutableGame.gameWithGame(game))
        // The safe calls skip the transaction without error when the activity is null.
        // commitAllowingStateLoss lets the dialog be added even after the activity has saved its
        // state, but then the dialog is not restored with that state.
        this?.supportFragmentManager?.beginTransaction()?.add(dialog, "SaveGameDialog")?.commitAllowingStateLoss()
    }

    override fun Fragment.startCreatorActivity(path: String) {
        val intent = Intent(activity, MarketGameCreatorActivity::class.java)
        intent.putExtra(MarketGameCreatorActivity.GAME_TO_EDIT, path)
        // The result returns to this fragment's onActivityResult under MarketGameCreatorActivity.CODE.
        startActivityForResult(intent, MarketGameCreatorActivity.CODE.toInt())
    }

    override fun FragmentActivity?.openSaveGameDialogAlt(game: Game) {
        val dialog = SaveGameDialog.newInstance(MutableGame.gameWithGame(game))

        // The dialog is created either way, but show() is only called when there is an activity to
        // attach it to.
        if (this != null)
            dialog.show(supportFragmentManager, "SaveGameDialog")
    }

    override fun Context.startGameCreatorActivity(game: Game, callback: SimpleCallback) {
        val intent = Intent(this, MarketGameCreatorActivity::class.java)
        intent.putExtra(CreatorActivityPrototype.GAME_TO_EDIT, game.path)
        intent.putExtra(CreatorActivityPrototype.GAME_TO_EDIT_STORE_PK, game.metaInfo.storePk)
        startActivity(intent)
        // The callback runs right after the launch is requested, not when the creator activity
        // finishes.
        callback.onFinish()
    }

}
