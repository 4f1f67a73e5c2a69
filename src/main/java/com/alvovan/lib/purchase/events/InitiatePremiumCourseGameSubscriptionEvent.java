/*
 * Event object that carries the GameMetaInfo of the game whose premium-course subscription is to
 * start; the constructor sets the reference and nothing changes it afterwards.
 */
package com.alvovan.lib.purchase.events;

import com.alvovan.lib.repository.model.GameMetaInfo;

public class InitiatePremiumCourseGameSubscriptionEvent
{
    private GameMetaInfo mGameMetaInfo;

    public GameMetaInfo getGameMetaInfo()
    {
        return mGameMetaInfo;
    }

    public InitiatePremiumCourseGameSubscriptionEvent(GameMetaInfo gameMetaInfo)
    {
        mGameMetaInfo = gameMetaInfo;
    }
}
