package com.alvovan.lib.purchase.events;

/**
 * Event sent once the server confirmed a private upload subscription.
 */
public class PrivateUploadSubscriptionPurchasedEvent
{
}
