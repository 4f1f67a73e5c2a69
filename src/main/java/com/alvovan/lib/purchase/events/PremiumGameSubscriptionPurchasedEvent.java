package com.alvovan.lib.purchase.events;

import com.alvovan.lib.repository.model.GameMetaInfo;

/**
 * Event carrying the meta info of the game whose subscription purchase the server confirmed.
 */
public class PremiumGameSubscriptionPurchasedEvent
{
    private GameMetaInfo mGameMetaInfo;

    public PremiumGameSubscriptionPurchasedEvent(GameMetaInfo gameMetaInfo)
    {
        mGameMetaInfo = gameMetaInfo;
    }

    public GameMetaInfo getGameMetaInfo()
    {
        return mGameMetaInfo;
    }
}
