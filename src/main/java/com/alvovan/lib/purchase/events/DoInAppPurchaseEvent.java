/*
 * Event object that holds the SKU of the sticker to buy through an in-app purchase.
 */
package com.alvovan.lib.purchase.events;

public class DoInAppPurchaseEvent
{
    private String mStickerSKU;

    public DoInAppPurchaseEvent(String stickerSKU)
    {
        mStickerSKU = stickerSKU;
    }

    public String getStickerSKU()
    {
        return mStickerSKU;
    }
}
