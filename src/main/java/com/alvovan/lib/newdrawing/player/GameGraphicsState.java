/*
 * Builds every bitmap, polygon and drawer one activity needs on a worker thread, then hands the
 * result to the live instance, which adopts it. prepareStateAsync fills a fresh state:
 * preSetupGameGraphicsStateFrom computes the scales, the question polygon, the resized background
 * and the answer images, and processShapes turns the action's ready shapes into puzzle, text input
 * or soundboard items. The listener then passes the new state to swapGraphicsStates on the current
 * one. That method can capture old and new frames for a transition, copies every prepared field
 * across and calls postPrepare to install the matching drawer on the PlayGameView.
 */
package com.alvovan.lib.newdrawing.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.util.Pair;
import android.widget.ImageView;

import com.alvovan.lib.newdrawing.shapes.drawers.ChallengeModePuzzleboard;
import com.alvovan.lib.newdrawing.shapes.drawers.PuzzleItem;
import com.alvovan.lib.newdrawing.shapes.drawers.Puzzleboard;
import com.alvovan.lib.newdrawing.shapes.drawers.QuestionAnswerDrawer;
import com.alvovan.lib.newdrawing.shapes.drawers.QuestionAnswerDrawerForChallengeMode;
import com.alvovan.lib.newdrawing.shapes.drawers.ResultDrawer;
import com.alvovan.lib.newdrawing.shapes.drawers.Soundboard;
import com.alvovan.lib.newdrawing.shapes.drawers.SoundboardItem;
import com.alvovan.lib.newdrawing.shapes.drawers.TextInput;
import com.alvovan.lib.newdrawing.shapes.drawers.TextInputItem;
import com.alvovan.lib.player.GamePlayer;
import com.alvovan.lib.repository.model.Action;
import com.alvovan.lib.repository.model.ActivityType;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.Shape;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.utils.ImageUtils;
import com.alvovan.lib.utils.Polygon;
import com.alvovan.lib.utils.Utils;
import com.alvovan.lib.utils.graphics.GraphicsHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * contains all needed graphics info and object for current playing activity such as:
 * bitmap for question and answer, answer location , polygons and more
 */
public class GameGraphicsState {

    /**
     * Applied on top of the path scale when the caller reports a retina source, doubling every
     * path coordinate.
     */
    private static final float RETINA_MULTIPLIER = 2.0f;
    private Pair<Bitmap, Bitmap> answerImagesPair;
    public Bitmap backgroundImage;
    public float pathScale;
    private List<ShapeState> mShapes;
    private Action mAction;

    public float imageScale;
    private Polygon polygon;


    PlayGameView playGameView;
    Point topLeftPoint;
    Point bottomRightPoint;
    List<Point> currentPath;
    ResultDrawer mResultHandler;
    Puzzleboard mPuzzleboard;
    Soundboard mSoundboard;
    private TextInput mTextInput;
    /**
     * Offset in pixels for embossed answer images; setup replaces it with four times the path
     * scale, so a path scale of 1.5 gives 6.
     */
    int pxOffset = 6;
    /**
     * Holds the outgoing frame and the incoming frame for the transition; swapGraphicsStates sets
     * it only when a transition is shown and leaves it null otherwise.
     */
    Pair<ImageView,ImageView> transiteImagesPair;
    Point lastRightAnswerPoint;


    public static void prepareStateAsync(final OnPreparedListener swapCallback , final Pair<Bitmap,Point> pair ,
                                         final List<Point> currentPath,
                                         final PlayGameView view,
                                         final boolean isRetina,
                                         final Action action){

        System.gc();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Preparation always fills a new instance rather than the live one, so the state
                // on screen is untouched until swapGraphicsStates copies the results over.
                GameGraphicsState newstate = new GameGraphicsState();

                newstate.preSetupGameGraphicsStateFrom(pair, currentPath, view, isRetina, action);
                // The listener runs on this worker thread, not the UI thread, so any view work it
                // does must be posted back.
                swapCallback.onPrepeared(newstate);

            }
        }).start();

    }

    private void preSetupGameGraphicsStateFrom(final Pair<Bitmap, Point> pair, final List<Point> currentPath, final PlayGameView view,
                                               boolean isRetina, Action action) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
            System.gc();
        }
        this.playGameView = view;

        Bitmap b = pair.first;
        float boundsWidth = view.getWidth();
        float boundsHeight = view.getHeight();

        // The background scale is the larger of the width and height ratios, so the image covers
        // the view. A 1000x500 view over a 500x500 bitmap gives ratios 2 and 1 and a scale of 2,
        // so the image becomes 1000 tall, taller than the view.
        float xf = boundsWidth / b.getWidth();
        float yf = boundsHeight / b.getHeight();
        float scale = xf > yf ? xf : yf;

        // The path scale uses the reference size carried in the pair's point instead of the bitmap
        // size, with the same larger-ratio rule; a retina source then doubles it.
        xf = boundsWidth / pair.second.getIntX();
        yf = boundsHeight / pair.second.getIntY();
        float pathsScale = xf > yf ? xf : yf;

        this.imageScale = scale;
        this.pathScale = pathsScale * (isRetina ? RETINA_MULTIPLIER : 1);
        pxOffset = (int) (this.pathScale*4);

        this.currentPath = currentPath;

        // These two corner objects are handed to the polygon helper, the answer image helper and
        // the question drawer, so all of them, and getIsCurrentQuestionUnderBanner, share the same
        // description of the question's bounds.
        bottomRightPoint = new Point(-1,0,0);
        topLeftPoint = new Point(-1,0,0);


        polygon = GraphicsHelper.createPolygonFrom(currentPath,topLeftPoint,bottomRightPoint,pathScale);

        backgroundImage = Utils.resizedBitmapToScale(b,scale);

        // mAction must be set before processShapes, which reads it. pathScale and backgroundImage
        // must be set first too, because every shape polygon and embossed image is derived from
        // them.
        mAction = action;

        processShapes(b);

        answerImagesPair = GraphicsHelper.createAnswerImageFrom(playGameView.getContext(),backgroundImage,currentPath,pathScale, topLeftPoint,bottomRightPoint);

        // Without score counting no ResultDrawer is made, so postPrepare hands the view a null
        // result handler.
        if (mAction.shouldCountScore()){
            mResultHandler = new ResultDrawer(playGameView.getContext(),playGameView.getHeight());
        }

    }

    private void processShapes(final Bitmap original) {

        // With no ready shapes the method returns early, leaving mShapes null and building no
        // puzzleboard, soundboard or text input.
        if (mAction.getReadyShapes() == null || mAction.getReadyShapes().isEmpty()){
            return;
        }

        mShapes = new ArrayList<ShapeState>(mAction.getReadyShapes().size());

        /* Shapes creating*/
        ShapeState state;
        for (Shape shape : mAction.getReadyShapes()){
            state = new ShapeState(shape);
            state.setPolygon(GraphicsHelper.createPolygonFrom(state.getPoints(), state.getTopLeftPoint(), state.getBottomRightPoint(), pathScale));
            mShapes.add(state);
        }

        /* Puzzleboard cutting bitmaps */
        if (mAction.isPuzzleMode()) {
            // Puzzle mode is checked first, so an action that is also in text input mode still
            // builds a puzzleboard.
            createPuzzleboard(original);

        }
        else if(mAction.isInTextInputMode()){
            createTextInput(original);
            // Only in text input mode are the prepared shape states handed back to the action.
            mAction.setShapesStates(mShapes);
        } else{
            createSoundboard();
        }
    }

    private void createSoundboard() {
        ArrayList<SoundboardItem> items = new ArrayList<SoundboardItem>();
        for (ShapeState state:mShapes){
            // Flat shapes get a plain answer image. Other shapes get an embossed one, built with
            // pxOffset from the resized background.
            if (state.isFlat()){
                state.setShapeBitmap(GraphicsHelper.createAnswerImageFromState(state,pathScale));
            }
            else{
                state.setShapeBitmap(GraphicsHelper.createEmbossAnswerImageFromState(state,pathScale,pxOffset,backgroundImage));
            }
            SoundboardItem item = new SoundboardItem(playGameView.getContext(),state,pathScale);
            items.add(item);
        }


        Context context = playGameView.getContext();
        mSoundboard = new Soundboard(context, mAction, items);

    }

    private void createTextInput(final Bitmap original) {

        ArrayList<TextInputItem> items = new ArrayList<TextInputItem>();

        Context context = playGameView.getContext();
        for (ShapeState state:mShapes){
            if (state.isFlat()){
                state.setShapeBitmap(GraphicsHelper.createAnswerImageFromState(state,pathScale));
            }
            else{
                state.setShapeBitmap(GraphicsHelper.createEmbossAnswerImageFromState(state,pathScale,pxOffset,backgroundImage));
            }
            TextInputItem item = new TextInputItem(playGameView.getContext(),state,pathScale);
            items.add(item);
        }

        mTextInput = new TextInput(context, items, backgroundImage, playGameView.getGamePlayer());
    }
    private void createPuzzleboard(final Bitmap original) {

        Context context = playGameView.getContext();

        ArrayList<PuzzleItem> items = new ArrayList<PuzzleItem>();
        for (ShapeState state:mShapes){
            Pair<Bitmap, Bitmap> images;
            // The cast requires the action to be an ActivityType whenever puzzle mode is on.
            // Pieces are cut from the unscaled original using both scales; the first image becomes
            // the spot left on the board and the second the movable piece.
            if(((ActivityType)mAction).getPuzzleStyle() == ActivityType.PuzzleStyle.STYLE_3D){
                images = GraphicsHelper.puzzle3DImagesFrom(original,state.getPoints(),state.getTopLeftPoint(),state.getBottomRightPoint(), pathScale, imageScale);
            }
            else{
                images = GraphicsHelper.puzzleImagesFrom(original,state.getPoints(),state.getTopLeftPoint(),state.getBottomRightPoint(), pathScale, imageScale);
            }
            state.setShapeSpotBitmap(images.first);
            state.setShapeBitmap(images.second);
            PuzzleItem item = new PuzzleItem(playGameView.getContext(),state,pathScale);
            items.add(item);
        }

        if (isChallengeModeActivated()) {
            mPuzzleboard = new ChallengeModePuzzleboard(context, mAction, items, backgroundImage);
        } else {
            mPuzzleboard = new Puzzleboard(context, mAction, items, backgroundImage);
        }

    }

    /**
     * Tests the question's bounding box, taken from the corner points, against rect.
     * Rect.intersect also shrinks rect to the overlap when they meet, so the caller's rect changes
     * whenever true is returned.
     */
    public boolean getIsCurrentQuestionUnderBanner(Rect rect){
        Rect question = new Rect(topLeftPoint.getIntX(),topLeftPoint.getIntY(),
                bottomRightPoint.getIntX(),bottomRightPoint.getIntY());
        return rect.intersect(question);
    }

    public void swapGraphicsStates(final GameGraphicsState newState) {

        /* Remove old Bitmap */
        transiteImagesPair = null;
        // A transition needs a previously drawn background; on the first swap backgroundImage is
        // still null, so the state is swapped without one.
        if (backgroundImage != null && playGameView.shouldShowTransition()) { // Do transition only if there is previous state drawn.
            Log.d("Bitmap", "Bitmap create curl bitmap");
            // The current frame is rendered before any field is replaced, so it shows the outgoing
            // activity.
            final Bitmap bitmap = playGameView.renderCurrentFrame(true);
            final ImageView imageViewOld = new ImageView(playGameView.getContext());
            imageViewOld.setImageBitmap(bitmap);
            final ImageView imageViewNew = new ImageView(playGameView.getContext());
            imageViewNew.setImageBitmap(getTransitionBitmap(newState));
            transiteImagesPair = new Pair<ImageView, ImageView>(imageViewOld,imageViewNew);
            if (backgroundImage != newState.backgroundImage) {
                backgroundImage = null;
            }
        }

        //Then swap states
        playGameView = newState.playGameView;

        // Each field must be copied, because postPrepare and later calls read only this instance's
        // fields.
        pathScale = newState.pathScale;
        imageScale = newState.imageScale;
        currentPath = newState.currentPath;
        polygon = newState.polygon;
        backgroundImage = newState.backgroundImage;
        answerImagesPair = newState.answerImagesPair;
        topLeftPoint = newState.topLeftPoint;
        bottomRightPoint = newState.bottomRightPoint;
        mAction = newState.mAction;
        mShapes = newState.mShapes;
        mResultHandler = newState.mResultHandler;
        pxOffset = newState.pxOffset;
        mPuzzleboard = newState.mPuzzleboard;
        mSoundboard = newState.mSoundboard;
        mTextInput = newState.mTextInput;

        // Drawers are installed only after all fields are copied, because postPrepare reads
        // answerImagesPair, the boards and the corner points.
        postPrepare();

    }

    private boolean isChallengeModeActivated() {
        final GamePlayer gamePlayer = playGameView.getGamePlayer();
        // Without a game player, challenge mode counts as off.
        return gamePlayer != null && gamePlayer.isPlayerInChallengeMode();
    }

    private void postPrepare() {
        //re-create all layers
        if (answerImagesPair != null) {
            final QuestionAnswerDrawer questionAnswerDrawer;
            if (isChallengeModeActivated()) {
                questionAnswerDrawer = new QuestionAnswerDrawerForChallengeMode(playGameView.getContext(), answerImagesPair, topLeftPoint, polygon);
            } else {
                questionAnswerDrawer = new QuestionAnswerDrawer(playGameView.getContext(), answerImagesPair, topLeftPoint, polygon);
            }
            playGameView.setQuestionDrawer(questionAnswerDrawer);
        }
        else if (mPuzzleboard != null) {
            playGameView.setPuzzleboard(mPuzzleboard);
        }
        else if (mSoundboard != null){
            playGameView.setSoundboard(mSoundboard);
        }
        else if (mTextInput != null){
            playGameView.setTextInput(mTextInput);
        }
        else {
            playGameView.removeAllDrawers();
        }

        // Runs on every branch, so a state without score counting clears the view's result
        // handler.
        playGameView.setResultHandler(mResultHandler);
    }

    private Bitmap getTransitionBitmap(final GameGraphicsState newState){
        final List<PuzzleItem> items;
        // Puzzle pieces are drawn into the transition image only for a puzzle activity; other
        // activities pass null items, along with the new action's easy-mode flag.
        if (newState.mPuzzleboard != null){
            items = newState.mPuzzleboard.getItems();
        }
        else {
            items = null;
        }
        return ImageUtils.loadBitmapFrom(newState.backgroundImage,items,newState.mAction.isEasyMode());
    }

    /**
     * Receives the fully prepared state from prepareStateAsync.
     */
    public interface OnPreparedListener {
        void onPrepeared(final GameGraphicsState state);

    }

}
