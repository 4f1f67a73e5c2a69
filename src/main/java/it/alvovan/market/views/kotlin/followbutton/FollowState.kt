/*
 * Transition contract: each state returns the next state for an action instead of changing itself.
 */
package it.alvovan.market.views.kotlin.followbutton

interface FollowState {
    abstract fun consumeAction(action: Action) : FollowState
}
