package com.alvovan.lib.purchase.events;

/**
 * Event sent when a purchase failed or was cancelled.
 */
public class PurchaseErrorEvent
{
}
