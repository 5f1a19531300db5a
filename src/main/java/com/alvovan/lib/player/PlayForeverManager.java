package com.alvovan.lib.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.NonNull;
import android.util.Log;

import br.com.kots.mob.complex.preferences.ComplexPreferences;

import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.SettingsWrapper;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.GameMetaInfo;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.utils.Utils;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayForeverManager {

	private static final String TAG = PlayForeverManager.class.getSimpleName();
	
	private static final int MAX_GAMES_COUNT = 2;
	private static final String ALBUMS_TAG = "albums";
	private static final String ALBUM_TAG = "album";
	private static final String URL_TAG = "url";
	private static final String DATA_TAG = "data";
	private static final String STORE_PK_TAG = "pk";
	private static final String FIELDS_TAG = "fields";
	private static final String AUTHOR_TAG = "author";
	private static final String COVER_IMAGE = "cover_image";
	private static final String AUTHOR_FIRST_NAME_TAG = "first_name";
	private static final String AUTHOR_LAST_NAME_TAG = "last_name";
	private static final String ALBUM_NAME = "name";
	private static CopyOnWriteArrayList<GameEntity> msAutoDownLoadedGames;
	private static ExecutorService msExecutor; 
	private static ExecutorService msRemoveExecutor;
	private static ConcurrentHashMap<String, Future> msFutures;
	
	public static enum PlayForeverState { ENABLED, DISABLED, DISABLED_DUE_NO_NETWORK };	
	
	/**
	 * Volatile, because the state is read and set from different threads.
	 */
	private static volatile PlayForeverState msIsPlayForeverEnabled;
	
	private static CopyOnWriteArrayList<GameEntity> msPlayedGames;
	private static CopyOnWriteArrayList<GameEntity> msSkippedGames;
	private static String currentGameId;
	private static IResponseHandler mResponseHandler;
		
	public interface IResponseHandler {
		public void nextGameStartLoading();
		public void handleNewsUrl(String url);
	}
	
	public static void init(Context context) {
		// Must exist before clear() below, which shuts it down and replaces it.
		msExecutor = Executors.newCachedThreadPool();
		msFutures = new ConcurrentHashMap<String, Future>();
		if (ComplexPreferences.getInstance() != null) {
			// The key must match the one saveGamesList writes.
			msAutoDownLoadedGames = (CopyOnWriteArrayList<GameEntity>) ComplexPreferences.getInstance().
					getObject("auto_downloaded_games_map", 
					new TypeToken<CopyOnWriteArrayList<GameEntity>>(){}.getType());
		}
		Log.d(TAG, "msAutoDownLoadedGames: " + msAutoDownLoadedGames);

		if (msAutoDownLoadedGames == null) {
			msAutoDownLoadedGames = new CopyOnWriteArrayList<PlayForeverManager.GameEntity>();
		} else {
			clear();
		}
		// The network state is sampled only once here; the setters below change it later.
		msIsPlayForeverEnabled = Utils.isNetworkAvailable(context) ? PlayForeverState.ENABLED : PlayForeverState.DISABLED_DUE_NO_NETWORK;
	}

	private static ExecutorService getRemoveExecutor() {
		if (null == msRemoveExecutor) {
			msRemoveExecutor = Executors.newCachedThreadPool();
		}
		return msRemoveExecutor;
	}
	
	public static void addAndRemoveSkippedGame(Game game) {
		addSkippedGame(game);
	}
	
	/**
	 * Only games in the auto-downloaded list are recorded; repeats are ignored.
	 */
	public static void addSkippedGame(Game game) {
		if (null != game) {
			if (null == msSkippedGames) {
				msSkippedGames = new CopyOnWriteArrayList<PlayForeverManager.GameEntity>();
			}
			GameEntity gameEntity = getEntityById(game.metaInfo.storePk);
			if (null != gameEntity) {
				if (!msSkippedGames.contains(gameEntity)) {
					msSkippedGames.add(gameEntity);	
				}
			}
		}
	}
	
	private static void removeSkippedGame(Game game) {
		if (null != game) {
			GameEntity gameEntity = getEntityById(game.metaInfo.storePk);
			if (null != gameEntity) {
				removeGameAsync(gameEntity);
			}
		}
	}
	
	public static void addPlayedGame(Game game) {
		if (game != null) {
			GameEntity gameEntity = getEntityById(game.metaInfo.storePk);
			if (null != gameEntity) {
				addPlayedGameInternal(gameEntity);
			}
		}
	}
	
	private static void addPlayedGameInternal(GameEntity gameEntity) {
		if (null != gameEntity) {
			if (msPlayedGames == null) {
				msPlayedGames = new CopyOnWriteArrayList<PlayForeverManager.GameEntity>();
			}
			if (!msPlayedGames.contains(gameEntity)) {
				msPlayedGames.add(gameEntity);
			}
		}
	}
	
	public static void addPlayedGame(String gameId) {
		if (gameId != null) {
			GameEntity gameEntity = getEntityById(gameId);
			if (null != gameEntity) {
				addPlayedGameInternal(gameEntity);
			}
		}
	}
	
	/**
	 * Resetting currentGameId lets the next downloadRelatedGames adopt a new root game. Removal
	 * runs asynchronously.
	 */
	public static void clear() {
		if (msPlayedGames != null) {
			msPlayedGames.clear();
		}
		if (msSkippedGames != null) {
			msSkippedGames.clear();
		}
		currentGameId = null;
		removeAutoDownLoadedGamesAsync();
		cancelLoadingTasks();
	}
	
	/**
	 * Returns the first unplayed, unskipped entity under the current root that is not lastGameId,
	 * or null.
	 */
	public static GameEntity getNextGame(String lastGameId) {
		GameEntity result = null;
		List<GameEntity> skippedAndPlayedGames = getSkippedAndPlayedGamesList();
		for (GameEntity gameEntity : msAutoDownLoadedGames) {
			if (!skippedAndPlayedGames.contains(gameEntity)) {
				if (gameEntity.mRootGameId != null && gameEntity.mRootGameId.equals(currentGameId)) {
					if (!gameEntity.mGameId.equals(lastGameId)) {
						result = gameEntity;
						break;
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Returns the first unplayed, unskipped entity other than the current game, or null.
	 */
	public static GameEntity getNextGame() {
		GameEntity result = null;
		List<GameEntity> skippedAndPlayedGames = getSkippedAndPlayedGamesList();
		for (GameEntity gameEntity : msAutoDownLoadedGames) {
			if (!skippedAndPlayedGames.contains(gameEntity)) {
				if (gameEntity.mGameId != null && !gameEntity.mGameId.equals(currentGameId)) {
					result = gameEntity;
					break;
				}
			}			
		}
		return result;
	}
	
	@NonNull
	public static List<GameEntity> getSkippedAndPlayedGamesList() {
		List<GameEntity> skippedAndPlayedGames = new ArrayList<PlayForeverManager.GameEntity>();
		if (msPlayedGames != null) {
			skippedAndPlayedGames.addAll(msPlayedGames);
		}
		if (msSkippedGames != null) {
			skippedAndPlayedGames.addAll(msSkippedGames);
		}
		return skippedAndPlayedGames;
	}
	
	private static boolean isAdditionalGamesShouldBeLoaded() {
		List<GameEntity> skippedAndPlayedGames = getSkippedAndPlayedGamesList();
		// Example: 3 downloaded, 2 played or skipped leaves 1, which is below 2, so more are
		// needed.
		return (msAutoDownLoadedGames.size() - skippedAndPlayedGames.size()) < MAX_GAMES_COUNT;
	}
	
	public static boolean isAutoGameCanBeShownPublicly(Game game) {
		// Games with no meta info, or not auto-downloaded, count as public.
		return game.metaInfo == null ? true : isAutoGameCanBeShownPubliclyInternal(getEntityById(game.metaInfo.storePk));
	}

	private static boolean isAutoGameCanBeShownPubliclyInternal(
			GameEntity gameEntity) {
		return null == gameEntity ? true : gameEntity.canBeShownPublicly;
	}
		
	public static boolean isAutoGame(String gameId) {
		boolean result = false;
		if (null != msAutoDownLoadedGames && !msAutoDownLoadedGames.isEmpty()) {
			for (GameEntity iterator: msAutoDownLoadedGames) {
				if (iterator.mGameId != null && iterator.mGameId.equals(gameId)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	public static boolean isGamesLoading() {
		return !msFutures.isEmpty();
	}

	public static void allowShowGamePublicly(String gameId) {
		if (gameId != null) {
			GameEntity entity = getEntityById(gameId);
			if (null != entity) {
				entity.canBeShownPublicly = true;
				saveGamesList();
			}
		}
	}

	public static void downloadRelatedGames(String gameId, IResponseHandler responseHandler) {
		// The root game is fixed by the first call after clear(); later calls keep fetching albums
		// related to it, not to the gameId passed.
		if (currentGameId == null) {
			currentGameId = gameId;
		}
		mResponseHandler = responseHandler;

		final String url = buildRelatedGamesFetchURL(currentGameId);
		Log.i(TAG, "downloadRelatedGames url: " + url);
        Log.i(TAG, "currentGameId: " + gameId + "\ncurrentGameId: " + currentGameId);
		Future future = msExecutor.submit(new Runnable() {
			
			@Override
			public void run() {
				String response = ConnectionManager.performGetTo(url);
				if (response == null) {
					Log.e(TAG, "response == null");
				} else {
					try {
						List<GameEntity> gamesStoreIds = new ArrayList<PlayForeverManager.GameEntity>();

						JSONObject json = new JSONObject(response);

						JSONObject dataJSONObject = json
								.getJSONObject(DATA_TAG);
						JSONArray jSONArray = dataJSONObject
								.getJSONArray(ALBUMS_TAG);

						// An empty album list means the server sent a news URL instead of games.
						if (jSONArray.length() == 0) {
							String urlToNews = dataJSONObject.getString(URL_TAG);
							if (mResponseHandler != null) {
								mResponseHandler.handleNewsUrl(urlToNews);
							}
						}

						// Entities are stored only after every album parses, so one malformed
						// album drops the whole batch.
						for(int i=0; i < jSONArray.length(); i++)
						{
						    JSONObject relatedGameJSONobject = jSONArray.getJSONObject(i);
						    String storePk = relatedGameJSONobject.getString(STORE_PK_TAG);
						    
						    JSONObject albumJSON =  relatedGameJSONobject.getJSONObject(ALBUM_TAG);
						    JSONObject fieldsJSON =  albumJSON.getJSONObject(FIELDS_TAG);
						    String gameName = fieldsJSON.getString(ALBUM_NAME);
						    JSONObject authorJSON =  fieldsJSON.getJSONObject(AUTHOR_TAG);
						    String firstName =  authorJSON.getString(AUTHOR_FIRST_NAME_TAG);
						    String lastName =  authorJSON.getString(AUTHOR_LAST_NAME_TAG);
						    StringBuilder authorNameBuilder = new StringBuilder(3);
						    authorNameBuilder.append(firstName).append(" ").append(lastName);
						    
							String gameCoverURL = fieldsJSON.getString(COVER_IMAGE);
							// The cover is null if its download or decoding fails; the entity is
							// still added.
							Bitmap bitmap = downloadCover(gameCoverURL);

							// The root id is what getNextGame(String) matches against
							// currentGameId.
							GameEntity gameEntity = new GameEntity(storePk, currentGameId, gameName, bitmap, authorNameBuilder.toString());
							Log.i(TAG, "related game id: " + storePk);
							
							gamesStoreIds.add(gameEntity);
						}

						/** Processing games list **/
						removeSkippedPlayedGames();
						for (GameEntity gameEntity : gamesStoreIds) {
							addOrUpdateEntity(gameEntity);
							Game game = Repository.getInstance().getItemByStorePK(gameEntity.mGameId);
							// A game not yet in the repository is downloaded and kept private
							// until allowShowGamePublicly; one already present is public at once.
							if (game == null) {
								// Downloading games which are not verified yet.
								new GameMetaInfo(gameEntity.mGameId).initiateDownloadWithPremiumStatusChecking();
								gameEntity.canBeShownPublicly = false;
								if (mResponseHandler != null) {
									Repository.getInstance().getSettingsWrapper().setResponseHandler(mResponseHandler);
								}
							} else {
								gameEntity.canBeShownPublicly = true;
								if (mResponseHandler != null) {
									mResponseHandler.nextGameStartLoading();
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(TAG, "downloadRelatedGames exception: " + e.getLocalizedMessage());
					} finally {
						msFutures.remove(url);
					}
				}
			}
		});
        
        // isGamesLoading reports true while any entry is present; the task removes its own entry
        // in finally.
        msFutures.put(url, future);
	}
	
	/**
	 * A linear scan by id; a null id or an unknown id gives null.
	 */
	private static GameEntity getEntityById(String gameID) {
		if (gameID == null) {
			return null;
		}
		for (GameEntity gameEntity: msAutoDownLoadedGames) {
			if (gameID.equals(gameEntity.mGameId)) {
				return gameEntity;
			}
		}
		return null;
	}	
	
	private static synchronized void removeGame(GameEntity value) {
		// Only entities not shown publicly are removed, and only when the repository holds a game
		// with a path.
		if (value != null && !isAutoGameCanBeShownPubliclyInternal(value)) {
			Game itemByStorePK = Repository.getInstance().getItemByStorePK(value.mGameId);
			if (itemByStorePK != null && itemByStorePK.path != null) {
				removeGameBundle(itemByStorePK);
				removeEntity(value);
			}
		}
	}
	
	private static void cancelLoadingTasks() {
		// Without a repository instance nothing is cancelled and the current pool is kept.
		if (Repository.getInstance() != null) {
			// shutdownNow interrupts running fetches; a fresh pool keeps later
			// downloadRelatedGames calls working.
			msExecutor.shutdownNow();
			msExecutor = Executors.newCachedThreadPool();
			for (GameEntity gameEntity : msAutoDownLoadedGames) {
				Game itemByStorePK = Repository.getInstance().getItemByStorePK(gameEntity.mGameId);
				if (itemByStorePK != null) {
					itemByStorePK.cancelLoadingTask();
					Log.i(TAG, "cancelLoadingTasks game.getCurrentState(): " + itemByStorePK.getCurrentState());
				}
			}
		}
	}

	public static void removePublicRelatedGame(Game removedGame) {
		if (removedGame != null && removedGame.metaInfo != null) {
			// The bundle is deleted whatever the public flag; the list is saved only if the entity
			// was in it.
			if (removedGame != null && removedGame.path != null) {
			GameEntity removedEntity = getEntityById(removedGame.metaInfo.storePk);
				removeGameBundle(removedGame);
				if (msAutoDownLoadedGames.remove(removedEntity)) {
					saveGamesList();
				}
			}
		}
	}
	
	/**
	 * The removal pool is separate from msExecutor, so cancelLoadingTasks never interrupts
	 * removals.
	 */
	private static void removeGameAsync(final GameEntity removeCandidate) {
		getRemoveExecutor().submit(new Runnable() {
			
			@Override
			public void run() {
				removeGame(removeCandidate);
			}
		});		
	}

	private static void removeGameBundle(Game deleteCandidate) {
		Repository.getInstance().getSettingsWrapper().removeGame(deleteCandidate);
	}
	
	private static synchronized void removeSkippedPlayedGames() {
		List<GameEntity> skippedAndPlayedGames = getSkippedAndPlayedGamesList();
		for (GameEntity gameEntity : skippedAndPlayedGames) {
			removeGame(gameEntity);
		}
	}

	private static synchronized void removeAutoDownLoadedGames() {
		if (!msAutoDownLoadedGames.isEmpty()) {
			for (GameEntity gameEntity: msAutoDownLoadedGames) {
				removeGame(gameEntity);
			}
		}
	}
	
	private static void removeAutoDownLoadedGamesAsync() {
		getRemoveExecutor().submit(new Runnable() {
			
			@Override
			public void run() {
				removeAutoDownLoadedGames();
			}
		});
	}
		
	
	/**
	 * Entities match by id, so a known game is updated in place. canBeShownPublicly is not copied,
	 * so the stored flag is kept.
	 */
	private static void addOrUpdateEntity(GameEntity value) {
		if (value != null) {
			if (msAutoDownLoadedGames.contains(value)) {
				GameEntity gameEntity = getEntityById(value.mGameId);
				Log.i(TAG, "update gameEntity: " + gameEntity);
				gameEntity.mGameName = value.mGameName;
				gameEntity.mAuthorFullName = value.mAuthorFullName;
				gameEntity.mCoverImage = value.mCoverImage;
				gameEntity.mRootGameId = value.mRootGameId;
			} else {
				msAutoDownLoadedGames.add(value);
			}
			saveGamesList();
		}
	}
	
	/**
	 * Returns the repository game for the removed entity, or null if it was not in the list.
	 */
	private static Game removeEntity(GameEntity value) {
		Game result = null;
		if (value != null && msAutoDownLoadedGames.remove(value)) {
			saveGamesList();
			result = Repository.getInstance().getItemByStorePK(value.mGameId);
			removeGameFromLibrary(value);
		}
		return result;
	}
	
	private static void removeGameFromLibrary(GameEntity value) {
		SettingsWrapper settingsWrapper = Repository.getInstance().getSettingsWrapper();
		settingsWrapper.removGameItem(value.mGameId);
	}
	
	/**
	 * Rewrites the whole list under the key init reads, committing on every call.
	 */
	private static synchronized void saveGamesList() {
		ComplexPreferences.getInstance().putObject("auto_downloaded_games_map", msAutoDownLoadedGames);
		ComplexPreferences.getInstance().commit();
	}

	private static Bitmap downloadCover(String gameCoverURL) {
		Bitmap bitmap = null;
		try {
			URL url = new URL(gameCoverURL);
			InputStream in = url.openStream();
			bitmap = BitmapFactory.decodeStream(in);			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	/**
	 * Example: id 42, count 3, played A and B, skipped C gives
	 * ".../album/42/related/?count=3&played=A,B&skipped=C".
	 */
	private static String buildRelatedGamesFetchURL(String currentATVgameId) {
		long allowedGamesCount = Utils.calculateGamesCountAccordingToFreeSpace();
		StringBuffer urlBuilder = new StringBuffer();
		urlBuilder.append("https://store.example/store/api/album/").append(currentATVgameId);
		urlBuilder.append("/related/?").append("count=").append(allowedGamesCount);
		if ((msPlayedGames != null) && (!msPlayedGames.isEmpty())) {
			urlBuilder.append("&").append("played=");
			for (GameEntity gameEntity : msPlayedGames) {
				if (gameEntity.mGameId != null) {
					urlBuilder.append(gameEntity.mGameId);
					// The comma goes between entries by position, so the last entry gets none.
					if (msPlayedGames.indexOf(gameEntity) != msPlayedGames.size()- 1) {
						urlBuilder.append(",");
					}
				}
			}
		}
		if ((msSkippedGames != null) && (!msSkippedGames.isEmpty())) {
			urlBuilder.append("&").append("skipped=");
			for (GameEntity gameEntity : msSkippedGames) {
				if (gameEntity.mGameId != null) {
					urlBuilder.append(gameEntity.mGameId);
					if (msSkippedGames.indexOf(gameEntity) != msSkippedGames.size()- 1) {
						urlBuilder.append(",");
					}
				}
			}
		}
		return urlBuilder.toString();
	}
	
	public static boolean isPlayForeverModeEnabled() {
		return msIsPlayForeverEnabled == PlayForeverState.ENABLED;
	}
	
	public static boolean isPlayForeverModeDisabledDueNetwork() {
		return msIsPlayForeverEnabled == PlayForeverState.DISABLED_DUE_NO_NETWORK;
	}

	public static void enableForeverMode() {
		msIsPlayForeverEnabled = PlayForeverState.ENABLED;
	}
	
	public static void disableForeverMode() {
		msIsPlayForeverEnabled = PlayForeverState.DISABLED;
	}
	
	public static void disableDueNoNetwork() {
		msIsPlayForeverEnabled = PlayForeverState.DISABLED_DUE_NO_NETWORK;
	}
	
	public static class GameEntity {
		@Expose
		public String mGameId;
		@Expose
		public String mRootGameId;
		@Expose
		public String mGameName;
		@Expose
		public boolean canBeShownPublicly;	// will be set to TRUE if game is available in library
		
		public Bitmap mCoverImage;
		public String mAuthorFullName;
		
		public GameEntity(String gameId, String rootGameId, String gameName, Bitmap coverImage, String authorFullName) {
			mRootGameId = rootGameId;
			mGameId = gameId;
			mGameName = gameName;
			mCoverImage = coverImage;
			mAuthorFullName = authorFullName;
		}
		
		/**
		 * Equal GameEntity are GameEntity whose ID's are equals and IDs are NOT NULL
		 */
		@Override
		public boolean equals(Object o) {
			boolean result = true;
			// The same instance is equal even when its id is null; distinct instances with a null
			// id never are.
			if (o == this) {
			} else if (o == null) {
				result = false;
			} else if (!(o instanceof GameEntity)) {
				result = false;
			} else {
				GameEntity otherGame = (GameEntity) o;
				if (mGameId == null || otherGame.mGameId == null) {
					result = false;
				} else if (!mGameId.equals(otherGame.mGameId)) {
					result = false;
				}
			}
			return result;
		}
		
		@Override
		public int hashCode() {
			// Both mGameId and mGameName must be non-null here, or this throws.
			return mGameId.hashCode() * mGameName.hashCode() * mGameName.hashCode();
		}
		
		public String toString() {
			StringBuilder builder = new StringBuilder();
			builder.append("ID: ").append(mGameId).append("\n");
			builder.append("Name: ").append(mGameName).append("\n");
			builder.append("Author: ").append(mAuthorFullName);
			return builder.toString();
		}
	}
}
