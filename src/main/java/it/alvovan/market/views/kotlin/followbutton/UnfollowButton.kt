/*
 * State showing following: a click moves to FollowButton, and any other action yields a new
 * UnfollowButton.
 */
package it.alvovan.market.views.kotlin.followbutton

class UnfollowButton : FollowState {
    override fun consumeAction(action: Action): FollowState {
        return if (action is Action.buttonClicked) FollowButton() else UnfollowButton();
    }
}
