/*
 * Event object that carries the game metadata for a monetization login prompt; the reference is
 * set once in the constructor and has no setter.
 */
package com.alvovan.lib.purchase.events;

import com.alvovan.lib.repository.model.GameMetaInfo;

public class AskMonetizationLoginEvent
{
    private GameMetaInfo mGameMetaInfo;

    public GameMetaInfo getGameMetaInfo()
    {
        return mGameMetaInfo;
    }

    public AskMonetizationLoginEvent(GameMetaInfo gameMetaInfo)
    {
        mGameMetaInfo = gameMetaInfo;
    }
}
