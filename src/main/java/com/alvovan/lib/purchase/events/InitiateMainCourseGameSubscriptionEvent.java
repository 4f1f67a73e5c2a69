/*
 * Event object that carries the GameMetaInfo of the game whose main-course subscription is to
 * start; the reference is set only in the constructor.
 */
package com.alvovan.lib.purchase.events;

import com.alvovan.lib.repository.model.GameMetaInfo;

public class InitiateMainCourseGameSubscriptionEvent
{
    private GameMetaInfo mGameMetaInfo;

    public GameMetaInfo getGameMetaInfo()
    {
        return mGameMetaInfo;
    }

    public InitiateMainCourseGameSubscriptionEvent(GameMetaInfo gameMetaInfo)
    {
        mGameMetaInfo = gameMetaInfo;
    }
}
