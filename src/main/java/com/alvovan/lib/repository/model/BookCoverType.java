/*
 * Maps stored integer cover codes to cover types, and maps those types to a color, a background
 * drawable and a cover image.
 */
package com.alvovan.lib.repository.model;

import android.graphics.Color;
import android.view.View;

import com.alvovan.lib.R;

public class BookCoverType {
	public enum Type {
		GREEN,
		PURPLE,
		PINK,
		RED,
		YELLOW,
		BLUE,
		RED_PATTERN,
		GREEN_PATTERN,
		PURPLE_PATTERN,
		PINK_PATTERN,
		TRANSPARENT,
		COUNT,
	}
	
	public static final int COUNT = 10;

	/**
	 * Codes follow the enum order, from 0 for GREEN through 11 for COUNT. Any other value,
	 * including a negative one, falls back to GREEN.
	 */
	public static Type typeWithInt(int value) {
		Type type;
		switch (value) {
			case 0:
				type = Type.GREEN;
				break;
			case 1:
				type = Type.PURPLE;
				break;
			case 2:
				type = Type.PINK;
				break;
			case 3:
				type = Type.RED;
				break;
			case 4:
				type = Type.YELLOW;
				break;
			case 5:
				type = Type.BLUE;
				break;
			case 6:
				type = Type.RED_PATTERN;
				break;
			case 7:
				type = Type.GREEN_PATTERN;
				break;
			case 8:
				type = Type.PURPLE_PATTERN;
				break;
			case 9:
				type = Type.PINK_PATTERN;
				break;
			case 10:
				type = Type.TRANSPARENT;
				break;
			case 11:
				type = Type.COUNT;
				break;

			default:
				type = Type.GREEN;
				break;
		}
		return type;
	}

	/**
	 * Each pattern variant uses the color of its plain type. TRANSPARENT and COUNT return 0, an
	 * ARGB value with zero alpha.
	 */
	public static int colorForType(Type type) {
		switch (type) {
			case GREEN:
			case GREEN_PATTERN:
				return Color.rgb(121, 200, 67);
			case PURPLE:
			case PURPLE_PATTERN:
				return Color.rgb(113, 102, 167);
			case PINK:
			case PINK_PATTERN:
				return Color.rgb(195, 114, 214);
			case RED:
			case RED_PATTERN:
				return Color.rgb(215, 65, 67);
			case YELLOW:
				return Color.rgb(255, 183, 0);
			case BLUE:
				return Color.rgb(15, 166, 219);
			case TRANSPARENT:
			case COUNT:
			default:
				return 0;
		}
	}

	/**
	 * Only the four pattern types get the rect_pattern drawable. Every other type passes 0, which
	 * removes the view's background.
	 */
	public static void setBackgroundResource(View view, Type type) {
		switch (type) {
			case GREEN_PATTERN:
			case PURPLE_PATTERN:
			case PINK_PATTERN:
			case RED_PATTERN:
				view.setBackgroundResource(R.drawable.rect_pattern);
				break;

			case YELLOW:
			case COUNT:
			case TRANSPARENT:
			case GREEN:
			case PURPLE:
			case PINK:
			case RED:
			case BLUE:
			default:
				view.setBackgroundResource(0);
				break;
		}
	}

	/**
	 * Each branch, including the fallback for unknown codes, returns book_blue.
	 */
	public static int coverResourceFromInt(int value) {
		Type type = typeWithInt(value);
		switch (type) {
			case GREEN:
				return R.drawable.book_blue;
			case GREEN_PATTERN:
				return R.drawable.book_blue;
			case PURPLE:
				return R.drawable.book_blue;
			case PURPLE_PATTERN:
				return R.drawable.book_blue;

			case PINK:
				return R.drawable.book_blue;

			case PINK_PATTERN:
				return R.drawable.book_blue;

			case RED:
				return R.drawable.book_blue;

			case RED_PATTERN:
				return R.drawable.book_blue;

			case YELLOW:
				return R.drawable.book_blue;

			case BLUE:
				return R.drawable.book_blue;

			case TRANSPARENT:
				return R.drawable.book_blue;

			case COUNT:
			default:
				return R.drawable.book_blue;
		}
	}

	/**
	 * Steps to the next code and wraps to 0 once past 9. For example, 3 gives 4, while 9 and any
	 * larger value give 0; a negative value such as -5 gives -4.
	 */
	public static int nextCoverTypeForInt(int value) {
		final int max = 9;
		int result = value;
		if (value + 1 > max) {
			result = 0;
		} else {
			result++;
		}
		return result;
	}
}
