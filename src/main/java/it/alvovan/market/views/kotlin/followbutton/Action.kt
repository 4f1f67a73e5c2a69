/*
 * Events that drive follow-state transitions: a button click, or initialization carrying a
 * starting state.
 */
package it.alvovan.market.views.kotlin.followbutton

sealed class Action  {
    class buttonClicked : Action()
    class init(var followState: FollowState) : Action()

}
