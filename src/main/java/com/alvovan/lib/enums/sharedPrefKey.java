/*
 * Holds the string keys under which app settings are stored in shared preferences; getValue
 * returns the key, so changing a value leaves data saved under the old key unreachable.
 */
package com.alvovan.lib.enums;

public enum sharedPrefKey {

	/**
	 * System Enum key of Shared Preferences in AlvoVan
	 */

	CLOSE_FACEBOOK_SESSION("closeFacebookSession"), DISCONNECT_FROM_GOOGLE_PLUS(
			"disconnectFromGooglePlus"), GCM_REGISTRATION_ID(
			"gcmRegistrationId"), APP_VERSION("appVersion"), IS_PRO("isPro"), FORCE_CLOSE_APP(
			"forceCloseApp"), PUBLISH_OPTIONS_RESPONSE("publishOptionsResponse"), RATED_THE_APP_ALREADY(
			"ratedTheApp"), CACHE_EXISTS("cacheExists"), SERVER_API_PROD(
			"serverApiProd"), PRELOADED_GAME("preLoadedGame");

	String mValue;

	private sharedPrefKey(String value) {
		mValue = value;
	}

	public String getValue() {
		return mValue;
	}

}
