/*
 * Adds challenge scoring on top of ScoreCounter. As slides are answered, the game player calls
 * addBonusEntity, which stores time and lives left per slide index and keeps only the latest entry
 * for each slide. calculateChallengeResults turns those entries, or the player's live global
 * values, into percentage bonuses that are added to the correct-answer count. After
 * challengeFailed the bonuses stay zero, and addAdditionalGameResultInfo copies the same results
 * into a property map.
 */
package com.alvovan.lib.player.challenge;

import com.alvovan.lib.player.ScoreCounter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChallengeScoreCounter extends ScoreCounter {

    /**
     * Created on first use; it holds one entry per photo index.
     */
    private List<BonusEntity> mBonusEntities;
    private ChallengeGamePlayer mGamePlayer;
    /**
     * Set by challengeFailed; once set, results carry no time or lives bonus.
     */
    private boolean mIsChallengeFailed;

    public void challengeFailed() {
        mIsChallengeFailed = true;
    }

    @Override
    public void addAdditionalGameResultInfo(HashMap<String, Object> propertiesHashMap) {
        // A null map is ignored.
        if (propertiesHashMap == null) {
            return;
        }

        ResultEntity resultEntity = calculateChallengeResults();
        propertiesHashMap.put("totalUserTime", resultEntity.mTotalUserTime);
        propertiesHashMap.put("totalUserLives", resultEntity.mTotalUserLives);
        propertiesHashMap.put("totalMaxTime", resultEntity.mTotalMaxTime);
        propertiesHashMap.put("totalMaxLives", resultEntity.mTotalMaxLives);
        // correctAnswers takes the total from calculateTotalUserScore, while score takes the count
        // from calculateUserScore.
        propertiesHashMap.put("correctAnswers", resultEntity.mTotalUserScore);
        propertiesHashMap.put("totalScore", resultEntity.mTotalScore);
        propertiesHashMap.put("score", resultEntity.mUserScore);

    }

    ChallengeScoreCounter(ChallengeGamePlayer gamePlayer) {
        super(gamePlayer.getGame());
        mGamePlayer = gamePlayer;
    }

    public void addBonusEntity() {
        // Values stay 0 for modes that are not active, so the entry adds nothing to those totals.
        float activityMaxTime = 0;
        long userActivityTimeLeft = 0;
        int userRemainActivityLives = 0;
        int activityMaxLives = 0;

        if (mGamePlayer.isLivesActivityChallengeModeActivated()) {
            userRemainActivityLives = mGamePlayer.getAvailableLives();
            activityMaxLives = mGamePlayer.getGame().getAlbum().getActivityLivesLimit();
        }

        if (mGamePlayer.isTimeActivityChallengeModeActivated()) {
            activityMaxTime = mGamePlayer.getActivityTimeLimit();
            // Whole seconds left on this slide's countdown.
            userActivityTimeLeft = mGamePlayer.getTimeLeft();
        }

        if (mBonusEntities == null) {
            mBonusEntities = new ArrayList<>();
        }

        BonusEntity newBonusEntity = new BonusEntity(mGamePlayer.getCurrentPhotoIndex(), userActivityTimeLeft, activityMaxTime, userRemainActivityLives, activityMaxLives);
        // equals compares only the photo index, so a second entry for the same slide replaces the
        // first and moves to the end of the list.
        if (mBonusEntities.contains(newBonusEntity)) {
            mBonusEntities.remove(newBonusEntity);
        }
        mBonusEntities.add(newBonusEntity);
    }

    public ResultEntity calculateChallengeResults() {
        long userRemainingTime = 0;
        float maxTime = 0;
        int userRemainingLives = 0;
        int maxLives = 0;
        double timeBonus = 0;
        double livesBonus = 0;
        if (!mIsChallengeFailed) {
            // The global time bonus is seconds left over the album's global limit, e.g. 30 of 120
            // gives 0.25.
            if (mGamePlayer.isTimeGlobalChallengeModeActivated()) {
                userRemainingTime = mGamePlayer.getTimeLeft();
                maxTime = mGamePlayer.getGame().getAlbum().getGlobalTimeLimit();
                timeBonus = ((double) userRemainingTime) / maxTime;
            }

            if (mGamePlayer.isLivesGlobalChallengeModeActivated()) {
                userRemainingLives = mGamePlayer.getAvailableLives();
                maxLives = mGamePlayer.getGame().getAlbum().getGlobalLivesLimit();
                // Float division, e.g. 2 of 3 lives gives about 0.667.
                livesBonus = ((float) userRemainingLives) / maxLives;
            }

            // Per-activity values are summed over all slide entries and added to whatever the
            // global branch set, e.g. time left 5 and 15 against 10 and 30 gives 20/40 = 0.5.
            if (mGamePlayer.isTimeActivityChallengeModeActivated() && mBonusEntities != null) {
                for (BonusEntity bonusEntity : mBonusEntities) {
                    userRemainingTime += bonusEntity.mTimeLeft;
                    maxTime += bonusEntity.mMaxTime;
                }

                timeBonus = userRemainingTime / maxTime;
            }

            if (mGamePlayer.isLivesActivityChallengeModeActivated() && mBonusEntities != null) {
                for (BonusEntity bonusEntity : mBonusEntities) {
                    userRemainingLives += bonusEntity.mLivesLeft;
                    maxLives += bonusEntity.mMaxLives;
                }

                livesBonus = ((float) userRemainingLives) / maxLives;
            }

            // Fractions become percentages, so 0.5 becomes 50.
            timeBonus = 100 * timeBonus;
            livesBonus = 100 * livesBonus;

        }

        // When the challenge failed, both bonuses stay 0 and the total equals the correct-answer
        // count.
        int totalCorrectAnswersCount = calculateTotalUserScore();
        int correctAnswersCount = calculateUserScore();
        // The total is truncated after summing: 4 correct answers, a time bonus of 50 and a lives
        // bonus of 66.67 give 120. Each bonus is truncated separately for the entity, so the lives
        // bonus there is 66.
        int totalScore = (int) (correctAnswersCount + timeBonus + livesBonus);
        ChallengeScoreCounter.ResultEntity resultEntity = new ChallengeScoreCounter.ResultEntity((int) timeBonus, (int) livesBonus, correctAnswersCount, totalScore, totalCorrectAnswersCount,
                userRemainingTime, maxTime, userRemainingLives, maxLives);
        return resultEntity;
    }

    /**
     * Result snapshot; bonuses are percentages and times are in seconds.
     */
    public static class ResultEntity {
        public final long mTimeBonus;
        public final int mLivesBonus;
        public final int mTotalScore;
        public final int mUserScore;
        final int mTotalUserScore;
        final int mTotalUserLives;
        final int mTotalMaxLives;
        final long mTotalUserTime;
        final float mTotalMaxTime;

        @Override
        public String toString() {
            return "mTimeBonus: " + mTimeBonus +
                    "\n" +
                    "mLivesBonus: " + mLivesBonus +
                    "\n" +
                    "mTotalScore: " + mTotalScore +
                    "\n" +
                    "mTotalUserScore: " + mTotalUserScore +
                    "\n" +
                    "mUserScore: " + mUserScore +
                    "\n" +
                    "mTotalUserLives: " + mTotalUserLives +
                    "\n" +
                    "mTotalMaxLives: " + mTotalMaxLives +
                    "\n" +
                    "mTotalUserTime: " + mTotalUserTime +
                    "\n" +
                    "mTotalMaxTime: " + mTotalMaxTime +
                    "\n";
        }

        /**
         * partialScore is stored as mUserScore.
         */
        ResultEntity(long timeBonus, int livesBonus, int partialScore, int totalScore, int totalUserScore, long totalUserTime, float totalMaxTime, int totalUserLives, int
                totalMaxLives) {
            mTimeBonus = timeBonus;
            mLivesBonus = livesBonus;
            mTotalScore = totalScore;
            mUserScore = partialScore;
            mTotalUserScore = totalUserScore;
            mTotalUserLives = totalUserLives;
            mTotalMaxLives = totalMaxLives;
            mTotalUserTime = totalUserTime;
            mTotalMaxTime = totalMaxTime;
        }
    }

    /**
     * Per-slide record of the time and lives left when the bonus entry was added.
     */
    private static class BonusEntity {

        private final int mId;
        private final int mLivesLeft;
        private final int mMaxLives;
        private final float mMaxTime;
        private final long mTimeLeft;

        @Override
        public String toString() {
            return "mId: " + mId +
                    "\n" +
                    "mTimeLeft: " + mTimeLeft +
                    "\n" +
                    "mMaxTime: " + mMaxTime +
                    "\n" +
                    "mLivesLeft: " + mLivesLeft +
                    "\n" +
                    "mTotalUserScore: " + mMaxLives +
                    "\n" +
                    "mMaxLives: ------------------------------------------------";
        }

        private BonusEntity(int id, long timeLeft, float maxTime, int livesLeft, int maxLives) {
            mId = id;
            mLivesLeft = livesLeft;
            mTimeLeft = timeLeft;
            mMaxTime = maxTime;
            mMaxLives = maxLives;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof BonusEntity)) {
                return false;
            }
            BonusEntity anotherBonusEntity = (BonusEntity) obj;
            // Identity is the photo index alone; the other fields are ignored.
            return mId == anotherBonusEntity.mId;
        }

        public int hashCode(Object obj) {
            return (int) (mId + mLivesLeft + mTimeLeft + mMaxTime + mMaxLives);
        }
    }
}
