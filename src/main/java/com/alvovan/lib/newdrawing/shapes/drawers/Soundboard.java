/*
 * Soundboard is a full-size View laid over its items' tops: it routes touches to the items and
 * plays each item's first recording through a MediaPlayer keyed by file path. It also reports taps
 * and tooltips to an outer delegate. On a touch, onTouch hit-tests every item and calls
 * runAnimation, which calls back into soundboardItemTapped; the float that returns decides whether
 * the item animates and for how long. A touch that misses every item while nothing plays calls
 * highlightShapes, which pulses unplayed items without sound by clearing playSound for the
 * duration. setDelegate must be called before a tap plays, since playing and tween access go
 * through delegate.
 */
package com.alvovan.lib.newdrawing.shapes.drawers;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import aurelienribon.tweenengine.TweenManager;

import com.alvovan.lib.repository.model.Action;
import com.alvovan.lib.repository.model.ShapeState;

import java.util.HashMap;
import java.util.List;

public class Soundboard extends View implements Drawer {
    private final String TAG = "Soundboard";

    /**
     * Wall-clock milliseconds of the last highlight; starting at 0 lets the first highlightShapes
     * call through.
     */
    private long lastTimeHighlighted = 0;

    private List<SoundboardItem> items;
    private Action action;

    /**
     * Holds one entry per recording that is playing right now, keyed by file path. The entry is
     * removed on completion, on error or in stopAllSounds.
     */
    private HashMap<String, MediaPlayer> players = new HashMap<String, MediaPlayer>();
    /**
     * False only while highlightShapes runs, so item callbacks made by highlighting return
     * HIGHLIGHT_DURATION instead of playing a sound.
     */
    private boolean playSound = true;

    private SoundboardDelegate delegate;

    public interface SoundboardDelegate {

        public void addTooltip(TooltipDrawer tooltip);

        public void shapeTapped(ShapeState shapeState, float duration);

        public TweenManager getTweenManager();
    }

    /**
     * Tooltip for the last played shape that asked for one; the next touch-down dismisses it.
     */
    private TooltipDrawer activeTooltip;

    /**
     * Callback shared by every item; it links items to this view's sound state and forwards to the
     * outer delegate.
     */
    private SoundboardItem.SoundboardItemDelegate soundboardDelegate = new SoundboardItem.SoundboardItemDelegate() {

        @Override
        public TweenManager getTweenManager() {
            return delegate.getTweenManager();
        }

        @Override
        public float soundboardItemTapped(SoundboardItem item, boolean fromTouchDown) {
            // During highlighting, the item gets a one-second silent pulse and is not marked as
            // played.
            if (!playSound) {
                return SoundboardItem.HIGHLIGHT_DURATION;
            }

            // Only a touch-down plays a sound, unless sound-fun mode is on; in that mode any touch
            // event over the item, such as a move, also plays one.
            if (fromTouchDown || action.isSoundFunMode()) {
                final ShapeState shapeState = item.getShapeState();
                final String path = shapeState.getShape().getFilePathFirstRecording();
                Float duration = 1f;
                // A recording already playing for this path is not restarted; ERROR_DURATION makes
                // the item skip its animation.
                if (players.get(path) != null) {
                    return SoundboardItem.ERROR_DURATION;
                }

                // Outside sound-fun mode this keeps one recording playing at a time; in sound-fun
                // mode recordings may overlap.
                stopAllSoundsIfNeeded();

                // If create returns null, no sound plays, but the tap is still reported with the
                // default duration of 1 second.
                final MediaPlayer player = MediaPlayer.create(getContext(), Uri.parse(path));
                if (player != null) {
                    // Both listeners release the player and drop its map entry, so the same path
                    // can be played again afterwards.
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            players.remove(path);
                            player.release();
                        }
                    });
                    player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            players.remove(path);
                            player.release();
                            return true;
                        }
                    });
                    Integer tempDuration = player.getDuration();
                    // getDuration is in milliseconds: 2500 becomes 2.5 seconds, which the item
                    // uses as the time its top stays visible.
                    duration = tempDuration != null ? tempDuration / 1000f : duration;
                    player.start();
                    // The touch handler reads a non-empty map as "a sound is playing" and then
                    // suppresses highlighting.
                    players.put(path, player);
                }
                delegate.shapeTapped(shapeState, duration);
                // Passing true forces any earlier tooltip to be dismissed before the new one
                // replaces it.
                if (shapeState.shouldShowTooltip()) {
                    removeTooltipIfNeeded(true);
                    activeTooltip = new TooltipDrawer(getContext(), shapeState);
                    delegate.addTooltip(activeTooltip);
                }

                return duration;
            }
            return SoundboardItem.ERROR_DURATION;
        }
    };

    private OnTouchListener touchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (isEnabled()) {
                float x = event.getX();
                float y = event.getY();
                final boolean fromTouchDown = event.getAction() == MotionEvent.ACTION_DOWN;
                removeTooltipIfNeeded(fromTouchDown);

                boolean shapeFound = false;
                // The loop does not stop at the first hit, so every item whose top contains the
                // point runs its animation.
                for (SoundboardItem item : items) {
                    final boolean isPointInView = item.getTop().isPointInView(x, y);
                    if (isPointInView) {
                        item.runAnimation(fromTouchDown);
                    }
                    shapeFound = shapeFound || isPointInView;
                }
                // A touch that hits no shape while nothing plays acts as a hint and pulses the
                // shapes not yet played.
                if (!shapeFound && players.isEmpty()) {
                    highlightShapes();
                }

                // Consuming every event while enabled keeps the move and up events of the gesture
                // coming to this view.
                return true;
            }
            return false;
        }
    };

    public Soundboard(Context context) {
        this(context, null, null);
    }

    public Soundboard(Context context, Action action, List<SoundboardItem> items) {
        super(context);
        this.items = items;
        this.action = action;
        // Items get the callback here, before any touch can reach them.
        setDelegateToItems(soundboardDelegate);
        setOnTouchListener(touchListener);
    }

    private void setDelegateToItems(SoundboardItem.SoundboardItemDelegate delegate) {
        for (SoundboardItem puzzle : items) {
            puzzle.setDelegate(delegate);
        }
    }

    @Override
    public void removeAllViews() {
        Log.d(TAG, "removeAllViews");
        for (SoundboardItem v : items) {
            v.removeAllViews();
        }
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    public void addAllViews(ViewGroup vg) {
        Log.d(TAG, "addAllViews");
        for (SoundboardItem v : items) {
            v.addAllViews(vg);
        }

        // Added after the item tops so this view sits above them and receives touches first.
        vg.addView(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    }

    @Override
    public void bringSpotToFront() {
        for (SoundboardItem v : items) {
            v.bringSpotToFront();
        }
    }

    @Override
    public void bringTopToFront() {
        for (SoundboardItem v : items) {
            v.bringTopToFront();
        }
    }

    @Override
    public void bringAdditionToFront() {
        Log.d(TAG, "bringAdditionToFront");
        bringToFront();
    }

    public List<SoundboardItem> getItems() {
        return items;
    }

    public void setDelegate(SoundboardDelegate delegate) {
        this.delegate = delegate;
    }

    public void highlightShapes() {
        // Throttles highlighting to once every 2000 ms: with calls at 0 ms and 1500 ms the second
        // is ignored, and a call at 2000 ms runs.
        if (System.currentTimeMillis() - lastTimeHighlighted >= 2000) {
            lastTimeHighlighted = System.currentTimeMillis();

            // stopAllSounds also kills the items' stored tweens; runAnimation ignores items whose
            // tween is set, so the kill lets them pulse.
            playSound = false;
            stopAllSounds();
            for (SoundboardItem item : items) {
                // Only items that have never played a sound are pulsed.
                if (!item.isPlayed()) {
                    item.runAnimation(false);
                }
            }
            playSound = true;
        }
    }

    private void stopAllSoundsIfNeeded() {
        if (!action.isSoundFunMode()) {
            stopAllSounds();
        }
    }

    /**
     * Resets and releases every player, clears the map, then kills every item's stored tween and
     * hides its top.
     */
    public void stopAllSounds() {
        for (String key : players.keySet()) {
            MediaPlayer player = players.get(key);
            player.reset();
            player.release();
        }
        players.clear();
        for (SoundboardItem item : items) {
            item.stopAnimation();
        }
    }

    @Override
    public void finilize() {
        stopAllSounds();
    }

    /**
     * Only a touch-down dismisses the tooltip; other events leave it showing.
     */
    private void removeTooltipIfNeeded(boolean fromTouchDown) {
        if (activeTooltip != null && fromTouchDown) {
            activeTooltip.dissmissPopover();
            activeTooltip = null;
        }
    }
}
