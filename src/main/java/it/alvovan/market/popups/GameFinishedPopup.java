/*
 * Adapts the library's game-finished popup for this app, building it from a context and layout
 * attributes through the parent constructor.
 */
package it.alvovan.market.popups;

import android.content.Context;
import android.util.AttributeSet;

import com.alvovan.lib.views.popups.BaseGameFinishedPopup;

public class GameFinishedPopup extends BaseGameFinishedPopup {

	public GameFinishedPopup(Context context, AttributeSet attrs, boolean isPageLast) {
		super(context, attrs);
	}

}
