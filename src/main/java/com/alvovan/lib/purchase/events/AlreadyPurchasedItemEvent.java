/*
 * Event object that carries a single SKU string, fixed at construction and read back through its
 * getter.
 */
package com.alvovan.lib.purchase.events;

public class AlreadyPurchasedItemEvent
{
    private String mSKU;

    public AlreadyPurchasedItemEvent(String sku)
    {
        mSKU = sku;
    }

    public String getGameSKU()
    {
        return mSKU;
    }
}
