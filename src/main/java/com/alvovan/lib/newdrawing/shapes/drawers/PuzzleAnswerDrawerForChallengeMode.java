/*
 * Challenge-mode answer drawer whose right-answer effect plays a pop animation on the answer view.
 * When that animation ends, it notifies the delegate if one is set.
 */
package com.alvovan.lib.newdrawing.shapes.drawers;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Pair;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.alvovan.lib.R;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.utils.Polygon;

public class PuzzleAnswerDrawerForChallengeMode extends QuestionAnswerDrawerForChallengeMode {

    public PuzzleAnswerDrawerForChallengeMode(Context context, Pair<Bitmap, Bitmap> images, Point point, Polygon polygon) {
        super(context, images, point, polygon);
    }
    protected void playRightAnswerAnimation() {
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.pop_animation);
        animation.setAnimationListener(new Animation.AnimationListener(){

            @Override
            public void onAnimationStart(Animation arg0) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation arg0) {
                if (delegate!=null) delegate.rightAnswerAnimationFinished();
            }

        });
        // The animation is attached to the answer view before it starts so that it plays on that
        // view. The delegate hears of the right answer only from onAnimationEnd, after the pop has
        // finished.
        answer.setAnimation(animation);
        animation.start();
    }


}
