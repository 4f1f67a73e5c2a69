/*
 * Sorts a deep-link sub-action string by its prefix into subscription, purchase or
 * already-completed-purchase actions, and keeps the raw string on the constant it returns.
 */
package com.alvovan.lib.enums;

public enum DeepLinkSubActionType {

	/**
	 * System Enum for the sub actions path for the deep link implementation
	 */

	IN_APP_EMPTY_ACTION(""),IN_APP_PURCHASE_ALREADY_COMPLETED("verify_permission"),IN_APP_SUBSCRIPTION("it.alvovan.subscription."), IN_APP_PURCHASE(
			"it.alvovan.");

	private final String mDeepLinkSubActionValue;
	private String mDeepLinkSubActionValueOriginal = null;

	private DeepLinkSubActionType(final String deepLinkSubActionValue) {
		mDeepLinkSubActionValue = deepLinkSubActionValue;
	}

	public String getDeepLinkValue() {
		return mDeepLinkSubActionValue;
	}

	public static DeepLinkSubActionType fromString (String keyString)
	{
		DeepLinkSubActionType toReturn = IN_APP_EMPTY_ACTION;
		// Subscription must be tested before purchase because its prefix itself starts with
		// "it.alvovan."; for example "it.alvovan.subscription.month" gives IN_APP_SUBSCRIPTION and
		// "it.alvovan.pack" gives IN_APP_PURCHASE.
		if(keyString.trim().startsWith(IN_APP_SUBSCRIPTION.getDeepLinkValue()))
		{
			toReturn = IN_APP_SUBSCRIPTION;
		}
		else if(keyString.trim().startsWith(IN_APP_PURCHASE.getDeepLinkValue()))
		{
			toReturn = IN_APP_PURCHASE;
		}
		else if(keyString.trim().startsWith(IN_APP_PURCHASE_ALREADY_COMPLETED.getDeepLinkValue()))
		{
			toReturn = IN_APP_PURCHASE_ALREADY_COMPLETED;
		}
		
		// Stores the untrimmed input on the shared constant, so getDeepLinkSubActionValueOriginal
		// returns the string from the latest call that yielded that constant.
		toReturn.mDeepLinkSubActionValueOriginal = keyString;
		
		return toReturn;
	}
	
	public String getDeepLinkSubActionValueOriginal ()
	{
		return mDeepLinkSubActionValueOriginal;
	}
}
