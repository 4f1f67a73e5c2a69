/*
 * Maps numeric cover-type codes 0 to 10 to named cover colours and patterns, with COUNT holding
 * the number of real cover types; fromString turns a decimal string back into its constant.
 */
package com.alvovan.lib.enums;

public enum CoverTypeEnum {
	/**
	 * System Enum for cover types
	 * 
	 */

	GREEN(0), PURPLE(1), PINK(2), RED(3), YELLOW(4), BLUE(5), RED_PATTERN(6), GREEN_PATTERN(
			7), PURPLE_PATTERN(8), PINK_PATTERN(9), TRANSPARENT(10), COUNT(11);

	private final int mCoverType;

	private CoverTypeEnum(int coverType) {
		mCoverType = coverType;
	}

	public int getValue() {
		return mCoverType;
	}

	/**
	 * Parses the string again in each branch and compares it with each code in turn, so a
	 * non-numeric string throws NumberFormatException from Integer.parseInt; for example "6"
	 * returns RED_PATTERN.
	 */
	public static CoverTypeEnum fromString(String coverTypeStr) {

		if (Integer.parseInt(coverTypeStr) == GREEN.getValue()) {
			return GREEN;
		} else if (Integer.parseInt(coverTypeStr) == PURPLE.getValue()) {
			return PURPLE;
		} else if (Integer.parseInt(coverTypeStr) == PINK.getValue()) {
			return PINK;
		} else if (Integer.parseInt(coverTypeStr) == RED.getValue()) {
			return RED;
		} else if (Integer.parseInt(coverTypeStr) == YELLOW.getValue()) {
			return YELLOW;
		} else if (Integer.parseInt(coverTypeStr) == BLUE.getValue()) {
			return BLUE;
		} else if (Integer.parseInt(coverTypeStr) == RED_PATTERN.getValue()) {
			return RED_PATTERN;
		} else if (Integer.parseInt(coverTypeStr) == GREEN_PATTERN.getValue()) {
			return GREEN_PATTERN;
		} else if (Integer.parseInt(coverTypeStr) == PURPLE_PATTERN.getValue()) {
			return PURPLE_PATTERN;
		} else if (Integer.parseInt(coverTypeStr) == PINK_PATTERN.getValue()) {
			return PINK_PATTERN;
		} else if (Integer.parseInt(coverTypeStr) == TRANSPARENT.getValue()) {
			return TRANSPARENT;
		}

		// Codes with no branch, including COUNT's 11 and any negative number, fall back to GREEN
		// instead of failing.
		return GREEN;
	}

}
