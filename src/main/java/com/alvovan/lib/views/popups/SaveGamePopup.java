/*
 * Collects a game's name, description, language, age group, category and visibility flags in a
 * popup, then uploads the game and submits those settings. showWithGame must be used to open it:
 * it copies the game into mGame, picks SAVE or UPDATE from whether the game already has a store
 * key, and relabels the title and save button. The save button runs either a full package upload
 * or a metadata-only path. Both paths fill an UploadedRequestData from the controls and submit it;
 * on success they stamp the upload date, save the game and tell the repository. A progress overlay
 * and the last opened settings popover are shared state that onBackPressed closes in that order.
 */
package com.alvovan.lib.views.popups;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.UploadCenter;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.mutable.MutableGame;
import com.alvovan.lib.server.PublishOptionsResponse;
import com.alvovan.lib.server.UploadedRequestData;
import com.alvovan.lib.utils.ImageUtils;
import com.alvovan.lib.utils.UiUtils;
import com.alvovan.lib.views.ProgressWheel;
import com.alvovan.lib.views.popovers.PopoverView;
import com.alvovan.lib.views.popovers.UploadSettingsPopover;

import java.io.IOException;
import java.util.Date;

public class SaveGamePopup extends BasePopup {
    public static final String LOG_TAG = SaveGamePopup.class.getSimpleName();

    /**
     * SAVE is a first upload. UPDATE is chosen when the game already carries a store key; it also
     * makes the progress wheel spin and prefills the description.
     */
    private enum Type {
        SAVE,
        UPDATE
    }

    private Button languageButton;
    private Button skillsButton;
    private Button ageButton;
    private CheckBox mPublicCheckbox;
    private CheckBox mEditableCheckbox;
    private EditText descriptionEditText;
    private EditText mAlbumNameEditText;
    private View dimView;
    private View laterButton;
    private ImageView cover;
    /**
     * Starts as SAVE and is recomputed by setType each time showWithGame runs.
     */
    private Type mType = Type.SAVE;
    private Animation animation;
    /**
     * Guards flickrDoneButton so that repeated taps on the dim area do not restart the animation
     * until onAnimationEnd clears the flag.
     */
    private boolean animationStarted = false;
    private View progressView;
    private ProgressWheel mProgressWheel;
    /**
     * Holds the running packaging task so cancelProgress can stop it; null when nothing is running
     * or after a cancel.
     */
    private AsyncTask<UploadedRequestData, String, UploadedRequestData> loadingTask;
    /**
     * Last settings popover opened by the language, age or category button, kept so onBackPressed
     * can dismiss it.
     */
    private PopoverView popover;
    private View mRootView;
    /**
     * Editable copy built from the Game passed to showWithGame; updateGameData writes the form
     * into it before packaging.
     */
    private MutableGame mGame;

    public SaveGamePopup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected View getViewForPopup() {
        LayoutInflater inflater =
                (LayoutInflater) getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent. The root is kept in mRootView because setUiElements looks up
        // the title and save button again later.
        mRootView = inflater.inflate(R.layout.save_game_popup, null);
        setupDimView(mRootView);
        setupLaterButton(mRootView);
        setupAgeButton(mRootView);
        setupLanguageButton(mRootView);
        setupSaveButton(mRootView);
        setupSkillsButton(mRootView);
        setupProgressView(mRootView);

        mPublicCheckbox = (CheckBox) mRootView.findViewById(R.id.public_check_box);
        mEditableCheckbox = (CheckBox) mRootView.findViewById(R.id.editable_check_box);

        descriptionEditText = (EditText) mRootView.findViewById(R.id.description_edit_text);
        mAlbumNameEditText = (EditText) mRootView.findViewById(R.id.albumName);
        // When the album name field gains focus while it still starts with the default prefix, the
        // whole text is selected so that typing replaces it instead of appending.
        mAlbumNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && isDefaultName(mAlbumNameEditText.getText().toString())) {
                    mAlbumNameEditText.setSelectAllOnFocus(true);
                    mAlbumNameEditText.selectAll();
                }
            }
        });

        cover = (ImageView) mRootView.findViewById(R.id.book_cover_image_view);


        return mRootView;
    }

    /**
     * Checks case-sensitively whether name begins with the default prefix. "Game 3" gives true;
     * "Games" gives false because its fifth character is "s", not a space. "Gam" and an empty
     * string give false through the length and emptiness checks.
     */
    private boolean isDefaultName(String name) {
        // todo hardcoded
        String defaultName = "Game ";
        return !TextUtils.isEmpty(name) &&
                name.length() >= defaultName.length() &&
                name.substring(0, defaultName.length()).equals(defaultName);
    }

    /**
     * A null storePk means the game has no store key yet, so the type is SAVE; any stored key
     * switches it to UPDATE.
     */
    private void setType() {

        if (mGame.metaInfo.storePk == null) {
            mType = Type.SAVE;
        } else {
            mType = Type.UPDATE;
        }

        setUiElements();
    }

    /**
     * Sets the title and button text for the current type. Only UPDATE copies the game's full
     * description into the field, so in SAVE mode the field keeps whatever text it already held.
     */
    private void setUiElements() {
        TextView titleTextView = (TextView) mRootView.findViewById(R.id.titleTextView);
        Button saveBtn = (Button) mRootView.findViewById(R.id.save_button);

        switch (mType) {
            case SAVE:
                titleTextView.setText(getResources().getString(R.string.save_game));
                saveBtn.setText(getResources().getString(R.string.save_game));
                break;
            case UPDATE:
                titleTextView.setText(getResources().getString(R.string.update_game));
                saveBtn.setText(getResources().getString(R.string.update_game));
                descriptionEditText.setText(mGame.getFullDescription());
                break;
        }

        // If reading the super album name throws, the trace is printed and the name field keeps
        // its previous text.
        try {
            mAlbumNameEditText.setText(mGame.getSuperAlbum().getName());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setupProgressView(View view) {
        progressView = view.findViewById(R.id.progress_view);
        mProgressWheel = ((ProgressWheel) progressView.findViewById(R.id.pw_spinner));
    }

    /**
     * The fade-in is started on the overlay as it becomes visible. The wheel only spins in UPDATE
     * mode; SAVE shows the overlay with the wheel still.
     */
    private void showProgress() {
        Animation fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fadein);
        progressView.startAnimation(fadeIn);
        progressView.setVisibility(View.VISIBLE);
        switch (mType) {
            case UPDATE: mProgressWheel.spin(); break;
        }
    }

    /**
     * Mirrors showProgress: the spin is stopped only in UPDATE, matching where it was started.
     */
    private void hideProgress() {

        Animation fadeout = AnimationUtils.loadAnimation(getContext(), R.anim.fadeout);
        progressView.startAnimation(fadeout);
        progressView.setVisibility(View.GONE);

        switch (mType) {
            case UPDATE: mProgressWheel.stopSpinning(); break;
        }

    }

    /**
     * The status text is drawn by the wheel, so both upload paths set it before the overlay is
     * shown.
     */
    private void setProgressStatus(String status) {
        mProgressWheel.setText(status);
    }

    /**
     * Hides the overlay first, then cancels the task with interruption allowed and drops the
     * reference, so a second back press finds no task.
     */
    private void cancelProgress() {
        hideProgress();
        if (loadingTask != null) {
            loadingTask.cancel(true);
            loadingTask = null;
        }
    }

    /**
     * The overlay's visibility doubles as the upload-in-progress flag that onBackPressed checks.
     */
    private boolean isProgressShown() {
        return progressView.getVisibility() == VISIBLE;
    }

    @Override
    protected void willBeShown() {
        super.willBeShown();
        Animation fadein = AnimationUtils.loadAnimation(getContext(),
                R.anim.fadein);
        dimView.startAnimation(fadein);
    }

    @Override
    protected void willBeHidden() {
        super.willBeHidden();
        Animation fadeout = AnimationUtils.loadAnimation(getContext(),
                R.anim.fadeout);
        dimView.startAnimation(fadeout);
    }

    @Override
    protected View viewToAnimate() {
        return popupView.findViewById(R.id.animated_part);
    }

    @Override
    protected void onShown() {
        super.onShown();
    }

    private void setupDimView(View view) {
        dimView = view.findViewById(R.id.dim_view);
        // Returning true consumes every touch so nothing behind the dim area reacts. A tap does
        // not close this popup; it plays an animation on the later button instead.
        dimView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    flickrDoneButton();
                }
                return true;
            }
        });
    }

    private void flickrDoneButton() {

        // The animation is loaded once and reused. Its listener resets animationStarted when it
        // ends so the next tap can replay it.
        if (!animationStarted) {

            animationStarted = true;

            if (animation == null) {
                animation = AnimationUtils
                        .loadAnimation(getContext(),
                                R.anim.news_done_fadeout);
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        animationStarted = false;

                    }
                });
            }
            laterButton.startAnimation(animation);
        }
    }

    private void setupLaterButton(View view) {

        View button = view.findViewById(R.id.laterButton);
        UiUtils.makeButtonSelectable(button);
        // The later button is the only control here that closes the popup without uploading.
        button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                hide();
            }
        });
        laterButton = button;
    }

    /**
     * The button's tag holds the selected IDTitle, starting with the first category from the
     * publish options, so that list must have at least one entry. The upload callbacks read catId
     * from this tag.
     */
    private void setupSkillsButton(View view) {
        final Button button = (Button) view.findViewById(R.id.skills_button);
        UiUtils.makeButtonSelectable(button);
        button.setTag(UploadCenter.getInstance().getPublishOptions().data.categories.get(0));
        button.setText(((PublishOptionsResponse.IDTitle) button.getTag()).title);
        button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View view) {
                // Opens a chooser over the popup. Picking an entry updates both the label and the
                // tag, and the popover is kept in the field for onBackPressed.
                popover = UploadSettingsPopover.showPopover((BaseActivity) getContext(),
                        (ViewGroup) popupView,
                        view,
                        UploadCenter
                                .getInstance()
                                .getPublishOptions().data.categories, new UploadSettingsPopover.UploadSettingsListener() {
                            @Override
                            public void settingSelected(PublishOptionsResponse.IDTitle setting) {
                                button.setText(setting.title);
                                button.setTag(setting);
                            }
                        }
                );
            }
        });
        skillsButton = button;
    }

    /**
     * Same pattern as the category button, over the age groups list; its tag supplies ageId on
     * submit.
     */
    private void setupAgeButton(View view) {
        final Button button = (Button) view.findViewById(R.id.age_button);
        UiUtils.makeButtonSelectable(button);
        button.setTag(UploadCenter.getInstance().getPublishOptions().data.age_groups.get(0));
        button.setText(((PublishOptionsResponse.IDTitle) button.getTag()).title);
        button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View view) {
                popover = UploadSettingsPopover.showPopover((BaseActivity) getContext(),
                        (ViewGroup) popupView,
                        view,
                        UploadCenter
                                .getInstance()
                                .getPublishOptions().data.age_groups, new UploadSettingsPopover.UploadSettingsListener() {
                            @Override
                            public void settingSelected(PublishOptionsResponse.IDTitle setting) {
                                button.setText(setting.title);
                                button.setTag(setting);
                            }
                        }
                );
            }
        });
        ageButton = button;
    }

    /**
     * Same pattern over the languages list; its tag supplies langId on submit.
     */
    private void setupLanguageButton(View view) {
        final Button button = (Button) view.findViewById(R.id.language_button);
        UiUtils.makeButtonSelectable(button);
        button.setTag(UploadCenter.getInstance().getPublishOptions().data.languages.get(0));
        button.setText(((PublishOptionsResponse.IDTitle) button.getTag()).title);
        button.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View view) {
                popover = UploadSettingsPopover.showPopover((BaseActivity) getContext(),
                        (ViewGroup) popupView,
                        view,
                        UploadCenter
                                .getInstance()
                                .getPublishOptions().data.languages, new UploadSettingsPopover.UploadSettingsListener() {
                            @Override
                            public void settingSelected(PublishOptionsResponse.IDTitle setting) {
                                button.setText(setting.title);
                                button.setTag(setting);
                            }
                        }
                );
            }

        });
        languageButton = button;
    }

    private void setupSaveButton(View view) {
        Button button = (Button) view.findViewById(R.id.save_button);
        UiUtils.makeButtonSelectable(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // SAVE always takes the full package path. UPDATE chooses between the two paths by
                // comparing the album's modified and upload dates.
                switch (mType) {

                    case SAVE:
                        ttbPlusMetaDataUpload();
                        break;
                    case UPDATE:
                        // Re-upload the package only if the game changed since the last upload
                        if (mGame.getAlbum().getUploadDate() == null || mGame.getAlbum().getModifiedDate().after(mGame.getAlbum().getUploadDate())) {
                            ttbPlusMetaDataUpload();
                        } else {
                            metaDataUpload();
                        }
                        break;
                }
            }
        });
    }

    /**
     * Full path. It checks for a description, then for upload credentials, and stops with a toast
     * if either fails. Only then are the form values written into mGame, the overlay shown and
     * packaging started.
     */
    private void ttbPlusMetaDataUpload() {
        String description = descriptionEditText.getText().toString();
        if (description == null || description.isEmpty()) {
            Toast.makeText(getContext(), getContext().getString(R.string.please_provide_a_short_description_for_your_game), Toast.LENGTH_SHORT).show();
            return;
        }
        if (!UploadCenter.getInstance().createS3Credentials()) {
            Toast.makeText(getContext(), getContext().getString(R.string.can_t_create_aws_credentials_please_try_again_later), Toast.LENGTH_SHORT).show();
            return;
        }
        setProgressStatus(getContext().getString(R.string.packaging_game));
        // Must run before packaging so the package and getFullDescription carry the text just
        // entered.
        updateGameData();
        showProgress();
        // The returned task is kept for cancelProgress; the listener callbacks update the overlay
        // while it runs.
        loadingTask = UploadCenter.getInstance().prepareGameForUpload(mGame, new UploadCenter.ProgressListener() {
            @Override
            public void onProgress(String[] progress) {
                setProgressStatus(progress[0]);
                // The second element, when present, is a percentage scaled by 3.6 onto a 0 to 360
                // range: "50" becomes 180 and "100" becomes 360.
                if (progress.length > 1)
                    mProgressWheel.setProgress((int) (Integer.parseInt(progress[1]) * 3.6));
            }

            @Override
            public void onDone(UploadedRequestData requestData) {
                // On success the request is completed from the current controls: the button tags
                // give the ids and each checkbox becomes 1 or 0.
                if (requestData.result) {
                    requestData.description = mGame.getFullDescription();
                    requestData.langId = ((PublishOptionsResponse.IDTitle) languageButton.getTag()).id;
                    requestData.ageId = ((PublishOptionsResponse.IDTitle) ageButton.getTag()).id;
                    requestData.catId = ((PublishOptionsResponse.IDTitle) skillsButton.getTag()).id;
                    requestData.pblic = mPublicCheckbox.isChecked() ? 1 : 0;
                    requestData.editable = mEditableCheckbox.isChecked() ? 1 : 0;

                    setProgressStatus(getContext().getString(R.string.submitting_changes));

                    // Second stage: sends the filled request. The overlay stays up until this
                    // listener's onDone runs.
                    UploadCenter.getInstance().submitUploadedGame(requestData, new UploadCenter.ProgressListener() {
                        @Override
                        public void onProgress(String[] progress) {

                        }

                        @Override
                        public void onDone(UploadedRequestData result) {
                            hideProgress();
                            String unknownError = getContext().getString(R.string.something_went_wrong);
                            // A missing response and a failed response with no reason both fall
                            // back to the generic error message.
                            if (result.submitResponse == null)
                                Toast.makeText(getContext(), unknownError, Toast.LENGTH_SHORT).show();
                            else if (!result.submitResponse.isSuccess()) {
                                String failReason = result.submitResponse.getFailReason() == null ? unknownError : result.submitResponse.getFailReason();
                                Toast.makeText(getContext(), failReason, Toast.LENGTH_SHORT).show();
                            } else {
                                // Recording the upload time is what later lets the UPDATE branch
                                // skip repackaging when the game was not modified since.
                                mGame.getAlbum().setUploadDate(new Date());
                                // Save failures are printed and ignored, so the repository is
                                // still notified and the popup still closes.
                                try {
                                    mGame.save(getContext());
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                Repository.getInstance().gameIsUploaded(mGame, result.submitResponse.getAlbumId());
                                hide();
                                Toast.makeText(getContext(), getContext().getString(R.string.it_worked), Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                } else {
                    // Packaging failed: the task's reason is shown, the overlay is hidden and
                    // nothing is submitted.
                    Toast.makeText(getContext(), requestData.failReason, Toast.LENGTH_SHORT).show();
                    hideProgress();
                }
            }
        });
    }

    /**
     * Metadata-only path, used by UPDATE when the game is unchanged. It has the same description
     * check and submit stage as the full path, but no credentials check. It calls prepareGame,
     * whose progress only updates the status text, not the wheel.
     */
    private void metaDataUpload() {
        String description = descriptionEditText.getText().toString();
        if (description == null || description.isEmpty()) {
            Toast.makeText(getContext(), R.string.please_provide_a_short_description_for_your_game, Toast.LENGTH_SHORT).show();
            return;
        }

        setProgressStatus(getContext().getString(R.string.packaging_game));
        updateGameData();

        showProgress();
        loadingTask = UploadCenter.getInstance().prepareGame(mGame, new UploadCenter.ProgressListener() {
            @Override
            public void onProgress(String[] progress) {
                setProgressStatus(progress[0]);
            }

            @Override
            public void onDone(UploadedRequestData requestData) {
                if (requestData.result) {
                    requestData.description = mGame.getFullDescription();
                    requestData.langId = ((PublishOptionsResponse.IDTitle) languageButton.getTag()).id;
                    requestData.ageId = ((PublishOptionsResponse.IDTitle) ageButton.getTag()).id;
                    requestData.catId = ((PublishOptionsResponse.IDTitle) skillsButton.getTag()).id;
                    requestData.pblic = mPublicCheckbox.isChecked() ? 1 : 0;
                    requestData.editable = mEditableCheckbox.isChecked() ? 1 : 0;

                    setProgressStatus(getContext().getString(R.string.submitting_changes));

                    UploadCenter.getInstance().submitUploadedGame(requestData, new UploadCenter.ProgressListener() {
                        @Override
                        public void onProgress(String[] progress) {
                        }

                        @Override
                        public void onDone(UploadedRequestData result) {
                            hideProgress();
                            String unknownError = getContext().getString(R.string.something_went_wrong);
                            if (result.submitResponse == null) {
                                Toast.makeText(getContext(), unknownError, Toast.LENGTH_SHORT).show();
                            } else if (!result.submitResponse.isSuccess()) {
                                String failReason = result.submitResponse.getFailReason() == null ? unknownError : result.submitResponse.getFailReason();
                                Toast.makeText(getContext(), failReason, Toast.LENGTH_SHORT).show();
                            } else {
                                // As in the full path, the upload date is refreshed so the next
                                // update compares against it again.
                                mGame.getAlbum().setUploadDate(new Date());
                                try {
                                    mGame.save(getContext());
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                Repository.getInstance().gameIsUploaded(mGame, result.submitResponse.getAlbumId());
                                hide();
                                Toast.makeText(getContext(), R.string.it_worked, Toast.LENGTH_LONG).show();
                            }
                        }
                    });

                } else {
                    Toast.makeText(getContext(), requestData.failReason, Toast.LENGTH_SHORT).show();
                    hideProgress();
                }
            }
        });
    }

    /**
     * Copies the name and description fields into mGame and rebuilds the album's cover image. Both
     * upload paths call it after validation and before starting the task.
     */
    private void updateGameData() {
        mGame.setName(mAlbumNameEditText.getText().toString());
        mGame.setFullDescription(descriptionEditText.getText().toString());
        mGame.getAlbum().recreateCoverImage(getContext());
    }

    @Override
    public void show() {
        // The plain show is blocked because the popup needs a game; callers use showWithGame.
        throw new NoSuchMethodError("Please use show with game method");
    }

    /**
     * Order matters. mGame must be set before setType reads its store key and before setUiElements
     * reads its description and album, and the labels are in place before super.show displays the
     * popup.
     */
    public void showWithGame(final Game game) {
        mGame = MutableGame.gameWithGame(game);
        cover.setImageBitmap(ImageUtils.decodeFile(game.getCoverImagePath()));
        setType();
        super.show();
    }

    @Override
    public boolean onBackPressed() {
        if (isProgressShown()) {
            cancelProgress();
        } else if (popover != null && popover.getParent() != null) {
            popover.dissmissPopover(true);
            popover = null;
        } else {
            return super.onBackPressed();
        }
        return true;
    }

}
