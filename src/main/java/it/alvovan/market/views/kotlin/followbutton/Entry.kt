/*
 * Starting state: only an init action leaves it, adopting the state it carries.
 */
package it.alvovan.market.views.kotlin.followbutton

class Entry : FollowState {
    override fun consumeAction(action: Action): FollowState {
        return if (action is Action.init) action.followState else Entry()
    }
}
