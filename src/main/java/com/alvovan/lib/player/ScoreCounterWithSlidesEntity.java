/*
 * Room query result that pairs an embedded counter row with every slide row whose storePk equals
 * the counter's storePk.
 */
package com.alvovan.lib.player;

import android.arch.persistence.room.Embedded;
import android.arch.persistence.room.Relation;

import java.util.List;

public class ScoreCounterWithSlidesEntity {
    @Embedded
    public ScoreCounterEntity counter;

    @Relation(parentColumn = "storePk", entityColumn = "storePk", entity = SlideScoreCounterEntity.class)
    public List<SlideScoreCounterEntity> slides;
}
