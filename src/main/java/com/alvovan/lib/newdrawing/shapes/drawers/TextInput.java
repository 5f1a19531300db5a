/*
 * TextInput is a full-size View that groups TextInputItems and a QuestionAnswerDrawer built from a
 * background image, and relays their events to one outer TextInputDelegate. Each item reports
 * through a shared inner delegate. A per-item onCompleted goes out as onCompleted only once every
 * item is right-answered; otherwise it goes out as onCorrectInput. The drawer's wrong answers are
 * forwarded as onErrorOccured and its right answers as onCompleted, while layout calls fan out to
 * the items. Detaching from the window hides the soft keyboard.
 */
package com.alvovan.lib.newdrawing.shapes.drawers;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;

import aurelienribon.tweenengine.TweenManager;

import com.alvovan.lib.newdrawing.shapes.listeners.TextInputDelegate;
import com.alvovan.lib.player.GamePlayer;
import com.alvovan.lib.repository.model.Point;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.utils.UiUtils;

import java.util.HashMap;
import java.util.List;

public class TextInput extends View implements com.alvovan.lib.newdrawing.shapes.drawers.Drawer {

    private List<TextInputItem> items;

    private HashMap<String, MediaPlayer> players = new HashMap<String, MediaPlayer>();

    /**
     * The item relays check this for null before forwarding. The drawer's getTweenManager relay
     * uses it directly, so it must be set before the drawer asks for a tween manager.
     */
    private TextInputDelegate mTextInputDelegate;

    protected QuestionAnswerDrawer mDrawer;

    public TextInput(Context context, List<TextInputItem> items, Bitmap mBackgroundImage, GamePlayer player) {
        super(context);
        this.items = items;
        // The game player and the shared delegate are pushed to every item before any item event
        // can be relayed.
        setGamePlayerToItems(player);
        setDelegateToItems(new TextInputDelegate() {
            @Override
            public void onTextEntered(boolean isRightAnswer, ShapeState state)
            {
                if (mTextInputDelegate != null) {
                    mTextInputDelegate.onTextEntered(isRightAnswer, state);
                }
            }

            @Override
            public void onErrorOccured() {
                if (mTextInputDelegate != null) {
                    mTextInputDelegate.onErrorOccured();
                }
            }

            @Override
            public void onCompleted() {
                // With two items, the first one to finish yields onCorrectInput and the second
                // yields onCompleted.
                if (isTextInputActionAnswered()) {
                    if (mTextInputDelegate != null) {
                        mTextInputDelegate.onCompleted();
                    }
                }
                else {
                    if (mTextInputDelegate != null) {
                        mTextInputDelegate.onCorrectInput();
                    }
                }
            }

            @Override
            public void onCorrectInput()
            {
            }

            @Override
            public TweenManager getTweenManager() {
                // Items get no tween manager through this relay.
                return null;
            }

            @Override
            public void cancelTextInputItemSoundPlaying() {
                // Lets any item stop audio on every item, itself included.
                TextInput.this.cancelTextInputItemSoundPlaying();
            }
        });


        mDrawer = buildQuestionAnswerDrawer(mBackgroundImage);

        mDrawer.setDelegate(new QuestionAnswerDrawer.QuestionAnswerDrawerDelegate() {
            @Override
            public TweenManager getTweenManager() {
                return mTextInputDelegate.getTweenManager();
            }

            @Override
            public boolean shouldInteractWithQuestion() {
                // The drawer is told not to respond to interaction with the question.
                return false;
            }

            @Override
            public void boardTapped() {
            }

            @Override
            public void wrongAnswer() {
                if(mTextInputDelegate != null) {
                    mTextInputDelegate.onErrorOccured();
                }
            }

            @Override
            public void wrongAnswer(int xPos, int yPos, boolean touchDown) {
            }

            @Override
            public void rightAnswer(int xPos) {
                if(mTextInputDelegate!=null) {
                    mTextInputDelegate.onCompleted();
                }
            }

            @Override
            public void rightAnswerDuringAnimation(int xPos, int yPos) {
            }

            @Override
            public void rightAnswerAnimationFinished() {
                if(mTextInputDelegate != null) {
                    mTextInputDelegate.onCompleted();
                }
            }
        });
    }

    /**
     * Overridable factory that is called from the constructor, so an override runs before the
     * subclass's own field initializers.
     */
    protected QuestionAnswerDrawer buildQuestionAnswerDrawer(Bitmap backgroundImage) {
        return new QuestionAnswerDrawer(getContext(), new Pair<>(backgroundImage, null), new Point(), null);
    }

    public QuestionAnswerDrawer getDrawer() {
        return mDrawer;
    }

    public void cancelTextInputItemSoundPlaying() {
        for (TextInputItem item : items) {
            item.cancelAudioPlaying();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The soft keyboard is hidden whenever this view leaves the window.
        UiUtils.hideKeyboard(getContext(), this);
    }

    /**
     * True only when every item is right-answered; an empty list counts as answered.
     */
    private boolean isTextInputActionAnswered() {
        for (TextInputItem item : items) {
            if (!item.isRightAnswered()) {
                return false;
            }
        }
        return true;
    }

    private void setDelegateToItems(TextInputDelegate delegate) {
        for (TextInputItem item : items) {
            item.setDelegate(delegate);
        }
    }

    private void setGamePlayerToItems(GamePlayer player) {
        for (TextInputItem item : items) {
            item.setGamePlayer(player);
        }
    }

    @Override
    public void removeAllViews() {
        for (TextInputItem item : items) {
            item.removeAllViews();
        }
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    public void addAllViews(ViewGroup vg) {
        for (TextInputItem item : items) {
            item.addAllViews(vg);
        }

        // Added after the items so this view lies above them in the parent.
        vg.addView(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void bringSpotToFront() {
        for (TextInputItem item : items) {
            item.bringSpotToFront();
        }
    }

    @Override
    public void bringTopToFront() {
        for (TextInputItem item : items) {
            item.bringTopToFront();
        }
    }

    @Override
    public void bringAdditionToFront() {
        bringToFront();
    }

    public List<TextInputItem> getItems() {
        return items;
    }

    @SuppressWarnings("unused")
    private boolean isRightAnswered() {
        for (TextInputItem item : items) {
            item.validateAnswer();
            if (!item.isRightAnswered()) {
                return false;
            }
        }
        return true;
    }

    public void setDelegate(TextInputDelegate delegate) {
        mTextInputDelegate = delegate;
    }

    public void stopAllSounds() {
        for (String key : players.keySet()) {
            MediaPlayer player = players.get(key);
            player.reset();
            player.release();
        }
        players.clear();
    }

    @Override
    public void finilize() {
        // Stops this view's players first, then lets each item finish its own cleanup.
        stopAllSounds();

        for (TextInputItem item : items) {
            item.finilize();
        }
    }
}
