/*
 * Checks ChallengeScoreCounter against a live Challenge player. One right answer and one lost life
 * are recorded, and the results are read once as a win and once after challengeFailed.
 */
package com.alvovan.lib.player.challenge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alvovan.lib.AppStart;
import com.alvovan.lib.PlayActivity;
import com.alvovan.lib.R;
import com.alvovan.lib.newdrawing.player.PlayGameView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The challenge's score: the share of right answers, plus the shares of lives and time left unless it failed. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.alvovan.lib", shadows = AppStart.TextBounds.class)
public class ChallengeScoreCounterTest {

    @After
    public void close() {
        AppStart.close();
    }

    @Test
    public void answersLivesAndTimeLeftMakeTheScoreAndAFailedChallengeKeepsOnlyTheAnswers() throws Exception {
        PlayActivity activity = ChallengeGamePlayerTest.openChallenge();
        ChallengeGamePlayer player = (ChallengeGamePlayer) ((PlayGameView) activity.findViewById(R.id.background_player_layout)).getGamePlayer();
        AppStart.runUntil("the question", () -> player.isTimerRunning());
        // The counter reads lives and time left from the player it is given, so the life taken
        // below shows in its results.
        ChallengeScoreCounter counter = new ChallengeScoreCounter(player, activity);
        counter.incrementAnswersCounter(); // one of the two (the question; the puzzle's one piece)
        player.decrementLivesLimit();      // two of three lives left

        ChallengeScoreCounter.ResultEntity won = counter.calculateChallengeResults();
        // 1 of the 2 answers gives 50.
        assertEquals(50, won.mUserScore);
        // 2 of 3 lives gives 66; the fraction is cut off rather than rounded up to 67.
        assertEquals(66, won.mLivesBonus);
        assertTrue(player.getTimeLeft() > 100);
        assertEquals(player.getTimeLeft() * 100 / 120, won.mTimeBonus);
        // The total is compared within 1, which allows for rounding between the parts and their
        // sum.
        assertEquals(50 + 66 + won.mTimeBonus, won.mTotalScore, 1);

        // Marking the challenge failed keeps the answer share and drops both bonuses, so the total
        // falls to 50.
        counter.challengeFailed();
        ChallengeScoreCounter.ResultEntity failed = counter.calculateChallengeResults();
        assertEquals(0, failed.mLivesBonus);
        assertEquals(0, failed.mTimeBonus);
        assertEquals(50, failed.mTotalScore);
    }
}
