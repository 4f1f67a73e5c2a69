package com.alvovan.lib.purchase.events;

/**
 * Event asking to buy the subscription with the given SKU, stored exactly as given.
 */
public class DoSubscriptionEvent
{
    private String mSKU;

    public DoSubscriptionEvent(String sku)
    {
        mSKU = sku;
    }

    public String getGameSKU()
    {
        return mSKU;
    }
}
