/*
 * Drives the side panels of the game-creator screen. It looks up eight panel views in the
 * activity's layout, wires every button to a GameCreatorActivity callback and starts all panels
 * hidden. The activity picks the panel for its current state through getLayoutForState, then calls
 * the update methods. These read the activity's selection and its current record and play audio
 * types to set enabled states, icons, titles and timer labels. Recording feedback uses timer
 * labels that always share one text, plus one fade animation started and cleared across the record
 * buttons. The photo panel's drag-sort question list mirrors removals, drags and taps back to the
 * activity through an adapter handed in by setQuestionListAdapter.
 */
package com.alvovan.lib.activities.gamecreator;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.adapters.QuestionArrayAdapter;
import com.alvovan.lib.dialogs.QuestionDialog;
import com.alvovan.lib.dslv.DragSortListView;
import com.alvovan.lib.repository.model.Album;
import com.alvovan.lib.repository.model.BookCoverType;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.utils.ImageUtils;
import com.alvovan.lib.views.BackAndProgressButton;

import java.util.Collections;

class SideLayoutContainer {

    /**
     * Supplies the trace container, the width offsets used by setupWidth and the edit-mode flag
     * shown by updateEditButtonState.
     */
    private ViewContainer viewContainer;
    /**
     * Receives every tap from these panels and answers every state query the update methods make,
     * so this class keeps no selection state of its own.
     */
    private GameCreatorActivity activity;
    /**
     * One panel per activity state; getLayoutForState maps each state to its panel, and
     * setupLayouts hides all eight at start.
     */
    private ViewGroup normalLayout;
    private ViewGroup questionAudioLayout;
    private ViewGroup traceAnswerLayout;

    private TextView fullTraceAnswer;
    /**
     * Two alternative children of questionAudioLayout. When a question is selected,
     * setupQuestionSublayouts shows exactly one of them, chosen by whether the question is
     * completed.
     */
    private ViewGroup questionEmptySubLayout;
    private ViewGroup questionFullSubLayout;

    private ViewGroup readingLayout;
    private ViewGroup puzzleLayout;
    private ViewGroup soundboardLayout;
    private ViewGroup mTextInputLayout;

    /**
     * Starts with dragging off; the photo panel's edit button turns dragging on and off together
     * with the adapter's edit mode.
     */
    private DragSortListView questionsListView;
    private ViewGroup nonemptyPhotoLayout;

    /**
     * Assigned by setQuestionListAdapter, and replaced with a freshly built adapter when a delete
     * is cancelled; the drag, remove and click listeners always read this field, not a captured
     * copy.
     */
    private QuestionArrayAdapter questionAdapterList;

    private ImageView traceShapeImageView;

    /**
     * Record and play controls of the question sublayout shown while the question is not yet
     * completed.
     */
    private TextView emptyQuestionRecord;
    private ImageView emptyQuestionPlayButton;

    /**
     * Question, answer and mistake record/play pairs of the completed-question sublayout;
     * updateFullLayoutState and updateQuestionFullSublayout decide which of them are enabled and
     * which icon each shows.
     */
    private TextView fullQuestionRecord;
    private ImageView fullQuestionPlay;

    private TextView fullAnswerRecord;
    private ImageView fullAnswerPlay;

    private TextView fullWrongRecord;
    private ImageView fullWrongPlay;
    private ImageView imageView;

    private ImageView mConfigureChallengeMode;

    /**
     * Back buttons that resetBackButtons puts back to their initial state.
     */
    private BackAndProgressButton backReadingButton;
    private BackAndProgressButton backPuzzleButton;
    private BackAndProgressButton backSoundButton;
    private BackAndProgressButton backTraceButton;
    private BackAndProgressButton backQuestionButton;

    /**
     * Recording timers of the question panel; setTimeLabelsText and setTimeLabelsVisibility drive
     * them together with the per-activity timer labels.
     */
    private TextView timeQuestionLabel;
    private TextView timeFullTraceQuestionLabel;
    private TextView timeFullTraceAnswerLabel;
    private TextView timeFullTraceMistakeLabel;
    /**
     * A single Animation instance, started on several record buttons at once by animateTimeButtons
     * and the answer and wrong-answer variants.
     */
    private Animation fadeAnimation;

    /**
     * Record button, timer label and play button of the reading panel; the puzzle, soundboard and
     * text-input panels hold the same trio below.
     */
    private TextView readingRecord;
    private TextView readingRecordLabel;
    private ImageView readingRecordPlay;

    private TextView puzzleRecord;
    private TextView puzzleRecordLabel;
    private ImageView puzzleRecordPlay;

    private TextView soundboardRecord;
    private TextView soundboardRecordLabel;
    private ImageView soundboardRecordPlay;

    private TextView mTextInputRecord;
    private TextView mTextInputRecordLabel;
    private ImageView mTextInputRecordPlay;

    /**
     * Must be created after the activity's content view exists, because every setup step finds its
     * views by id through the activity.
     */
    SideLayoutContainer(GameCreatorActivity activity, ViewContainer viewContainer) {
        this.activity = activity;
        this.viewContainer = viewContainer;

        setupLayouts();
    }

    private void setupLayouts() {
        setupNormalLayout();
        setupQuestionShapeLayout();
        setupPhotoLayout();
        setupQuestionAudioLayout();
        setupReadingLayout();
        setupPuzzleLayout();
        setupSoundboardLayout();
        setupTextInputLayout();
        setupAnimations();

        // Every panel starts hidden; nothing in this class makes a panel visible, so the caller
        // shows the one returned by getLayoutForState.
        questionAudioLayout.setVisibility(View.INVISIBLE);
        nonemptyPhotoLayout.setVisibility(View.INVISIBLE);
        traceAnswerLayout.setVisibility(View.INVISIBLE);
        readingLayout.setVisibility(View.INVISIBLE);
        puzzleLayout.setVisibility(View.INVISIBLE);
        soundboardLayout.setVisibility(View.INVISIBLE);
        normalLayout.setVisibility(View.INVISIBLE);
        mTextInputLayout.setVisibility(View.INVISIBLE);
    }

    private void setupReadingLayout() {
        // Later lookups go through readingLayout rather than the activity, because every activity
        // panel reuses ids such as settings_label and a search scoped to this panel finds its own
        // copy.
        readingLayout = (ViewGroup) activity.findViewById(R.id.reading_layout);

        backReadingButton = (BackAndProgressButton) readingLayout.findViewById(R.id.back_reading_button);
        backReadingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.backFromActivity();
            }
        });

        readingLayout.findViewById(R.id.settings_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showReadingSettingsPopover(v);
            }
        });

        readingRecord = (TextView) readingLayout.findViewById(R.id.read_record_button);
        readingRecordLabel = (TextView) readingLayout.findViewById(R.id.read_record_timer_label);
        // Hidden until setTimeLabelsVisibility shows it during a recording.
        readingRecordLabel.setVisibility(View.INVISIBLE);
        readingRecordPlay = (ImageView) readingLayout.findViewById(R.id.read_play_button);

        // Play and record here go to the generic intro callbacks, also used by the puzzle,
        // soundboard and text-input panels, so the activity decides which recording is meant.
        readingRecordPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.introPlayTapped();
            }
        });

        readingRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.introRecordTapped();
            }
        });
    }

    /**
     * Sets the icon and enabled state of a single-recording play button. Example: a question is
     * being recorded and nothing is saved yet, so hasQuestionRecorded is true, hasRecording is
     * false and the button is still enabled because recordType is QUESTION. A question that is
     * only playing gives the same icon but leaves the button disabled.
     */
    private void updatePlayButton(ImageView button) {
        boolean enabled = false;

        // With neither an activity type nor a question selected, the button keeps whatever icon
        // and enabled state it already had.
        if (activity.hasSelectedActivityType() || activity.hasSelectedQuestion()) {
            GameCreatorActivity.AudioType recordType = activity.currentRecordType();
            GameCreatorActivity.AudioType playType = activity.currentPlayType();

            boolean hasQuestionRecorded = playType == GameCreatorActivity.AudioType.QUESTION ||
                    recordType == GameCreatorActivity.AudioType.QUESTION;

            boolean hasRecording = activity.hasSelectedActivityRecording();

            button.setImageResource(ImageUtils.imageResourceForPlayButtonEmpty(hasQuestionRecorded, hasRecording));
            // Enabled when a saved recording exists, or while a question recording is in progress,
            // even if nothing is saved yet.
            enabled = hasRecording || (recordType == GameCreatorActivity.AudioType.QUESTION);
            button.setEnabled(enabled);
        }
    }

    void updateReadingButton() {
        updatePlayButton(readingRecordPlay);
    }

    /**
     * Built the same way as the reading panel, but with the puzzle settings popover and its own
     * record and play ids.
     */
    private void setupPuzzleLayout() {
        puzzleLayout = (ViewGroup) activity.findViewById(R.id.puzzle_layout);

        backPuzzleButton = (BackAndProgressButton) puzzleLayout.findViewById(R.id.back_puzzle_button);
        backPuzzleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.backFromActivity();
            }
        });
        puzzleLayout.findViewById(R.id.settings_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showPuzzleSettingsPopover(v);
            }
        });
        puzzleRecord = (TextView) puzzleLayout.findViewById(R.id.puzzle_record_button);
        puzzleRecordLabel = (TextView) puzzleLayout.findViewById(R.id.puzzle_record_timer_label);
        puzzleRecordLabel.setVisibility(View.INVISIBLE);
        puzzleRecordPlay = (ImageView) puzzleLayout.findViewById(R.id.puzzle_play_button);

        puzzleRecordPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.introPlayTapped();
            }
        });

        puzzleRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.introRecordTapped();
            }
        });
    }

    void updatePuzzleButton() {
        updatePlayButton(puzzleRecordPlay);
    }

    /**
     * Built like the other activity panels: back, settings popover for text input, record button,
     * timer label and play button.
     */
    private void setupTextInputLayout() {

        mTextInputLayout = (ViewGroup) activity.findViewById(R.id.text_input_layout);

        backSoundButton = (BackAndProgressButton) mTextInputLayout.findViewById(R.id.back_text_input_button);
        backSoundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.backFromActivity();
            }
        });

        mTextInputLayout.findViewById(R.id.settings_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showTextInputSettingsPopover(v);
            }
        });

        mTextInputRecord = (TextView) mTextInputLayout.findViewById(R.id.text_input_record_button);
        mTextInputRecordLabel = (TextView) mTextInputLayout.findViewById(R.id.text_input_record_timer_label);
        mTextInputRecordLabel.setVisibility(View.INVISIBLE);
        mTextInputRecordPlay = (ImageView) mTextInputLayout.findViewById(R.id.text_input_play_button);

        mTextInputRecordPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.introPlayTapped();
            }
        });

        mTextInputRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.introRecordTapped();
            }
        });
    }

    /**
     * Built like the other activity panels, with the soundboard settings popover.
     */
    private void setupSoundboardLayout() {
        soundboardLayout = (ViewGroup) activity.findViewById(R.id.soundboard_layout);

        backSoundButton = (BackAndProgressButton) soundboardLayout.findViewById(R.id.back_soundboard_button);
        backSoundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.backFromActivity();
            }
        });

        soundboardLayout.findViewById(R.id.settings_label).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showSoundboardSettingsPopover(v);
            }
        });

        soundboardRecord = (TextView) soundboardLayout.findViewById(R.id.soundboard_record_button);
        soundboardRecordLabel = (TextView) soundboardLayout.findViewById(R.id.soundboard_record_timer_label);
        soundboardRecordLabel.setVisibility(View.INVISIBLE);
        soundboardRecordPlay = (ImageView) soundboardLayout.findViewById(R.id.soundboard_play_button);

        soundboardRecordPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.introPlayTapped();
            }
        });

        soundboardRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.introRecordTapped();
            }
        });
    }

    void updateSoundboardButton() {
        updatePlayButton(soundboardRecordPlay);
    }
    void updateTextInputButton() {
        updatePlayButton(mTextInputRecordPlay);
    }


    /**
     * Wires the question panel. Its empty sublayout records the first question audio, and its full
     * sublayout records the question, answer and mistake separately.
     */
    private void setupQuestionAudioLayout() {
        questionAudioLayout = (ViewGroup) activity.findViewById(R.id.question_audio_layout);
        questionEmptySubLayout = (ViewGroup) questionAudioLayout.findViewById(R.id.question_audio_record_sublayout);
        questionFullSubLayout = (ViewGroup) questionAudioLayout.findViewById(R.id.question_audio_recorded_sublayout);

        // The done text in the full sublayout and the back button in the empty sublayout both
        // leave through backFromQuestion.
        questionFullSubLayout.findViewById(R.id.question_audio_done_text_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.backFromQuestion();
            }
        });

        backQuestionButton = (BackAndProgressButton) questionEmptySubLayout.findViewById(R.id.back_question_button);
        backQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.backFromQuestion();
            }
        });

        // This play button goes through introPlayTapped and takes its state from updatePlayButton.
        // The full sublayout's play buttons instead pass an explicit AudioType to playTapped.
        emptyQuestionPlayButton = (ImageView) questionEmptySubLayout.findViewById(R.id.play_question_button);
        emptyQuestionPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.introPlayTapped();
            }
        });

        timeQuestionLabel = (TextView) questionEmptySubLayout.findViewById(R.id.record_question_timer_label);
        timeFullTraceQuestionLabel = (TextView) questionFullSubLayout.findViewById(R.id.full_record_question_timer_label);
        timeFullTraceAnswerLabel = (TextView) questionFullSubLayout.findViewById(R.id.full_record_answer_timer_label);
        timeFullTraceMistakeLabel = (TextView) questionFullSubLayout.findViewById(R.id.full_record_wrong_timer_label);

        // All four question timers stay hidden until setTimeLabelsVisibility or an
        // animate*AnswerButtons call shows them.
        timeQuestionLabel.setVisibility(View.INVISIBLE);
        timeFullTraceAnswerLabel.setVisibility(View.INVISIBLE);
        timeFullTraceQuestionLabel.setVisibility(View.INVISIBLE);
        timeFullTraceMistakeLabel.setVisibility(View.INVISIBLE);

        emptyQuestionRecord = (TextView) questionEmptySubLayout.findViewById(R.id.record_question_button);

        fullQuestionRecord = (TextView) questionFullSubLayout.findViewById(R.id.full_record_question_button);
        fullQuestionPlay = (ImageView) questionFullSubLayout.findViewById(R.id.full_play_question_button);

        fullAnswerRecord = (TextView) questionFullSubLayout.findViewById(R.id.full_record_answer_button);
        fullAnswerPlay = (ImageView) questionFullSubLayout.findViewById(R.id.full_play_answer_button);

        fullWrongRecord = (TextView) questionFullSubLayout.findViewById(R.id.full_record_wrong_button);
        fullWrongPlay = (ImageView) questionFullSubLayout.findViewById(R.id.full_play_wrong_button);

        traceShapeImageView = (ImageView) questionAudioLayout.findViewById(R.id.question_image_view);

        // Both question record buttons, empty and full, start a QUESTION recording, so recording
        // from the full sublayout replaces the question audio.
        emptyQuestionRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.recordTapped(GameCreatorActivity.AudioType.QUESTION);
            }
        });

        // The trace button exists in both sublayouts and both copies open tracing through goTrace.
        fullTraceAnswer = (TextView) questionFullSubLayout.findViewById(R.id.trace_answer_button_recorded);
        fullTraceAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.goTrace();
            }
        });

        fullQuestionRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.recordTapped(GameCreatorActivity.AudioType.QUESTION);
            }
        });

        fullQuestionPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playTapped(GameCreatorActivity.AudioType.QUESTION);
            }
        });

        fullAnswerRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.recordTapped(GameCreatorActivity.AudioType.ANSWER);
            }
        });

        fullAnswerPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playTapped(GameCreatorActivity.AudioType.ANSWER);
            }
        });

        fullWrongRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.recordTapped(GameCreatorActivity.AudioType.WRONG);
            }
        });

        fullWrongPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playTapped(GameCreatorActivity.AudioType.WRONG);
            }
        });

        // Its visibility is set in setupQuestionSublayouts: it is shown only once the question has
        // a recording.
        View traceView = questionEmptySubLayout.findViewById(R.id.trace_answer_button);
        traceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.goTrace();
            }
        });
    }

    /**
     * Refreshes the completed-question controls. Example: while the answer plays,
     * updateFullLayoutState disables everything, every play icon becomes its disabled form, the
     * ANSWER case then re-enables only fullAnswerPlay with the stop icon, and all record icons
     * take the pressed variant.
     */
    private void updateQuestionFullSublayout() {

        boolean recordAndPlayEnabled = updateFullLayoutState();

        // Icons are derived from the enabled states just set by updateFullLayoutState; the stop
        // icons below must come after so they override these.
        fullQuestionPlay.setImageResource(ImageUtils.imageResourceForPlayButton(false, fullQuestionPlay.isEnabled()));
        fullAnswerPlay.setImageResource(ImageUtils.imageResourceForPlayButton(false, fullAnswerPlay.isEnabled()));
        fullWrongPlay.setImageResource(ImageUtils.imageResourceForPlayButton(false, fullWrongPlay.isEnabled()));

        GameCreatorActivity.AudioType recordType = activity.currentRecordType();
        GameCreatorActivity.AudioType playType = activity.currentPlayType();

        // Looks only at playback: the empty-layout record button stays enabled while a recording,
        // but not playback, is running.
        emptyQuestionRecord.setEnabled(playType == GameCreatorActivity.AudioType.UNDEFINED);

        // While something is playing or recording, the control for that audio is enabled again
        // with a stop icon, so it can still be tapped during the operation.
        if (!recordAndPlayEnabled) {
            switch (playType) {
                case QUESTION:
                    fullQuestionPlay.setEnabled(true);
                    fullQuestionPlay.setImageResource(R.drawable.stop_blue);
                    break;
                case ANSWER:
                    fullAnswerPlay.setEnabled(true);
                    fullAnswerPlay.setImageResource(R.drawable.stop_blue);
                    break;
                case WRONG:
                    fullWrongPlay.setEnabled(true);
                    fullWrongPlay.setImageResource(R.drawable.stop_blue);
                    break;
            }

            // During a recording both the record button and its play button are enabled, and the
            // play button shows the stop icon.
            switch (recordType) {
                case QUESTION:
                    fullQuestionRecord.setEnabled(true);
                    fullQuestionPlay.setEnabled(true);
                    fullQuestionPlay.setImageResource(R.drawable.stop_blue);
                    break;
                case ANSWER:
                    fullAnswerRecord.setEnabled(true);
                    fullAnswerPlay.setEnabled(true);
                    fullAnswerPlay.setImageResource(R.drawable.stop_blue);
                    break;
                case WRONG:
                    fullWrongRecord.setEnabled(true);
                    fullWrongPlay.setEnabled(true);
                    fullWrongPlay.setImageResource(R.drawable.stop_blue);
                    break;
            }
        }

        // Record icons are set last so they reflect the final enabled states, including any set by
        // the switches above.
        fullQuestionRecord.setCompoundDrawablesWithIntrinsicBounds(0, fullQuestionRecord.isEnabled() ? R.drawable.icon_record_red_white : R.drawable.icon_record_red_white_pressed, 0, 0);
        fullWrongRecord.setCompoundDrawablesWithIntrinsicBounds(0, fullWrongRecord.isEnabled() ? R.drawable.icon_record_red_white : R.drawable.icon_record_red_white_pressed, 0, 0);
        fullAnswerRecord.setCompoundDrawablesWithIntrinsicBounds(0, fullAnswerRecord.isEnabled() ? R.drawable.icon_record_red_white : R.drawable.icon_record_red_white_pressed, 0, 0);
        emptyQuestionRecord.setCompoundDrawablesWithIntrinsicBounds(0, emptyQuestionRecord.isEnabled() ? R.drawable.icon_record_red_white : R.drawable.icon_record_red_white_pressed, 0, 0);
    }

    /**
     * Returns true only when a question is selected and neither playback nor recording is active.
     * With no question selected it changes nothing and returns false.
     */
    private boolean updateFullLayoutState() {
        boolean recordAndPlayEnabled = false;

        if (activity.hasSelectedQuestion()) {

            GameCreatorActivity.AudioType recordType = activity.currentRecordType();
            GameCreatorActivity.AudioType playType = activity.currentPlayType();

            recordAndPlayEnabled = playType == GameCreatorActivity.AudioType.UNDEFINED &&
                    recordType == GameCreatorActivity.AudioType.UNDEFINED;

            boolean hasAnswer = activity.hasQuestionAnswer();
            boolean hasWrongAnswer = activity.hasQuestionWrongAnswer();

            fullQuestionRecord.setEnabled(recordAndPlayEnabled);
            fullQuestionPlay.setEnabled(recordAndPlayEnabled);

            fullAnswerRecord.setEnabled(recordAndPlayEnabled);
            // Answer and mistake play also need their recording to exist. Example: idle, with an
            // answer but no mistake recorded, everything is enabled except fullWrongPlay.
            fullAnswerPlay.setEnabled(recordAndPlayEnabled && hasAnswer);

            fullWrongRecord.setEnabled(recordAndPlayEnabled);
            fullWrongPlay.setEnabled(recordAndPlayEnabled && hasWrongAnswer);

            fullTraceAnswer.setEnabled(recordAndPlayEnabled);
        }

        return recordAndPlayEnabled;
    }

    /**
     * Wires the trace panel's back and done buttons.
     */
    private void setupQuestionShapeLayout() {

        traceAnswerLayout = (ViewGroup) activity.findViewById(R.id.trace_answer_side_layout);
        backTraceButton = (BackAndProgressButton) traceAnswerLayout.findViewById(R.id.back_trace_image_view);
        backTraceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The partly traced shape is cleared before the activity leaves the trace state,
                // so it is gone before backFromTrace runs.
                viewContainer.traceContainer.cleanTraceShape();
                activity.backFromTrace();
            }
        });

        traceAnswerLayout.findViewById(R.id.trace_done_text_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.traceDoneTapped();
            }
        });
    }

    /**
     * Done is enabled only once a shape has been traced. The green checkmark or its alternate
     * drawable is picked from that enabled state.
     */
    void setupTraceSublayout() {
        TextView textView = (TextView) traceAnswerLayout.findViewById(R.id.trace_done_text_view);
        textView.setEnabled(viewContainer.traceContainer.hasTracedShape());
        textView.setCompoundDrawablesWithIntrinsicBounds(0, textView.isEnabled() ? R.drawable.checkmark_green : R.drawable.checkmark_green_, 0, 0);
    }

    /**
     * Wires the photo panel: done, edit-mode toggle, add question, and the drag-sort list of the
     * photo's questions.
     */
    private void setupPhotoLayout() {
        Log.e("GameCreatorActivity", "setupPhotoLayout ");
        nonemptyPhotoLayout = (ViewGroup) activity.findViewById(R.id.photo_side_layout);

        nonemptyPhotoLayout.findViewById(R.id.photo_done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.backFromPhoto();
            }
        });

        nonemptyPhotoLayout.findViewById(R.id.photo_edit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit mode and dragging are toggled together, so rows can only be reordered while
                // the adapter is in edit mode.
                questionAdapterList.setEditMode(!questionAdapterList.isEditMode());
                questionsListView.setDragEnabled(questionAdapterList.isEditMode());
                Log.e("GameCreatorActivity", "photo_edit_button clicked");
            }
        });

        nonemptyPhotoLayout.findViewById(R.id.photo_add_question_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("GameCreatorActivity", "addQuestion ");
                activity.addQuestion();
            }
        });

        // A removal from the list asks for confirmation first. The row index which is captured
        // when the remove happens and used after the dialog closes.
        DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
            @Override
            public void remove(final int which) {
                Log.e("GameCreatorActivity", "remove clicked " + which);

                // Without a selected photo no dialog is shown and the removal request is dropped.
                if (activity.hasSelectedPhoto()) {
                    QuestionDialog questionDialog = new QuestionDialog();

                    Bundle bundle = new Bundle();
                    bundle.putString("title", activity.getString(R.string.delete_question));
                    bundle.putString("question", activity.getString(R.string.delete_this_question));

                    questionDialog.setArguments(bundle);
                    questionDialog.setSelectionListener(new QuestionDialog.OnDialogSelectionListener() {
                        @Override
                        public void onPositiveSelection() {
                            // The photo selection is checked again because it can change while the
                            // dialog is open.
                            if (!activity.hasSelectedPhoto()) {
                                Log.e("GameCreatorActivity", "remove clicked mSelectedPhoto is null");
                                return;
                            }
                            // The row leaves the adapter first, and then the activity deletes
                            // question which, keeping the list and the activity's data at the same
                            // index.
                            questionAdapterList.remove(questionAdapterList.getItem(which));
                            questionAdapterList.notifyDataSetChanged();
                            activity.deleteQuestion(which);
                        }

                        @Override
                        public void onNegativeSelection() {
                            // Cancelling replaces the adapter with a new one built by the
                            // activity, so the list is redrawn from the activity's question data.
                            if (activity.hasSelectedPhoto()) {
                                questionAdapterList = activity.createQuestionAdapter();
                                questionsListView.setAdapter(questionAdapterList);
                            }
                        }
                    });

                    questionDialog.show(activity.getSupportFragmentManager(), "QuestionDialog");

                }
            }
        };

        questionsListView = (DragSortListView) nonemptyPhotoLayout.findViewById(R.id.photo_list_of_question);
        questionsListView.setDragEnabled(false);
        questionsListView.setRemoveListener(onRemove);

        questionsListView.setDragListener(new DragSortListView.DragListener() {
            @Override
            public void drag(int from, int to) {
                Log.e("GameCreatorActivity", "drag " + from + " to " + to);
                // Each drag step swaps the two entries in the adapter's list and reports the same
                // move to the activity, so both orders change in step. The redraw waits for the
                // drop.
                Collections.swap(questionAdapterList.getQuestions(), from, to);
                activity.dragQuestion(from, to);
            }
        });

        questionsListView.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                Log.e("GameCreatorActivity", "drop " + from + " " + to);
                questionAdapterList.notifyDataSetChanged();
            }
        });

        questionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.e("GameCreatorActivity", "onItemClick " + position);
                // Taps are ignored in edit mode so reordering does not open a question.
                if (!questionAdapterList.isEditMode()) {
                    activity.questionTapped(questionAdapterList.getItem(position));
                }
            }
        });
    }

    /**
     * Does nothing when no question is selected; otherwise it switches between the recording and
     * the completed sublayouts.
     */
    void setupQuestionSublayouts() {

        if (activity.hasSelectedQuestion()) {

            if (!activity.isQuestionCompleted()) {
                questionEmptySubLayout.setVisibility(View.VISIBLE);
                updateEmptyQuestionPlayButtonState();
                // GONE rather than INVISIBLE, so the trace button takes no space until the
                // question has a recording.
                questionEmptySubLayout.findViewById(R.id.trace_answer_button).setVisibility(activity.hasQuestionRecording() ? View.VISIBLE : View.GONE);
                questionFullSubLayout.setVisibility(View.GONE);

            } else {
                questionEmptySubLayout.setVisibility(View.GONE);
                questionFullSubLayout.setVisibility(View.VISIBLE);
                // The full sublayout is made visible before its controls and the traced image are
                // refreshed.
                updateQuestionFullSublayout();
                updateTraceImage();
            }
        }
    }

    private void updateEmptyQuestionPlayButtonState() {
        updatePlayButton(emptyQuestionPlayButton);
    }

    private void updateTraceImage() {
        traceShapeImageView.setImageBitmap(activity.getTracedImage());
    }

    /**
     * Titles change only when an activity type is selected. Reading shows start_recording before
     * its first recording, and the other three panels show record_intro.
     */
    void updateRecordButtonTitle() {
        if(activity.hasSelectedActivityType()) {
            boolean hasRecording = activity.hasSelectedActivityRecording();
            String title;

            title = hasRecording ? activity.getString(R.string.record_again) : activity.getString(R.string.start_recording);
            readingRecord.setText(title);

            title = hasRecording ? activity.getString(R.string.record_again) : activity.getString(R.string.record_intro);
            puzzleRecord.setText(title);

            title = hasRecording ? activity.getString(R.string.record_again) : activity.getString(R.string.record_intro);
            soundboardRecord.setText(title);

            title = hasRecording ? activity.getString(R.string.record_again) : activity.getString(R.string.record_intro);
            mTextInputRecord.setText(title);
        }
    }

    /**
     * Restores each back button's state, for example after a progress display on it.
     */
    void resetBackButtons() {
        backPuzzleButton.reset();
        backSoundButton.reset();
        backReadingButton.reset();
        backTraceButton.reset();
        backQuestionButton.reset();
    }

    /**
     * Refreshes enabled states across the panels. It refreshes only the enabled states of the full
     * question sublayout, not its icons or visibility; updateAudioButtons also rebuilds the
     * question sublayouts.
     */
    void updateLayouts() {
        updateFullLayoutState();
        updateEmptyQuestionPlayButtonState();
        setupTraceSublayout();
        updateReadingButton();
        updatePuzzleButton();
        updateSoundboardButton();
        updateTextInputButton();
    }

    void updateAudioButtonsDelayed() {
        // A new Handler binds to the calling thread's Looper, so this must be called from a thread
        // that has one; the refresh runs 100 ms later on that thread.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateAudioButtons();
            }
        }, 100);
    }

    /**
     * Refreshes the four activity play buttons and then the question sublayouts, including their
     * visibility.
     */
    void updateAudioButtons() {
        updateReadingButton();
        updatePuzzleButton();
        updateSoundboardButton();
        updateTextInputButton();
        setupQuestionSublayouts();
    }

    /**
     * Widens each panel to the space right of the game area, but never below that panel's offset
     * from viewContainer. Example: width 1280 and game_rect.right 1000 leave 280, so with an
     * offset of 320 the panel gets 320, while a 200 offset keeps 280.
     */
    void setupWidth(Rect game_rect, int width) {

        int normalLayoutWidth = width - game_rect.right;
        RelativeLayout.LayoutParams normalLayoutParams = (RelativeLayout.LayoutParams) normalLayout.getLayoutParams();
        normalLayoutParams.width = Math.max(normalLayoutWidth, viewContainer.NORMAL_LEFT_OFFSET);
        normalLayout.setLayoutParams(normalLayoutParams);

        RelativeLayout.LayoutParams questionAudioLayoutParams = (RelativeLayout.LayoutParams) questionAudioLayout.getLayoutParams();
        questionAudioLayoutParams.width = Math.max(normalLayoutWidth, viewContainer.QUESTION_AUDIO_LEFT_OFFSET);
        questionAudioLayout.setLayoutParams(questionAudioLayoutParams);

        RelativeLayout.LayoutParams traceAnswerLayoutParams = (RelativeLayout.LayoutParams) traceAnswerLayout.getLayoutParams();
        traceAnswerLayoutParams.width = Math.max(normalLayoutWidth, viewContainer.QUESTION_PATH_LEFT_OFFSET);
        traceAnswerLayout.setLayoutParams(traceAnswerLayoutParams);

        RelativeLayout.LayoutParams nonemptyPhotoLayoutParams = (RelativeLayout.LayoutParams) nonemptyPhotoLayout.getLayoutParams();
        nonemptyPhotoLayoutParams.width = Math.max(normalLayoutWidth, viewContainer.PHOTO_LEFT_OFFSET);
        nonemptyPhotoLayout.setLayoutParams(nonemptyPhotoLayoutParams);

        RelativeLayout.LayoutParams readingLayoutParams = (RelativeLayout.LayoutParams) readingLayout.getLayoutParams();
        readingLayoutParams.width = Math.max(normalLayoutWidth, viewContainer.READING_LEFT_OFFSET);
        readingLayout.setLayoutParams(readingLayoutParams);

        RelativeLayout.LayoutParams puzzzleLayoutParams = (RelativeLayout.LayoutParams) puzzleLayout.getLayoutParams();
        // Puzzle and soundboard use QUESTION_PATH_LEFT_OFFSET as their minimum, the same one as
        // the trace panel.
        puzzzleLayoutParams.width = Math.max(normalLayoutWidth, viewContainer.QUESTION_PATH_LEFT_OFFSET);
        puzzleLayout.setLayoutParams(puzzzleLayoutParams);

        RelativeLayout.LayoutParams soundBoardParams = (RelativeLayout.LayoutParams) soundboardLayout.getLayoutParams();
        soundBoardParams.width = Math.max(normalLayoutWidth, viewContainer.QUESTION_PATH_LEFT_OFFSET);
        soundboardLayout.setLayoutParams(soundBoardParams);
    }

    /**
     * Every timer label shows the same text, so each visible timer follows the one recording.
     */
    void setTimeLabelsText(String time) {
        timeQuestionLabel.setText(time);
        timeFullTraceAnswerLabel.setText(time);
        timeFullTraceQuestionLabel.setText(time);
        timeFullTraceMistakeLabel.setText(time);
        readingRecordLabel.setText(time);
        puzzleRecordLabel.setText(time);
        soundboardRecordLabel.setText(time);
        mTextInputRecordLabel.setText(time);
    }

    void setTimeLabelsVisibility(int visibility) {
        timeQuestionLabel.setVisibility(visibility);
        timeFullTraceAnswerLabel.setVisibility(visibility);
        timeFullTraceQuestionLabel.setVisibility(visibility);
        timeFullTraceMistakeLabel.setVisibility(visibility);
        readingRecordLabel.setVisibility(visibility);
        puzzleRecordLabel.setVisibility(visibility);
        soundboardRecordLabel.setVisibility(visibility);
        mTextInputRecordLabel.setVisibility(visibility);
    }

    /**
     * Clears the fade on all eight record buttons, covering both animateTimeButtons and the answer
     * and wrong-answer variants.
     */
    void cleanTimeButtonsAnimation() {
        fullQuestionRecord.clearAnimation();
        fullAnswerRecord.clearAnimation();
        fullWrongRecord.clearAnimation();
        emptyQuestionRecord.clearAnimation();
        readingRecord.clearAnimation();
        puzzleRecord.clearAnimation();
        soundboardRecord.clearAnimation();
        mTextInputRecord.clearAnimation();
    }

    /**
     * The same fadeAnimation object runs on all six buttons, so they fade in step.
     */
    void animateTimeButtons() {
        emptyQuestionRecord.startAnimation(fadeAnimation);
        fullQuestionRecord.startAnimation(fadeAnimation);
        readingRecord.startAnimation(fadeAnimation);
        puzzleRecord.startAnimation(fadeAnimation);
        soundboardRecord.startAnimation(fadeAnimation);
        mTextInputRecord.startAnimation(fadeAnimation);

        // The titles are blanked with a space; setTextToTimeButtons and updateRecordButtonTitle
        // put them back afterwards.
        emptyQuestionRecord.setText(" ");
        fullQuestionRecord.setText(" ");
        readingRecord.setText(" ");
        puzzleRecord.setText(" ");
        soundboardRecord.setText(" ");
        mTextInputRecord.setText(" ");
    }

    /**
     * Unlike animateTimeButtons, this also makes its own timer label visible.
     */
    void animateWrongAnswerButtons() {
        timeFullTraceMistakeLabel.setVisibility(View.VISIBLE);
        fullWrongRecord.setText(" ");
        fullWrongRecord.startAnimation(fadeAnimation);
    }

    void animateRightAnswerButtons() {
        timeFullTraceAnswerLabel.setVisibility(View.VISIBLE);
        fullAnswerRecord.setText(" ");
        fullAnswerRecord.startAnimation(fadeAnimation);
    }

    /**
     * Also rebinds the list view, so the list shows the new adapter's questions immediately.
     */
    void setQuestionListAdapter(QuestionArrayAdapter adapter) {
        Log.e("", "setQuestionListAdapter " + (adapter == null ? "null" : adapter));
        questionAdapterList = adapter;
        questionsListView.setAdapter(questionAdapterList);

    }

    /**
     * Restores the question-panel titles blanked by the animate methods. The activity panels get
     * theirs back from updateRecordButtonTitle.
     */
    void setTextToTimeButtons() {
        fullWrongRecord.setText(activity.getString(R.string.record_mistake));
        fullAnswerRecord.setText(activity.getString(R.string.record_answer));
        emptyQuestionRecord.setText(activity.getString(R.string.record_question));
        fullQuestionRecord.setText(activity.getString(R.string.question));
    }

    private void setupNormalLayout() {
        normalLayout = (ViewGroup) activity.findViewById(R.id.normal_side_layout);

        normalLayout.findViewById(R.id.home_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.goHome();
            }
        });

        normalLayout.findViewById(R.id.shareImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.shareOrUpdate();
            }
        });

        normalLayout.findViewById(R.id.music_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.musicTapped(v);
            }
        });

        normalLayout.findViewById(R.id.play_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.goPlay();
            }
        });

        normalLayout.findViewById(R.id.edit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only flips the mode in viewContainer; the pencil icon changes when
                // updateEditButtonState is called.
                viewContainer.switchEditMode();
            }
        });

        mConfigureChallengeMode = (ImageView) normalLayout.findViewById(R.id.challenge_mode_options);
        mConfigureChallengeMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.configureChallengeMode(v);
            }
        });
    }

    /**
     * A null game leaves the icon unchanged; a game with no album shows the disabled challenge
     * icon.
     */
    public void updateChallengeButton(Game game) {
        if (game != null) {
            Album album = game.getAlbum();

            boolean isQuizEnabled = album != null && album.isQuizModeEnabled();
            mConfigureChallengeMode.setImageResource(isQuizEnabled ? R.drawable.challenge_enabled_icon : R.drawable.challenge_disabled_icon);
        }
    }

    /**
     * Updates UI to reflect the cover type
     *
     * @param coverType Cover type to update UI to
     */
    void updateUIDueToBookCoverType(int coverType) {
        // Does nothing while the imageView field is null.
        if (imageView != null) {
            imageView.setImageResource(BookCoverType.coverResourceFromInt(coverType));
        }
    }

    /**
     * Updates the play button to reflect if can be used.
     *
     * @param enabled Boolean to denote if should be enabled or not.
     */
    void updatePlayGameButtonState(boolean enabled) {
        // The view is looked up on every call instead of being kept in a field.
        ImageView imageView = (ImageView) normalLayout.findViewById(R.id.play_button);
        imageView.setImageResource(enabled ? R.drawable.play_glyph : R.drawable.play_glyph_disabled);
        imageView.setEnabled(enabled);
    }

    void updateEditButtonState() {
        ImageView imageView = (ImageView) normalLayout.findViewById(R.id.edit_button);
        // The red pencil shows edit mode and the blue pencil shows normal mode, read from
        // viewContainer at call time.
        imageView.setImageResource(viewContainer.isEditMode() ? R.drawable.pencil_red : R.drawable.pencil_blue);
    }

    /**
     * Returns null for any state not matched by one of the cases.
     */
    ViewGroup getLayoutForState(GameCreatorActivity.State state) {
        ViewGroup result = null;
        switch (state) {
            case NORMAL:
                result = normalLayout;
                break;
            case PHOTO:
                result = nonemptyPhotoLayout;
                break;
            case QUESTION_AUDIO:
                result = questionAudioLayout;
                break;
            case QUESTION_SHAPE:
                result = traceAnswerLayout;
                break;
            case PUZZLE:
                result = puzzleLayout;
                break;
            case SOUNDBOARD:
                result = soundboardLayout;
                break;
            case TEXT_INPUT:
                result = mTextInputLayout;
                break;
            case READING:
                result = readingLayout;
                break;
        }
        return result;
    }

    private void setupAnimations() {
        // Loaded once and shared by every record-button animation.
        fadeAnimation = AnimationUtils.loadAnimation(activity, R.anim.record_button);
    }
}
