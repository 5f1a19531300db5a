/*
 * Draws one question's answer area as three stacked full-size views: a dim layer, the answer image
 * and an optional path image. Touches on the answer view go to a delegate. A touch-down inside the
 * polygon counts as a right answer, while other touches go to handleWrongAnswer unless help is
 * showing. Right and wrong answers cancel any help fades, fade the dim layer in and pulse the
 * answer and path scale up and back. The help methods fade the dim layer and path in and out, and
 * two flags let a finish request wait until the fade-in is done. All tweens run on the delegate's
 * TweenManager, so the public animation methods do nothing without a delegate, apart from
 * recording a finish request.
 */
package com.alvovan.lib.newdrawing.shapes.drawers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import aurelienribon.tweenengine.BaseTween;
import aurelienribon.tweenengine.Tween;
import aurelienribon.tweenengine.TweenCallback;
import aurelienribon.tweenengine.TweenManager;

import com.alvovan.lib.newdrawing.shapes.QuestionAnswer;
import com.alvovan.lib.newdrawing.tween.QuestionAnswerContainer;
import com.alvovan.lib.newdrawing.tween.QuestionAnswerContainerAccessor;
import com.alvovan.lib.newdrawing.tween.ViewContainer;
import com.alvovan.lib.newdrawing.tween.ViewContainerAccessor;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.utils.Polygon;

public class QuestionAnswerDrawer implements Drawer {

    /**
     * Callbacks into the game. shouldInteractWithQuestion gates all touch handling, and
     * getTweenManager supplies the manager that every tween in this class is started on.
     */
    public interface QuestionAnswerDrawerDelegate {
        public void rightAnswerAnimationFinished();

        public void wrongAnswer(int x, int y, boolean down);

        public void wrongAnswer();

        public void rightAnswer(int x);

        public boolean shouldInteractWithQuestion();

        public void boardTapped();

        public void rightAnswerDuringAnimation(int x, int y);

        TweenManager getTweenManager();
    }

    /**
     * Length of one half of the scale pulse. With repeatYoyo(1, 0.1f) a pulse runs 0.6 up, waits
     * 0.1, then runs 0.6 down, 1.3 in total.
     */
    float firstAnimationTime = 0.6F;

    /**
     * Fade length, half the pulse time: 0.6 / 2 = 0.3.
     */
    float secondAnimationTime = firstAnimationTime / 2F;
    /**
     * Once set, the touch handler sends every later touch to rightAnswerDuringAnimation. Only
     * finilize sets it back to null.
     */
    private Tween rightAnswerTween = null;
    private Tween wrongAnswerTween;
    private Tween helpAnimationTween = null;
    private Tween helpFinishAnimationTween = null;
    /**
     * Set when a finish is requested while the help fade-in is still running. The fade-in's
     * completion callback then calls finishHelpAnimation itself.
     */
    private boolean waitForFinishHelp = false;
    /**
     * True from the end of the help fade-in until the end of the help fade-out, so the help still
     * counts as running while it is fully shown.
     */
    private boolean waitForFinishAnimation = false;


    protected QuestionAnswer answer;
    QuestionAnswerDrawerDelegate delegate;

    protected Context mContext;

    private View dimView;
    /**
     * Optional second image. It stays null when bitmapPair.second is null, and every use checks
     * for that.
     */
    private QuestionAnswer path;

    public QuestionAnswerDrawer(Context context, Pair<Bitmap, Bitmap> bitmapPair, Point offset, final Polygon aPolygon){
        mContext = context;
        dimView = new View(context);
        // The colour is translucent black (alpha 150 of 255), but the view alpha starts at 0 so
        // nothing shows until a tween raises its opacity.
        dimView.setBackgroundColor(Color.argb(150, 0, 0, 0));
        dimView.setAlpha(0);

        answer = new QuestionAnswer(context, bitmapPair.first, offset);

        if (bitmapPair.second != null) {
            path = new QuestionAnswer(context, bitmapPair.second, offset);
        }

        answer.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean consume = false;
                if (delegate != null && delegate.shouldInteractWithQuestion()) {

                    // A finger lift is reported as a board tap before the other checks, so it is
                    // reported even while the right-answer pulse plays.
                    if (event.getAction() == MotionEvent.ACTION_UP){
                        delegate.boardTapped();
                    }
                    // A cancelled gesture is left unconsumed and skips all answer handling.
                    if(event.getAction() == MotionEvent.ACTION_CANCEL){
                        return  false;
                    }
                    final int x = (int) event.getX();
                    final int y = (int) event.getY();
                    consume = true;
                    if (rightAnswerTween != null){
                        delegate.rightAnswerDuringAnimation(x, y);
                        return consume;
                    }
                    // Only a touch-down counts as right. For example, a move or lift inside the
                    // polygon falls to the wrong-answer branch with down false.
                    boolean down = event.getAction() == MotionEvent.ACTION_DOWN;
                    if (aPolygon.contains(x, y) && down) {
                        rightAnswer(x);
                        Log.d("QuestionAnswerDrawer", "answer tapped (" + x + " : " +  y + ")");
                    } else if (!isHelpAnimationRunning()) {
                        handleWrongAnswer(x, y, down);
                    }

                }
                return consume;
            }
        });
    }
    public void setEnabled(boolean enable){
        if (answer != null)
            answer.setEnabled(enable);
    };

    /**
     * Default wrong-answer handling: it passes the touch and its down flag to the delegate.
     * Subclasses override it to change the behaviour.
     */
    protected void handleWrongAnswer(int x, int y, boolean down) {
        if (delegate != null)
            delegate.wrongAnswer(x, y, down);
    };

    @Override
    public void removeAllViews() {
        // Views without a ViewGroup parent are skipped, so this can run before addAllViews or
        // twice.
        if (answer.getParent() instanceof ViewGroup)
            ((ViewGroup) answer.getParent()).removeView(answer);
        if (path != null && path.getParent() instanceof  ViewGroup)
            ((ViewGroup) path.getParent()).removeView(path);

        if (dimView.getParent() instanceof ViewGroup)
            ((ViewGroup) dimView.getParent()).removeView(dimView);
    }

    @Override
    public void addAllViews(ViewGroup parentVG) {
        // Order sets stacking: the dim layer goes first, then the answer above it, then the path
        // on top, each filling the parent.
        parentVG.addView(dimView);
        dimView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        parentVG.addView(answer);
        answer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        if(path != null){
            parentVG.addView(path);
            path.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void bringSpotToFront() {
        dimView.bringToFront();
    }

    @Override
    public void bringTopToFront() {
        answer.bringToFront();
    }

    @Override
    public void bringAdditionToFront() {
        if(path != null){
            path.bringToFront();
        }
    }

    public void setDelegate(QuestionAnswerDrawerDelegate delegate){
        this.delegate = delegate;
    }


    /**
     * Fades the dim layer from 0 to 1 over 0.3 and fades the path in alongside it. On completion
     * it clears helpAnimationTween, marks the help as fully shown and runs any finish that was
     * requested in the meantime.
     */
    public void startHelpAnimation() {

        if (delegate != null) {
            final TweenManager tweenManager = delegate.getTweenManager();
            final ViewContainer dimContainer = new ViewContainer(dimView);
            dimContainer.setAlpha(0.0f);
            helpAnimationTween = Tween.to(dimContainer, ViewContainerAccessor.OPACITY, secondAnimationTime).target(1);
            helpAnimationTween.setCallback(new TweenCallback() {

                @Override
                public void onEvent(int type, BaseTween<?> source) {
                    if (type == TweenCallback.COMPLETE) {
                        waitForFinishAnimation = true;
                        helpAnimationTween = null;
                       if (waitForFinishHelp)
                        finishHelpAnimation();
                    }
                }
            });

            helpAnimationTween.start(tweenManager);
            answer.setBitmap();
            animateHelpPath(tweenManager);
        }
    }

    private void animateHelpPath(final TweenManager tweenManager) {
        if (path != null) {
            final QuestionAnswerContainer pathContainer = new QuestionAnswerContainer(path);
            pathContainer.setAlpha(0.0f);
            Tween.to(pathContainer, QuestionAnswerContainerAccessor.ALPHA, secondAnimationTime).target(1).start(tweenManager);
            path.setBitmap();
        }
    }

    public void finishHelpAnimation() {
           // While the fade-in is still running, it only records the request. The fade-in callback
           // calls back here once helpAnimationTween is null.
           if(helpAnimationTween != null) {
               waitForFinishHelp = true;
           } else if (delegate != null) {
            final TweenManager tweenManager = delegate.getTweenManager();
            final ViewContainer dimContainer = new ViewContainer(dimView);
            dimContainer.setAlpha(1.0f);
            // Fades the dim layer from 1 to 0 and the path likewise. Completion clears the flag
            // and the tween, which ends isHelpAnimationRunning.
            helpFinishAnimationTween = Tween.to(dimContainer, ViewContainerAccessor.OPACITY, secondAnimationTime).target(0);
            helpFinishAnimationTween.setCallback(new TweenCallback() {

                @Override
                public void onEvent(int type, BaseTween<?> source) {
                    if (type == TweenCallback.COMPLETE) {
                        waitForFinishAnimation = false;
                        helpFinishAnimationTween = null;
                    }
                }
            });
            helpFinishAnimationTween.start(tweenManager);
            animateFinishHelpPath(tweenManager);
        }
    }

    private void animateFinishHelpPath(final TweenManager tweenManager) {
        if (path != null) {
            final QuestionAnswerContainer pathContainer = new QuestionAnswerContainer(path);
            pathContainer.setAlpha(1.0f);
            Tween.to(pathContainer, QuestionAnswerContainerAccessor.ALPHA, secondAnimationTime).target(0).start(tweenManager);
        }
    }

    private boolean isHelpAnimationRunning() {
        // True over the whole help cycle: fade-in, fully shown, and fade-out.
        return helpAnimationTween != null || helpFinishAnimationTween != null || waitForFinishAnimation;
    }

    /**
     * Stops any help fade and clears both help flags so the help no longer counts as running. It
     * then notifies the delegate, fades the dim layer in, and pulses the answer and path. The
     * pulse callback fades the dim layer back out.
     */
    public void wrongAnswer() {
        if (delegate != null) {
            if (helpFinishAnimationTween !=null) {
                helpFinishAnimationTween.kill();
                helpFinishAnimationTween = null;
            }
            if (helpAnimationTween != null) {
                helpAnimationTween.kill();
                helpAnimationTween = null;
            }
            waitForFinishAnimation = false;
            waitForFinishHelp = false;
            final TweenManager tweenManager = delegate.getTweenManager();
            delegate.wrongAnswer();
            final ViewContainer dimContainer = new ViewContainer(dimView);

            Tween.to(dimContainer, ViewContainerAccessor.OPACITY, secondAnimationTime).target(1).start(tweenManager);
            final QuestionAnswerContainer container = new QuestionAnswerContainer(answer);
            // Scales to 1.3, pauses 0.1, then returns to the starting scale.
            wrongAnswerTween = Tween.to(container, QuestionAnswerContainerAccessor.SCALE, firstAnimationTime);
            wrongAnswerTween.target(1.3f);
            wrongAnswerTween.repeatYoyo(1, 0.1f);
            wrongAnswerTween.setCallback(new TweenCallback() {

                @Override
                public void onEvent(int type, BaseTween<?> source) {
                    Tween.to(dimContainer, ViewContainerAccessor.OPACITY, secondAnimationTime).target(0).start(tweenManager);
                }
            });

            wrongAnswerTween.start(tweenManager);
            answer.setBitmap();
            animatePath(tweenManager);
        }

    }


    /**
     * Clears the help state the same way wrongAnswer does, then notifies the delegate with the
     * touch x before the pulse starts. Setting rightAnswerTween inside playRightAnswerAnimation
     * routes later touches to rightAnswerDuringAnimation.
     */
    public void rightAnswer(final int x) {
        if (delegate != null) {
            if (helpFinishAnimationTween !=null) {
                helpFinishAnimationTween.kill();
                helpFinishAnimationTween = null;
            }
            if (helpAnimationTween != null) {
                helpAnimationTween.kill();
                helpAnimationTween = null;
            }
            waitForFinishAnimation = false;
            waitForFinishHelp = false;


            final TweenManager tweenManager = delegate.getTweenManager();
            delegate.rightAnswer(x);
            playRightAnswerAnimation();
             answer.setBitmap();
            animatePath(tweenManager);
        }

    }

    /**
     * Reads the delegate without a null check, so callers must have set one. The dim layer is
     * faded in here but never faded out. Finishing the pulse is reported through
     * rightAnswerAnimationFinished.
     */
    protected void playRightAnswerAnimation() {
        final TweenManager tweenManager = delegate.getTweenManager();

        final ViewContainer dimContainer = new ViewContainer(dimView);
        Tween.to(dimContainer, ViewContainerAccessor.OPACITY, secondAnimationTime).target(1).start(tweenManager);

        final QuestionAnswerContainer container = new QuestionAnswerContainer(answer);
        rightAnswerTween = Tween.to(container, QuestionAnswerContainerAccessor.SCALE, firstAnimationTime);
        rightAnswerTween.target(1.3f);
        rightAnswerTween.repeatYoyo(1, 0.1f);
        rightAnswerTween.setCallback(new TweenCallback() {

            @Override
            public void onEvent(int type, BaseTween<?> source) {
                if (type == TweenCallback.COMPLETE) {
                    if (delegate != null)
                        delegate.rightAnswerAnimationFinished();
                }
            }
        });
        rightAnswerTween.start(tweenManager);
    }

    /**
     * The path pulses on the same 1.3 scale as the answer and fades to full alpha at the same
     * time.
     */
    private void animatePath(final TweenManager tweenManager) {
        if (path != null) {
            final QuestionAnswerContainer pathContainer = new QuestionAnswerContainer(path);
            Tween.to(pathContainer, QuestionAnswerContainerAccessor.SCALE, firstAnimationTime).target(1.3f).repeatYoyo(1, 0.1f).start(tweenManager);
            Tween.to(pathContainer, QuestionAnswerContainerAccessor.ALPHA, secondAnimationTime).target(1).start(tweenManager);
            path.setBitmap();
        }
    }

    @Override
    public void finilize() {
        if (rightAnswerTween != null)
            rightAnswerTween.kill();
        rightAnswerTween = null;
        if (wrongAnswerTween != null)
            wrongAnswerTween.kill();
        wrongAnswerTween = null;
    }

}
