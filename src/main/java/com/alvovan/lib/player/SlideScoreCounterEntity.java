/*
 * Room entity for one slide's scores, keyed by id and tagged with storePk; the sized constructor
 * creates the same four per-question arrays that SlideScoreCounter keeps.
 */
package com.alvovan.lib.player;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

@Entity
public class SlideScoreCounterEntity {
    protected boolean[] questionsAnswers;
    protected int[] heartsLostInQuestion;
    double[] secondsByQuestion;
    int[] correctAnswersCounter;
    @PrimaryKey
    public int id;
    public String storePk;

    /**
     * Leaves every array null until it is set.
     */
    SlideScoreCounterEntity() {
    }

    SlideScoreCounterEntity(int id, String storePk, int numberOfQuestions) {
        this.id = id;
        this.storePk = storePk;
        questionsAnswers = new boolean[numberOfQuestions];
        heartsLostInQuestion = new int[numberOfQuestions];
        secondsByQuestion = new double[numberOfQuestions];
        correctAnswersCounter = new int[numberOfQuestions];

    }

    public void setStorePk(String storePk) {
        this.storePk = storePk;
    }
}
