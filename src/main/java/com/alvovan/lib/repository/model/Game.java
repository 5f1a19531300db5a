/*
 * Represents one game bundle on disk: a folder whose albumModal.plist the loading task parses into
 * an Album, plus store metadata in metaInfo. After a load, Game observes the album, copies its
 * cover type and order, and passes every album or metaInfo change on to its own observers. The
 * counting methods walk the album's ready photos and their actions to give question counts, the
 * maximum score, an action's flat index and a compact content string. gameFromGame either copies a
 * local game or creates an ArchivedGame that will download it. Only path is written to a Parcel.
 */
package com.alvovan.lib.repository.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.annotations.Expose;
import com.alvovan.lib.repository.StateObservable;
import com.alvovan.lib.repository.model.loader.GameXmlRepresentation;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.server.DescriptionResponse;
import com.alvovan.lib.utils.ImageUtils;
import com.alvovan.lib.utils.Utils;

import java.io.File;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Pattern;

public class Game extends StateObservable implements Parcelable, Observer {
	/**
	 * Bundle folder holding albumModal.plist and the share image; ArchivedGame rewrites it while
	 * downloading.
	 */
	public @Expose String path;
	private String name;
	public @Expose GameMetaInfo metaInfo;
	public static final String FOLDER_EXTENSION = ".gamebundle";
	private static final String PARCELABLE_KEY = "PARCELABLE_KEY";
	public static final Parcelable.Creator<Game> CREATOR = new Parcelable.Creator<Game>() {
		public Game createFromParcel(Parcel in) {
			return new Game(in);
		}

		public Game[] newArray(int size) {
			return new Game[size];
		}
	};

	/**
	 * Set to true by ArchivedGame after a fresh download.
	 */
	public Boolean shouldWelcomeAnimate = false;
	protected Album album;
	private Integer order;
	/**
	 * Default 0, which BookCoverType.typeWithInt maps to GREEN.
	 */
	protected Integer coverType = 0;

	/**
	 * Null until setFullDescription runs; that setter stores "" for null, so null here means no
	 * description has been stored yet.
	 */
	private String mFullDescription = null;
	private String mHashLinkSuffix = null;

	protected Game() {
	}

	/**
	 * The album is not copied, so the copy has to load again; metaInfo is copied and observed so
	 * that its changes reach this game's observers.
	 */
	private Game(Game item) {
		this.path = item.path;
		this.name = item.name;
		this.order = item.order;
		this.coverType = item.coverType;

		metaInfo = new GameMetaInfo(item.metaInfo);
		metaInfo.addObserver(this);
	}

	/**
	 * Copies item only if item.path exists on disk; otherwise the ArchivedGame downloads
	 * metaInfo.filePath into the name Utils.getUniqueTtbFileName gives for path.
	 */
	public static Game gameFromGame(Game item, String path) {
		Game game;
		File f = new File(item.path);
		if ( f.exists() ) {
			Log.d("Game", "file exists " + f.getAbsolutePath());
			game = new Game(item);
		} else {
			Log.d("Game", "file not exists " + f.getAbsolutePath());
			game = new ArchivedGame(item.metaInfo.filePath,
					Utils.getUniqueTtbFileName(path));
			game.metaInfo = new GameMetaInfo(item.metaInfo);
		}

		return game;
	}

	/**
	 * Accepts the bundle folder itself or its parent: if no entry's path contains
	 * albumModal.plist, the first listed entry is taken as the bundle, without a trailing
	 * separator. path must be an existing directory with at least one entry.
	 */
	public Game(String path) {
		File gameFile = new File(path);
		File[] listOfFiles = gameFile.listFiles();
		boolean actualPath = false;
		for (File file : listOfFiles) {
			if ( file.getAbsolutePath().contains("albumModal.plist") )
				actualPath = true;
		}

		if ( actualPath ) {
			this.path = path;
		} else {
			String pathToSave = listOfFiles[0].getAbsolutePath();
			if ( pathToSave.endsWith(File.separator) )
				this.path = pathToSave.substring(0, pathToSave.length() - 1);
			else
				this.path = pathToSave;
		}
	}

	public String getCoverImagePath() {
		return path + File.separator + Album.SHARE_IMAGE_PATH;
	}

	public Bitmap coverImage() {
		File imgFile = new File(getCoverImagePath());

		Log.d("Game", "coverImage " + imgFile.getAbsolutePath());
		if ( imgFile.exists() )
			return ImageUtils.decodeFile(imgFile.getAbsolutePath());

		return null;
	}

	public Bitmap tempCoverImage() {
		Log.d("Game", "tempCoverImage " + metaInfo.shareImage);
		return metaInfo.getShareImageBitmap();
	}

	public Rect gameAspectFit(Rect constraints) {
		float constrainRatio = (float) constraints.height()
				/ constraints.width();
		float ratio = 3f / 4f;
		// If reading the bounds of the first ready photo throws, for example when there is no
		// album, the 3:4 default stays.
		try {
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(album.getReadyPhotos().get(0).getImagePath(), o);
			ratio = (float) o.outHeight / o.outWidth;
		} catch (Exception e) {
		}

		Rect rect;
		// Taller than the box: fit the height and centre horizontally; otherwise fit the width and
		// centre vertically. For example, a 400x600 box at left and top 0 with ratio 0.75 gives
		// height 300, yOffSet 150 and rect (0,150,400,450).
		if ( ratio > constrainRatio ) {

			int width = (int) (constraints.height() / ratio);
			int xOffSet = Math.max(0, (constraints.width() - width) / 2);
			rect = new Rect(constraints.left + xOffSet, constraints.top,
					constraints.width() - xOffSet, constraints.height());
		} else {

			int height = (int) (constraints.width() * ratio);
			int yOffSet = Math.max(0, (constraints.height() - height) / 2);
			rect = new Rect(constraints.left, constraints.top + yOffSet,
					constraints.width(), constraints.height() - yOffSet);
		}
		return rect;

	}

	public Bundle savedGame() {
		Bundle bundle = new Bundle();
		bundle.putParcelable(PARCELABLE_KEY, this);

		return bundle;
	}

	public String getPlistPath() {
		return path + File.separator + "albumModal.plist";
	}

	public String getPath() {
		return path;
	}

	public Album getAlbum() {
		return album;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int arg1) {
		dest.writeString(path);
	}

	/**
	 * Rebuilds through the path constructor, so the album, metaInfo, name and order are not
	 * restored.
	 */
	public Game(Parcel in) {
		this(in.readString());
	}

	public String getName() {
		if ( getAlbum() != null )
			return getAlbum().getName();
		else
			return name;
	}

	/**
	 * Spaces become dashes, and any character outside A-Z, a-z and 0-9, including a dash, forces
	 * the fallback: "Quiz" gives Quiz_AndroidGame_<id>, while "My Game" gives AndroidGame_<id>.
	 */
	public String getAlbumDirectory() {
		if ( getAlbum() != null ) {
			String albumNameWithDash = getAlbum().getName().replace(" ", "-");
			boolean b = Pattern.compile("[^a-zA-Z0-9]")
					.matcher(albumNameWithDash).find();
			if ( !b )
				return albumNameWithDash + "_AndroidGame_"
						+ getAlbum().getUniqueId();
			else
				return "AndroidGame_" + getAlbum().getUniqueId();
		} else {
			return null;
		}
	}

	public String getArchiveName() {
		return "AndroidGame.ttb";
	}

	/**
	 * The name is stored in both places because getName prefers the album's name whenever an album
	 * is loaded.
	 */
	public void setName(String name) {
		if ( getAlbum() != null ) {
			getAlbum().setName(name);
		}
		this.name = name;
	}

	public Integer getOrder() {
		return order;
	}

	public void setOrder(Integer order) {
		this.order = order;
	}

	public Integer getCoverType() {
		return coverType;
	}

	public void setCoverType(Integer coverType) {
		this.coverType = coverType;
	}

	@Override
	protected LoadingTask createLoadingTask() {
		return new LoadingTask(this) {

			@Override
			protected State doInBackground(Void... params) {
				// A positive value lowers this thread's priority, so parsing yields to more urgent
				// threads.
				android.os.Process.setThreadPriority(9);
				album = GameXmlRepresentation.loadWithPath(getPlistPath());
				if ( album != null ) {
					// Album changes now reach update(), which passes them on to this game's
					// observers.
					album.addWeakObserver(Game.this);
					setCoverType(album.getCoverType());
					setOrder(album.getOrder());
				}

				return album != null ? State.LOADED : State.LoadingFAILED;
			}
		};
	}

	public int getQuestionsCount() {
		if ( album == null )
			return 0;

		int result = 0;
		for (Photo photo : album.getReadyPhotos()) {
			result += photo.getActions().size();
		}
		return result;
	}
	
	/**
	 * Within each photo, a Question action adds 1 for the whole photo and stops; earlier
	 * non-question actions in puzzle or text-input photos add their ready shapes. For example, a
	 * puzzle photo with actions of 3 and 2 shapes gives 5.
	 */
	public int getScoreQuestionsCount() {
		if ( album == null )
			return 0;

		int result = 0;
		for (Photo photo : album.getReadyPhotos()) {
			for (Action action : photo.getActions()) {
				if ( action instanceof Question ) {
					// a question counts once for the whole photo
					result++;
					break;
				} else if ( photo.getEngineType() == Photo.EngineType.PUZZLE_ENGINE
						|| photo.getEngineType() == Photo.EngineType.TEXT_INPUT_ENGINE ) {
					result += action.getReadyShapes().size();
				}
			}
		}
		return result;
	}

	/**
	 * Counts only actions with shouldCountScore; one in text-input mode adds a point per ready
	 * shape, any other adds 1.
	 */
	public int getScoredQuestionsCount() {
		if ( album == null )
			return 0;

		int result = 0;
		for (Photo photo : album.getReadyPhotos()) {
			for (Action action : photo.getActions()) {
				if ( action.shouldCountScore() ) {
					if ( action.isInTextInputMode() ) {
						result += action.getReadyShapes().size();
					} else {
						result++;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Unlike the count above, this goes by the photo's engine type; engines other than the three
	 * listed add nothing.
	 */
	public int getMaximumTotalScoreForGame() {
		if ( album == null )
			return 0;

		int result = 0;
		for (Photo photo : album.getReadyPhotos()) {
			for (Action action : photo.getActions()) {
				if ( action.shouldCountScore() ) {
					switch ( photo.getEngineType() ) {
					case QUESTION_ENGINE:
						result++;
						break;
					case PUZZLE_ENGINE:
					case TEXT_INPUT_ENGINE:
						result += action.getReadyShapes().size();
						break;
					default:
						break;

					}
				}
			}
		}
		return result;
	}

	/**
	 * Flat position across all ready photos, compared by identity. With photos of 2 and 3 actions,
	 * the second photo's second action is 3. It returns 0 when no album is loaded and -1 when the
	 * action is absent.
	 */
	public int getIndexOfAction(StateObservable action) {
		if ( album == null )
			return 0;

		int result = 0;
		for (Photo photo : album.getReadyPhotos()) {
			for (StateObservable quest : photo.getActions()) {
				if ( quest == action ) {
					return result;
				} else {
					result++;
				}
			}
		}
		return -1;
	}
	
	/**
	 * When not yet loaded, the observer ignores notifications until an album exists, then starts
	 * preparing it and unregisters, so it acts only once.
	 */
	public void startPrepearingAlbumImidiately() {
		if ( isLoaded() ) {
			Log.d("Game", "startPrepearingAlbumImidiately");
			getAlbum().prepareAsync();
		} else {
			Observer observer = new Observer() {

				@Override
				public void update(Observable observable, Object data) {
					if ( getAlbum() != null ) {
						Log.d("Observer", "Start loading questions");
						getAlbum().prepareAsync();
						deleteObserver(this);
					}
				}
			};
			addObserver(observer);
		}
	}

	/**
	 * The flag only adds album preparation; the game's own load is started by super.prepareAsync
	 * in both cases.
	 */
	public LoadingTask prepareAsync(boolean imidiately) {
		if(imidiately)
			startPrepearingAlbumImidiately();
		
		return super.prepareAsync();
	}

	@Override
	public void update(Observable observable, Object data) {
		// setChanged is needed for the following notifyObservers to reach observers.
		setChanged();
		notifyObservers();

	}
	
	/**
	 * ArchivedGame overrides this to report whether its download has finished.
	 */
	public boolean isDownloaded() {
		return true;
	}

	public String getFullDescription() {
		return mFullDescription;
	}

	public void setFullDescription(String fullDescription) {
		// Also copied into metaInfo.description, so metaInfo must be set.
		mFullDescription = (fullDescription==null) ? "" : fullDescription;
		metaInfo.description = mFullDescription;
	}

	public String getHashLinkSuffix() {
		return mHashLinkSuffix;
	}

	public void setHashLinkSuffix(String hashLinkSuffix) {
		mHashLinkSuffix = (hashLinkSuffix==null) ? "" : hashLinkSuffix;
	}

	/**
	 * Asynchronous; on success the text goes through setFullDescription, and on failure nothing
	 * changes.
	 */
	public void requestFullDescription(){
		ConnectionManager.requestAlbumDescription(this.metaInfo.storePk,new ConnectionManager.OnDescriptionListener() {
			
			@Override
			public void descriptionReceived(DescriptionResponse decription) {
				setFullDescription(decription.getDescription());
			}
			
			@Override
			public void descriptionNotReceived() {
			}
		});
	}

	public boolean isReadyToPlay(){
		return (album == null) ? false : album.isReadyToPlay();
	}

	/**
	 * Needs a loaded album. Each photo adds its marker, a two-digit count and L or N, with dots
	 * between the groups.
	 */
	public String getContentString(){
		String resultContentString = "";
		List<? extends Photo> photos = getAlbum().getReadyPhotos();
		for(Photo photo: photos){
		
			resultContentString += photoContentSummaryString(photo);

			// The position is used only to leave out a trailing dot after the last group.
			int photoPosition = photos.indexOf(photo);
			if (photoPosition < (photos.size()-1)) {
				resultContentString += "."; //add dot only between question groups
			}
		}

		return resultContentString;
	}

	private String photoContentSummaryString(Photo photo){
		String resultContentString = photo.getEngineType().getEngineTypeMarker();
		if(resultContentString.isEmpty()) {resultContentString = "Q";}

		int numberOfActivities = photo.getActions().size();
		int numberOfShapes = 0;
		boolean isPhotoLink = false;
		for(Action action: photo.getActions()) {

			numberOfShapes += (action.getReadyShapes() != null) ? action.getReadyShapes().size() : 0;

			if (action.getReadyShapes() != null) {
				for(Shape shape: action.getReadyShapes()) {
					// isPhotoLink is sticky: once any shape links a photo (index 0 or more) or any
					// action asks for a link, it stays true for the rest of the photo.
					if (isPhotoLink || shape.getLinkedPhoto() >= 0) { isPhotoLink = true; } else { isPhotoLink = false; }
				}
			}

			if (isPhotoLink || action.shouldLinkToPhoto() == true ) { isPhotoLink = true; } else { isPhotoLink = false; }

		}

		// Takes the larger of the shape total and the action count: 3 actions with 7 shapes give
		// "07"; counts above 99 print all their digits.
		int numberOfItemsForNumericString = Math.max(numberOfShapes, numberOfActivities);

		resultContentString += String.format("%02d", numberOfItemsForNumericString);

		if(isPhotoLink) {
			resultContentString += "L";
		} else {
			resultContentString += "N";
		}

		return resultContentString;
	}

	public String getVersionString(){
		// Needs a loaded album; Math.round rounds half up, so 2.5 gives "3" and 2.4 gives "2".
		return ""+Math.round(album.getDocVersion().doubleValue());
	}

}
