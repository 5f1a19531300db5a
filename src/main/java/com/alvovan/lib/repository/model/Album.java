/*
 * Models an album of photos with its metadata, a cached subset of the photos that are ready, and
 * quiz settings read from an extended-info plist. The constructor and the loading task both
 * rebuild the ready subset from the full photo list. The loading task prepares the photos one at a
 * time, blocking on each, and stops at the first failure while reporting fractional progress.
 * setExtendedInfo parses quizParameters into time and lives limits; a zero time limit or a -1
 * lives limit means that limit is not configured.
 */
package com.alvovan.lib.repository.model;

import android.util.Log;

import com.alvovan.lib.repository.StateObservable;
import com.alvovan.lib.utils.Settings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import xmlwise.Plist;

public class Album extends StateObservable {

    public final static String SHARE_IMAGE_PATH = "shareImage."+ Settings.getOpacityImageExtension();

    public static final String PLIST_PATH = "albumModal.plist";
    public static final Double DOC_VERSION = 1.4;
    /**
     * Sentinel for an unconfigured lives limit. Both lives fields start with it, and the
     * challenge-mode and lives-configured checks compare against it.
     */
    public static final int DEFAULT_CHALLENGE_MODE_LIVE_LIMIT_VALUE = -1;
    protected String name = "";
    protected ArrayList<Photo> readyPhotos;
    protected String musicFile = "";
    protected List<? extends Photo> photos;
    protected String folderPath = "";
    protected String originID = "";
    protected Date date;
    protected Date uploadDate;
    protected Date modifiedDate;
    protected String uniqueId;
    protected Integer order = 0;
    protected String mExtendedInfo;
    protected Integer coverType = 0;
    protected Integer shuffleType = 0;
    protected Map<String, Object> mExtendedInfoData;
    protected Double docVersion = DOC_VERSION;
    protected boolean isRetina = false;
    private Map<String, Object> mParsedInfo;
    /**
     * Time limits stay 0 unless quizParameters supplies them; only values above zero count as
     * configured.
     */
    private float mGlobalTimeLimit;
    private float mActivityTimeLimit;
    /**
     * Lives limitation for the whole event
     */
    private int mGlobalLivesLimit = DEFAULT_CHALLENGE_MODE_LIVE_LIMIT_VALUE;
    /**
     * Lives limitation for the single event
     */
    private int mActivityLivesLimit = DEFAULT_CHALLENGE_MODE_LIVE_LIMIT_VALUE;

    private boolean mIsQuizModeEnabled;

    /**
     * A null name is stored as an empty string. The ready list is built here from the photos'
     * state at construction, before any loading, and is rebuilt after the loading task runs.
     */
    public Album(String name, List<? extends Photo> photos, boolean isRetina) {
        this.name = (name == null) ? "" : name;
        this.photos = photos;
        generateReadyPhotos();
        this.isRetina = isRetina;
    }

    public int getActivityLivesLimit(){
        return mActivityLivesLimit;
    }

    public boolean hasExtendedInfoData(){
        return mExtendedInfoData != null && ! mExtendedInfoData.isEmpty();
    }

    /**
     * Uses the same test as isLivesGlobalLimitConfigured below.
     */
    public boolean isInGlobalChallengeMode(){
        return mGlobalLivesLimit != DEFAULT_CHALLENGE_MODE_LIVE_LIMIT_VALUE;
    }

    public boolean isInActivityChallengeMode(){
        return mActivityLivesLimit != DEFAULT_CHALLENGE_MODE_LIVE_LIMIT_VALUE;
    }

    /**
     * Replaces the ready list with a fresh one instead of clearing it, so a list returned earlier
     * by getReadyPhotos keeps its old contents. Null photos yield an empty list.
     */
    protected void generateReadyPhotos() {
        this.readyPhotos = new ArrayList<>();
        if (this.photos != null) {
            for (Photo photo : this.photos) {
                if (photo.isReady()) {
                    this.readyPhotos.add(photo);
                }
            }
        }
    }

    public String getName() {
        return name;
    }

    public List<? extends Photo> getPhotos() {
        return photos;
    }

    public List<? extends Photo> getReadyPhotos() {
        return readyPhotos;
    }


    @Override
    protected LoadingTask createLoadingTask() {
        return new LoadingTask(this) {

            @Override
            protected State doInBackground(Void... params) {
                State result;
                Log.d(getName(), "doInBackground");

                result = State.LOADED;
                // The counters are floats so the progress fraction is not cut to an integer. With
                // an empty photo list the loop never runs, no progress is published and the result
                // stays LOADED.
                float photosCount = 0;
                float totalPhotos = getPhotos().size();
                for (Photo currentPhoto : getPhotos()) {
                    photosCount++;
                    // Each photo starts its own loading task and get() blocks until it finishes,
                    // so photos load strictly one after another. An interruption or an execution
                    // error counts as LoadingFAILED.
                    LoadingTask lt = currentPhoto.prepareAsync();
                    try {
                        Log.d(getName(), "Loading photo #" + Float.toString((photosCount)) + "/" + Float.toString(getPhotos().size()));

                        result = lt.get();
                    } catch (InterruptedException e) {
                        result = State.LoadingFAILED;
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        result = State.LoadingFAILED;
                        e.printStackTrace();
                    }
                    Log.d(getName(), "result=  " + (result));
                    // The first photo that does not load stops the loop, so later photos are not
                    // prepared and no further progress is published.
                    if (result != State.LOADED)
                        break;

                    Log.d(getName(), "publishing progress " + Float.toString((photosCount)/(totalPhotos)));
                    // Progress is the share of photos handled so far; for example, the third of
                    // four photos publishes 0.75.
                    publishProgress(photosCount/totalPhotos);

                }


                // Runs even after a failure, so photos that did load before it appear in the ready
                // list.
                generateReadyPhotos();

                return result;
            }
        };
    }

    public boolean isRetina() {
        return isRetina;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public Integer getShuffleType() {
        return shuffleType;
    }

    public Integer getCoverType() {
        return coverType;
    }

    public void setCoverType(Integer coverType) {
        this.coverType = coverType;
    }

    public void setSuffleType(Integer shuffleType) {
        this.shuffleType = shuffleType;
    }

    public boolean isReadyToPlay() {
        // Checks the photos themselves instead of the cached ready list and returns true as soon
        // as one is ready; null or empty photos give false.
        if (getPhotos() != null){
            for (Photo currentPhoto : getPhotos()) {
                if (currentPhoto.isReady()) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public String getMusicFile() {
        return musicFile;
    }

    public void setMusicFile(String musicFile) {
        this.musicFile = musicFile;
    }

    public void setName(String newName) {
        this.name = newName;

    }

    public void setOriginID(String originID) {
        this.originID = originID;
    }

    public String getOriginID() {
        return originID;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getUploadDate() {
        return this.uploadDate;
    }

    public void setUploadDate(Date uploadDate) {
        this.uploadDate = uploadDate;
    }

    public Date getModifiedDate() {
        return this.modifiedDate;
    }

    public void setModifiedDate(Date modifiedDate) {
        this.modifiedDate = modifiedDate;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public void setFolderPath(String folderPath) {
        this.folderPath = folderPath;
    }

    public void setExtendedInfo(String extendedInfo) {
        this.mExtendedInfo = extendedInfo;
        // Null or empty text leaves the parsed data unchanged. The plist must contain a
        // quizParameters dictionary. Time limits are read as Double, lives limits as Integer and
        // the quiz flag as Boolean; absent keys keep their current values.
        if (extendedInfo != null && !extendedInfo.isEmpty()) {

            try {
                mExtendedInfoData = Plist.fromXml(extendedInfo);
                mParsedInfo = (Map<String, Object>) mExtendedInfoData.get("quizParameters");
                Double globalLimit = (Double) mParsedInfo.get("globalTimeLimit");
                if(globalLimit != null)
                    mGlobalTimeLimit =  globalLimit.floatValue();
                Double activityLimit = (Double) mParsedInfo.get("activityTimeLimit");
                if(activityLimit != null)
                    mActivityTimeLimit =  activityLimit.floatValue();

                Integer livesLimit = (Integer) mParsedInfo.get("globalLivesLimit");
                if(livesLimit != null)
                    mGlobalLivesLimit =  livesLimit;

                Integer activityLivesLimit = (Integer) mParsedInfo.get("activityLivesLimit");
                if(activityLivesLimit != null)
                    mActivityLivesLimit =  activityLivesLimit;

                Boolean isQuiz = (Boolean) mParsedInfo.get("quizModeEnabled");
                if(isQuiz != null)
                    mIsQuizModeEnabled = isQuiz.booleanValue();

                // Logs the parsed quiz settings at error level under a fixed tag.
                Log.e("AlvoVanResult","mActivityTimeLimit: " + mActivityTimeLimit +"\n"
                        + "mGlobalLivesLimit: " + mGlobalLivesLimit +"\n"
                        + "mIsQuizModeEnabled: " + mIsQuizModeEnabled +"\n"
                        + "mGlobalTimeLimit: " + mGlobalTimeLimit + "\n");
            } catch (Exception e) {
                // A missing quizParameters entry or a value of another type lands here. Fields
                // assigned before the failure keep their new values, and the rest keep their old
                // ones.
                e.printStackTrace();
                Log.e("AlvoVanResult","mParsedInfo error: " + e.getMessage());

            }
        }

    }

    public float getActivityTimeLimit(){
        return mActivityTimeLimit;
    }
    public float getGlobalTimeLimit(){
        return mGlobalTimeLimit;
    }

    public boolean isTimeGlobalLimitConfigured(){
        return mGlobalTimeLimit > 0;
    }

    public boolean isTimeActivityLimitConfigured(){
        return mActivityTimeLimit > 0;
    }

    public boolean isLivesGlobalLimitConfigured(){
        return mGlobalLivesLimit != DEFAULT_CHALLENGE_MODE_LIVE_LIMIT_VALUE;
    }

    public boolean isLivesActivityLimitConfigured(){
        return mActivityLivesLimit != DEFAULT_CHALLENGE_MODE_LIVE_LIMIT_VALUE;
    }
    public int getGlobalLivesLimit(){
        return mGlobalLivesLimit;
    }

    /**
     * Lowers the remaining global lives by one, e.g. from 3 to 2, and getGlobalLivesLimit then
     * reports the lowered count.
     */
    public void decrementLives(){
        mGlobalLivesLimit--;
    }

    public boolean isQuizModeEnabled(){
        return mIsQuizModeEnabled;
    }

    public String getExtendedInfo() {
        return mExtendedInfo;
    }

    public Double getDocVersion() {
        return docVersion;
    }

    public void setDocVersion(Double docVersion) {
        // A null version is ignored, so the field keeps DOC_VERSION or the last non-null value.
        if (docVersion != null)
            this.docVersion = docVersion;
    }

    /**
     * Searching for corresponding position for ready photos instead raw one.
     * For example index of photo number #5 in photos list can vary between 1-5 position according to
     * corresponding position for ready photos list.
     * @param pageLink photo link starting from 0
     * @return -1 if something wrong, otherwise index in ready photos list
     */
    public int getPhotoIndexForLink(int pageLink){
        int index = -1;
        // Traced: with photos [A, B, C] where only B is not ready, readyPhotos is [A, C]. Link 2
        // finds C at index 1, link 1 finds B and gives -1, and a link at or beyond the photo count
        // gives -1 without a lookup.
        if(pageLink != -1 && pageLink < this.getPhotos().size() ){
            Photo linkedPhoto = this.getPhotos().get(pageLink);
            index = getReadyPhotos().indexOf(linkedPhoto);
        }
        return index;
    }



}
