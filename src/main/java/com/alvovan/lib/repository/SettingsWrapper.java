/*
 * Keeps the app's list of games, saves it to ComplexPreferences under SETTINGS_KEY, and passes the
 * state changes of those games on to its own observers. The constructor sets the repository folder
 * and initialises preferences. It then wipes stored data on a first start or version change,
 * restores the saved list and starts a thread that deletes game files later. Pre-installed albums
 * are unpacked from assets in the background, and each is parsed and added as it finishes. The
 * list is saved once none are pending. Every save also notifies this object's observers, so
 * screens refresh after any change to the list.
 */
package com.alvovan.lib.repository;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import br.com.kots.mob.complex.preferences.ComplexPreferences;

import com.flurry.android.FlurryAgent;
import com.google.gson.reflect.TypeToken;
import com.alvovan.lib.application.AlvoVanApplication;
import com.alvovan.lib.enums.AnalyticsEvent;
import com.alvovan.lib.player.PlayForeverManager;
import com.alvovan.lib.repository.model.ArchivedGame;
import com.alvovan.lib.repository.model.AssetsGameArchive;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.GameMetaInfo;
import com.alvovan.lib.repository.model.loader.GameFastLoadFromXml;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.PhantomReference;
import java.lang.ref.ReferenceQueue;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;

import xmlwise.Plist;
import xmlwise.XmlParseException;

public class SettingsWrapper extends Observable implements Observer {

    public interface IGameDeleteListener {
        /**
         * @param deletedGameId storePk of the deleted game
         */
        void onGameDeletedCallback(String deletedGameId);
    }

    /**
     * Set by every constructor call, so the last instance created decides the root for all
     * callers. For example, a files dir of "/data/x/files" gives "/data/x/files/repository".
     */
    public static String DESTINATION_FOLDER;
    private static final String FIRST_TIME_LAUNCH = "first_time_launch";
    private static final String FILES_LOADED_KEY = "FILES_LOADED_KEY";
    private static final String APP_VERSION_KEY = "APP_VERSION_KEY";
    private static final String SETTINGS_KEY = "SettingsWrapper_SETTINGS_KEY";
    /**
     * Gson type token used both to write and to read the items list as ArrayList<Game>.
     */
    private Type collectionType = new TypeToken<ArrayList<Game>>() {}.getType();
    /**
     * Copy-on-write iterators work over a snapshot, so the loops below that remove or replace
     * entries while iterating do not throw ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<Game> items = new CopyOnWriteArrayList<Game>();
    /**
     * Archives from assets whose unpacking has not finished; the list is saved when this becomes
     * empty.
     */
    private ArrayList<AssetsGameArchive> assetsInLoading = new ArrayList<AssetsGameArchive>();
    private PlayForeverManager.IResponseHandler mResponseHandler;
    private IGameDeleteListener mDeleteListener;

    private boolean isRateUsWasShown;

    private static final String PRE_INSTALLED_ALBUMS_INFO_PLIST = "PreInstalledAlbums" + File.separator  + "PreInstalledAlbums.plist";
    private static final String TEXT_OVERRIDE_INFO_PLIST = "PreInstalledAlbums" + File.separator  + "TextOverride.plist";
    private static final String TEXT_TITLE = "kTextSheet_productTagLine_withAppName";
    private static final String TEXT_SUBJECT = "kTextSheet_shareTheApp_subject";
    private static final String TEXT_BODY = "kTextSheet_shareTheApp_body";

    public boolean isRateUsWasShown() {
        return isRateUsWasShown;
    }

    public void setIsRateUsWasShown(boolean isRateUsWasShown) {
        this.isRateUsWasShown = isRateUsWasShown;
    }

    private enum PlayForeverOnMobile {
        DEFAULT,
        APPROVED,
        NOT_APPROVED
    }

    /**
     * Null means the user has not chosen yet; the setters below only ever assign APPROVED,
     * NOT_APPROVED or null.
     */
    private PlayForeverOnMobile mIsPlayForeverOnMobileApproved;

    /**
     * True for any recorded choice, whether approved or not.
     */
    public boolean isPlayForeverOnMobileChoosed() {
        return mIsPlayForeverOnMobileApproved != null;
    }

    public PlayForeverOnMobile getIsPlayForeverOnMobileApproved() {
        return mIsPlayForeverOnMobileApproved;
    }

    public boolean isPlayForeverOnMobileApproved() {
        return mIsPlayForeverOnMobileApproved == PlayForeverOnMobile.APPROVED;
    }

    public boolean isPlayForeverOnMobileNotApproved() {
        return mIsPlayForeverOnMobileApproved == PlayForeverOnMobile.NOT_APPROVED;
    }

    public void playForeverOnMobileApproved() {
        mIsPlayForeverOnMobileApproved = PlayForeverOnMobile.APPROVED;
    }

    public void clearPlayForeverOnMobileFlag() {
        mIsPlayForeverOnMobileApproved = null;
    }

    public void playForeverOnMobileNotApproved() {
        mIsPlayForeverOnMobileApproved = PlayForeverOnMobile.NOT_APPROVED;
    }

    public void setDeleteListener(IGameDeleteListener deleteListener) {
        mDeleteListener = deleteListener;
    }

    /**
     * Order matters: DESTINATION_FOLDER must be set before cleanup deletes it and before loading
     * builds game paths from it. Preferences must be initialised before any
     * ComplexPreferences.getInstance() call.
     */
    public SettingsWrapper(Context ctx) {
        if (ctx == null) {
            throw new IllegalArgumentException("SettingsWrapper need context for initialization");
        }
        String appInternalFolder = ctx.getFilesDir().getAbsolutePath();
        Log.d("Repository", "using getFilesDir");

        DESTINATION_FOLDER = appInternalFolder + File.separator + "repository";

        ComplexPreferences.initWithContext(ctx, SettingsWrapper.class.getSimpleName(), Context.MODE_PRIVATE);
        cleanupFilesForderIfNeeded(ctx);
        loadCurrentListFromPreferences();
        createQueueListenerThread();
    }

    private void cleanupFilesForderIfNeeded(Context context) {
        // Runs only for the non-full version, and only when no "files loaded" flag is stored or
        // the stored version differs. It drops the saved list, the cover image and game data, then
        // recreates an empty repository folder.
        if ((this.isFirstTimeStart() || this.isVersionChanged()) && !AlvoVanApplication.msIsFullVersion) {
            ComplexPreferences.getInstance().removeObject(SETTINGS_KEY);
            ComplexPreferences.getInstance().commit();
            Utils.deleteCoverImage(context);
            Utils.deleteGameDataFolder(context);
            Log.d("Utils", "isLoadingFilesFinished false");
            Utils.deleteRecursive(new File(DESTINATION_FOLDER));
            File ol = new File(DESTINATION_FOLDER);
            Log.d("Utils", "creating root path "
                    + ol.getAbsolutePath());
            ol.mkdirs();
            Log.d("Utils", "creating root path finished"
                    + ol.exists());
        }
    }

    public boolean isFirstTimeLaunch() {
        return ComplexPreferences.getInstance().getBoolean(FIRST_TIME_LAUNCH);
    }

    public void firstTimeLaunchOccured() {
        ComplexPreferences.getInstance().putBoolean(FIRST_TIME_LAUNCH, false);
    }
    
    /**
     * With no known current version this reports a change, so cleanup still runs. For example,
     * stored "1.2" against current "1.3" gives true, and a missing stored value also gives true.
     */
    public boolean isVersionChanged() {
        if (ConnectionManager.VERSION != null) {
            String currentVersion = ComplexPreferences.getInstance().getObject(APP_VERSION_KEY, String.class);
            boolean result = currentVersion == null || !currentVersion.equals(ConnectionManager.VERSION);
            Log.i("SettingsWrapper", result ? "Another version detected" : "Same version detected");
            return result; 
        }
        return true;
    }
    
    /**
     * A missing key and a stored false both count as a first start; only a stored true returns
     * false.
     */
    public boolean isFirstTimeStart() {
        Boolean isfirstTime = ComplexPreferences.getInstance().getObject(FILES_LOADED_KEY, Boolean.class);
        return !(isfirstTime != null && isfirstTime);
    }

    /**
     * Matches on storePk only; key must not be null, and games whose storePk is null never match.
     */
    private boolean isContainsGame(String key) {
        for (Game g : items) {
            if (key.equals(g.metaInfo.storePk)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the archives newly started for albums not yet in items, or null if the main plist
     * cannot be read or parsed. Each archive unpacks asynchronously, and processAssetsGameArchive
     * finishes the work when it reports loaded.
     */
    public List<AssetsGameArchive> loadPreInstalledAlbumsXml(Context ctx) {
        List<Map<String, Object>> preinstalledAlbums = null;
        try {
            String textXml = Utils.loadFileFromAssets(ctx, PRE_INSTALLED_ALBUMS_INFO_PLIST);
            preinstalledAlbums = (List<Map<String, Object>>) Plist.objectFromXml(textXml);
            String overridenTitle = "";
            String overridenSubject = "";
            String overridenBody = "";
            // The override plist is optional: on any failure all three texts stay "", and a
            // missing key gives null.
            try {
                String textOverrideXml = Utils.loadFileFromAssets(ctx, TEXT_OVERRIDE_INFO_PLIST);
                Map<String, String> textOverrideData = (Map<String, String>) Plist.objectFromXml(textOverrideXml);
                overridenTitle = textOverrideData.get(TEXT_TITLE);
                overridenSubject = textOverrideData.get(TEXT_SUBJECT);
                overridenBody = textOverrideData.get(TEXT_BODY);
            } catch (Exception e) {
                e.printStackTrace();
            }
            List<AssetsGameArchive> list = new ArrayList<AssetsGameArchive>();
            for (Map<String, Object> map : preinstalledAlbums) {
                GameMetaInfo meta = new GameMetaInfo();
                meta.filePath = (String) map.get("filePath");
                meta.productId = (String) map.get("productId");
                meta.transactionId = (String) map.get("transactionId");
                meta.storePk = (String) map.get("storePk");
                meta.authorId = (String) map.get("authorId");
                meta.albumId = (String) map.get("albumId");
                meta.overridenTitle = overridenTitle;
                meta.overridenSubject = overridenSubject;
                meta.overridenBody = overridenBody;
                // For productId "p1" this is DESTINATION_FOLDER + "/p1.gamebundle".
                String destination = DESTINATION_FOLDER + File.separator + meta.productId
                        + ".gamebundle";
                if (!isContainsGame(meta.storePk)) {
                    AssetsGameArchive assetArchive = null;
                    // Keep in mind openFd works only if the file is stored in the APK uncompressed
                    AssetFileDescriptor fd = null;
                    try {
                        fd = ctx.getAssets().openFd(meta.filePath);
                    } catch (FileNotFoundException ex) {
                        ex.printStackTrace();
                        android.util.Log.e("loadPreInstalledAlbums",
                                "loadPreInstalledAlbums " + meta.filePath
                                        + " are not exists. Check assets of project");
                    }

                    // When openFd fails, for example because the asset is compressed, the archive
                    // is built from the AssetManager and asset path instead.
                    if (fd != null) {
                        assetArchive = new AssetsGameArchive(fd, destination);
                    } else {
                        assetArchive = new AssetsGameArchive(ctx.getAssets(), meta.filePath,
                                destination);
                    }
                    assetArchive.metaInfo = meta;
                    list.add(assetArchive);
                    // Registered before prepareAsync so this wrapper receives the archive's state
                    // updates, including the final loaded one.
                    assetArchive.addObserver(this);
                    assetsInLoading.add(assetArchive);
                    assetArchive.prepareAsync();
                }
            }
            return list;
        } catch (XmlParseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<Game> getItems() {
        return this.items;
    }

    /**
     * Removes only the first entry with that storePk and saves the list; no file is deleted.
     */
    public void removGameItem(String itemStorePk) {
        if (itemStorePk != null && this.items != null) {
            for (Game g : items) {
                if (g.metaInfo != null && g.metaInfo.storePk != null
                        && g.metaInfo.storePk.equals(itemStorePk)) {
                    this.items.remove(g);
                    this.saveCurrentListToPreferences();
                    break;
                }
            }
        }
    }

    /**
     * Games without meta info or storePk are always included; others only when PlayForeverManager
     * allows them.
     */
    public List<Game> getAllowedItems() {
        List<Game> acceptedItems = new ArrayList<Game>();
        for (Game game : this.items) {
            if (game.metaInfo == null || game.metaInfo.storePk == null || PlayForeverManager.isAutoGameCanBeShownPublicly(game)) {
                acceptedItems.add(game);
            }
        }
        return acceptedItems;
    }

    @Override
    public void update(Observable observable, Object data) {
        // Archive notifications go to their own handlers. Anything else, such as a Game changing
        // load state, is passed straight on to this wrapper's observers.
        if (observable instanceof AssetsGameArchive) {
            AssetsGameArchive assetsGameArchive = (AssetsGameArchive) observable;
            processAssetsGameArchive(assetsGameArchive);
            
        } else if (observable instanceof ArchivedGame) {
            ArchivedGame gameArchive = (ArchivedGame) observable;
            processGameArchive(gameArchive);
            
        } else {
            notifyRepository();
        }
    }

    /**
     * Observable.notifyObservers does nothing unless setChanged was called first.
     */
    private void notifyRepository() {
        this.setChanged();
        this.notifyObservers();
    }

    private void processGameArchive(ArchivedGame gameArchive) {
        // Once a downloaded archive is downloaded but not yet loaded, this stops observing it and
        // saves the list, which also notifies. Every other state is just forwarded.
        if (gameArchive.isDownloaded() && gameArchive.isNotLoaded()) {
            gameArchive.deleteObserver(this);
            this.saveCurrentListToPreferences();
        } else {
            notifyRepository();
        }
    }

    private void processAssetsGameArchive(AssetsGameArchive assetsGameArchive) {
        // On completion, the archive is detached and removed from the pending list. Its unpacked
        // folder is parsed into a Game, which gets the archive's meta info with filePath pointing
        // at the destination. If parsing returns null, the album is only logged and never added.
        if (assetsGameArchive.isLoaded()) {

            assetsGameArchive.deleteObserver(this);
            assetsInLoading.remove(assetsGameArchive);

            GameFastLoadFromXml fastLoad = new GameFastLoadFromXml();
            Game game = fastLoad.fastLoadInfoToGame(assetsGameArchive.destination);
            if (game != null) {
                game.metaInfo = assetsGameArchive.metaInfo;
                game.metaInfo.filePath = assetsGameArchive.destination;
                items.add(game);
                game.addObserver(this);
            } else {
                android.util.Log.e("SettingsWrapper", "SettingsWrapper can't parse assets game: "
                        + assetsGameArchive.destination);
            }

        }
        // Saving waits until every pending asset has finished, so the list is written once rather
        // than per album.
        if (assetsInLoading.size() == 0) {
            this.saveCurrentListToPreferences();
        }
    }

    /**
     * Stores the "files loaded" flag and the current version; on a version change it also clears
     * PlayForeverManager. Until these keys are written, isFirstTimeStart or isVersionChanged keep
     * returning true, and the constructor's cleanup repeats.
     */
    void saveFlags() {
        if (isFirstTimeStart()) {
            ComplexPreferences.getInstance().putObject(FILES_LOADED_KEY, true);
        }
        if (isVersionChanged()) {
            ComplexPreferences.getInstance().putObject(APP_VERSION_KEY, ConnectionManager.VERSION);
            PlayForeverManager.clear();
        }
        ComplexPreferences.getInstance().commit();
    }
    
    /**
     * Synchronized so saves coming from different threads write and commit one at a time.
     */
    private synchronized void saveCurrentListToPreferences() {
        ComplexPreferences.getInstance().putObject(SETTINGS_KEY, items, collectionType);
        ComplexPreferences.getInstance().commit();
        this.notifyRepository();
    }

    /**
     * Each stored game is rebuilt against the repository root, observed and loaded in the
     * background. If nothing is stored, items is left unchanged and no notification is sent.
     */
    private void loadCurrentListFromPreferences() {
        ArrayList<Game> loadedItems = ComplexPreferences.getInstance().getObject(SETTINGS_KEY,
                collectionType);
        if (loadedItems != null) {
            this.items.clear();
            for (Game game : loadedItems) {
                Game newgame = Game.gameFromGame(game, this.pathForFile(""));
                items.add(newgame);
                newgame.addObserver(this);
                newgame.prepareAsync();
            }
            this.notifyRepository();
        }
    }

    public boolean hasLoadingAssets() {
        return this.assetsInLoading.size() > 0;
    }

    public void setResponseHandler(PlayForeverManager.IResponseHandler responseHandler) {
        this.mResponseHandler = responseHandler;
    }
    
    /**
     * The download is skipped when a game with the same storePk exists. Otherwise the ArchivedGame
     * is listed and saved at once, before its data arrives. The response handler is called once
     * and then cleared, so later downloads don't reach it until it is set again.
     */
    public void addDownload(GameMetaInfo metaInfo) {
        if (!isContainsGame(metaInfo.storePk)) {
            Log.d("SettingWrapper", "addDownload " + metaInfo.filePath);
            ArchivedGame archive = new ArchivedGame(metaInfo.filePath, Utils.getUniqueTtbFileName(this.pathForFile("")));
            archive.metaInfo = metaInfo;
            items.add(archive);
            archive.addObserver(this);
            this.saveCurrentListToPreferences();
            FlurryAgent.logEvent(AnalyticsEvent.FLURRY_KEY_ALBUM_INSTALLED.getName());

            if (mResponseHandler != null) {
                mResponseHandler.nextGameStartLoading();
                mResponseHandler = null;
            }
        }
    }

    /**
     * pathForFile("") returns the repository folder with a trailing separator.
     */
    public String pathForFile(String nameWithExtension) {
        return DESTINATION_FOLDER + File.separator + nameWithExtension;
    }

    /**
     * Removes the game from the list right away, but its file is deleted only after the Game object
     * has been collected: a PhantomReference to it is queued and handled by the queue listener thread.
     */
    public void deleteGame(Game gameToDelete) {
        Log.d("GameDeleteProcess", "GameDeleteProcess schelduled delet for path " + gameToDelete.path);

        // cancel the game's loading task
        gameToDelete.cancelLoadingTask();
        // force free recources from static game models;
        PlayForeverManager.removePublicRelatedGame(gameToDelete);
        // The same lock is taken by the queue listener thread, which reads and removes entries
        // from this map.
        synchronized (gamesToDelete) {
            // file is deleted once the game is collected
            PhantomReference<Game> phantomReference = new PhantomReference<Game>(gameToDelete, this.refQueue);
            // Path and storePk are captured now because PhantomReference.get() always returns
            // null, so the Game cannot be reached once it is queued.
            GameToDeleteEntity deleteEntity = new GameToDeleteEntity(gameToDelete.path, gameToDelete.metaInfo.storePk);
            gamesToDelete.put(phantomReference, deleteEntity);
            // force delete object from settingsWrapper list;
            this.items.remove(gameToDelete);
            this.saveCurrentListToPreferences();
            this.notifyRepository();
        }

    }

    // games waiting to be collected, with the path to delete once that happens
    HashMap<PhantomReference<Game>, GameToDeleteEntity> gamesToDelete = new HashMap<PhantomReference<Game>, GameToDeleteEntity>();
    /**
     * The VM enqueues a phantom reference here after its Game is collected. The map above keeps
     * the reference objects reachable, which they must be to be enqueued at all.
     */
    ReferenceQueue<Game> refQueue = new ReferenceQueue<Game>();

    private class GameToDeleteEntity {
        private String mPath;
        private String mId;

        public GameToDeleteEntity(String path, String id) {
            mPath = path;
            mId = id;
        }
    }

    /**
     * Blocks on the queue for each collected game, then looks up its entry under the map lock. The
     * delete listener is called only if the file existed and was deleted; the entry is dropped
     * either way.
     */
    private void createQueueListenerThread() {
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                try {
                    while (true) {
                        @SuppressWarnings("unchecked")
                        PhantomReference<Game> ref = (PhantomReference<Game>) refQueue.remove();
                        if (ref != null) {
                            synchronized (gamesToDelete) {
                                GameToDeleteEntity deleteEntity = gamesToDelete.get(ref);
                                Log.d("GameDeleteProcess","GameDeleteProcess find reference for path " + deleteEntity.mPath);
                                // delete process there
                                File file = new File(deleteEntity.mPath);
                                if (file.exists() && file.delete()) {
                                    if (mDeleteListener != null) {
                                        mDeleteListener.onGameDeletedCallback(deleteEntity.mId);
                                    }
                                }
                                // delete reference
                                gamesToDelete.remove(ref);
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    run();
                }
            }
        }).start();
    }

    /**
     * Unlike deleteGame, this deletes the file immediately and returns that result. The list is
     * saved only if the game was actually in it.
     */
    public boolean removeGame(Game game) {
        game.cancelLoadingTask();
        File file = new File(game.path);
        boolean removeStatus = Utils.deleteFile(file);
        if (this.items.remove(game)) {
            this.saveCurrentListToPreferences();
        }
        return removeStatus;
    }

    public boolean isInstalling() {
        return assetsInLoading != null && assetsInLoading.size() > 0;
    }

    /**
     * Returns false only when the path is null or no file exists there. An existing game is
     * matched by case-insensitive path.
     */
    public boolean createOrUpdateGame(String fileWithWTB) {
        if (fileWithWTB != null && new File(fileWithWTB).exists()) {

            // try to find existing game
            Game g2replace = null;
            for (Game g : items) {
                if (g.getPath().equalsIgnoreCase(fileWithWTB)) {
                    g2replace = g;
                    break;
                }
            }
            if (g2replace != null) {
                // replace the existing game, keeping its meta info
                FlurryAgent.logEvent(AnalyticsEvent.FLURRY_KEY_ALBUM_EDITED.getName());
                Game gameEdited = new Game(fileWithWTB);
                gameEdited.metaInfo = g2replace.metaInfo;
                gameEdited.metaInfo.editedButNotUploaded = true;
                // Replaces the entry in place, so the game keeps its position in the list.
                Collections.replaceAll(items, g2replace, gameEdited);
                gameEdited.prepareAsync(true);
                return true;
            } else {
                // create new game
                FlurryAgent.logEvent(AnalyticsEvent.FLURRY_KEY_ALBUM_CREATED.getName());
                // A new game gets an empty GameMetaInfo, so its storePk is null: getAllowedItems
                // always includes it and isContainsGame never matches it.
                Game createdGame = new Game(fileWithWTB);
                items.add(createdGame);
                createdGame.prepareAsync(true);
                GameMetaInfo info = new GameMetaInfo();
                createdGame.metaInfo = info;
                this.saveCurrentListToPreferences();
                return true;
            }
        }
        return false;
    }

    /**
     * Matches by exact path and copies only the author; the list is saved even when nothing
     * matched.
     */
    public void updateGame(Game g) {
        for (Game game : this.items) {
            if (game.path.equals(g.path)) {
                // refresh only the author
                game.metaInfo.setAuthor(g.metaInfo.getAuthor());
            }
        }
        this.saveCurrentListToPreferences();

    }

    /**
     * Stores the server id as storePk and clears the edited flag, then saves and notifies.
     */
    public void gameIsUploaded(Game createdGame, String id) {
        createdGame.metaInfo.storePk = id;
        createdGame.metaInfo.editedButNotUploaded = false;
        this.saveCurrentListToPreferences();
    }
}
