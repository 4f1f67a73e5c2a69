/*
 * Maps an age value to one of ten bot drawables, cycling through them every ten values.
 */
package it.alvovan.market.views.onboarding;

import android.support.annotation.DrawableRes;

import it.alvovan.market.R;

public class OnBoardBot {

	/**
	 * Ten drawables, addressed by index 0 to 9.
	 */
	@DrawableRes
	protected static int[] ids = new int[] { R.drawable.bots_animals, R.drawable.bots_counting, R.drawable.bots_earth_space, R.drawable.bots_environmentology, R.drawable.bots_geometry,
		R.drawable.bots_listening_for_details, R.drawable.bots_plants, R.drawable.bots_science, R.drawable.bots_story_time, R.drawable.bots_technology, };

	@DrawableRes
	public static int getDrawable(int age) {
		// Repeated subtraction keeps the last digit of a non-negative age, so 23 becomes 3 and
		// picks the fourth drawable.
		while (age >= 10) {
			age -= 10;
		}
		return ids[age];
	}
}
