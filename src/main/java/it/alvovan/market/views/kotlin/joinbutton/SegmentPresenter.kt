/*
 * Declares an empty class with no members or behavior.
 */
package it.alvovan.market.views.kotlin.joinbutton

class SegmentPresenter {
}
