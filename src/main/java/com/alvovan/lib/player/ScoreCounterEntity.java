/*
 * Room row for a stored score counter, keyed by storePk; the slides list lives only in memory and
 * is filled and read by ScoreCounterDao.
 */
package com.alvovan.lib.player;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Ignore;
import android.arch.persistence.room.PrimaryKey;
import android.support.annotation.NonNull;

import java.util.List;

@Entity
public class ScoreCounterEntity {
    @PrimaryKey
    @NonNull
    public String storePk = "";

    @Ignore
    public List<SlideScoreCounterEntity> slides;

    @NonNull
    public String getStorePk() {
        return storePk;
    }
}
