/*
 * Supplies the tiles for the game-creator grid from a MutableGame's album: one tile per photo plus
 * a trailing add-photo tile. Reorders from drag and drop are written back to the game, and the
 * add-photo tile cannot be moved. After addBitmap, the next build of the newest photo's tile plays
 * an animation and then marks that tile as selected. Each tile's PhotoViewWrapper is stored as the
 * view's tag and acts as an Observable that reports delete and select taps.
 */
package com.alvovan.lib.shelf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.mutable.MutableGame;
import com.alvovan.lib.utils.UiUtils;
import com.alvovan.lib.utils.Utils;

import java.util.Observable;

@SuppressLint("NewApi")
public class GameCreatorGridAdapter implements DragDropGridAdapter {

	public enum State {
		NORMAL, DELETE, SELECTED
	};

	/**
	 * Static, so the switch to 4 columns made by either constructor on larger screens stays in
	 * effect for every later adapter, and nothing shown sets it back to 3.
	 */
	public static int		COLUMNS_COUNT	= 3;
	public static Integer	ADD_PHOTO_TAG	= 0;
	private boolean			animateLastView	= false;
	Typeface				typeface;
	private Context			context;
	private MutableGame		game;

	public GameCreatorGridAdapter(Context context) {
		this.context = context;
		typeface = Typeface.createFromAsset(context.getAssets(), "font-medium.ttf");
		if (Utils.isScreenLargerThanNormal(context)) {
			COLUMNS_COUNT = 4;
		}
		game = MutableGame.createNewGame();
	}
	
	public GameCreatorGridAdapter(Context context,MutableGame game) {
		this.context = context;
		typeface = Typeface.createFromAsset(context.getAssets(), "font-medium.ttf");
		if (Utils.isScreenLargerThanNormal(context)) {
			COLUMNS_COUNT = 4;
		}
		this.game = game;
	}

	@Override
	public int itemCount() {
		// The extra item is the add-photo tile. If the album or its photo list is null, only that
		// tile remains.
		int count = 1;
		if (game != null && game.getAlbum() != null && game.getAlbum().getPhotos() != null) {
			count = game.getAlbum().getPhotos().size() + 1;
		}
		return count;
	}

	@Override
	public View view(int index, final View.OnLongClickListener listener) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.game_creator_photo, null);
		UiUtils.setTypefaceToAllObject(view, typeface);

		final PhotoViewWrapper wrapper = new PhotoViewWrapper(view);
		wrapper.textView.setTextColor(Color.rgb(15, 166, 219));
		Bitmap imgBmp = null;
		String text;
		int icon = 0;
		int frame = R.drawable.photo_frame;
		Object tagValue = null;
		int imgRes = 0;
		
		wrapper.linkImageView.setVisibility(View.INVISIBLE);
		
		// Any index past the last photo builds the add-photo tile.
		if (game.getAlbum() != null && game.getAlbum().getPhotos() != null && index < game.getAlbum().getPhotos().size()) {
			Photo photo = game.getAlbum().getPhotos().get(index);
			wrapper.linkImageView.setVisibility(photo.isLinkIconVisible()? View.VISIBLE : View.INVISIBLE);
			
			imgBmp = photo.getThumbImage(0);
			text = context.getString(R.string.add_activity);
			if (photo.getEngineType() != null) {
				icon = photo.getEngineBitmapResource();
				text = photo.getLongPhotoDescription();
				// Tiles are inflated fresh, so alpha is set on every path. The call depends on the
				// API level.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					wrapper.imageView.setAlpha(255);
				} else {
					wrapper.imageView.setImageAlpha(255);
				}
			} else {
				// A photo with no engine type is drawn with a red frame, white text and a dimmed
				// image (alpha 150 of 255).
				frame = R.drawable.photo_frame_red;
				wrapper.textView.setTextColor(Color.WHITE);
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					wrapper.imageView.setAlpha(150);
				} else {
					wrapper.imageView.setImageAlpha(150);
				}
			}
			tagValue = photo;
		} else {
			imgRes = R.drawable.add_new_photo_image;
			text = context.getResources().getString(R.string.add_photo);
			tagValue = ADD_PHOTO_TAG;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				wrapper.imageView.setAlpha(255);
			} else {
				wrapper.imageView.setImageAlpha(255);
			}
		}

		if (imgRes != 0) {
			wrapper.imageView.setImageResource(imgRes);
		} else {
			wrapper.imageView.setImageBitmap(imgBmp);
		}

		wrapper.textView.setText(text);
		wrapper.textView.setGravity(icon != 0 ? Gravity.LEFT : Gravity.CENTER);
		// Without an icon, the icon view is removed and the text loses its left padding, so the
		// text centres in the whole tile.
		if (icon == 0) {
			wrapper.iconImageView.setImageBitmap(null);
			wrapper.iconImageView.setVisibility(View.GONE);
			wrapper.textView.setPadding(0, wrapper.textView.getPaddingTop(), wrapper.textView.getPaddingRight(), wrapper.textView.getPaddingBottom());
			wrapper.textView.setGravity(Gravity.CENTER);
		} else {
			wrapper.iconImageView.setVisibility(View.VISIBLE);
			wrapper.iconImageView.setImageResource(icon);
			if (Utils.isScreenLargerThanNormal(context)) {
			}
		}

		wrapper.frameImageView.setImageResource(frame);

		view.setClickable(true);

		wrapper.tag = tagValue;
		view.setTag(wrapper);

		if (!wrapper.isAddPhotoView()) {
			wrapper.imageView.setLongClickable(true);
			wrapper.imageView.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View arg0) {
					// The whole tile view is passed on, not the image that was pressed, so the
					// drag logic moves the complete tile.
					return listener.onLongClick(view);
				}
			});
		}
		// itemCount() - 2 is the last photo. For example, 4 photos give 5 items, so index 3
		// animates. The flag is cleared so that only one build animates.
		if (animateLastView && index == itemCount() - 2) {
			Animation animate = AnimationUtils.loadAnimation(context, R.anim.add_photo_anim);
			animate.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Selecting the new photo after the animation lets the observer open it
					// through selectPhoto.
					wrapper.notifySelected();
				}
			});
			view.startAnimation(animate);
			animateLastView = false;
		}
		return view;
	}

	@Override
	public int rowCount() {
		// For example, 7 items in 3 columns gives ceil(7/3) = 3 rows.
		return (int) Math.ceil((double) itemCount() / (double) columnCount());
	}

	@Override
	public int columnCount() {
		return COLUMNS_COUNT;
	}

	@Override
	public void setItemPosition(int oldPosition, int currentPosition) {
		game.movePhoto(oldPosition, currentPosition);
	}

	@Override
	public boolean shouldMoveItemAtIndex(int position) {
		// The add-photo tile sits at index photos.size(), so it never moves.
		return position < game.getAlbum().getPhotos().size();
	}

	public void addBitmap(Bitmap photo) {
		if(photo != null){
			// A null bitmap is ignored and leaves the animation flag unchanged.
			game.getAlbum().addPhotoFromBitmap(photo);
			animateLastView = true;
		}
	}
	
	public MutableGame getGame(){
		return game;
	}

	public class PhotoViewWrapper extends Observable {
		public ImageView	imageView;
		public TextView		textView;
		public ImageView	frameImageView;
		public ImageView	iconImageView;
		public ImageView	deleteView;
		public ImageView	linkImageView;
		/**
		 * Holds either the tile's Photo or ADD_PHOTO_TAG. isAddPhotoView compares by value, so any
		 * Integer 0 counts.
		 */
		public Object	tag;
		/**
		 * Holds DELETE or SELECTED only while observers are being notified, and NORMAL at other
		 * times.
		 */
		public State	currentState;

		private PhotoViewWrapper(View view) {
			imageView = (ImageView) view.findViewById(R.id.photo_image_view);
			frameImageView = (ImageView) view.findViewById(R.id.frame_image_view);
			textView = (TextView) view.findViewById(R.id.activity_text_view);
			iconImageView = (ImageView) view.findViewById(R.id.activity_image_view);
			deleteView = (ImageView) view.findViewById(R.id.delete_button);
			linkImageView = (ImageView) view.findViewById(R.id.link_image_view);
			deleteView.setClickable(true);
			deleteView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Delete taps on the add-photo tile are dropped. Image taps, through
					// notifySelected, are sent for every tile, and observers can tell them apart
					// by the tag.
					if (!isAddPhotoView()) {
						currentState = State.DELETE;
						// setChanged is needed, or java.util.Observable skips notifyObservers.
						setChanged();
						notifyObservers(tag);
						currentState = State.NORMAL;
					}
				}
			});

			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					notifySelected();
				}
			});
		}

		public boolean isAddPhotoView() {
			return tag != null && tag.equals(GameCreatorGridAdapter.ADD_PHOTO_TAG);
		}

		public void notifySelected() {
			currentState = State.SELECTED;
			setChanged();
			notifyObservers(tag);
			currentState = State.NORMAL;
		}
	}

}
