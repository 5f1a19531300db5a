/*
 * Collects per-slide bonus entries while a challenge is played and turns them, with global limits
 * read from the player, into a final score. ChallengeGamePlayer calls addBonusEntity after answers
 * and timeouts, keyed by photo index so a later entry for the same slide replaces an earlier one.
 * calculateChallengeResults adds time and lives bonuses, each scaled by 100, to the base class's
 * user score. addAdditionalGameResultInfo copies those numbers into a result map. Once
 * challengeFailed is called, both bonuses stay zero.
 */
package com.alvovan.lib.player.challenge;

import android.content.Context;

import com.alvovan.lib.player.ScoreCounter;
import com.alvovan.lib.repository.model.Game;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ChallengeScoreCounter extends ScoreCounter {

    /**
     * Only the constructor taking a player sets this; addBonusEntity and calculateChallengeResults
     * read from it.
     */
    private ChallengeGamePlayer mGamePlayer;
    /**
     * Created on the first addBonusEntity; while null, calculateChallengeResults adds no
     * per-activity data.
     */
    private List<BonusEntity> mBonusEntities;

    private boolean mIsChallengeFailed;

    public void challengeFailed() {
        mIsChallengeFailed = true;
    }

    public ChallengeScoreCounter(Game game, Context context) {
        super(game, context);
    }

    @Override
    public void addAdditionalGameResultInfo(HashMap<String, Object> resultMap) {
        if (resultMap != null) {
            ResultEntity resultEntity = calculateChallengeResults();
            resultMap.put("totalUserTime", resultEntity.mTotalUserTime);
            resultMap.put("totalUserLives", resultEntity.mTotalUserLives);
            resultMap.put("totalMaxTime", resultEntity.mTotalMaxTime);
            resultMap.put("totalMaxLives", resultEntity.mTotalMaxLives);
            // The key correctAnswers carries the total user score, and score carries the user
            // score without bonuses.
            resultMap.put("correctAnswers", resultEntity.mTotalUserScore);
            resultMap.put("totalScore", resultEntity.mTotalScore);
            resultMap.put("score", resultEntity.mUserScore);
        }
    }

    public ChallengeScoreCounter(ChallengeGamePlayer gamePlayer, Context context) {
        super(gamePlayer.getGame(), context);
        mGamePlayer = gamePlayer;
    }

    public void addBonusEntity() {
        long timeLeft = 0;
        float timeLimit = 0;
        int livesLimit = 0;
        int livesLeft = 0;
        // Values stay zero for a mode that is not active, so they add nothing to the sums later.
        if (mGamePlayer.isLivesActivityChallengeModeActivated()) {
            livesLeft = mGamePlayer.getAvailableLives();
            livesLimit = mGamePlayer.getGame().getAlbum().getActivityLivesLimit();
        }
        if (mGamePlayer.isTimeActivityChallengeModeActivated()) {
            timeLimit = mGamePlayer.getActivityTimeLimit();
            timeLeft = mGamePlayer.getTimeLeft();
        }
        if (mBonusEntities == null) {
            mBonusEntities = new ArrayList<BonusEntity>();
        }
        BonusEntity bonusEntity = new BonusEntity(mGamePlayer.getCurrentPhotoIndex(), timeLeft, timeLimit, livesLeft, livesLimit);
        // Entries are equal when their photo index matches, so a second answer on the same slide
        // replaces the first entry instead of adding another.
        if (mBonusEntities.contains(bonusEntity)) {
            mBonusEntities.remove(bonusEntity);
        }
        mBonusEntities.add(bonusEntity);
    }

    /**
     * Snapshot of lives and seconds left, with their limits, for one photo index.
     */
    private static class BonusEntity {

        private final int mId;
        private final int mLivesLeft;
        private final long mTimeLeft;
        private final float mMaxTime;
        private final int mMaxLives;

        @Override
        public String toString() {
            String id = mId + "\n";
            String timeLeft = mTimeLeft + "\n";
            String maxTime = mMaxTime + "\n";
            String livesLeft = mLivesLeft + "\n";
            String totalUserScore = mMaxLives + "\n";

            return "mId: " + id +
                    "mTimeLeft: " + timeLeft +
                    "mMaxTime: " + maxTime +
                    "mLivesLeft: " + livesLeft +
                    "mTotalUserScore: " + totalUserScore +
                    "mMaxLives: ------------------------------------------------";
        }

        private BonusEntity(int id, long timeLeft, float timeMax, int livesLeft, int livesMax) {
            mId = id;
            mLivesLeft = livesLeft;
            mTimeLeft = timeLeft;
            mMaxTime = timeMax;
            mMaxLives = livesMax;
        }

        @Override
        public boolean equals(Object o) {
            boolean isEqual = false;
            if (o != null && o instanceof BonusEntity) {
                BonusEntity bonusEntity = (BonusEntity) o;
                // Only the photo index decides equality; time and lives values are ignored.
                if (this.mId == bonusEntity.mId) {
                    isEqual = true;
                }
            }
            return isEqual;
        }

        public int hashCode(Object o) {
            return (int) (mId + mLivesLeft + mTimeLeft + mMaxTime + mMaxLives);
        }
    }

    public ResultEntity calculateChallengeResults() {

        long totalUserTime = 0;
        int totalUserLives = 0;
        int totalMaxLives = 0;
        float totalMaxTime = 0;
        double timeBonus = 0;
        double livesBonus = 0;
        int allowedTimePercentsForTime = 100;
        int allowedLivesPercentsForTime = 100;
        // A failed challenge keeps both bonuses and all totals at zero, so the total score is the
        // user score alone.
        if (!mIsChallengeFailed) {
            if (mGamePlayer.isTimeGlobalChallengeModeActivated()) {
                totalUserTime = mGamePlayer.getTimeLeft();
                totalMaxTime = mGamePlayer.getGame().getAlbum().getGlobalTimeLimit();
                // Global time bonus is seconds left over the global limit; e.g. 30 of 60 gives
                // 0.5, later scaled to 50.
                timeBonus = ((double) totalUserTime / totalMaxTime);
            }
            if (mGamePlayer.isLivesGlobalChallengeModeActivated()) {
                totalUserLives = mGamePlayer.getAvailableLives();
                totalMaxLives = mGamePlayer.getGame().getAlbum().getGlobalLivesLimit();
                livesBonus = ((float) (totalUserLives) / totalMaxLives);
            }
            // Per-activity sums are added on top of any global totals set above; e.g. entries with
            // 5 of 20 and 10 of 20 seconds give 15 / 40 = 0.375, scaled to 37.5.
            if (mGamePlayer.isTimeActivityChallengeModeActivated()) {
                if (mBonusEntities != null) {
                    for (BonusEntity entity : mBonusEntities) {
                        totalUserTime += entity.mTimeLeft;
                        totalMaxTime += entity.mMaxTime;
                    }
                    // A long divided by a float is computed in floating point, so the fraction is
                    // kept.
                    timeBonus = totalUserTime / totalMaxTime;
                }
            }
            if (mGamePlayer.isLivesActivityChallengeModeActivated()) {
                if (mBonusEntities != null) {
                    for (BonusEntity entity : mBonusEntities) {
                        totalUserLives += entity.mLivesLeft;
                        totalMaxLives += entity.mMaxLives;
                    }
                    livesBonus = (double) totalUserLives / totalMaxLives;
                }
            }
            // Each fraction is scaled by 100, so keeping all time or all lives earns 100 points.
            timeBonus = (timeBonus) * allowedTimePercentsForTime;
            livesBonus = livesBonus * allowedLivesPercentsForTime;
        }
        final int totalUserScore = calculateTotalUserScore();
        final int userScore = calculateUserScore();
        // Fractions are dropped only after summing; e.g. user score 7 with bonuses 37.5 and 66.7
        // gives (int) 111.2 = 111, while the stored bonuses are cut to 37 and 66.
        final int totalScore = (int) (userScore + timeBonus + livesBonus);
        final ResultEntity result = new ResultEntity((int) timeBonus, (int) livesBonus, userScore, totalScore, totalUserScore, totalUserTime, totalMaxTime, totalUserLives, totalMaxLives);

        return result;
    }

    /**
     * Result of one calculation, passed to the challenge listener and copied into the result map.
     */
    public static class ResultEntity {
        public final long mTimeBonus;
        public final int mTotalUserScore;
        public final int mLivesBonus;
        public final int mTotalScore;
        public final int mUserScore;

        public final long mTotalUserTime;
        public final float mTotalMaxTime;
        public final int mTotalUserLives;
        public final int mTotalMaxLives;

        @Override
        public String toString() {
            String timeBonus = mTimeBonus + "\n";
            String livesBonus = mLivesBonus + "\n";
            String totalScore = mTotalScore + "\n";
            String totalUserScore = mTotalUserScore + "\n";
            String userScore = mUserScore + "\n";
            String totalLives = mTotalUserLives + "\n";
            String maxLives = mTotalMaxLives + "\n";
            String userTotalTime = mTotalUserTime + "\n";
            String userTotalMaxTime = mTotalMaxTime + "\n";

            return "mTimeBonus: " + timeBonus +
                    "mLivesBonus: " + livesBonus +
                    "mTotalScore: " + totalScore +
                    "mTotalUserScore: " + totalUserScore +
                    "mUserScore: " + userScore +
                    "mTotalUserLives: " + totalLives +
                    "mTotalMaxLives: " + maxLives +
                    "mTotalUserTime: " + userTotalTime +
                    "mTotalMaxTime: " + userTotalMaxTime;
        }

        /**
         * Parameter order differs from field order: totalAvailableLives fills mTotalUserLives and
         * totalLivesLimit fills mTotalMaxLives.
         */
        public ResultEntity(long timebonus, int livesBonus, int userScore, int totalScore, int totalUserScore, long totalUserTime, float totalTimeLimit,
                            int totalAvailableLives, int totalLivesLimit) {
            mTimeBonus = timebonus;
            mLivesBonus = livesBonus;
            mTotalScore = totalScore;
            mUserScore = userScore;
            mTotalUserScore = totalUserScore;
            mTotalUserLives = totalAvailableLives;
            mTotalMaxLives = totalLivesLimit;
            mTotalUserTime = totalUserTime;
            mTotalMaxTime = totalTimeLimit;
        }
    }
}
