/*
 * Builds the photo-grid screen for creating a game: a vertical layout holding a name field above
 * the draggable photo grid. Each tile's PhotoViewWrapper reports delete and select taps to one
 * shared observer, which passes them on to the GameEdit callback set with setGameAction. After
 * every rebuild through notifyDataSetChanged, observers are attached to the new tiles and the
 * delete buttons are shown or hidden to match the edit mode.
 */
package com.alvovan.lib.shelf;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.dialogs.QuestionDialog;
import com.alvovan.lib.repository.model.mutable.MutablePhoto;
import com.alvovan.lib.utils.UiUtils;
import com.alvovan.lib.utils.Utils;
import com.alvovan.lib.views.NoCursorEditText;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class GameCreatorGrid extends VerticalDragDropGrid {

	private boolean						editMode	= false;
	private EditText					editText;
	private LinearLayout				linearLayout;
	private GameEdit					gameEdit;

	/**
	 * The wrapper sets currentState just before notifying and resets it to NORMAL right after, so
	 * it can only be read here, during the call. The data is the tile's tag, so taps on the
	 * add-photo tile (tagged with an Integer, not a MutablePhoto) are ignored. Nothing happens
	 * until a GameEdit is set, or while the grid is disabled.
	 */
	private Observer					observer	= new Observer() {

														@Override
														public void update(Observable observable, Object data) {
															if (gameEdit != null) {
																GameCreatorGridAdapter.PhotoViewWrapper wrapper = ((GameCreatorGridAdapter.PhotoViewWrapper) observable);
																if (data instanceof MutablePhoto) {
																	switch (wrapper.currentState) {
																	case DELETE:
																		if (isEnabled()) {
																			showDialogForDeletingThisPhoto(data);
																		}
																		break;
																	case SELECTED:
																		if (isEnabled()) {
																			gameEdit.selectPhoto((MutablePhoto) data, wrapper.imageView);
																		}
																		break;
																	case NORMAL:
																		break;
																	default:
																		break;
																	}
																}
															}
														}
													};
													

	public GameCreatorGrid(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public GameCreatorGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GameCreatorGrid(Context context) {
		super(context);
	}

	@Override
	protected void setup() {
		// need disable clip because of delete button for each photo
		setClipChildren(false);
		// addGridToContainer adds the grid into this layout, so it must be built before any call
		// to that method.
		linearLayout = new LinearLayout(getContext());
		linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		addView(linearLayout);

		editText = new NoCursorEditText(getContext());
		editText.setBackgroundResource(R.drawable.edittext_modified_states);
		editText.setHint(getResources().getString(R.string.games_name));
		// The name field starts out unable to take focus. When the keyboard's done action fires,
		// it goes back to this state.
		editText.setFocusable(false);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) Utils.convertDpToPixel(300, getContext()),
				(int) Utils.convertDpToPixel(50, getContext()));
		int leftPadding = (int) Utils.convertDpToPixel(10, getContext());
		params.leftMargin = (int) Utils.convertDpToPixel(leftPadding, getContext());
		int topPadding = (int) Utils.convertDpToPixel(5, getContext());
		params.topMargin = (int) Utils.convertDpToPixel(topPadding, getContext());

		editText.setLayoutParams(params);
		linearLayout.addView(editText);
		linearLayout.setClipChildren(false);
		linearLayout.setBackgroundColor(Color.TRANSPARENT);
		// Called only after the layout and name field exist, so the superclass works on a
		// container that is already filled.
		super.setup();

		editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		editText.setImeActionLabel(getContext().getString(R.string.Done), KeyEvent.KEYCODE_ENTER);
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
					editText.clearFocus();
					editText.setFocusable(false);
					UiUtils.hideKeyboard(getContext(), editText);
				}
				// Returning false leaves the default handling of the action in place after the
				// keyboard is hidden.
				return false;
			}
		});
		editText.setInputType(InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE);
	}

	@Override
	protected void addGridToContainer() {
		linearLayout.addView(grid);
		GameCreatorGrid.this.setBackgroundColor(Color.WHITE);
	}

	@Override
	public void notifyDataSetChanged() {
		// Takes the grid out of linearLayout before the superclass rebuilds it. Once rebuilt, the
		// layout is added back, the new tiles get the observer, and their delete buttons get the
		// current edit mode.
		if (grid != null && grid.getParent() == linearLayout) {
			linearLayout.removeView(grid);
		}

		super.notifyDataSetChanged();

		this.addView(linearLayout);
		updateObservers();
		updateEditMode();
	}

	@Override
	public int getHeightForGrid() {
		// Leaves 25dp of the parent's grid height free, which the name field above needs.
		return super.getHeightForGrid() - (int) Utils.convertDpToPixel(25, getContext());
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
		updateEditMode();
	}

	public void updateEditMode() {
		// Requires grid to be set. Delete buttons show only in edit mode and never on the
		// add-photo tile. INVISIBLE keeps their space in the layout.
		List<View> children = grid.getChildren();
		for (View view : children) {
			GameCreatorGridAdapter.PhotoViewWrapper wrapper = (GameCreatorGridAdapter.PhotoViewWrapper) view.getTag();
			boolean isVisible = editMode && !wrapper.isAddPhotoView();
			wrapper.deleteView.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
		}
	}

	public void updateObservers() {
		List<View> children = grid.getChildren();
		for (View view : children) {
			GameCreatorGridAdapter.PhotoViewWrapper wrapper = (GameCreatorGridAdapter.PhotoViewWrapper) view.getTag();
			// A tile gets the shared observer only once, even when this runs after several
			// rebuilds.
			if (wrapper.countObservers() == 0) {
				wrapper.addObserver(this.observer);
			}
		}
	}

	public void setGameAction(GameEdit gameEdit) {
		this.gameEdit = gameEdit;
	}

	public boolean isEditMode() {
		return editMode;
	}

	public EditText getEditText() {
		return editText;
	}

	/**
	 * The dialog can only be shown when the context is a FragmentActivity. Confirming deletes the
	 * photo through gameEdit and then rebuilds the grid so the tile disappears.
	 */
	private void showDialogForDeletingThisPhoto(final Object data) {
		QuestionDialog questionDialog = new QuestionDialog();
		Bundle bundle = new Bundle();
		bundle.putString("title", getContext().getString(R.string.delete_photo));
		bundle.putString("question", getContext().getString(R.string.delete_this_photo));
		bundle.putString("positiveBtnText", getContext().getString(R.string.Delete));
		questionDialog.setArguments(bundle);
		questionDialog.setSelectionListener(new QuestionDialog.OnDialogSelectionListener() {

			@Override
			public void onPositiveSelection() {
				gameEdit.deletePhoto((MutablePhoto) data);
				notifyDataSetChanged();
			}

			@Override
			public void onNegativeSelection() {
			}
		});
		questionDialog.show(((FragmentActivity) getContext()).getSupportFragmentManager(), "QuestionDialog");
	}

	public interface GameEdit {

		public void selectPhoto(MutablePhoto data, View view);

		public void deletePhoto(MutablePhoto photo);

	}

	/**
	 * The adapter puts the add-photo tile at the last index, so this returns its image view, or
	 * null when the grid has no children.
	 */
	public View getAddPhotoView() {
		if (grid.getChildren().isEmpty()) {
			return null;
		} else {
			return ((GameCreatorGridAdapter.PhotoViewWrapper) grid.getChildren().get(grid.getChildren().size() - 1).getTag()).imageView;
		}
	}

}
