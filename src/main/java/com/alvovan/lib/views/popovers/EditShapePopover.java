/*
 * Shows a popover for editing one shape of an activity: record or play its audio, delete it, link
 * it to another page, and edit either its tooltip or its text-input answers. showPopover builds
 * the view, stores the shape and popover in static fields, and wires every button to the
 * EditShapeListener, which owns recording and playback. updatePlayButtonState re-reads the
 * listener's isPlaying/isRecording after each action to swap the play and stop buttons. When the
 * popover is about to dismiss, playback or recording is stopped and the edited text is written
 * back to the shape, as comma-separated answers in text-input mode or as tooltip text otherwise.
 */
package com.alvovan.lib.views.popovers;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.gamecreator.GameCreatorActivity;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.repository.model.mutable.MutableActivityType;
import com.alvovan.lib.repository.model.mutable.MutablePhoto;
import com.alvovan.lib.repository.model.mutable.MutableShapeState;
import com.alvovan.lib.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A popover bound to a single shape at a time; because the shape and popover are held statically,
 * opening a new one replaces what the previous one pointed to.
 */
@SuppressLint("ViewConstructor")
public class EditShapePopover extends PopoverView {

    /**
     * Set by the text watcher and reset in showPopover; parseAnswers does nothing unless it is
     * set, so answers the user never touched stay exactly as stored.
     */
    private static boolean mIsTextChanged;
    /**
     * Held statically so the static parseAnswers can read the edit text of the popover opened most
     * recently.
     */
    private static EditShapePopover mPopoverView;
    private static String mRawAnswers;
    /**
     * Implemented by the host; isRecording and isPlaying are polled to decide which buttons act
     * and how the play button looks.
     */
    public interface EditShapeListener {
        void startRecording(MutableShapeState shapeState);

        void startPlaying(MutableShapeState shapeState);

        void stop(MutableShapeState shapeState);

        boolean isRecording();

        boolean isPlaying();

        void shapeDeleted();

        void shapeLinked();

        void textInputAnswerEntered(ShapeState shapeState);
    }

    /**
     * Shared by all the click and dismiss handlers created in showPopover; it must be assigned
     * before getAnswersString runs, since that method reads it.
     */
    private static MutableShapeState shapeState;
    private EditText tooltipEditText;
    private ImageView playButton;
    private ImageView recordButton;
    /**
     * The pages a shape can link to; a shape's linked-photo index is a position in this list.
     */
    private List<MutablePhoto> links;
    private ImageView linkImageView;
    private View recordView;
    private EditShapeListener listener;
    private ImageView recordIconButton;
    private TextView recordTimerTextView;
    private TextView recordTextView;

    public EditShapePopover(Context context, int layoutResId) {
        super(context, layoutResId);
    }

    /**
     * While idle, the play button is enabled only when the shape has audio and starts playback;
     * while playing or recording, it becomes a stop button. The record area is dimmed to half
     * opacity during playback.
     */
    private void updatePlayButtonState() {
        recordView.setAlpha(listener.isPlaying() ? 0.5f : 1);

        if ((!listener.isPlaying()) && (!listener.isRecording())) {
            boolean canPlay = shapeState.hasAudio();
            playButton.setEnabled(canPlay);
            playButton.setImageResource(canPlay ? R.drawable.play_small : R.drawable.play_small_);
            playButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.startPlaying(shapeState);
                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            updatePlayButtonState();
                        }
                    }, 500);
                }
            });
        } else {
            // Covers both playing and recording, so this one button can also stop a recording.
            playButton.setEnabled(true);
            playButton.setImageResource(R.drawable.stop_small);
            playButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.stop(shapeState);
                    updatePlayButtonState();
                }
            });
        }
    }

    /**
     * Turning off dismiss-on-touch keeps a touch outside from closing the popover mid-recording;
     * the same blinking animation runs on the timer and the record icon.
     */
    public void recordingAnimationStarted(){
        this.setDissmissOnTouch(false);
        updatePlayButtonState();
        Animation fadeAnimation = AnimationUtils.loadAnimation(this.getContext(), R.anim.record_button);
        recordTimerTextView.startAnimation(fadeAnimation);
        recordIconButton.startAnimation(fadeAnimation);
        recordTextView.setVisibility(View.INVISIBLE);
        recordTimerTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Undoes every step of recordingAnimationStarted and restores the record label in place of the
     * timer.
     */
    public void recordingAnimationStopped(){
        this.setDissmissOnTouch(true);
        updatePlayButtonState();
        recordTextView.setVisibility(View.VISIBLE);
        recordTimerTextView.setVisibility(View.INVISIBLE);
        recordTimerTextView.clearAnimation();
        recordIconButton.clearAnimation();
    }

    /**
     * Called when playback ends on its own, so the button returns from stop to play.
     */
    public void playStopped(){
        this.setDissmissOnTouch(true);
        updatePlayButtonState();
    }

    /**
     * Gives the recorder the timer label so it can write elapsed time into it.
     */
    public TextView getRecordingTextView() {
        return recordTimerTextView;
    }

    /**
     * A negative linked-photo index means no link; otherwise that entry's thumbnail is drawn at
     * the screen's density.
     */
    private void updateLinkView() {
        if (shapeState.getLinkedPhoto() >= 0) {
            linkImageView.setVisibility(View.VISIBLE);
            int density = getContext().getResources().getDisplayMetrics().densityDpi;
            Bitmap bmp = links.get(shapeState.getLinkedPhoto()).getThumbImage(density);
            linkImageView.setImageBitmap(bmp);
        } else {
            linkImageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Splits the edit text into answers: a single comma separates answers, and a doubled comma
     * stands for a literal comma. For example, "red, green,,blue" becomes "red" and "green,blue".
     * Existing answers are cleared only when the text changed and is non-empty.
     */
    private static void parseAnswers() {
        if (mIsTextChanged) {
            mRawAnswers = mPopoverView.tooltipEditText.getText().toString();
            if (!TextUtils.isEmpty(mRawAnswers)) {
                shapeState.getShape().clearAnswers();
                mRawAnswers = mRawAnswers.trim();
                StringBuilder answerBuilder = new StringBuilder();
                ArrayList<String> answers = new ArrayList<String>();
                int commasCounter = 0;
                for (int i = 0; i < mRawAnswers.length(); i++) {
                    char c = mRawAnswers.charAt(i);
                    // A run of commas counts up; only the first comma of a run can end an answer,
                    // and only when the next character is not another comma.
                    if (c == ',') {
                        ++commasCounter;
                        // Each further comma in a run adds one comma, so ",," adds one and ",,,"
                        // adds two.
                        if (commasCounter > 1) {
                            answerBuilder.append(",");
                        } else if (commasCounter == 1) {
                            int nextIndex = i + 1;
                            if (nextIndex < mRawAnswers.length() && mRawAnswers.charAt(nextIndex) != ',') {
                                String answer = answerBuilder.toString().trim();
                                // If the segment is blank the builder is not reset, so its
                                // whitespace joins the next segment and is trimmed away there.
                                if (!TextUtils.isEmpty(answer)) {
                                    answers.add(answer);
                                    answerBuilder = new StringBuilder();
                                }
                            }
                        }
                    } else {
                        commasCounter = 0;
                        answerBuilder.append(c);
                    }
                    // The last character flushes whatever is in the builder, so the final answer
                    // needs no trailing comma.
                    if (i == mRawAnswers.length() - 1) {
                        String answer = answerBuilder.toString().trim();
                        answers.add(answer);
                    }
                }
                for (String answer : answers) {
                    shapeState.getShape().addTextInputAnswer(answer);
                }
            }
        }
    }

    /**
     * Inverse of parseAnswers: answers are joined with single commas and every comma inside an
     * answer is doubled, so ["a,b", "c"] gives "a,,b,c". Returns null when the shape has no answer
     * list and "" when the list is empty.
     */
    private static String getAnswersString() {
        String ret = null;
        ArrayList<String> answers = shapeState.getShape().getTextInputAnswers();
        if (answers == null)
            return ret;
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < answers.size(); i++) {
            String answer = answers.get(i);
            StringBuilder answerModified = new StringBuilder();
            for (int j = 0; j < answer.length(); j++) {
                char charAt = answer.charAt(j);
                answerModified.append(charAt);
                if (charAt == ',')
                    answerModified.append(',');
            }
            answer = answerModified.toString().trim();
            builder.append(answer);

            if (i != (answers.size() - 1)) {
                builder.append(",");
            }
        }

        ret = builder.toString();
        return ret;
    }

    /**
     * The content size must be set before showing, and the shape must be stored statically before
     * getAnswersString reads it.
     */
    public static EditShapePopover showPopover(final GameCreatorActivity activity, final ViewGroup parentView, Rect frame, final EditShapeListener listener,
                                               MutableShapeState shapeState, final MutableActivityType activityType, final List<MutablePhoto> links) {
        mIsTextChanged = false;
        mPopoverView = new EditShapePopover(activity, R.layout.edit_shape_popover_layout);
        int height;
        // Heights in dp; screens no larger than normal get 105 and 275 instead of 122 and 310.
        int normalHeight = 122;
        int linkHeight = 310;
        if (!Utils.isScreenLargerThanNormal(activity)) {
            normalHeight = 105;
            linkHeight = 275;
        }

        // Puzzle mode hides the text field and link, so it uses the shorter height.
        height = activityType.isPuzzleMode() ? normalHeight : linkHeight;

        mPopoverView.setContentSizeForViewInPopover(new Point((int) Utils.convertDpToPixel(300, activity), (int) Utils.convertDpToPixel(
                height,
                activity)));
        mPopoverView.showPopoverFromRectInViewGroup(parentView, frame, 15, true, -1, -1);
        mPopoverView.setDissmissOnTouch(true);
        EditShapePopover.shapeState = shapeState;
        mPopoverView.listener = listener;
        mPopoverView.links = links;
        // Ignored while recording; on confirmation, any playback is stopped before the shape is
        // removed, and the popover then closes.
        mPopoverView.findViewById(R.id.delete_shape_button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!listener.isRecording()) {
                    AlertDialog alertDialog = new AlertDialog.Builder(activity).setCancelable(true).setTitle(activity.getString(R.string.delete_shape))
                            .setNegativeButton(activity.getString(R.string.Cancel), null)
                            .setPositiveButton(activity.getString(R.string.Delete), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (listener.isPlaying()) {
                                        listener.stop(shapeState);
                                    }
                                    activityType.deleteShape(shapeState.getShape());
                                    listener.shapeDeleted();
                                    mPopoverView.dissmissPopover(true);
                                }
                            }).create();
                    alertDialog.show();
                }
            }
        });
        mPopoverView.findViewById(R.id.jump_to_page).setVisibility(activityType.isInTextInputMode() ? View.GONE : View.VISIBLE);

        mPopoverView.playButton = (ImageView) mPopoverView.findViewById(R.id.play_button);
        mPopoverView.recordButton = (ImageView) mPopoverView.findViewById(R.id.record_button);
        mPopoverView.recordIconButton = (ImageView) mPopoverView.findViewById(R.id.record_image_view);
        mPopoverView.linkImageView = (ImageView) mPopoverView.findViewById(R.id.jump_to_page_image_view);
        mPopoverView.recordTimerTextView = (TextView) mPopoverView.findViewById(R.id.record_timer_text_view);
        mPopoverView.recordView = mPopoverView.findViewById(R.id.record_layout);
        mPopoverView.tooltipEditText = (EditText) mPopoverView.findViewById(R.id.tooltip_edittext);
        mPopoverView.tooltipEditText.setHint(activityType.isInTextInputMode() ? mPopoverView.getContext()
                .getString(R.string.textinput_answers_field_hint) : mPopoverView.getContext().getString(R.string.short_description_optional));
        mPopoverView.tooltipEditText.setVisibility(activityType.isPuzzleMode() ? View.GONE : View.VISIBLE);
        String answers = getAnswersString();
        // Text-input mode shows the encoded answers (empty if there are none); other modes show
        // the tooltip text.
        mPopoverView.tooltipEditText.setText(activityType.isInTextInputMode() ? answers != null ? answers : "" : shapeState.getShape()
                .getTooltipText());
        mPopoverView.tooltipEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit, even one that restores the original text, marks the answers for
                // re-parsing.
                mIsTextChanged = true;
            }
        });

        mPopoverView.recordButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Record taps are ignored during playback; otherwise they toggle between starting
                // and stopping a recording.
                if (!listener.isPlaying()) {
                    if (listener.isRecording()) {
                        listener.stop(shapeState);
                    } else {
                        listener.startRecording(shapeState);
                    }
                    mPopoverView.updatePlayButtonState();
                }
            }
        });
        mPopoverView.recordTextView = (TextView) mPopoverView.findViewById(R.id.record_text_view);
        mPopoverView.updateLinkView();


        final View jumpView = mPopoverView.findViewById(R.id.jump_to_page);
        // Replaces the visibility set earlier, hiding the link row in puzzle mode as well as in
        // text-input mode.
        jumpView.setVisibility(activityType.isPuzzleMode() || activityType.isInTextInputMode() ? View.GONE : View.VISIBLE);
        jumpView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the page picker preset to the shape's current link.
                final LinksPopover popover = LinksPopover.showPopover(activity, parentView, v, links, shapeState.getLinkedPhoto());
                popover.setDelegate(new PopoverViewDelegate() {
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
                        // The new selection is always stored, but shapeLinked fires only when the
                        // index differs from the old one.
                        int oldLink = shapeState.getShape().getLinkedPhoto();
                        shapeState.getShape().setLinkedPhoto(popover.getSelectedPhotoIndex());
                        if (oldLink != popover.getSelectedPhotoIndex()) {
                            listener.shapeLinked();
                        }
                        mPopoverView.updateLinkView();
                    }
                });
            }
        });

        // Sets the initial button state once all views and the listener are in place.
        mPopoverView.updatePlayButtonState();

        mPopoverView.setDelegate(new PopoverViewDelegate() {

            @Override
            public void popoverViewWillShow(PopoverView view) {
            }

            // Runs before dismissal so the edit text is still readable; stopping comes first so
            // audio does not outlive the popover.
            @Override
            public void popoverViewWillDismiss(PopoverView view) {
                if (listener != null) {
                    listener.stop(shapeState);
                }
                String text = mPopoverView.tooltipEditText.getText().toString();
                if (activityType.isInTextInputMode()) {
                    // An emptied field clears all answers, because parseAnswers leaves answers
                    // untouched for empty text.
                    if (TextUtils.isEmpty(text)) {
                        shapeState.getShape().clearAnswers();
                        if (listener != null && shapeState != null)
                            listener.textInputAnswerEntered(shapeState);
                    } else {
                        parseAnswers();
                        if (listener != null && shapeState != null)
                            listener.textInputAnswerEntered(shapeState);
                    }
                } else
                    shapeState.setTooltipText(text);
            }

            @Override
            public void popoverViewDidShow(PopoverView view) {
            }

            @Override
            public void popoverViewDidDismiss(PopoverView view) {
            }
        });

        return mPopoverView;
    }
}
