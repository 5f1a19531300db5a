/*
 * Puzzleboard variant that installs a challenge-mode answer drawer. On a wrong drop it asks the
 * delegate to move the piece to its correct location instead of turning it back.
 */
package com.alvovan.lib.newdrawing.shapes.drawers;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;

import com.alvovan.lib.repository.model.Action;
import com.alvovan.lib.repository.model.Point;

import java.util.List;

public class ChallengeModePuzzleboard extends Puzzleboard {

    public ChallengeModePuzzleboard(Context context) {
        super(context);
    }

    public ChallengeModePuzzleboard(Context context, Action action, List<PuzzleItem> items, Bitmap board) {
        super(context, action, items, board);
    }

    @Override
    protected QuestionAnswerDrawer buildQuestionAnswerDrawer(Bitmap bitmap){
        // The board bitmap is the first image of the pair; the second image and the polygon are
        // null.
        return new PuzzleAnswerDrawerForChallengeMode(getContext(), new Pair<Bitmap, Bitmap>(bitmap, null), new Point(), null);
    }

    @Override
    protected void handleErrorMoving(PuzzleItem current_puzzle) {
        delegate.runPuzzleToCorrectLocationAnimation(current_puzzle);
    }
}
