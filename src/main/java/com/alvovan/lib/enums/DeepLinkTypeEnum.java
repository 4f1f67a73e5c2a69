/*
 * Names each deep-link action path and pairs it with the fully qualified name of the activity
 * meant to handle it. fromString turns a path string into its constant by exact, case-sensitive
 * comparison, and getDestinationClass gives the activity paired with that constant. Paths with no
 * exact match map to NON_DEEPLINK.
 */
package com.alvovan.lib.enums;

public enum DeepLinkTypeEnum {

	/**
	 * System Enum for the actions path for the deep link implementation
	 */

	NON_DEEPLINK("", ""), PROFILE("profile", "it.alvovan.market.activities.MarketMainActivity"), CREATION_PACK(
			"creation_pack", "it.alvovan.market.activities.MarketArtistActivity"), LOGIN(
			"login", "it.alvovan.market.activities.MarketMainActivity"), LOGOUT(
			"logout", "it.alvovan.market.activities.MarketMainActivity"), PLAY(
			"play", "it.alvovan.market.activities.MarketMainActivity"), NEWS(
			"news", "it.alvovan.market.activities.MarketMainActivity"), APPSTORE_POPUP(
			"appstore_popup", "it.alvovan.market.activities.MarketMainActivity"), ALBUM(
			"album", "it.alvovan.market.activities.MarketMainActivity"), INVITE(
			"invite", "it.alvovan.market.activities.MarketMainActivity"), ALBUMSTORE(
			"albumstore", "it.alvovan.market.activities.MarketMainActivity"), COURSE(
			"course", "it.alvovan.market.activities.MarketMainActivity"), COURSE_PLAY(
			"courseplay", "it.alvovan.market.activities.MarketMainActivity"), GAME_CONTENT(
			"albumStore", "it.alvovan.market.activities.MarketMainActivity"), MARKET_SEARCH(
			"market_search", "it.alvovan.market.activities.MarketArtistActivity"), IN_APP_PURCHASE(
			"buy_product", "it.alvovan.market.activities.MarketArtistActivity"), WEB_SEARCH(
			"web_search", "it.alvovan.market.activities.MarketArtistActivity"), OFFER(
			"offer", "it.alvovan.market.activities.MarketMainActivity"), SHARE_COURSE(
					"share_url", "it.alvovan.market.activities.MarketMainActivity"), SAVE_OFFLINE(
							"save_offline", "it.alvovan.market.activities.MarketMainActivity"),

					PRELOAD_COURSE(
					"preloadCourse", "it.alvovan.market.activities.MarketMainActivity"),
					CURRICULUM_PLAY(
					"curriculumplay", "it.alvovan.market.activities.MarketMainActivity"),
					CURRICULUM_SELECTOR(
					"curriculumSelector", "it.alvovan.market.activities.MarketMainActivity"),
			TRACK_EVENT(
					"track_event", "it.alvovan.market.activities.MarketMainActivity"),
	/**
	 * The parent constants use dotted paths such as "pd.assign.start", which are compared as whole
	 * literal strings and are not split on the dots.
	 */
	PARENT_START("pd.assign.start", "it.alvovan.market.activities.MarketMainActivity"), PARENT_SUCCESS("pd.assign.success", "it.alvovan.market.activities.MarketMainActivity"), PARENT_STORE("store",	"it.alvovan.market.activities.MarketMainActivity");

	private final String mDeepLinkType;
	/**
	 * Kept as plain text, so a renamed or moved activity class is not caught at compile time and
	 * must be updated here by hand.
	 */
	private final String mDestinationClass;

	private DeepLinkTypeEnum(final String deepLinkType, String destinationClass) {
		mDeepLinkType = deepLinkType;
		mDestinationClass = destinationClass;
	}

	public String getValue() {
		return mDeepLinkType;
	}

	/**
	 * Returns the activity name as text; for example the constant for "creation_pack" points to
	 * the artist activity, while the one for "profile" points to the main activity.
	 */
	public String getDestinationClass() {
		return mDestinationClass;
	}

	/**
	 * Tests each known path with String.equals, so a null argument throws NullPointerException and
	 * case matters: "albumStore" yields GAME_CONTENT while "albumstore" yields ALBUMSTORE.
	 */
	public static DeepLinkTypeEnum fromString(String deepLinkTypeStr) {

		// A new constant can only be returned here once a branch is added for it; without one, its
		// path falls through to NON_DEEPLINK.
		if (deepLinkTypeStr.equals(PROFILE.getValue())) {
			return PROFILE;
		} else if (deepLinkTypeStr.equals(ALBUMSTORE.getValue())) {
			return ALBUMSTORE;
		} else if (deepLinkTypeStr.equals(INVITE.getValue())) {
			return INVITE;
		} else if (deepLinkTypeStr.equals(CREATION_PACK.getValue())) {
			return CREATION_PACK;
		} else if (deepLinkTypeStr.equals(NEWS.getValue())) {
			return NEWS;
		} else if (deepLinkTypeStr.equals(MARKET_SEARCH.getValue())) {
			return MARKET_SEARCH;
		} else if (deepLinkTypeStr.equals(WEB_SEARCH.getValue())) {
			return WEB_SEARCH;
		} else if (deepLinkTypeStr.equals(APPSTORE_POPUP.getValue())) {
			return APPSTORE_POPUP;
		} else if (deepLinkTypeStr.equals(LOGIN.getValue())) {
			return LOGIN;
		} else if (deepLinkTypeStr.equals(INVITE.getValue())) {
			return INVITE;
		} else if (deepLinkTypeStr.equals(LOGOUT.getValue())) {
			return LOGOUT;
		} else if (deepLinkTypeStr.equals(ALBUM.getValue())) {
			return ALBUM;
		} else if (deepLinkTypeStr.equals(PLAY.getValue())) {
			return PLAY;
		} else if (deepLinkTypeStr.equals(IN_APP_PURCHASE.getValue())) {
			return IN_APP_PURCHASE;
		} else if (deepLinkTypeStr.equals(OFFER.getValue())) {
			return OFFER;
		} else if (deepLinkTypeStr.equals(COURSE.getValue())) {
			return COURSE;
		} else if (deepLinkTypeStr.equals(COURSE_PLAY.getValue())) {
			return COURSE_PLAY;
		} 
                          else if (deepLinkTypeStr.equals(SHARE_COURSE.getValue())) {
			return SHARE_COURSE;
		} 
                           else if (deepLinkTypeStr.equals(SAVE_OFFLINE.getValue())) {
			return SAVE_OFFLINE;
		} else if (deepLinkTypeStr.equals(PRELOAD_COURSE.getValue())) {
			return PRELOAD_COURSE;
		} else if (deepLinkTypeStr.equals(CURRICULUM_PLAY.getValue())) {
			return CURRICULUM_PLAY;
		} else if (deepLinkTypeStr.equals(CURRICULUM_SELECTOR.getValue())) {
			return CURRICULUM_SELECTOR;
		}else if (deepLinkTypeStr.equals(GAME_CONTENT.getValue())) {
			return GAME_CONTENT;
		}else if (deepLinkTypeStr.equals(TRACK_EVENT.getValue())) {
			return TRACK_EVENT;
		} else if (deepLinkTypeStr.equals(PARENT_START.getValue())) {
			return PARENT_START;
		} else if (deepLinkTypeStr.equals(PARENT_SUCCESS.getValue())) {
			return PARENT_SUCCESS;
		}else if (deepLinkTypeStr.equals(PARENT_STORE.getValue())) {
			return PARENT_STORE;
		}

		// Reached for any path with no exact match, such as "Profile" or " play" with a leading
		// space, so the caller gets a constant and never null.
		return NON_DEEPLINK;
	}

}
