/*
 * Turns a shape into a text-answer puzzle. It adds the shape's top view plus a single-line field
 * sized to the shape bitmap, then checks typed text against the shape's accepted answers. Focus
 * loss, the keyboard's done action, keyboard hiding and an OpenMenuEvent all lead to
 * validateAnswer. That method stores the result on the ShapeState, informs the TextInputDelegate
 * and drives a pulsing background tint. Outside challenge mode, wrong answers reveal more of the
 * first answer in a tooltip that is posted on the EventBus and hidden later through a shared
 * Handler. Touching the field plays the shape's first recording, and addAllViews must run before
 * the input-related methods.
 */
package com.alvovan.lib.newdrawing.shapes.drawers;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.immersion.content.Log;
import com.alvovan.lib.R;
import com.alvovan.lib.game.events.DisableIntroEvent;
import com.alvovan.lib.game.events.OpenMenuEvent;
import com.alvovan.lib.newdrawing.shapes.ShapeTop;
import com.alvovan.lib.newdrawing.shapes.SoundboardShapeTop;
import com.alvovan.lib.newdrawing.shapes.listeners.TextInputDelegate;
import com.alvovan.lib.player.GamePlayer;
import com.alvovan.lib.purchase.events.ShowTextInputToolTip;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.utils.UiUtils;
import com.alvovan.lib.utils.Utils;
import com.alvovan.lib.views.AutoResizeEditText;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class TextInputItem extends ShapeDrawer {

    /**
     * Milliseconds a hint tooltip stays up before the delayed task from hideToolTip removes it.
     */
    public static final int SHOW_TOOLTIP_DELAY = 5000;

    /**
     * Maps a repeat style to the ValueAnimator repeat-mode constant that
     * animateBackgroundColorInternal passes to setRepeatMode.
     */
    enum AnimationRepeatMode {
        RESTART(ValueAnimator.RESTART), REVERSE(ValueAnimator.REVERSE);

        public int getMode() {
            return mMode;
        }

        private int mMode;

        AnimationRepeatMode(int mMode) {
            this.mMode = mMode;
        }
    }

    private ShapeState mShapeState;

    /**
     * Accepted answers from the shape, compared case-insensitively after trimming; the longest one
     * caps the field's length.
     */
    private ArrayList<String> mAnswers;
    /**
     * Characters of the trimmed first answer, built once, from which hint letters are drawn.
     */
    private ArrayList<Character> mPossibleTooltipChars;
    /**
     * Letters already revealed in the hint; grows by one per wrong answer until no unrevealed
     * letter is left.
     */
    private List<Character> mToolTipsChars;
    /**
     * Hint mask as long as the trimmed first answer, with underscores replaced by revealed
     * letters.
     */
    private StringBuilder mTooltipText;
    private TooltipDrawer mActiveTooltip;
    private View.OnTouchListener mToolTipOnTouchListener;

    /**
     * Set by any text edit and cleared in validateAnswer, so an unchanged field is not captured or
     * reported again.
     */
    private boolean mIsChanged;

    private ValueAnimator mColorAnimation;

    /**
     * Text captured at the last validation after an edit; null until then, and it may be empty.
     */
    private String mEnteredAnswer;

    private MediaPlayer mPlayer;

    private GamePlayer mGamePlayer;

    private EventBus mEventBus;
    /**
     * Created lazily by getHandler; pending tooltip-hide tasks are cleared with
     * removeCallbacksAndMessages before a new one is posted.
     */
    private Handler mHandler;

    protected AutoResizeEditText mInputView;
    protected LinearLayout mTextContainer;

    private TextInputDelegate mTextInputItemDelegate;

    protected ShapeTop mTop;


    public void setGamePlayer(GamePlayer gamePlayer) {
        mGamePlayer = gamePlayer;
    }

    public void setTextAnswer(ShapeState shapeState) {
    }

    /**
     * Called by the EventBus on the main thread while registered; opening the menu submits the
     * current text and stops the delegate's sound.
     */
    public void onEventMainThread(Object event) {
        if (event instanceof OpenMenuEvent) {
            validateAnswer();
            mTextInputItemDelegate.cancelTextInputItemSoundPlaying();
        }
    }

    /**
     * The top starts fully transparent, and bus registration happens here only if the shape has a
     * first recording.
     */
    public TextInputItem(Context context, ShapeState shapeState, float scale) {
        super(shapeState);
        mTop = new SoundboardShapeTop(context, shapeState, scale);
        mTop.setAlpha(0);
        mShapeState = shapeState;
        registerEventBus();
        mAnswers = parseAnswersArray();
    }


    /**
     * Reads the accepted answers from the shape and both stores them in mAnswers and returns them.
     */
    private ArrayList<String> parseAnswersArray() {
        ArrayList<String> answers = mTop.getShapeState().getShape().getTextInputAnswers();
        mAnswers = answers;
        return answers;
    }

    /**
     * Removes the tooltip and, while the answer is not yet right, stops the hint animation and counts the tap.
     */
    public void requestFocus() {
        removeTooltip();
        if (mInputView != null && !isRightAnswered()) {
            cancelAnimation();
            getShapeState().incrementTapsCount();
        }
    }

    public boolean checkForChallengeMode() {
        return mGamePlayer != null && mGamePlayer.isPlayerInChallengeMode();
    }


    /**
     * Trims both sides and ignores case, so the answer list [" Cat"] accepts "cAT ". A null
     * entered answer is never right.
     */
    public boolean isRightAnswered() {
        boolean answerIsRight = false;
        if (mEnteredAnswer != null) {
            for (String rightAnswerStr : mAnswers) {
                if (rightAnswerStr.trim().equalsIgnoreCase(mEnteredAnswer.trim())) {
                    answerIsRight = true;
                    break;
                }
            }
        }
        return answerIsRight;
    }

    public ShapeTop getTop() {
        return mTop;
    }

    @Override
    public void removeAllViews() {
        // Both views are removed only while the top still has a ViewGroup parent; addAllViews
        // places the text container in that same parent.
        if (mTop.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) mTop.getParent();
            parent.removeView(mTop);
            parent.removeView(mTextContainer);
        }
    }


    @Override
    public void addAllViews(ViewGroup parent) {
        // The top fills the parent, and the text field is added after it so the field is drawn
        // above the top.
        parent.addView(mTop);
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.MATCH_PARENT;
        mTop.setLayoutParams(new FrameLayout.LayoutParams(width, height));

        initTextInputView(parent);
    }


    @Override
    public void bringSpotToFront() {

    }


    /**
     * Runs in a posted Runnable so the container has been laid out and has a height. It measures a
     * capital H in the field's typeface and steps the size down, then up, by 1px until the glyph
     * height reaches the container height minus margin. For example, a 60px container with a 5px
     * margin gives a 55px target, and the loop ends at the first size whose glyph is at least that
     * tall. The sample text is cleared afterwards.
     */
    public void adjustTextSize(final EditText textView, final int margin) {
        if (textView != null) {
            mInputView.post(new Runnable() {
                @Override
                public void run() {
                    textView.setText("H");
                    Paint textPaint = new Paint();
                    Rect bounds = new Rect();
                    textPaint.setTypeface(textView.getTypeface());
                    float textSize = textView.getTextSize();
                    textPaint.setTextSize(textSize);

                    String text = textView.getText().toString();
                    textPaint.getTextBounds(text, 0, text.length(), bounds);

                    int desiredHeight = mTextContainer.getHeight() - margin;
                    //decrease textSize until text will fit to desired height
                    while (bounds.height() > desiredHeight) {
                        textSize -= 1f;
                        textPaint.setTextSize(textSize);
                        textPaint.getTextBounds(text, 0, text.length(), bounds);
                    }
                    //increase textSize until final height
                    while (bounds.height() < desiredHeight) {
                        textSize += 1f;
                        textPaint.setTextSize(textSize);
                        textPaint.getTextBounds(text, 0, text.length(), bounds);
                    }
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    textView.setText("");
                }
            });
        }
    }

    /**
     * Length of the longest accepted answer, used as the input length limit; answers "dog" and
     * "horse" give 5, and an empty list gives 0.
     */
    private int getTextFieldLength() {
        int max = 0;
        for (String str : mAnswers) {
            if (max < str.length()) {
                max = str.length();
            }
        }
        return max;
    }

    /**
     * The container is sized to the shape bitmap and placed at the top's original position, so the
     * field lies over the shape.
     */
    protected void initTextInputView(ViewGroup parent) {
        int width = mTop.getShapeState().getShapeBitmap().getWidth();
        int height = mTop.getShapeState().getShapeBitmap().getHeight();

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // A 5dp margin inside the container, reused below as padding and as the margin for text
        // sizing.
        final int margin = (int) Utils.convertDpToPixel(5, parent.getContext());
        textLayoutParams.setMargins(margin, margin, margin, margin);
        textLayoutParams.gravity = Gravity.CENTER;

        mTextContainer = new LinearLayout(parent.getContext());
        mInputView = new AutoResizeEditText(parent.getContext());
        mInputView.setSingleLine();
        mInputView.setTextColor(Color.BLACK);
        mInputView.setGravity(Gravity.CENTER);
        mInputView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(getTextFieldLength())});
        mInputView.setInputType(InputType.TYPE_TEXT_VARIATION_FILTER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        mInputView.setBackgroundResource(R.drawable.shadows);
        // Starts invisible and fades in over 500 ms at the end of this setup.
        mInputView.setAlpha(0);
        mInputView.setImeActionLabel(mInputView.getResources().getString(R.string.done), EditorInfo.IME_ACTION_DONE);

        parent.addView(mTextContainer, params);
        mTextContainer.addView(mInputView, textLayoutParams);
        mTextContainer.setX(mTop.getOriginalXPosition());
        mTextContainer.setY(mTop.getOriginalYPosition());
        // Hiding the keyboard counts as submitting the answer.
        mInputView.setKeyboardListener(new AutoResizeEditText.IOnHideKeyboardListener() {
            @Override
            public void onHideEvent(AutoResizeEditText inputView) {
                validateAnswer();
            }
        });

        mInputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                validateAnswer();

                return true;
            }
        });

        // Gaining focus hides the tooltip and counts a tap; losing focus submits the answer.
        mInputView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    requestFocus();
                } else {
                    validateAnswer();
                }
            }
        });

        mInputView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Any edit marks the field changed and drops the tooltip along with its pending hide
            // task.
            @Override
            public void afterTextChanged(Editable s) {
                mIsChanged = true;
                removePendingTasks();
                removeTooltip();
            }
        });


        // Returning false lets the EditText still handle the touch, so focus and the cursor keep
        // working.
        mInputView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    handleTouchEvent();
                }
                return false;
            }
        });

        adjustTextSize(mInputView, margin);
        mInputView.animate().alpha(1).setDuration(500).start();
        mInputView.setPadding(margin, margin, margin, 0);

        // No answer has been entered yet, so the first pulse goes toward gray.
        animateBackgroundColor();
    }

    /**
     * Posts DisableIntroEvent on the default bus, stops the delegate's sound, then starts the
     * shape recording unless one is already playing.
     */
    public void handleTouchEvent() {
        EventBus.getDefault().post(new DisableIntroEvent());
        mTextInputItemDelegate.cancelTextInputItemSoundPlaying();
        playShapeAudio();
    }


    /**
     * Success pulse from light to light green: 500 ms delay, 1000 ms per cycle, repeating.
     */
    private void animateBackgroundColorOnWriteAnswer(AnimationRepeatMode mode, ValueAnimator.AnimatorUpdateListener listener,
                                                     Animator.AnimatorListener animatorListener) {
        Resources res = mInputView.getResources();
        Integer colorStart = res.getColor(R.color.text_input_light);
        Integer colorEnd = res.getColor(R.color.text_input_light_green);
        animateBackgroundColorInternal(colorStart, colorEnd, true, mode, 500, 1000, listener, animatorListener);
    }

    /**
     * Cancels any running color animation first, so mColorAnimation holds at most one animation at
     * a time.
     */
    private void animateBackgroundColorInternal(Integer colorStart, Integer colorEnd, boolean isInfinite, AnimationRepeatMode repeatMode, int delay, int duration,
                                                ValueAnimator.AnimatorUpdateListener changeListener, Animator.AnimatorListener animatorListener) {
        cancelAnimation();

        mColorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorStart, colorEnd);
        if (isInfinite) {
            mColorAnimation.setRepeatCount(ValueAnimator.INFINITE);
        }
        mColorAnimation.setRepeatMode(repeatMode.getMode());
        mColorAnimation.setDuration(duration);
        mColorAnimation.setStartDelay(delay);

        if (changeListener != null) {
            mColorAnimation.addUpdateListener(changeListener);
        }
        if (animatorListener != null) {
            mColorAnimation.addListener(animatorListener);
        }

        mColorAnimation.start();
    }


    /**
     * Picks the pulse target from the answer state. A right answer pulses from light to light, so
     * the tint stays steady; a non-empty wrong one pulses toward light red; no answer pulses
     * toward gray. Reverse mode swings the tint back and forth every 1200 ms after a 1 s delay.
     */
    private void animateBackgroundColor() {
        Resources res = mInputView.getResources();
        Integer colorStart = res.getColor(R.color.text_input_light);
        Integer colorEnd;

        cancelAnimation();

        // Resets the tint, so the field shows the light color during the 1 s start delay.
        setDefaultBackgroundSolidColor();

        if (isRightAnswered()) {
            colorEnd = colorStart;
        } else
        if (mEnteredAnswer != null && !mEnteredAnswer.isEmpty()) {
            colorEnd = res.getColor(R.color.text_input_light_red);
        } else {
            colorEnd = res.getColor(R.color.text_input_gray);
        }

        animateBackgroundColorInternal(colorStart, colorEnd, true, AnimationRepeatMode.REVERSE, 1000, 1200, new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int color = (Integer) animation.getAnimatedValue();
                        setBackgroundSolidColor(color);
                    }
                },
                null);
    }

    @SuppressWarnings("deprecation")
    private void setDefaultBackgroundSolidColor() {
        if (mInputView != null) {
            Resources res = mInputView.getResources();
            Integer color = res.getColor(R.color.text_input_light);
            setBackgroundSolidColor(color);
        }
    }

    /**
     * MULTIPLY tints the shadow drawable by the color instead of replacing it; mInputView must
     * already exist.
     */
    private void setBackgroundSolidColor(int color) {
        Drawable background = mInputView.getBackground();
        background.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Cancels and then nulls the animation, so later calls, including the success listener's
     * repeat callback, do nothing.
     */
    private void cancelAnimation() {
        if (mColorAnimation != null) {
            mColorAnimation.cancel();
            mColorAnimation = null;
        }
    }

    private void removeTooltip() {
        if (mActiveTooltip != null) {
            mActiveTooltip.dissmissPopover();
            mActiveTooltip = null;
        }
    }


    /**
     * Hides the keyboard and navigation bar first. If the field is unchanged, it only restarts the
     * warning pulse when the answer is not yet right. If the field changed, it captures the text
     * and stops on empty text. Otherwise it reports the result to the delegate and then either
     * locks the field and pulses green, or records the mistake and reveals a hint. The context is
     * cast to Activity, so the field must live in an Activity.
     */
    public void validateAnswer() {
        if (mInputView != null) {
            Activity context = (Activity) mInputView.getContext();
            UiUtils.hideKeyboard(context, mInputView);
            UiUtils.hideNavigationBar(context);
            if (!mIsChanged) {
                if (!isRightAnswered()) {
                    animateBackgroundColor();
                }
            } else {
                mIsChanged = false;
                mEnteredAnswer = mInputView.getText().toString();
                if (mEnteredAnswer.isEmpty()) {
                    return;
                }

                boolean isRight = isRightAnswered();
                animateBackgroundColor();

                mTextInputItemDelegate.onTextEntered(isRight, getShapeState());
                // A right answer clears pending tooltip tasks, stores the answer on the shape
                // state, blocks further typing with TYPE_NULL and reports completion.
                if (isRight) {
                    removePendingTasks();
                    getShapeState().setTextInputCorrectAnswer(mEnteredAnswer);
                    mInputView.setInputType(InputType.TYPE_NULL);
                    mTextInputItemDelegate.onCompleted();
                    animateBackgroundColorOnWriteAnswer(AnimationRepeatMode.RESTART, new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            int color = (Integer) animation.getAnimatedValue();
                            setBackgroundSolidColor(color);
                        }
                    }, new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        // Cancelling on the first repeat makes the green pulse run a single cycle.
                        @Override
                        public void onAnimationRepeat(Animator animation) {
                            cancelAnimation();
                        }
                    });
                } else {
                    animateBackgroundColor();
                    // The wrong text is recorded on the shape state before a hint is built.
                    getShapeState().addMistake(mEnteredAnswer);

                    buildToolTipAndNotifyListeners();
                    if (mTextInputItemDelegate != null) {
                        mTextInputItemDelegate.onErrorOccured();
                    }
                }
            }
        }
    }

    private void removePendingTasks() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * new Handler() binds to the Looper of the thread that first calls this method.
     */
    private Handler getHandler() {
        if (mHandler == null) {
            mHandler = new Handler();
        }

        return mHandler;
    }

    /**
     * Does nothing in challenge mode, and hints come only from the first accepted answer. The
     * first call builds an underscore mask and the letter pool. Each later call adds one
     * unrevealed letter and writes it at that letter's first position in the mask, so "cat" may
     * become "_a_". Once no pool letter is left unrevealed, the whole answer is shown. A built
     * tooltip is posted as ShowTextInputToolTip and scheduled to hide.
     */
    public void buildToolTipAndNotifyListeners() {
        if (checkForChallengeMode() || mAnswers == null) {
            return;
        }

        String rightAnswer = mAnswers.get(0).trim();

        if (mTooltipText == null) {
            mTooltipText = new StringBuilder();
            for (int i = 0; i < rightAnswer.length(); i++) {
                mTooltipText.append("_");
            }
        }

        if (mPossibleTooltipChars == null) {
            char[] chars = rightAnswer.toCharArray();
            mPossibleTooltipChars = new ArrayList<Character>();

            for (int i = 0; i < chars.length; i++) {
                mPossibleTooltipChars.add(chars[i]);
            }
        }

        if (mToolTipsChars == null) {
            mToolTipsChars = new ArrayList<Character>();
        }

        List<Character> uncommonElementsList = getUncommonElementsList(mPossibleTooltipChars, mToolTipsChars);
        if (uncommonElementsList == null || uncommonElementsList.isEmpty()) {
            mShapeState.getShape().setTooltipText(rightAnswer);
            mActiveTooltip = new TooltipDrawer(mInputView.getContext(), mShapeState);
        } else {
            removeTooltip();
            int rndBound = 1;
            // With one candidate the bound stays 1 and nextInt returns 0; otherwise the bound is
            // size minus one, so 3 candidates give index 0 or 1.
            if (uncommonElementsList.size() != rndBound) {
                rndBound = uncommonElementsList.size() - 1;
            }
            int rndNumber = new Random().nextInt(rndBound);
            char tooltipChar = uncommonElementsList.get(rndNumber);
            mToolTipsChars.add(tooltipChar);

            for (int i = 0; i < mToolTipsChars.size(); i++) {
                char ch = mToolTipsChars.get(i);

                // indexOf finds the first occurrence, so each revealed letter fills exactly one
                // position in the mask.
                int charPosition = rightAnswer.indexOf(ch);

                mTooltipText.setCharAt(charPosition, ch);
            }

            if (!mToolTipsChars.isEmpty()) {
                mShapeState.getShape().setTooltipText(mTooltipText.toString());
                mActiveTooltip = new TooltipDrawer(mInputView.getContext(), mShapeState);
            }
        }

        if (mActiveTooltip != null) {

            removePendingTasks();
            EventBus.getDefault().post(new ShowTextInputToolTip(mActiveTooltip));
            hideToolTip();
        }
    }

    /**
     * Replaces any pending hide task with one that removes the tooltip after SHOW_TOOLTIP_DELAY.
     */
    private void hideToolTip() {
        if (mInputView != null) {
            removePendingTasks();
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    removeTooltip();
                }
            }, SHOW_TOOLTIP_DELAY);
        }
    }

    @NonNull
    public View.OnTouchListener getToolTipTouchListener() {
        if (mToolTipOnTouchListener == null) {
            mToolTipOnTouchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    removeTooltip();
                    return false;
                }
            };
        }
        return mToolTipOnTouchListener;
    }

    /**
     * Returns the elements of list1 absent from list2 by equals, keeping list1's order and
     * duplicates, so [c, a, t] against [a] gives [c, t]; returns null if either list is null.
     */
    private <T> List<T> getUncommonElementsList(List<T> list1, List<T> list2) {
        List<T> uncommonElementsList = null;
        if (list1 != null && list2 != null) {
            uncommonElementsList = new ArrayList<T>();

            for (T t : list1) {
                if (!list2.contains(t)) {
                    uncommonElementsList.add(t);
                }
            }
        }

        return uncommonElementsList;
    }


    /**
     * Any exception is printed and swallowed, so a touch never fails because of audio.
     */
    private void playShapeAudio() {
        try {
            playAudio(getShapeState().getShape().getFilePathFirstRecording());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cancelAudioPlaying() {
        releasePlayer();
    }

    /**
     * Does nothing for a null path or while a sound is playing. Otherwise a fresh player is
     * prepared asynchronously and started in onPrepared; a failed setDataSource is only printed.
     */
    private void playAudio(String path) {
        Log.d("DEBUG", String.format("dataSource Path=%s", path));
        if (path != null && (mPlayer == null || !mPlayer.isPlaying())) {
            // Ensures the bus registration exists; registerEventBus does nothing once mEventBus is
            // set.
            registerEventBus();
            Uri myUri = Uri.parse(path);
            releasePlayer();
            mPlayer = new MediaPlayer();
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                Log.d("DEBUG", String.format("dataSource myUri=%s", myUri));
                mPlayer.setDataSource(mInputView.getContext().getApplicationContext(), myUri);
                mPlayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
            }

            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mPlayer.start();
                }
            });
        }
    }



    /**
     * Stops and releases the player, then drops the reference so the next play builds a new one.
     */
    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.pause();
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
    }


    @Override
    public void bringTopToFront() {
        if (mTop != null) {
            mTop.bringToFront();
        }
    }

    @Override
    public void bringAdditionToFront() {

    }

    /**
     * Must be set before any validation or touch, as those paths call the delegate without a null
     * check.
     */
    public void setDelegate(TextInputDelegate textInputDelegate) {
        mTextInputItemDelegate = textInputDelegate;
    }

    /**
     * Teardown: releases audio, stops the pulse, drops pending tooltip tasks, hides the keyboard
     * and leaves the bus.
     */
    @Override
    public void finilize() {
        releasePlayer();
        cancelAnimation();
        removePendingTasks();
        if (mInputView != null) {
            UiUtils.hideKeyboard(mInputView.getContext(), mInputView);
        }
        releaseEventBus();
    }


    /**
     * Registers only when the shape has a first recording and no bus is held yet, so repeated
     * calls register at most once.
     */
    private void registerEventBus() {
        if (getShapeState() != null) {
            String filePathFirstRecording = getShapeState().getShape().getFilePathFirstRecording();
            if (filePathFirstRecording != null && mEventBus == null) {
                mEventBus = EventBus.getDefault();
                if (!mEventBus.isRegistered(this)) {
                    mEventBus.register(this);
                }
            }
        }
    }

    /**
     * Unregisters and clears the field so that registerEventBus can register again later.
     */
    private void releaseEventBus() {
        if (mEventBus != null) {
            if (mEventBus.isRegistered(this)) {
                mEventBus.unregister(this);
            }
            mEventBus = null;
        }
    }


}
