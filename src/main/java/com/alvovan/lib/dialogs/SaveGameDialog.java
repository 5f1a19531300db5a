/*
 * A dialog fragment that lets the user name, describe and classify the game passed in its
 * arguments, then uploads it. onCreateDialog inflates the layout and setViews fills every control
 * from the game and from the UploadCenter publish options. The game's store key picks SAVE or
 * UPDATE, and that mode later picks a full package upload or a metadata-only upload. The Save
 * button either uploads at once or asks the host activity to start a purchase, and EventBus events
 * then resume the upload. Each upload path prepares the game, submits it with ids read from the
 * button tags and, on success, stamps the upload date, saves locally, notifies the repository and
 * dismisses.
 */
package com.alvovan.lib.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.alvovan.lib.R;
import com.alvovan.lib.activities.IPurchasesUtilsInterface;
import com.alvovan.lib.common.ColorArt;
import com.alvovan.lib.enums.AnalyticsEvent;
import com.alvovan.lib.listeners.ChoiceListener;
import com.alvovan.lib.listeners.LoginListener;
import com.alvovan.lib.managers.AnalyticsManager;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.managers.UiManager;
import com.alvovan.lib.purchase.events.AlreadyPurchasedItemEvent;
import com.alvovan.lib.purchase.events.DoSubscriptionEvent;
import com.alvovan.lib.purchase.events.PremiumGameSubscriptionPurchasedEvent;
import com.alvovan.lib.purchase.events.PrivateUploadSubscriptionPurchasedEvent;
import com.alvovan.lib.purchase.events.PurchaseErrorEvent;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.UploadCenter;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.mutable.MutableGame;
import com.alvovan.lib.server.PublishOptionsResponse;
import com.alvovan.lib.server.UploadedRequestData;
import com.alvovan.lib.utils.UiUtils;
import com.alvovan.lib.views.ProgressWheel;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Shared state is the game, the button tags holding the chosen IDTitle options, and the mode; the
 * EventBus registration lasts from onCreateDialog until onDestroyView.
 */
public class SaveGameDialog extends DialogFragment{

    public static final String LOG_TAG = SaveGameDialog.class.getSimpleName();

    private static final String MUTABLE_GAME = "game";

    /**
     * The game is edited in place: the choice callbacks write category, age and language into its
     * metaInfo, and updateGameData writes the name, description and cover before each upload.
     */
    private MutableGame mMutableGame;
    private CheckBox mIsPrivateUploadCheckbox;
    private CheckBox mIsEditableCheckbox;
    private EditText descriptionEditText;
    private EditText mAlbumNameEditText;
    private Button mSkillsButton;
    private Button ageButton;
    private Button languageButton;
    /**
     * Holds the task returned by either prepare call so cancelProgress can cancel it.
     */
    private AsyncTask<UploadedRequestData, String, UploadedRequestData> loadingTask;
    private View progressView;
    private ProgressWheel mProgressWheel;
    private View mRootView;
    private Button mSaveButton;

    /**
     * SAVE is only the starting value; setType recomputes it from the game's storePk while the
     * views are filled.
     */
    private Type mType = Type.SAVE;
    private ImageView mCoverImageView;

    /**
     * Created on first use and reused afterwards; it is shown only while a purchase is being made.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Stays null when the host activity does not implement the interface, and then the Save button
     * never takes the purchase path.
     */
    private IPurchasesUtilsInterface mPurchaseInterface;
    private EventBus mEventBus;

    /**
     * The game is stored as a parcelable under the "game" key, and setViews reads it back from the
     * arguments.
     */
    public static SaveGameDialog newInstance(MutableGame game) {

        SaveGameDialog f = new SaveGameDialog();

        Bundle args = new Bundle();
        args.putParcelable(MUTABLE_GAME, game);
        f.setArguments(args);
        return f;
    }

    /**
     * SAVE applies to a game with no storePk and UPDATE to one that has it. The mode picks the
     * Save button label, the description text, the upload path in saveOrUpdateGame and whether the
     * progress wheel spins.
     */
    private enum Type {
        SAVE, UPDATE
    }

    /**
     * The purchase interface is taken from the host only when the host implements it, so a plain
     * activity can show this dialog without purchases.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof IPurchasesUtilsInterface) {
            mPurchaseInterface = (IPurchasesUtilsInterface) activity;
        }
    }

    /**
     * mRootView must be assigned before setViews runs, because setUiElements looks up the save
     * button through mRootView rather than through its parameter.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        mRootView = inflater.inflate(R.layout.new_save_game_dialog, null);
        setViews(mRootView);
        builder.setView(mRootView);

        // Registration comes after the views exist, because the event handler touches mSaveButton.
        initEventBus();

        return builder.create();
    }

    /**
     * Unregistering here stops purchase events from reaching a fragment whose views are gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        releaseEventBus();
    }

    /**
     * The game must be read first, since every setup method below reads its metaInfo. The
     * description field is also looked up before setViewsWithGameInfo, which writes text into it.
     */
    private void setViews(View rootView){
        mMutableGame = getArguments().getParcelable(MUTABLE_GAME);

        setupAgeButton(rootView);
        setupLanguageButton(rootView);
        setupSaveButton(rootView);
        setupSkillsButton(rootView);
        setupProgressView(rootView);

        mIsPrivateUploadCheckbox = (CheckBox)rootView.findViewById(R.id.public_check_box);
        mIsEditableCheckbox = (CheckBox)rootView.findViewById(R.id.editable_check_box);

        descriptionEditText = (EditText) rootView.findViewById(R.id.description_edit_text);
        descriptionEditText.setTextColor(Color.BLACK);
        mAlbumNameEditText = (EditText)rootView.findViewById(R.id.albumName);
        // All text is selected on focus only when the name looks like a default: "Game 7" is
        // selected so that typing replaces it, while "My trip" is left as it is.
        mAlbumNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && isDefaultName(mAlbumNameEditText.getText().toString())){
                    mAlbumNameEditText.setSelectAllOnFocus(true);
                    mAlbumNameEditText.selectAll();
                }
            }
        });
        // Any editor action on the description clicks Save, so the keyboard path runs the same
        // checks as tapping the button. Returning true consumes the action.
        descriptionEditText.setImeActionLabel(getString(R.string.save_label), KeyEvent.KEYCODE_ENTER);
        descriptionEditText.setHorizontallyScrolling(false);
        descriptionEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                mSaveButton.performClick();
                UiUtils.hideKeyboard(descriptionEditText.getContext(), descriptionEditText);
                return true;
            }
        });
        mCoverImageView = (ImageView) rootView.findViewById(R.id.book_cover_image_view);

        setViewsWithGameInfo();
    }

    /**
     * The cover comes from the first ready photo of the super album, scaled for the screen
     * density, so at least one ready photo is expected. The name field then takes its background
     * and text colours from ColorArt, computed from that cover.
     */
    private void setViewsWithGameInfo() {
        int screenDpi = getActivity().getResources().getDisplayMetrics().densityDpi;
        Bitmap coverImage = ((Photo)mMutableGame.getSuperAlbum().getReadyPhotos().get(0)).getThumbImage(screenDpi);
        mCoverImageView.setImageBitmap(coverImage);
        ColorArt colorArt = new ColorArt(coverImage);
        mAlbumNameEditText.setBackgroundColor(colorArt.getBackgroundColor());
        mAlbumNameEditText.setTextColor(colorArt.getPrimaryColor());

        // This runs before the metaInfo description is applied, so in UPDATE mode a non-null
        // metaInfo.description replaces the full description that setUiElements put in the field.
        setType();

        String fullDescription = mMutableGame.metaInfo.description;
        if (fullDescription != null){
            descriptionEditText.setText(fullDescription);
        }
    }

    /**
     * The mode rests only on whether storePk is null, and the UI is refreshed straight away to
     * match it.
     */
    private void setType() {
        if (mMutableGame.metaInfo.storePk == null) {
            mType = Type.SAVE;
        } else {
            mType = Type.UPDATE;
        }

        setUiElements();
    }

    /**
     * The button is looked up again through mRootView even though mSaveButton already refers to
     * the same id.
     */
    private void setUiElements() {
        Button saveBtn = (Button) mRootView.findViewById(R.id.save_button);

        switch (mType) {
            case SAVE:
                saveBtn.setText(getResources().getString(R.string.save_game));
                break;

            case UPDATE:
                saveBtn.setText(getResources().getString(R.string.update_game));
                descriptionEditText.setText(mMutableGame.getFullDescription());
                break;
        }

        // Any exception while reading the album name is only printed, and the name field then
        // keeps its current text.
        try {
            mAlbumNameEditText.setText(mMutableGame.getSuperAlbum().getName());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void setupProgressView(View view) {
        progressView = view.findViewById(R.id.progress_view);
        mProgressWheel = (ProgressWheel) progressView.findViewById(R.id.pw_spinner);
    }

    /**
     * This is true only for non-empty text that starts with the exact, case-sensitive prefix "Game
     * " including the space. "Game" alone gives false, since its 4 characters are fewer than the
     * prefix's 5, and "game 3" gives false because of its case.
     */
    private boolean isDefaultName(String albumName) {
        String start = "Game ";
        return (!TextUtils.isEmpty(albumName)
                && albumName.length() >= start.length() && albumName.substring(0, start.length()).equals(start));
    }

    /**
     * The tag holds the chosen IDTitle, whose id is later sent as catId. A null category gives
     * index 0. An unknown title gives -1 from the lookup, which Math.max raises to 0, so either
     * way the first category is shown. The categories list must therefore not be empty.
     */
    private void setupSkillsButton(View rootView) {

        mSkillsButton = (Button) rootView.findViewById(R.id.skills_button);
        UiUtils.makeButtonSelectable(mSkillsButton);
        String category = mMutableGame.metaInfo.category;
        int index = 0;
        if (category != null) {
            index = Math.max(0, getPublishOptionsIndexByTitle(category, UploadCenter.getInstance().getPublishOptions().data.categories));
        }

        mSkillsButton.setTag(UploadCenter.getInstance().getPublishOptions().data.categories.get(index));
        mSkillsButton.setText(((PublishOptionsResponse.IDTitle)mSkillsButton.getTag()).title);
        // The list is read again on each click, and a choice updates three things together: the
        // button text, the tag found by title, and metaInfo.category.
        mSkillsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final List<PublishOptionsResponse.IDTitle> categories = UploadCenter.getInstance().getPublishOptions().data.categories;
                ArrayList<String> publishOptionsArrayList = getValues(categories);
                SingleChoiceDialog singleChoiceDialog = SingleChoiceDialog.newInstance(getString(R.string.please_select_a_category),
                        publishOptionsArrayList, new ChoiceListener() {
                    @Override
                    public void onChoiceSelected(String text) {
                        mSkillsButton.setText(text);
                        mSkillsButton.setTag(getPublishOptionsByTitle(text, categories));
                        mMutableGame.metaInfo.category = text;
                    }
                });
                singleChoiceDialog.show(getActivity().getSupportFragmentManager(), "SingleChoiceDialog");
            }
        });
    }

    /**
     * The titles keep the order of the options, so a position in the choice list matches a
     * position in the options.
     */
    private ArrayList<String> getValues(List<PublishOptionsResponse.IDTitle> publishOptions) {
        ArrayList<String> publishOptionsArrayList = new ArrayList<>();
        for (PublishOptionsResponse.IDTitle categorie : publishOptions){
            publishOptionsArrayList.add(categorie.getTitle());
        }
        return publishOptionsArrayList;
    }

    /**
     * Returns the first option whose title equals the given text exactly, or null when none does.
     */
    private PublishOptionsResponse.IDTitle getPublishOptionsByTitle(String title, List<PublishOptionsResponse.IDTitle> categories){
        for (PublishOptionsResponse.IDTitle category : categories){
            if (category.title.equals(title)){
                return category;
            }
        }
        return null;
    }

    /**
     * Returns the index of the first exact title match, or -1 when none matches; callers clamp -1
     * to 0.
     */
    private int getPublishOptionsIndexByTitle(String title, List<PublishOptionsResponse.IDTitle> options){
        for (int i = 0;i < options.size();i++){
            if (options.get(i).title.equals(title)){
                return i;
            }
        }
        return -1;
    }

    /**
     * This follows the same pattern as the category button, but uses the age_groups list and
     * metaInfo.age. The button is kept in ageButton so the upload callbacks can read the chosen id
     * from its tag.
     */
    private void setupAgeButton(View rootView) {
        final Button button = (Button) rootView.findViewById(R.id.age_button);
        UiUtils.makeButtonSelectable(button);
        String age = mMutableGame.metaInfo.age;
        int index = 0;
        if (age != null){
            index = Math.max(0, getPublishOptionsIndexByTitle(age, UploadCenter.getInstance().getPublishOptions().data.age_groups));
        }
        button.setTag(UploadCenter.getInstance().getPublishOptions().data.age_groups.get(index));
        button.setText(((PublishOptionsResponse.IDTitle)button.getTag()).title);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final List<PublishOptionsResponse.IDTitle> ages = UploadCenter.getInstance().getPublishOptions().data.age_groups;
                ArrayList<String> publishOptionsArrayList = getValues(ages);

                SingleChoiceDialog singleChoiceDialog = SingleChoiceDialog.newInstance(getString(R.string.Age), publishOptionsArrayList, new ChoiceListener() {
                    @Override
                    public void onChoiceSelected(String text) {
                        button.setText(text);
                        button.setTag(getPublishOptionsByTitle(text, ages));
                        mMutableGame.metaInfo.age = text;
                    }
                });
                singleChoiceDialog.show(getActivity().getSupportFragmentManager(), "SingleChoiceDialog");

            }
        });

        ageButton = button;
    }

    /**
     * This uses the languages list and metaInfo.language in the same way; languageButton supplies
     * langId when the game is submitted.
     */
    private void setupLanguageButton(View rootView) {
        final Button button = (Button) rootView.findViewById(R.id.language_button);
        UiUtils.makeButtonSelectable(button);
        String language = mMutableGame.metaInfo.language;
        int index = 0;
        if (language != null){
            index = Math.max(0, getPublishOptionsIndexByTitle(language, UploadCenter.getInstance().getPublishOptions().data.languages));
        }

        button.setTag(UploadCenter.getInstance().getPublishOptions().data.languages.get(index));
        button.setText(((PublishOptionsResponse.IDTitle)button.getTag()).title);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final List<PublishOptionsResponse.IDTitle> langs = UploadCenter.getInstance().getPublishOptions().data.languages;
                ArrayList<String> publishOptionsArrayList = getValues(langs);
                SingleChoiceDialog singleChoiceDialog = SingleChoiceDialog.newInstance(getString(R.string.Language), publishOptionsArrayList, new ChoiceListener() {
                    @Override
                    public void onChoiceSelected(String text) {
                        button.setText(text);
                        button.setTag(getPublishOptionsByTitle(text, langs));
                        mMutableGame.metaInfo.language = text;
                    }
                });
                singleChoiceDialog.show(getActivity().getSupportFragmentManager(), "SingleChoiceDialog");
            }
        });

        languageButton = button;
    }

    /**
     * The upload runs at once when the public_check_box checkbox is checked, when the logged-in
     * user already has private-upload permission, or when no purchase interface exists. Otherwise
     * an analytics event is sent and the host starts the private-upload purchase, and the upload
     * resumes later through onEventMainThread.
     */
    private void setupSaveButton(View rootView) {

        mSaveButton = (Button) rootView.findViewById(R.id.save_button);
        UiUtils.makeButtonSelectable(mSaveButton);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mIsPrivateUploadCheckbox.isChecked() ||  LoginManager.getInstance().isUserHasPermissionsForPrivateUpload() || mPurchaseInterface == null) {
                    saveOrUpdateGame();
                } else {
                   AnalyticsManager.getInstance().sendScreenEvent(AnalyticsEvent.FLURRY_PLAYER_BUY_ON_SAVE_GAME);
                    mPurchaseInterface.initiatePrivateUploadPurchase();
                }
            }
        });
    }

    /**
     * SAVE always uploads the full package. UPDATE uploads the full package when the album was
     * never uploaded or has been modified after its upload date, and otherwise sends metadata
     * only. For example, an album modified after its last upload is packaged again, while one
     * untouched since then only has its metadata resubmitted.
     */
    public void saveOrUpdateGame() {
        switch (mType) {
            case SAVE:
                ttbPlusMetaDataUpload();
                break;
            case UPDATE:
                if (mMutableGame.getAlbum().getUploadDate() == null || mMutableGame.getAlbum().getModifiedDate().after(mMutableGame.getAlbum().getUploadDate())) {
                    ttbPlusMetaDataUpload();
                } else {
                    metaDataUpload();
                }
                break;
        }
    }

    /**
     * The host's own purchase listener is unregistered before this fragment registers. The
     * isRegistered check matters because greenrobot EventBus throws when the same subscriber
     * registers twice.
     */
    private void initEventBus(){
        if (mPurchaseInterface != null) {
            mPurchaseInterface.unregisterPurchasesEventListener();
        }

        mEventBus = EventBus.getDefault();
        if (!mEventBus.isRegistered(this)) {
            mEventBus.register(this);
        }
    }

    /**
     * Clearing the field after unregistering makes a second call do nothing.
     */
    private void releaseEventBus(){
        if (mEventBus != null) {
            if (mEventBus.isRegistered(this)) {
                mEventBus.unregister(this);
            }
            mEventBus = null;
        }
    }

    /**
     * Under greenrobot EventBus's naming convention this method runs on the main thread, and its
     * Object parameter receives every posted event, which the instanceof checks then sort. A
     * subscription request disables Save, starts the purchase with its SKU and shows the blocking
     * dialog. A completed or already owned purchase resumes the save. A purchase error undoes the
     * disabling.
     */
    public void onEventMainThread(Object event) {
        if (event instanceof DoSubscriptionEvent){
            DoSubscriptionEvent purchaseEvent = (DoSubscriptionEvent)event;
            mSaveButton.setEnabled(false);
            mPurchaseInterface.purchasePrivateUploadSubscription(purchaseEvent.getGameSKU());
            showProgressDialog();
        } else if (event instanceof AlreadyPurchasedItemEvent) {
            handlePrivateUploadSuccessPurchase();
        } else if (event instanceof PrivateUploadSubscriptionPurchasedEvent || event instanceof PremiumGameSubscriptionPurchasedEvent){
            handlePrivateUploadSuccessPurchase();
        } else if (event instanceof PurchaseErrorEvent){
            dismissProgressDialog();
            mSaveButton.setEnabled(true);
        }
    }

    /**
     * saveOrUpdateGame only starts asynchronous work, so the purchase dialog closes and Save is
     * enabled again while the upload continues under the progress overlay.
     */
    public void handlePrivateUploadSuccessPurchase(){
        saveOrUpdateGame();
        dismissProgressDialog();
        mSaveButton.setEnabled(true);
    }

    /**
     * There are three checks: the description must be non-empty, the category must not be the
     * "uncategorised" title (compared ignoring case), and S3 credentials must be created. Each
     * failure shows a toast and returns before any game data changes or any progress is shown.
     */
    private void ttbPlusMetaDataUpload() {

        String description = descriptionEditText.getText().toString();
        if (description != null && !description.isEmpty()) {
            PublishOptionsResponse.IDTitle mSkillsButtonTag = (PublishOptionsResponse.IDTitle) mSkillsButton.getTag();
            if (mSkillsButtonTag.getTitle().equalsIgnoreCase(getString(R.string.uncategorised))) {
                Toast.makeText(getActivity(), getString(R.string.choose_category_message), Toast.LENGTH_SHORT).show();
                return;
            }

            boolean isCreatedAwsCredentialsSuccessfully = UploadCenter.getInstance().createS3Credentials();
            if (!isCreatedAwsCredentialsSuccessfully){
                Toast.makeText(getActivity(), getString(R.string.can_t_create_aws_credentials_please_try_again_later), Toast.LENGTH_SHORT).show();
                return;
            }

        } else {
            Toast.makeText(getActivity(), getString(R.string.please_provide_a_short_description_for_your_game), Toast.LENGTH_SHORT).show();
            return;
        }

        setProgressStatus(getActivity().getString(R.string.packaging_game));

        // The edited name, description and a recreated cover are written into the game before it
        // is packaged, so the package matches what the user sees.
        updateGameData();

        showProgress();
        // The task returned by prepareGameForUpload is kept in loadingTask so cancelProgress can
        // stop it.
        loadingTask = UploadCenter.getInstance().prepareGameForUpload(mMutableGame, new UploadCenter.ProgressListener() {
            @Override
            public void onProgress(String[] values) {

                // values[0] is the status text, and an optional values[1] is a whole percent that
                // is turned into wheel degrees. For example, "50" gives 50 * 3.6 = 180 degrees and
                // "100" gives 360.
                setProgressStatus(values[0]);
                if (values.length > 1) {
                    // percent to wheel degrees
                    mProgressWheel.setProgress((int)(Integer.parseInt(values[1]) * 3.6));
                }
            }

            @Override
            public void onDone(final UploadedRequestData data) {

                // A null activity means the fragment has been detached, so the callback returns
                // without touching any view.
                if (getActivity() == null) {
                    return;
                }

                // The submit request takes the ids from the current button tags and the two
                // checkbox states as 1 or 0, so choices made while packaging ran are included.
                if (data.result) {
                    data.description = mMutableGame.getFullDescription();
                    data.langId = ((PublishOptionsResponse.IDTitle) languageButton.getTag()).id;
                    data.ageId = ((PublishOptionsResponse.IDTitle) ageButton.getTag()).id;
                    data.catId = ((PublishOptionsResponse.IDTitle) mSkillsButton.getTag()).id;
                    data.pblic = mIsPrivateUploadCheckbox.isChecked() ? 1 : 0;
                    data.editable = mIsEditableCheckbox.isChecked() ? 1 : 0;

                    setProgressStatus(getActivity().getString(R.string.submitting_changes));

                    // The second stage reports no progress, so the wheel keeps showing the
                    // submitting status until it finishes.
                    UploadCenter.getInstance().submitUploadedGame(data, new UploadCenter.ProgressListener() {
                        @Override
                        public void onProgress(String[] values) {
                        }

                        @Override
                        public void onDone(UploadedRequestData result) {

                            if (getActivity() == null) {
                                return;
                            }

                            hideProgress();

                            String errMsg = getActivity().getString(R.string.something_went_wrong);
                            // A missing response gives the generic "something went wrong" toast
                            // with the progress already hidden, and the dialog stays open so the
                            // user can try again.
                            if (result.submitResponse == null) {
                                Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
                                return;
                            }

                            if (!result.submitResponse.isSuccess()) {

                                // The server's fail reason is shown when there is one, and the
                                // generic message otherwise.
                                String message = (result.submitResponse.getFailReason() == null) ? errMsg : result.submitResponse.getFailReason();

                                // A "bad_token" reason, compared ignoring case, logs the user out.
                                // Only a successful logout shows the login dialog, a toast and the
                                // dismissal; the other logout outcomes do nothing, so the dialog
                                // stays open.
                                if (message.equalsIgnoreCase("bad_token")) {
                                    LoginManager.getInstance().logout(new LoginListener() {
                                        @Override
                                        public void onRequestSucceed(Object object) {
                                            LoginManager.getInstance().showLoginDialog(getActivity());
                                            Toast.makeText(getActivity(),
                                                    getString(R.string.couldnt_login_try_later),
                                                    Toast.LENGTH_LONG).show();
                                            dismiss();
                                        }

                                        @Override
                                        public void onRequestFailed(String errorMessage) {
                                        }

                                        @Override
                                        public void alreadyLoggedOut() {
                                        }

                                        @Override
                                        public void alreadyLoggedIn() {

                                        }

                                        @Override
                                        public void onRequestGetsVolleyError(VolleyError volleyError) {
                                        }

                                    });

                                } else {
                                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                                }
                                return;
                            }

                            // Stamping the upload date now means a later UPDATE takes the
                            // metadata-only path until the album is modified again.
                            mMutableGame.getAlbum().setUploadDate(new Date());
                            // A failed local save is only printed, and the repository is still
                            // told that the game was uploaded.
                            try {
                                mMutableGame.save(getActivity());
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // The album id returned by the server is handed to the repository
                            // together with the game.
                            Repository.getInstance().gameIsUploaded(mMutableGame, result.submitResponse.getAlbumId());

                            UiManager.getInstance().sendRefreshProfileFragmentBroadcast(getActivity());
                            Toast.makeText(getActivity(), getString(R.string.it_worked), Toast.LENGTH_LONG).show();
                            dismiss();

                        }
                    });

                } else {
                    // On a packaging failure the game is flagged as edited but not uploaded; only
                    // this full-package path sets that flag.
                    Toast.makeText(getActivity(), data.failReason, Toast.LENGTH_SHORT).show();
                    hideProgress();
                    mMutableGame.metaInfo.editedButNotUploaded = true;
                }
            }
        });
    }

    /**
     * Only the description is checked here. There is no category check and no S3 credential step,
     * and prepareGame is used in place of the full packaging.
     */
    private void metaDataUpload() {

        String description = descriptionEditText.getText().toString();
        if (description == null || description.isEmpty()) {
            Toast.makeText(getActivity(), R.string.please_provide_a_short_description_for_your_game, Toast.LENGTH_SHORT).show();
            return;
        }

        setProgressStatus(getActivity().getString(R.string.packaging_game));

        updateGameData();

        showProgress();
        loadingTask = UploadCenter.getInstance().prepareGame(mMutableGame, new UploadCenter.ProgressListener() {
            @Override
            public void onProgress(String[] values) {
                // Only status text is reported; the wheel is already spinning, since this path
                // runs only in UPDATE mode.
                setProgressStatus(values[0]);
            }

            @Override
            public void onDone(final UploadedRequestData data) {

                if (getActivity() == null) {
                    return;
                }

                // This fills the submit request in the same way as the full upload path, from the
                // button tags and the checkboxes.
                if (data.result) {
                    data.description = mMutableGame.getFullDescription();
                    data.langId = ((PublishOptionsResponse.IDTitle) languageButton.getTag()).id;
                    data.ageId = ((PublishOptionsResponse.IDTitle) ageButton.getTag()).id;
                    data.catId = ((PublishOptionsResponse.IDTitle) mSkillsButton.getTag()).id;
                    data.pblic = mIsPrivateUploadCheckbox.isChecked() ? 1 : 0;
                    data.editable = mIsEditableCheckbox.isChecked() ? 1 : 0;

                    setProgressStatus(getActivity().getString(R.string.submitting_changes));

                    UploadCenter.getInstance().submitUploadedGame(data, new UploadCenter.ProgressListener() {
                        @Override
                        public void onProgress(String[] values) {
                        }

                        @Override
                        public void onDone(UploadedRequestData result) {

                            if (getActivity() == null) {
                                return;
                            }

                            hideProgress();

                            // The error handling matches the full upload path: a generic toast for
                            // a missing response, and a logout for "bad_token".
                            String errMsg = getActivity().getString(R.string.something_went_wrong);
                            if (result.submitResponse == null) {
                                Toast.makeText(getActivity(), errMsg, Toast.LENGTH_SHORT).show();
                                return;
                            }

                            if (!result.submitResponse.isSuccess()) {
                                String message = (result.submitResponse.getFailReason() == null) ? errMsg : result.submitResponse.getFailReason();

                                if (message.equalsIgnoreCase("bad_token")) {
                                    LoginManager.getInstance().logout(new LoginListener() {
                                        @Override
                                        public void onRequestSucceed(Object object) {
                                            LoginManager.getInstance().showLoginDialog(getActivity());
                                            Toast.makeText(getActivity(),
                                                    getString(R.string.couldnt_login_try_later),
                                                    Toast.LENGTH_LONG).show();
                                            dismiss();
                                        }

                                        @Override
                                        public void onRequestFailed(String errorMessage) {
                                        }

                                        @Override
                                        public void alreadyLoggedOut() {
                                        }

                                        @Override
                                        public void alreadyLoggedIn() {
                                        }

                                        @Override
                                        public void onRequestGetsVolleyError(VolleyError volleyError) {
                                        }

                                    });

                                } else {
                                    Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                                }
                                return;
                            }

                            // As in the full path, the fresh upload date makes the next update
                            // metadata-only unless the album changes.
                            mMutableGame.getAlbum().setUploadDate(new Date());
                            try {
                                mMutableGame.save(getActivity());
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            Repository.getInstance().gameIsUploaded(mMutableGame, result.submitResponse.getAlbumId());

                            Toast.makeText(getActivity(), getString(R.string.it_worked), Toast.LENGTH_LONG).show();

                            UiManager.getInstance().sendRefreshProfileFragmentBroadcast(getActivity());

                            dismiss();

                        }
                    });
                } else {
                    // Unlike the full path, a failure here leaves editedButNotUploaded as it was.
                    Toast.makeText(getActivity(), data.failReason, Toast.LENGTH_SHORT).show();
                    hideProgress();
                }
            }
        });
    }

    /**
     * The cover is recreated from the album using the activity, so this must run while the
     * fragment is attached.
     */
    private void updateGameData() {
        mMutableGame.setName(mAlbumNameEditText.getText().toString());
        mMutableGame.setFullDescription(descriptionEditText.getText().toString());
        mMutableGame.getAlbum().recreateCoverImage(getActivity());
    }

    /**
     * One dialog instance is created and then shown again on later purchases.
     */
    private void showProgressDialog(){
        if (mProgressDialog == null){
            mProgressDialog = new ProgressDialog(getActivity());
        }
        mProgressDialog.show();
    }

    private void dismissProgressDialog(){
        if (mProgressDialog != null){
            mProgressDialog.dismiss();
        }
    }

    /**
     * The overlay fades in and consumes every touch, so the controls beneath it cannot be used
     * during an upload. The wheel spins freely only in UPDATE mode; in SAVE mode it is driven by
     * the percent values from onProgress.
     */
    private void showProgress() {
        Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fadein);
        progressView.startAnimation(fadeInAnimation);
        progressView.setVisibility(View.VISIBLE);

        mProgressWheel.setText(getString(R.string.uploading_label));

        switch (mType) {
            case UPDATE:
                mProgressWheel.spin();
                break;
        }

        progressView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
    }

    /**
     * The getActivity check is needed because loading the animation requires a context, and upload
     * callbacks can arrive after detachment. Stopping the spin only in UPDATE mode mirrors
     * showProgress.
     */
    private void hideProgress() {

        if (getActivity() != null) {
            Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fadeout);
            progressView.startAnimation(fadeOutAnimation);
            progressView.setVisibility(View.GONE);

            switch (mType) {
                case UPDATE:
                    if (mProgressWheel != null) {
                        mProgressWheel.stopSpinning();
                    }
                    break;
            }

            progressView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return false;
                }
            });
        }
    }

    /**
     * Both upload paths report their stages through the wheel's label.
     */
    private void setProgressStatus(String string) {
        mProgressWheel.setText(string);
    }

    /**
     * The overlay is hidden first, then the prepare task is cancelled with interruption and its
     * reference cleared, so a second call skips the cancel.
     */
    private void cancelProgress() {
        hideProgress();
        if (loadingTask != null) {
            loadingTask.cancel(true);
            loadingTask = null;
        }
    }

    /**
     * The overlay's visibility, which showProgress and hideProgress toggle, stands for whether an
     * upload is in progress.
     */
    private boolean isProgressShown() {
         return progressView.getVisibility() == View.VISIBLE;
    }
}
