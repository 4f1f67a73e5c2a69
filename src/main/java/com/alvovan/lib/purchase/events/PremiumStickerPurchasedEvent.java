/*
 * Event object that carries the identifier of a purchased premium sticker, fixed at construction.
 */
package com.alvovan.lib.purchase.events;

public class PremiumStickerPurchasedEvent
{
    private String mID;

    public String getID()
    {
        return mID;
    }

    public PremiumStickerPurchasedEvent(String id)
    {
        mID = id;
    }
}
