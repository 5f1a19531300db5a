/*
 * Shows a popover for setting a game's challenge mode: an on/off switch, a choice between
 * per-activity and whole-game timing, a time limit and a limit on wrong answers. Tapping either
 * limit opens a nested popover holding NumberPickers whose changes are written straight into the
 * main popover's text views, so those texts hold the current settings. When the main popover is
 * dismissed, the texts are parsed back into seconds and a count and stored on the game with
 * buildExtendedInfo. All views are held in static fields, so showPopover must run before any other
 * method here, and only one configuration popover can be live at a time.
 */
package com.alvovan.lib.views.popovers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.gamecreator.GameCreatorActivity;
import com.alvovan.lib.repository.model.Album;
import com.alvovan.lib.repository.model.mutable.MutableGame;
import com.alvovan.lib.utils.Utils;
import com.alvovan.lib.views.CustomChallengeTimeModeSwitcher;
import com.alvovan.lib.views.CustomSwitcher;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class ChallengeModeConfiguratingPopover {
    /**
     * In activity mode the minute picker is fixed at 0, so the seconds picker's range is 2 to 60.
     * In game mode minutes run from 0 to 60 and seconds from 0 to 60.
     */
    private static final int TIME_PICKER_ACTIVITY_SEC_MIN_VALUE = 2;
    private static final int TIME_PICKER_GLOBAL_SEC_MIN_VALUE = 0;
    private static final int TIME_PICKER_MINUTES_MIN_VALUE = 0;
    private static final int TIME_PICKER_MAX_VALUE = 60;
    private static final int ACTIVITY_INITIAL_TIME_PICKER_VALUE = 5;
    private static final int GLOBAL_INITIAL_TIME_PICKER_VALUE = 5;
    private static final int INITIAL_WRONG_ANSWERS_PICKER_VALUE = 3;
    private static final int WRONG_ANSWERS_PICKER_MIN_VALUE = 1;
    private static final int WRONG_ANSWERS_PICKER_MAX_VALUE = 39;

    /**
     * These statics are set by showPopover and the picker methods and read from listeners. They
     * are all nulled when the main popover is dismissed, so a listener that fires afterwards finds
     * them null.
     */
    private static PopoverView msTimeLimitPopower;
    private static NumberPicker msMinutePicker;
    private static NumberPicker msSecondsPicker;
    private static TextView msTimeLimit;
    private static TextView msWrongAnswersLimit;
    private static PopoverView msWrongLimitPopover;
    private static CustomChallengeTimeModeSwitcher msSwitcher;
    private static PopoverView msMainPopover;

    /**
     * When checked, the limit controls fade in and the section shown while challenge mode is off
     * fades out; when unchecked, the reverse happens.
     */
    public static void handleChallengeSwitchCheckEvent(boolean isChecked, PopoverView popoverView) {
        View show, hide;
        if (isChecked) {
            show = popoverView.findViewById(R.id.animated_controls_container);
            hide = popoverView.findViewById(R.id.disabled_challenge_mode_section);
        } else {
            hide = popoverView.findViewById(R.id.animated_controls_container);
            show = popoverView.findViewById(R.id.disabled_challenge_mode_section);
        }
        crossfade(show, hide);
    }

    /**
     * Runs the two fades one after the other, 500 ms each, so a swap takes about a second. The
     * hidden view becomes GONE before the other appears, so the two never take up layout space at
     * the same time.
     */
    private static void crossfade(final View show, final View hide) {
        hide.animate()
                .alpha(0f)
                .setDuration(500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        hide.setVisibility(View.GONE);
                        show.setAlpha(0f);
                        show.setVisibility(View.VISIBLE);
                        // The listener is cleared because a view's animator keeps its listener
                        // between animations. Without this, a view that was the hidden one in an
                        // earlier crossfade would set itself GONE again once its fade-in ended.
                        show.animate()
                                .alpha(1f)
                                .setDuration(500)
                                .setListener(null);
                    }
                });

    }

    /**
     * Switching timing mode resets the limit text. Both initial constants are 5, so either branch
     * writes "00 : 05".
     */
    private static void configureTimeLimitPopoverForType(boolean isInActivityMode) {
        if (isInActivityMode) {
            msTimeLimit.setText(buildTimeLimitValue(TIME_PICKER_MINUTES_MIN_VALUE, ACTIVITY_INITIAL_TIME_PICKER_VALUE));
        } else {
            msTimeLimit.setText(buildTimeLimitValue(TIME_PICKER_MINUTES_MIN_VALUE, GLOBAL_INITIAL_TIME_PICKER_VALUE));
        }
    }

    /**
     * Any earlier time picker popover is dismissed first, so at most one exists at a time.
     */
    private static void showTimeLimitPicker(final GameCreatorActivity activity, ViewGroup parentView, View view, int minutes, int seconds) {
        if (msTimeLimitPopower != null) {
            msTimeLimitPopower.dissmissPopover(false);
        }
        msTimeLimitPopower = new PopoverView(activity, R.layout.time_limit_picker);
        msTimeLimitPopower.setContentSizeForViewInPopover(new Point((int) Utils.convertDpToPixel(350, activity), (int) Utils.convertDpToPixel(150, activity)));
        msTimeLimitPopower.showPopoverFromRectInViewGroup(parentView, PopoverView.getFrameForView(view, -1, -1), 15, true, -1, -1);
        msTimeLimitPopower.setDissmissOnTouch(false);
        msTimeLimitPopower.setDelegate(new PopoverView.PopoverViewDelegate() {
            @Override
            public void popoverViewWillShow(PopoverView view) {

            }

            @Override
            public void popoverViewDidShow(PopoverView view) {
                // While the picker is showing, the activity treats it as the active popover. On
                // dismissal, control passes back to the main popover.
                activity.setActivePopover(msTimeLimitPopower);
            }

            @Override
            public void popoverViewWillDismiss(PopoverView view) {

            }

            @Override
            public void popoverViewDidDismiss(PopoverView view) {
                activity.setActivePopover(msMainPopover);
            }
        });
        msMinutePicker = (NumberPicker) msTimeLimitPopower.findViewById(R.id.minute_picker);
        msSecondsPicker = (NumberPicker) msTimeLimitPopower.findViewById(R.id.seconds_picker);
        // The ranges are set before setValue because NumberPicker clamps a value to its range. In
        // activity mode, a minutes value above 0 therefore shows as 0.
        if (msSwitcher.isIsInActivityMode()) {
            msMinutePicker.setMinValue(TIME_PICKER_MINUTES_MIN_VALUE);
            msMinutePicker.setMaxValue(TIME_PICKER_MINUTES_MIN_VALUE);
            msSecondsPicker.setMinValue(TIME_PICKER_ACTIVITY_SEC_MIN_VALUE);
        } else {
            msMinutePicker.setMinValue(TIME_PICKER_MINUTES_MIN_VALUE);
            msMinutePicker.setMaxValue(TIME_PICKER_MAX_VALUE);
            msSecondsPicker.setMinValue(TIME_PICKER_GLOBAL_SEC_MIN_VALUE);
        }
        msMinutePicker.setValue(minutes);
        msMinutePicker.setWrapSelectorWheel(false);
        msMinutePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Reaching 60 minutes caps seconds at 59 and sets them to 2. Moving to any other
                // minute value restores the cap of 60.
                if (newVal == TIME_PICKER_MAX_VALUE) {
                    msSecondsPicker.setMaxValue(TIME_PICKER_MAX_VALUE - 1);
                    msSecondsPicker.setValue(2);
                } else if (msSecondsPicker.getMaxValue() == TIME_PICKER_MAX_VALUE - 1) {
                    msSecondsPicker.setMaxValue(TIME_PICKER_MAX_VALUE);
                }
                // The new text is built from both pickers, for example 3 minutes and 7 seconds
                // give "03 : 07". The main popover shows the value while the user is still
                // picking.
                msTimeLimit.setText(buildTimeLimitValue(newVal, msSecondsPicker.getValue()));
            }
        });

        // The seconds maximum is set here, after the minute listener and before the seconds value,
        // so the value is clamped to 0–60 rather than to the picker's default range.
        msSecondsPicker.setMaxValue(TIME_PICKER_MAX_VALUE);
        msSecondsPicker.setValue(seconds);
        msSecondsPicker.setWrapSelectorWheel(false);
        msSecondsPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                msTimeLimit.setText(buildTimeLimitValue(msMinutePicker.getValue(), newVal));
            }
        });
    }

    /**
     * Zero-pads each part to two digits and joins them with " : ". For example, (0, 5) gives "00 :
     * 05" and (12, 30) gives "12 : 30". This format is what parseTimeLimit reads back.
     */
    private static String buildTimeLimitValue(int minutes, int seconds) {
        StringBuilder builder = new StringBuilder();
        if (minutes < 10) {
            builder.append("0");
            builder.append(minutes);
        } else {
            builder.append(minutes);
        }
        builder.append(" : ");
        if (seconds < 10) {
            builder.append("0");
            builder.append(seconds);
        } else {
            builder.append(seconds);
        }
        return builder.toString();
    }

    /**
     * Turns the shown "MM : SS" text into total seconds. For example, "01 : 05" gives 1 * 60 + 5 =
     * 65.0.
     */
    private static Double calculateTimeLimit() {
        Pair<Integer, Integer> timeLimit = parseTimeLimit();
        double total = timeLimit.first * 60 + timeLimit.second;
        return total;
    }

    @NonNull
    private static Pair<Integer, Integer> parseTimeLimit() {
        // Assumes the text was set as a String, which holds for every value written by this class.
        String timeLimitString = (String) msTimeLimit.getText();
        timeLimitString.trim();
        // StringTokenizer treats each character of " : " as its own delimiter, so spaces and the
        // colon are all skipped. "05 : 30" yields the tokens "05" and "30".
        StringTokenizer stringTokenizer = new StringTokenizer(timeLimitString, " : ");
        ArrayList<String> lst = new ArrayList<String>();
        while (stringTokenizer.hasMoreElements()) {
            String value = (String) stringTokenizer.nextElement();
            value.trim();
            value.replace(" ", "");
            if (value.charAt(0) == '0') {
                value.replace('0', ' ');
            }
            lst.add(value);
        }
        // Integer.parseInt accepts leading zeros, so "05" becomes 5. The text needs at least two
        // numeric tokens, or get or parseInt throws.
        return new Pair<Integer, Integer>(Integer.parseInt(lst.get(0)), Integer.parseInt(lst.get(1)));
    }

    /**
     * Follows the same single-instance and active-popover handoff as the time picker. This picker
     * allows 1 to 39 wrong answers.
     */
    private static void showWrongLimitPicker(final GameCreatorActivity activity, ViewGroup parentView, View view, int initialValue) {
        if (msWrongLimitPopover != null) {
            msWrongLimitPopover.dissmissPopover(false);
        }
        msWrongLimitPopover = new PopoverView(activity, R.layout.wrong_limit_picker);
        msWrongLimitPopover.setContentSizeForViewInPopover(new Point((int) Utils.convertDpToPixel(100, activity), (int) Utils.convertDpToPixel(150, activity)));
        msWrongLimitPopover.showPopoverFromRectInViewGroup(parentView, PopoverView.getFrameForView(view, -1, -1), 15, true, -1, -1);
        msWrongLimitPopover.setDissmissOnTouch(false);
        msWrongLimitPopover.setDelegate(new PopoverView.PopoverViewDelegate() {
            @Override
            public void popoverViewWillShow(PopoverView view) {

            }

            @Override
            public void popoverViewDidShow(PopoverView view) {
                activity.setActivePopover(msWrongLimitPopover);
            }

            @Override
            public void popoverViewWillDismiss(PopoverView view) {

            }

            @Override
            public void popoverViewDidDismiss(PopoverView view) {
                activity.setActivePopover(msMainPopover);
            }
        });
        NumberPicker wrongLimitPicker = (NumberPicker) msWrongLimitPopover.findViewById(R.id.wrong_limit_picker);
        wrongLimitPicker.setMinValue(WRONG_ANSWERS_PICKER_MIN_VALUE);
        wrongLimitPicker.setMaxValue(WRONG_ANSWERS_PICKER_MAX_VALUE);
        wrongLimitPicker.setWrapSelectorWheel(false);
        // The picker starts from the album-derived value passed in, not from the text currently
        // shown.
        wrongLimitPicker.setValue(initialValue);
        wrongLimitPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Each change is written at once to the main popover's text, which the main
                // dismiss handler parses later.
                msWrongAnswersLimit.setText(String.valueOf(newVal));
            }
        });
    }

    public static PopoverView showPopover(final GameCreatorActivity activity,
                                          final ViewGroup parentView,
                                          View view,
                                          final MutableGame game) {
        // The album is captured once here and used for the initial values and for every later tap
        // on the wrong-answer limit.
        final Album originalAlbum = game.getAlbum();
        msMainPopover = new PopoverView(activity, R.layout.configure_challenge_mode_popover_layout);
        msMainPopover.setContentSizeForViewInPopover(new Point((int) Utils.convertDpToPixel(350, activity), (int) Utils.convertDpToPixel(250, activity)));
        msMainPopover.showPopoverFromRectInViewGroup(parentView, PopoverView.getFrameForView(view, -1, -1), 15, true, -1, -1);
        msMainPopover.setDissmissOnTouch(false);
        msTimeLimit = (TextView) msMainPopover.findViewById(R.id.time_limit_value);
        msWrongAnswersLimit = (TextView) msMainPopover.findViewById(R.id.wrong_answer_limit_value);
        final CustomSwitcher quizEnablingStateSwitcher = (CustomSwitcher) msMainPopover.findViewById(R.id.enable_challenge);
        // Flipping the switch swaps the visible sections and also asks the activity to rebuild its
        // background music list.
        quizEnablingStateSwitcher.setOnCheckedChangeListener(new CustomSwitcher.IOnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CustomSwitcher buttonView, boolean isChecked) {
                handleChallengeSwitchCheckEvent(isChecked, msMainPopover);
                activity.initBgMusicList();
            }
        });
        msSwitcher = (CustomChallengeTimeModeSwitcher) msMainPopover.findViewById(R.id.switcher);
        // Restores the saved state: quiz mode and game-level timing come from the album. Without
        // an album, activity timing is the default.
        if (originalAlbum != null) {
            if (originalAlbum.isQuizModeEnabled()) {
                quizEnablingStateSwitcher.setChecked(true);
                // This call shows the limit controls for an album that already has quiz mode
                // enabled.
                handleChallengeSwitchCheckEvent(true, msMainPopover);
            }
            if (originalAlbum.isInGlobalChallengeMode()) {
                msSwitcher.checkGlobal();
            } else {
                msSwitcher.checkActivity();
            }
        } else {
            msSwitcher.checkActivity();
        }
        // The listener is registered after the initial checkGlobal or checkActivity call, so
        // restoring the saved mode does not reset the time text to its default.
        msSwitcher.setOnOptionChangeListener(new CustomChallengeTimeModeSwitcher.OnOptionChangeListener() {
            @Override
            public void onActivityOptionSelected() {
                configureTimeLimitPopoverForType(true);
            }

            @Override
            public void onGameOptionSelected() {
                configureTimeLimitPopoverForType(false);
            }
        });
        msMainPopover.setDelegate(new PopoverView.PopoverViewDelegate() {

            @Override
            public void popoverViewWillShow(PopoverView view) {

            }

            @Override
            public void popoverViewWillDismiss(PopoverView view) {

            }

            @Override
            public void popoverViewDidShow(PopoverView view) {
            }

            @Override
            public void popoverViewDidDismiss(PopoverView view) {
                // The last argument is true only in game-wide timing mode. Time is passed as total
                // seconds and the wrong-answer limit as the integer parsed from its text.
                if (msSwitcher.isIsInActivityMode()) {
                    game.buildExtendedInfo(quizEnablingStateSwitcher.isChecked(),
                            calculateTimeLimit(), Integer.parseInt((String) msWrongAnswersLimit.getText()), false);
                } else {
                    game.buildExtendedInfo(quizEnablingStateSwitcher.isChecked(),
                            calculateTimeLimit(), Integer.parseInt((String) msWrongAnswersLimit.getText()), true);
                }
                activity.updateChallengeButton(game);
                // This delegate belongs to the main popover, so the check holds when the main
                // popover itself is dismissed. In that case every shared static is dropped,
                // including the nested popovers.
                if (view == msMainPopover) {
                    msMainPopover = msTimeLimitPopower = msWrongLimitPopover = null;
                    msMinutePicker = msSecondsPicker = null;
                    msTimeLimit = msWrongAnswersLimit = null;
                    msSwitcher = null;
                }
            }
        });
        // Gets the saved limit, or 0 minutes and 5 seconds when there is none.
        Pair<Integer, Integer> initialTimeLimitPair = getInitialTimeLimitPair(originalAlbum);
        msTimeLimit.setText(buildTimeLimitValue(initialTimeLimitPair.first, initialTimeLimitPair.second));
        msMainPopover.findViewById(R.id.time_limit_value).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The picker opens at the values currently shown, so edits made earlier in the
                // same session are kept.
                Pair<Integer, Integer> timeLimit = parseTimeLimit();
                int minutes = timeLimit.first;
                int seconds = timeLimit.second;
                showTimeLimitPicker(activity, parentView, v, minutes, seconds);
            }
        });
        msWrongAnswersLimit.setText(Integer.toString(getInitialWrongLimit(originalAlbum)));
        msMainPopover.findViewById(R.id.wrong_answer_limit_value).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                int initialWrongLimit = getInitialWrongLimit(originalAlbum);
                showWrongLimitPicker(activity, parentView, v, initialWrongLimit);
            }
        });
        return msMainPopover;
    }

    /**
     * Splits the stored limit in seconds into minutes and seconds. The int cast applies before the
     * division, so 125.0 gives 125 / 60 = 2 minutes and 125 - 120 = 5 seconds. A limit of 0, or an
     * album in neither mode, keeps the default of (0, 5).
     */
    private static Pair<Integer, Integer> getInitialTimeLimitPair(Album album) {
        int minutes = 0;
        int seconds = ACTIVITY_INITIAL_TIME_PICKER_VALUE;
        if (album != null && album.hasExtendedInfoData()) {
            float timeLimit = 0;
            if (album.isInActivityChallengeMode()) {
                timeLimit = album.getActivityTimeLimit();
            } else if (album.isInGlobalChallengeMode()) {
                timeLimit = album.getGlobalTimeLimit();
            }
            if (timeLimit != 0) {
                minutes = (int) timeLimit / 60;
                seconds = (int) (timeLimit - minutes * 60);
            }
        }
        return new Pair<Integer, Integer>(minutes, seconds);
    }

    /**
     * Returns the lives limit for the album's active mode. It falls back to 3 when there is no
     * album, no extended info, or neither mode is set.
     */
    public static int getInitialWrongLimit(Album album) {
        int wrongLimit = INITIAL_WRONG_ANSWERS_PICKER_VALUE;
        if (album != null && album.hasExtendedInfoData()) {
            if (album.isInActivityChallengeMode()) {
                wrongLimit = album.getActivityLivesLimit();
            } else if (album.isInGlobalChallengeMode()) {
                wrongLimit = album.getGlobalLivesLimit();
            }
        }
        return wrongLimit;
    }
}
