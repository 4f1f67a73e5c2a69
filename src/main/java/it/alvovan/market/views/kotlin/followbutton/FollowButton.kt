/*
 * State showing Follow: a click moves to UnfollowButton, and any other action yields a new
 * FollowButton.
 */
package it.alvovan.market.views.kotlin.followbutton

class FollowButton : FollowState {
    override fun consumeAction(action: Action): FollowState {
        return if (action is Action.buttonClicked) UnfollowButton() else FollowButton();
    }
}
