/*
 * Room data access for stored score counters: insert writes a counter's slides and then the
 * counter row, stamping each slide with the counter's storePk, and getScoreCounterEntity loads a
 * counter with its slides and attaches them to its slides field. The two deletes each clear one
 * table by storePk.
 */
package com.alvovan.lib.player;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;
import android.arch.persistence.room.Transaction;

import com.alvovan.lib.activities.Logger;

import java.util.List;

@Dao
public abstract class ScoreCounterDao {

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract void _insert(ScoreCounterEntity counter);

    /**
     * Slides are written first and the counter second, each in its own transaction, and REPLACE
     * overwrites rows with matching keys. A null slides list writes only the counter.
     */
    public void insert(ScoreCounterEntity counter) {
        if (counter.slides != null)
            insertSlidesForCounter(counter, counter.slides);
        _insert(counter);
    }

    /**
     * Copying the counter's key onto every slide is what lets the relation query find them when
     * loading.
     */
    private void insertSlidesForCounter(ScoreCounterEntity counter, List<SlideScoreCounterEntity> slides) {
        for (SlideScoreCounterEntity slide : slides) {
            slide.setStorePk(counter.getStorePk());
        }
        _insertSlides(slides);
    }

    @Transaction
    @Query("SELECT * FROM ScoreCounterEntity WHERE storePk = :storePk")
    abstract ScoreCounterWithSlidesEntity _loadCounter(String storePk);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract void _insertSlides(List<SlideScoreCounterEntity> slides);

    @Query("DELETE FROM ScoreCounterEntity WHERE storePk = :storePk")
    public abstract void deleteScoreCounter(String storePk);

    @Query("DELETE FROM SlideScoreCounterEntity WHERE storePk = :storePk")
    public abstract void deleteSlides(String storePk);

    /**
     * A RuntimeException while loading is logged and treated as no stored data, so callers get
     * null. The slides field is not a column, which is why the relation's list is copied onto it.
     */
    public ScoreCounterEntity getScoreCounterEntity(String storePk) {
        ScoreCounterWithSlidesEntity counterWithSlidesEntity;
        try {
            counterWithSlidesEntity = _loadCounter(storePk);
        } catch (RuntimeException e) {
            Logger.e("ScoreCounterDao", e.getMessage());
            counterWithSlidesEntity = null;
        }

        if (counterWithSlidesEntity == null || counterWithSlidesEntity.counter == null)
            return null;

        counterWithSlidesEntity.counter.slides = counterWithSlidesEntity.slides;
        return counterWithSlidesEntity.counter;
    }
}
