/*
 * Builds and drives the game-creator screen: the constructor inflates the layout, makes it the
 * activity's content, creates the trace and side-panel containers (each given a back reference to
 * this object), sizes the drawing area, wires the photo grid and loads two slide animations.
 * switchToState reconfigures the grid, trace view and side panel for the requested state, then
 * slides in that state's panel. The two animation listeners hand off through the shared
 * viewToAppear and viewToDisappear fields: the panel on screen slides left and is hidden, then the
 * incoming one slides right after a 300 ms pause and becomes the next outgoing panel. While a
 * slide or a trace resize animation runs, state switches are refused.
 */
package com.alvovan.lib.activities.gamecreator;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.alvovan.lib.R;
import com.alvovan.lib.repository.model.BookCoverType;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.mutable.MutableActivityType;
import com.alvovan.lib.repository.model.mutable.MutablePhoto;
import com.alvovan.lib.repository.model.mutable.MutableQuestion;
import com.alvovan.lib.shelf.GameCreatorGrid;
import com.alvovan.lib.shelf.GameCreatorGridAdapter;
import com.alvovan.lib.utils.UiUtils;
import com.alvovan.lib.utils.Utils;

class ViewContainer {
	private GameCreatorActivity mActivity;
	private ViewGroup parentView;
    /**
     * Cleared on entering NORMAL and set only when the finger hint is scheduled in QUESTION_SHAPE,
     * so that hint shows once per QUESTION_SHAPE visit between NORMAL visits; other states never
     * set it.
     */
    private boolean mAlreadyShownFingerAnimation;
    /**
     * Last state accepted by switchToState; null until the first accepted switch, and
     * showFingerAnimation does nothing while it is null.
     */
    private GameCreatorActivity.State mState;
    
    TraceViewContainer traceContainer;
    SideLayoutContainer sideLayoutContainer;
    private GameCreatorGrid gridView;

    /**
     * Used by setLayoutParams to derive the drawing-area width from the device height.
     */
    private static final int WIDTH_RATIO = 4;
    private static final int HEIGHT_RATIO = 3;

    private LinearLayout.LayoutParams mDrawingAreaLayoutParams;
    private LinearLayout mDrawingAreaLayout;

    // animations
    private Animation slideRightAnimation;
    private Animation slideLeftAnimation;
	/**
	 * Shared by animateViewIn and both animation listeners; the listeners read these fields when
	 * they fire, not when they are attached.
	 */
	private ViewGroup viewToAppear;
	private ViewGroup viewToDisappear;
	
	/**
	 * setContentView must run before setLayoutParams and setupGridView, because both look their
	 * views up through the activity.
	 */
	ViewContainer(GameCreatorActivity activity) {
		mActivity = activity;
    	LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        parentView = (ViewGroup) inflater.inflate(R.layout.game_creator_layout, null, false);
        activity.setContentView(parentView);
        
        traceContainer = new TraceViewContainer(activity, this);
        sideLayoutContainer = new SideLayoutContainer(activity, this);
        
        setLayoutParams();
        setupGridView();
        setupAnimations();
        
        // Field initializers run before this body, so these assignments replace the initial value
        // of 1; for example, 100 dp at a density of 2 becomes 200 px.
        NORMAL_LEFT_OFFSET = (int)(Utils.convertDpToPixel(100, activity));
        PHOTO_LEFT_OFFSET = (int)(Utils.convertDpToPixel(150, activity));
        QUESTION_AUDIO_LEFT_OFFSET = (int)(Utils.convertDpToPixel(150, activity));
        QUESTION_PATH_LEFT_OFFSET = (int)(Utils.convertDpToPixel(100, activity));
        READING_LEFT_OFFSET = (int)(Utils.convertDpToPixel(150, activity));
	}
	
    /**
     * Delegates to the trace container, skipping the call if it has not been created.
     */
    public void showTraceAfterFirstShape() {
    	if (traceContainer != null) {
    		traceContainer.showTraceAfterFirstShape();
    	}
    }
	
    /**
     * Left offsets in pixels, one per state group, chosen by getMinOffset.
     */
    int NORMAL_LEFT_OFFSET = 1;
    int PHOTO_LEFT_OFFSET = 1;
    int QUESTION_AUDIO_LEFT_OFFSET = 1;
    int QUESTION_PATH_LEFT_OFFSET = 1;
    int READING_LEFT_OFFSET = 1;

    /**
     * Reads the state from the activity, not from mState; PUZZLE, SOUNDBOARD and TEXT_INPUT reuse
     * the QUESTION_PATH offset, and any state not listed yields 0.
     */
    private int getMinOffset() {
        int nReturn = 0;

        GameCreatorActivity.State eState = mActivity.getCurrentState();

        switch (eState) {
            case NORMAL:
                nReturn =  NORMAL_LEFT_OFFSET;
                break;

            case PHOTO:
                nReturn =  PHOTO_LEFT_OFFSET;
                break;

            case QUESTION_AUDIO:
                nReturn =  QUESTION_AUDIO_LEFT_OFFSET;
                break;

            case QUESTION_SHAPE:
                nReturn =  QUESTION_PATH_LEFT_OFFSET;
                break;

            case READING:
                nReturn =  READING_LEFT_OFFSET;
                break;
                
            case PUZZLE:
                nReturn =  QUESTION_PATH_LEFT_OFFSET;
                break;
                
            case SOUNDBOARD:
                nReturn =  QUESTION_PATH_LEFT_OFFSET;
                break;
                
            case TEXT_INPUT:
                nReturn =  QUESTION_PATH_LEFT_OFFSET;
                break;

            default:
        }

        return nReturn;
    }

	void updateChallengeButton(Game game) {
		sideLayoutContainer.updateChallengeButton(game);
	}
	
    /**
     * Returns false and leaves mState untouched while any animation runs; question is dereferenced
     * only for QUESTION_AUDIO, and activity is used only by PUZZLE, SOUNDBOARD and TEXT_INPUT.
     * mState is set before the panel animation starts so showFingerAnimation sees the new state.
     */
    boolean switchToState(GameCreatorActivity.State eNewState, MutableActivityType activity, MutableQuestion question) {
    	boolean bReturn = false;
    	
        if (!isAnimationRunning()) {
            GameCreatorActivity.State eOldState = mState;
            mState = eNewState;
            switch (eNewState) {
                case NORMAL:
                	// Lets the finger hint show again on the next QUESTION_SHAPE visit.
                	mAlreadyShownFingerAnimation = false;
                	sideLayoutContainer.updatePlayGameButtonState(mActivity.canPlayGame());
                	sideLayoutContainer.setQuestionListAdapter(null);
                	traceContainer.hideTraceView();
                	enableGrid();
                    break;

                case PHOTO:
                	// Disabling the grid also makes its click listener ignore taps, so photos
                	// cannot be added outside NORMAL.
                	disableGrid();
                	traceContainer.disableTrace();
                	traceContainer.setTraceImageIfNeeded();
                	sideLayoutContainer.setQuestionListAdapter(mActivity.createQuestionAdapter());
                	traceContainer.showTraceView();
                    break;

                case QUESTION_AUDIO:
                	sideLayoutContainer.resetBackButtons();
                	disableGrid();
                	traceContainer.disableTrace();
                	traceContainer.setTraceImageIfNeeded();
                	// Loads the question's saved points into the trace view; question must be
                	// non-null here.
                	traceContainer.setShapePoints(question.getPoints());
                	sideLayoutContainer.setupQuestionSublayouts();
                    traceContainer.showTraceView();
                    break;

                case QUESTION_SHAPE:
                	sideLayoutContainer.resetBackButtons();
                	disableGrid();
                	// Tracing is enabled here so the user can draw the question's shape, unlike in
                	// PHOTO, QUESTION_AUDIO and READING.
                	traceContainer.enableTrace();
                	traceContainer.setTraceImageIfNeeded();
                	sideLayoutContainer.setupTraceSublayout();
                    traceContainer.showTraceView();
                    break;

                case READING:
                	sideLayoutContainer.resetBackButtons();
                    disableGrid();
                    traceContainer.disableTrace();
                    traceContainer.setTraceImageIfNeeded();
                    traceContainer.showTraceView();
                	sideLayoutContainer.updateReadingButton();
                	sideLayoutContainer.updateRecordButtonTitle();
                    break;
                case PUZZLE:
                	sideLayoutContainer.resetBackButtons();
                    disableGrid();
                    traceContainer.enableTrace();
                    traceContainer.setTraceImageIfNeeded();
                    // Rebuilds the trace view's shapes from the given activity before the view is
                    // shown; the same sequence repeats for SOUNDBOARD and TEXT_INPUT.
                    traceContainer.processShapesFrom(activity, true);
                    traceContainer.showTraceView();
                	sideLayoutContainer.updatePuzzleButton();
                	sideLayoutContainer.updateRecordButtonTitle();
                    break;
                case SOUNDBOARD:
                	sideLayoutContainer.resetBackButtons();
                    disableGrid();
                    traceContainer.enableTrace();
                    traceContainer.setTraceImageIfNeeded();
                    traceContainer.processShapesFrom(activity, true);
                    traceContainer.showTraceView();
                	sideLayoutContainer.updateSoundboardButton();
                	sideLayoutContainer.updateRecordButtonTitle();
                    break;
                case TEXT_INPUT:
                	sideLayoutContainer.resetBackButtons();
                    disableGrid();
                    traceContainer.enableTrace();
                    traceContainer.setTraceImageIfNeeded();
                    traceContainer.processShapesFrom(activity, true);
                    traceContainer.showTraceView();
                	sideLayoutContainer.updateRecordButtonTitle();
                	sideLayoutContainer.updateTextInputButton();
                    break;
                default:
            }

            // Runs for every accepted state, including ones the switch does not list.
            animateViewIn(sideLayoutContainer.getLayoutForState(eNewState));

            bReturn = true;
        }

        return bReturn;
    }

    ViewGroup getParentView() {
    	return parentView;
    }

    private void setupGridView() {
    	gridView = (GameCreatorGrid)mActivity.findViewById(R.id.movable_grid);

        // Photo selection and deletion from the grid are forwarded to the activity.
        final GameCreatorGrid.GameEdit gameEdit = new GameCreatorGrid.GameEdit() {
             @Override
            public void selectPhoto(MutablePhoto photo, View view) {
                mActivity.selectPhoto(photo, view);
            }

            @Override
            public void deletePhoto(MutablePhoto mutablePhoto) {
                mActivity.deletePhoto(mutablePhoto);
            }

        };

        gridView.setGameAction(gameEdit);
        gridView.setClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	if (gridView.isEnabled()) {
            		// Assumes the adapter tags each clickable item view with a PhotoViewWrapper;
            		// only the add-photo item reacts here, opening the artist screen.
            		GameCreatorGridAdapter.PhotoViewWrapper wrapper = (GameCreatorGridAdapter.PhotoViewWrapper)v.getTag();

            		if(wrapper.isAddPhotoView()) {
            			mActivity.openArtistActivity();
            		}
            	}
            }
        });
        
        // Applies a light grey background to the grid.
        gridView.setBackgroundColor(Color.LTGRAY); 
    }

    void updateGridWithName(String name) {
        // Refreshes the grid's items before writing the name into its text field.
        gridView.notifyDataSetChanged();
        gridView.getEditText().setText(name);
    }
    
    private void disableGrid() {
    	gridView.setEnabled(false);
    }

    private void enableGrid() {
    	gridView.setEnabled(true);
    }

    /**
     * For callers off the main thread, since notifying the grid touches views.
     */
    void updateGridOnUiThread() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateGrid();
            }
        });
    }

    void updateGrid() {
        gridView.notifyDataSetChanged();
    }
    
	void hideGridView() {
		// INVISIBLE keeps the grid's space in the layout, unlike GONE.
		gridView.setVisibility(View.INVISIBLE);
	}

	void showGridView() {
		gridView.setVisibility(View.VISIBLE);
	}

    void setGridAdapter(GameCreatorGridAdapter gameGridAdapter) {
        gridView.setAdapter(gameGridAdapter);
    }

    boolean isEditMode() {
        return gridView.isEditMode();
    }

	void setEditMode(boolean editMode) {
		// Refreshes the edit button right after the mode change so the two stay in step.
		gridView.setEditMode(editMode);
		sideLayoutContainer.updateEditButtonState();
	}

    void updateUIDueToBookCoverType(int bookCoverTypeInt) {
        // The int is turned into the enum to pick a background colour, while the side panel
        // receives the raw int.
        BookCoverType.Type eBookCoverType = BookCoverType.typeWithInt(bookCoverTypeInt);

        parentView.setBackgroundColor(BookCoverType.colorForType(eBookCoverType));
        sideLayoutContainer.updateUIDueToBookCoverType(bookCoverTypeInt);
    }

    String getEnteredGameName() {
    	return gridView.getEditText().getText().toString();
    }
    
    void switchEditMode() {
        setEditMode(!isEditMode());    	
    }

    private void setLayoutParams() {
        // size the drawing area from the device height at a 4:3 ratio
        int nHeight = UiUtils.getDeviceMetrics(getParentView().getContext()).getHeight();
        // Division happens first, so height 1200 gives 1200 / 3 * 4 = 1600, and 1201 also gives
        // 1600; the width is always a multiple of 4.
        int nWidth = (nHeight / HEIGHT_RATIO) * WIDTH_RATIO;

        mDrawingAreaLayoutParams = new LinearLayout.LayoutParams(nWidth, nHeight);

        mDrawingAreaLayout = (LinearLayout)mActivity.findViewById(R.id.gameCreatorDrawingArea);

        mDrawingAreaLayout.setLayoutParams(mDrawingAreaLayoutParams);
    }

    /**
     * An animation counts as running only between its start and its end, so one never started
     * counts as idle; the trace resize animation is checked only when neither slide is running.
     */
    boolean isAnimationRunning() {
        boolean bReturn = false;

        boolean bSRAnimatioRunning = false;
        boolean bSLAnimatioRunning = false;

        if (slideRightAnimation.hasStarted() && !slideRightAnimation.hasEnded()) {
        	bSRAnimatioRunning = true;
        }

        if (slideLeftAnimation.hasStarted() && !slideLeftAnimation.hasEnded()) {
        	bSLAnimatioRunning = true;
        }

        bReturn = bSRAnimatioRunning || bSLAnimatioRunning;
        
        if (!bReturn) {
        	bReturn = traceContainer.isResizeAnimationRunning();
        }

        return bReturn;
    }

    /**
     * viewToAppear is set before any animation starts so the listeners find it; with a panel
     * already shown, that panel slides out first and its end listener starts the incoming slide,
     * otherwise the incoming panel slides in directly.
     */
    private void animateViewIn(ViewGroup layoutToAnimate) {
    	viewToAppear = layoutToAnimate;

        if (viewToDisappear != null) {
        	viewToDisappear.startAnimation(slideLeftAnimation);
        } else {
        	viewToAppear.startAnimation(slideRightAnimation);
        }
    }

    /**
     * The same two Animation objects are reused for every transition, which is what lets
     * isAnimationRunning query them.
     */
    private void setupAnimations() {
        slideLeftAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.hide_to_left);
        slideRightAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.show_to_right);

        slideLeftAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            	// Disables the outgoing panel so its controls cannot be tapped while it slides.
            	UiUtils.setViewGroupEnabled(viewToDisappear, false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (viewToAppear != null) {
                	// Waits 300 ms between the panels; the runnable reads viewToAppear when it
                	// runs, not when posted.
                	viewToDisappear.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            viewToAppear.startAnimation(slideRightAnimation);
                        }
                    }, 300);
                }

                // GONE frees the panel's space; clearing the field makes the next panel, once
                // shown, the one to slide out.
                viewToDisappear.setVisibility(View.GONE);
                viewToDisappear = null;

                // Runs only after a slide-left, so the very first transition, which has no
                // outgoing panel, never schedules the finger hint.
                showFingerAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        slideRightAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            	// The panel is made visible for the slide but kept disabled until the delayed
            	// runnable below.
            	viewToAppear.setVisibility(View.VISIBLE);
            	UiUtils.setViewGroupEnabled(viewToAppear, false);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            	// The incoming panel becomes the one the next animateViewIn slides out.
            	viewToDisappear = viewToAppear;
                // The handler is created inside the listener callback and binds to that thread's
                // looper; after 300 ms the panel is enabled and the side panel's buttons are
                // refreshed.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    	UiUtils.setViewGroupEnabled(viewToAppear, true);
                    	
	                    sideLayoutContainer.updatePlayGameButtonState(mActivity.canPlayGame());
	                    sideLayoutContainer.updateLayouts();
                    }
                }, 300);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }
	
    private void showFingerAnimation() {
        // Skipped once the flag is set, before any accepted switch, or in READING and
        // QUESTION_AUDIO; NORMAL, PHOTO, PUZZLE, SOUNDBOARD and TEXT_INPUT never set the flag, so
        // in those states the hint is scheduled after every slide-out.
        boolean bCanRunAnimation = !mAlreadyShownFingerAnimation && (mState != null) &&
            (mState != GameCreatorActivity.State.READING) && (mState != GameCreatorActivity.State.QUESTION_AUDIO);

        if (bCanRunAnimation) {
            if (mState == GameCreatorActivity.State.QUESTION_SHAPE) {
                mAlreadyShownFingerAnimation = true;
            }

            final int DELAY = 1000;

            parentView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked when the delayed runnable runs, one second after scheduling.
                    if (traceContainer != null) {
                    	traceContainer.startTraceAnimation();
                    }
                }
            }, DELAY);
        }
    }
}
