/*
 * Exposes a View's alpha for tweening and writes every alpha it sets to the debug log.
 */
package com.alvovan.lib.newdrawing.tween;

import android.util.Log;
import android.view.View;

public class ViewContainer 
{
	private View view;
	
	public ViewContainer(View view)
	{
		this.view = view;
	}

	public float getAlpha() {
		return view.getAlpha();
	}

	public void setAlpha(float aAlpha) 
	{
		Log.d("ViewContainer", "alpha " + aAlpha);
		view.setAlpha(aAlpha);
	}
	
}
