/*
 * Keeps one shared repository of games that wraps SettingsWrapper, which holds the game list and
 * carries out the storage operations. initWithContext must run before getInstance returns anything
 * but null, and finilize clears it again. The constructor subscribes to the wrapper and, on first
 * launch or after a version change, to each pre-installed archive read from XML. Every
 * notification goes to update, which recomputes the shared state (LOADING, LOADED or
 * LoadingFAILED) from the games' own loading flags. Public list getters hand out copies, so
 * callers can edit them freely.
 */
package com.alvovan.lib.repository;

import android.content.Context;
import android.util.Log;

import com.alvovan.lib.errors.events.GameInstallingFailed;
import com.alvovan.lib.player.PlayForeverManager;
import com.alvovan.lib.repository.model.AssetsGameArchive;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.GameMetaInfo;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class Repository extends StateObservable implements Observer {


	static String SRC_FOLDER = "PreInstalledAlbums";

	private static final String WELCOME_GAME_ID = "11009";
	/**
	 * Null until initWithContext runs and again after finilize; getInstance returns it as is.
	 */
	private static Repository sharedRepository;

	public static Repository getInstance() {
		return sharedRepository;

	}

	public enum ErrorType {NO_ERROR, UNKNOWN, ASSETS_EMPTY}

	private SettingsWrapper settingWrapper;
	/**
	 * Set to ASSETS_EMPTY when no pre-installed archives are found, or to UNKNOWN when an archive
	 * fails to load; nothing here sets it back to NO_ERROR.
	 */
	private ErrorType currentErrorType = ErrorType.NO_ERROR;

	public static void initWithContext(Context context) {
		sharedRepository = new Repository(context);
	}


	public SettingsWrapper getSettingsWrapper() {
		return settingWrapper;
	}

	/**
	 * The repository subscribes to the wrapper before assets are loaded, so changes the wrapper
	 * announces during that load already reach update.
	 */
	private Repository(Context context) {
		settingWrapper = new SettingsWrapper(context);
		PlayForeverManager.init(context);
		settingWrapper.addObserver(this);
		loadAssetsIfNeeded(context);
	}


	private void loadAssetsIfNeeded(Context context) {
		if (settingWrapper.isFirstTimeStart() || settingWrapper.isVersionChanged()) {
			setCurrentState(State.LOADING);


			List<AssetsGameArchive> tmpList = settingWrapper.loadPreInstalledAlbumsXml(context);
			// With no archives the state becomes LoadingFAILED and saveFlags is skipped.
			if (tmpList == null || tmpList.size() == 0) {
				currentErrorType = ErrorType.ASSETS_EMPTY;
				Log.d("Repository", "LoadingFAILED list empty");
				setCurrentState(State.LoadingFAILED);
			} else {
				for (AssetsGameArchive a : tmpList) {
					// Each archive reports back through update; the flags are saved once all
					// archives are subscribed.
					a.addObserver(this);
				}
				settingWrapper.saveFlags();
			}


		}
	}

	public void addTestDownload() {
		GameMetaInfo info = new GameMetaInfo();
		info.authorId = "authorId";
		info.filePath = "https://downloads.example/sample/game.ttb";
		info.storePk = "100500";
		// The random suffix gives each test download a different product ID.
		info.productId = "productId " + Math.random();
		info.transactionId = "transactionId";


		addDownload(info);
	}

	/**
	 * Only a successful result switches the state to LOADED; a failure leaves the state unchanged.
	 */
	public boolean createOrUpdateGame(String filePath) {
		boolean result = settingWrapper.createOrUpdateGame(filePath);
		if (result) {
			setCurrentState(State.LOADED);
		}
		return result;
	}

	public void updateGame(Game g) {
		settingWrapper.updateGame(g);
	}


	public void addDownload(GameMetaInfo metaInfo) {
		settingWrapper.addDownload(metaInfo);
	}


	public List<Game> getItems() {
		return new ArrayList<>(settingWrapper.getItems());
	}


	public List<Game> getAllowedItems() {
		return new ArrayList<>(settingWrapper.getAllowedItems());
	}


	/**
	 * Returns the path of the first game whose albumId matches WELCOME_GAME_ID. The scan stops at
	 * the first game without meta info, and the method then returns null.
	 */
	public String getWelcomeGamePath() {
		String result = null;
		if (getItems() != null && !getItems().isEmpty()) {
			for (Game g : getItems()) {
				if (g.metaInfo == null) {
					break;
				} else if (WELCOME_GAME_ID.equals(g.metaInfo.albumId)) {
					result = g.getPath();
					break;
				}
			}
		}

		return result;
	}

	public Game getItem(String path) {

		for (Game g : getItems()) {
			if (g.path.equals(path)) {
				return g;
			}
		}

		return null;
	}

	/**
	 * Returns the item one index earlier in the list, wrapping from the first to the last. With
	 * items [A, B, C], path B gives A, path A gives C, and an unknown path gives A. The list must
	 * not be empty.
	 */
	public Game getNextItem(String path) {
		for (int i = 0; i < getItems().size(); i++) {
			if (getItems().get(i).path.equals(path)) {
				int nextItemPos = i - 1;
				Game result;
				if (nextItemPos <= getItems().size() - 1 && nextItemPos >= 0) {
					result = getItems().get(nextItemPos);
				} else {
					if (getItems().get(0).getPath().equals(path)) {
						//it's the first item: wrap around to the last one
						result = getItems().get(getItems().size() - 1);
					} else {
						//fall back to the first one
						result = getItems().get(0);
					}
				}
				return result;
			}
		}
		//return first one if the item was not found
		return getItems().get(0);
	}

	public Game getItemByStorePK(String storePk) {
		for (Game g : getItems()) {
			if (g.metaInfo != null && g.metaInfo.storePk != null
					&& g.metaInfo.storePk.equals(storePk)) {
				return g;
			}
		}
		return null;
	}

	@Override
	protected LoadingTask createLoadingTask() {
		return null;
	}

	@Override
	public void update(Observable observable, Object data) {
		// A failed archive marks the error UNKNOWN at once; otherwise games are rechecked only
		// after the wrapper has no assets still loading.
		if (AssetsGameArchive.class.isInstance(observable)) {
			AssetsGameArchive game = (AssetsGameArchive) observable;

			if (game.isLoadingFailed()) {
				sharedRepository.currentErrorType = ErrorType.UNKNOWN;
				Log.d("Repository", "LoadingFAILED game.isLoadingFailed()" + game.path);
				setCurrentState(State.LoadingFAILED);
			} else if (!settingWrapper.hasLoadingAssets()) {
				updateLoadingStateDueToGames();
			}
		} else if (observable == settingWrapper) {
			if (!settingWrapper.hasLoadingAssets()) {
				updateLoadingStateDueToGames();
			}
		}
	}

	/**
	 * Joins the games' storePk values with commas, so three games give "1,2,3". The remove(0) acts
	 * on the copy that getItems returns, not on the stored list.
	 */
	public String getInstalledGamesStoreIds() {
		StringBuilder storeIds;
		List<Game> items = getItems();
		if (items.size() == 0) {
			storeIds = new StringBuilder("");
		} else {
			storeIds = new StringBuilder();
			storeIds.append(items.remove(0).metaInfo.storePk);

			for (Game item : items) {
				storeIds.append(",").append(item.metaInfo.storePk);
			}
		}
		return storeIds.toString();
	}

	/**
	 * Starts an async prepare for each game that is not yet loaded. The state is LOADED only if
	 * every game is already loaded during this pass. Failed games are deleted and reported through
	 * the event bus.
	 */
	private void updateLoadingStateDueToGames() {
		boolean allGamesLoaded = true;
		for (Game g : getItems()) {
			if (g.isNotLoaded()) {
				g.prepareAsync(false);
			}
			allGamesLoaded = allGamesLoaded && g.isLoaded();
			if (g.isLoadingFailed()) {
				handleGameLoadingFailed(g);
			}
		}
		if (allGamesLoaded) {
			setCurrentState(State.LOADED);
		} else {
			setCurrentState(State.LOADING);
		}


	}

	private void handleGameLoadingFailed(Game g) {
		deleteGame(g);
		EventBus.getDefault().post(new GameInstallingFailed());
	}

	/**
	 * Drops all observers and the shared instance; afterwards exists returns false.
	 */
	public static void finilize() {
		if (sharedRepository != null) {
			sharedRepository.deleteObservers();
		}
		sharedRepository = null;
	}

	public static void deleteObserverStatic(Observer observer) {
		if (sharedRepository != null) {
			sharedRepository.deleteObserver(observer);
		}
	}

	public static boolean exists() {
		return sharedRepository != null;
	}

	public ErrorType getCurrentErrorType() {
		return currentErrorType;
	}


	public void deleteGame(Game gameToDelete) {
		settingWrapper.deleteGame(gameToDelete);
	}

	/**
	 * Unknown paths are ignored.
	 */
	public void deleteGame(String path) {
		Game gameToDelete = this.getItem(path);

		if (gameToDelete != null) {
			deleteGame(gameToDelete);
		}
	}


	public boolean isInstalling() {
		return settingWrapper.isInstalling();
	}

	public void gameIsUploaded(Game game, String storePk) {
		settingWrapper.gameIsUploaded(game, storePk);
	}
}
