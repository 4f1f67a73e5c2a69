package com.alvovan.lib.enums;

/**
 * Three game modes. Declaration order fixes each constant's ordinal.
 */
public enum GamesState {

	/**
	 * System Enum for the game states
	 * 
	 */

	PLAY, SHARE, EDIT

}
