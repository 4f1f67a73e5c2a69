/*
 * Drives one follow TextView from a small state machine. start seeds the state from the known
 * follow status. Each click sends the matching server request, then advances the state. Every
 * assignment to currentState re-renders the view through the observable delegate.
 */
package it.alvovan.market.views.kotlin.followbutton

import android.widget.TextView
import kotlin.properties.Delegates

class PreviewFollowPresenter(view : TextView) {
    private val model: PreviewFollowModel
    private val previewFollowView: PreviewFollowView
    /**
     * The initial Entry is not rendered, because observable fires only on assignment, so the view
     * stays untouched until start.
     */
    private var currentState : FollowState by Delegates.observable(Entry(), { prop, old, new ->
        renderViewState(new)
    })

    init {
        previewFollowView = PreviewFollowView(view)
        model = PreviewFollowModel();
    }

    fun start(initFollow : Boolean) {
        // This only takes effect from Entry. A later call keeps the current state type and just
        // re-renders it.
        currentState = currentState.consumeAction(Action.init(if(initFollow) FollowButton() else UnfollowButton()))
    }

    private fun renderViewState(newState: FollowState) {
        when(newState) {
            is FollowButton -> previewFollowView.showFollow()
            is UnfollowButton -> previewFollowView.showUnfollow()
            else -> previewFollowView.hide()
        }
    }

    fun clickButton(userPk: String) {
        // The request follows the state before the click. For example, FollowButton sends
        // followUser and then shows following. In Entry nothing is sent and the view is hidden.
        when(currentState) {
            is FollowButton -> {
                model.followUser(userPk)
            }
            is UnfollowButton -> {
                model.unfollowUser(userPk)
            }
        }
        currentState = currentState.consumeAction(Action.buttonClicked())
    }
}
