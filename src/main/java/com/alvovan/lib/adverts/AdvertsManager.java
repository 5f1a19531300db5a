/*
 * Decides when an advert should be shown by counting down one counter per event. Each decrement
 * method returns true on the call that brings its counter to zero. The single instance from build
 * starts at built-in defaults. A background task then fetches a shared defaults plist and a plist
 * named after the package, and each one overwrites the counters it parses, so the package file
 * wins. A counter that fires is reset to the built-in default, not to the fetched value. sendEvent
 * picks one of two ad networks at random and hands it to the registered IEventListener.
 */
package com.alvovan.lib.adverts;

import android.app.Activity;
import android.util.Log;

import com.alvovan.lib.server.ConnectionManager;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import xmlwise.Plist;

public class AdvertsManager {

    private static final String TAG = AdvertsManager.class.getSimpleName();
    private final String DEFAULTS_PLIST_URL = "https://www.app-host.example/media/plist/appDefaults/droid_defaults.plist";
    private final String OVERRIDE_PLIST_URL = "https://www.app-host.example/media/plist/appDefaults/%s.plist";
    /**
     * A counter holding -1 is never decremented, so it never reaches zero and its event stays off.
     */
    private final int COUNTER_VALUE_FOR_DISMISSED_EVENT = -1;

    private final int DEFAULT_PAGE_FLIP_COUNTER_VALUE = 3;
    private final int DEFAULT_BEFORE_END_SCREEN_COUNTER = 2;
    /**
     * Off by default: dismissing the end screen only triggers an advert when a fetched plist
     * supplies a positive value.
     */
    private final int DEFAULT_DISMISS_END_SCREEN_COUNTER = -1;
    private final int DEFAULT_EDITOR_ADD_PAGE_COUNTER = 2;
    private final int DEFAULT_HOME_SCREEN_COUNTER = 2;
    private final int DEFAULT_ADD_STICKER_COOUNTER = 5;


    public enum AdvertEvent {
        ADMOD,
        CHARBOOST
    }

    /**
     * These map the 0 or 1 from randomizeAdvertsOptionsChance onto the two AdvertEvent values.
     */
    private final int ADMOB_CODE = 0;
    private final int CHARBOOST_CODE = 1;

    private static final String EVENTS_KEY = "Events";
    private static final String PAGE_FLIP_EVENT_KEY = "PageFlip";
    private static final String DISMISS_END_SCREEN_EVENT_KEY = "DismissEndScreen";
    private static final String EDITOR_ADD_PAGE_EVENT_KEY = "EditorAddPage";
    private static final String HOME_SCREEN_EVENT_KEY = "HomeScreen";
    private static final String BEFORE_END_SCREEN_EVENT_KEY = "BeforeEndScreen";
    private static final String ADD_STICKER_EVENT_KEY = "AddSticker";

    /**
     * Lazily created single instance; see build.
     */
    private static AdvertsManager mAdvertsManager;
    private IEventListener mEventListener;

    private int mPageFlipCounter = DEFAULT_PAGE_FLIP_COUNTER_VALUE;
    private int mBeforeEndScreenCounter = DEFAULT_BEFORE_END_SCREEN_COUNTER;
    private int mDismissEndScreenCounter = DEFAULT_DISMISS_END_SCREEN_COUNTER;
    private int mEditorAddPageCounter = DEFAULT_EDITOR_ADD_PAGE_COUNTER;
    private int mHomeScreenCounter = DEFAULT_HOME_SCREEN_COUNTER;
    private int mAddStickerCounter = DEFAULT_ADD_STICKER_COOUNTER;
    /**
     * Gates every decrement method: while it is false they leave the counters untouched and return
     * false.
     */
    private boolean mIsAdsAllowed = false;
    private ExecutorService mExecutorService;

    public boolean isIsAdsAllowed() {
        return mIsAdsAllowed;
    }

    private AdvertsManager() {
    }

    /**
     * Defaults are set before the fetch starts, so the counters can be used while the request is
     * in flight.
     */
    private void init(Activity context, String packageName) {
        resetCounters();
        pullCountersFromServer(context, packageName);
    }


    /**
     * Resets only the page flip and end screen counters, leaving the editor, home screen and
     * sticker counters as they are.
     */
    public void resetPlayGameSpecificAdsCounters(){
        resetBeforeEndScreenCounter();
        resetDismissEndScreenCounter();
        resetPageFlipCounter();
    }

    private void resetCounters() {
        resetAddStickerCounter();
        resetBeforeEndScreenCounter();
        resetDismissEndScreenCounter();
        resetEditorAddPageCounter();
        resetHomeScreenCounter();
        resetPageFlipCounter();
    }

    /**
     * shutdownNow interrupts the fetch task if it is still running; counters already assigned keep
     * their values.
     */
    public void cancelPullRequest() {
        if(mExecutorService != null && !mExecutorService.isShutdown()) {
            mExecutorService.shutdownNow();
        }
    }

    /**
     * Each call makes a new executor and replaces the stored one, so cancelPullRequest reaches
     * only the latest. Both fetches run in order on one worker thread, so the package plist
     * overrides the defaults plist.
     */
    public void pullCountersFromServer(Activity context, final String packageName) {
        mExecutorService = Executors.newCachedThreadPool();
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                getCountersFromServerResponse(DEFAULTS_PLIST_URL);
                pullCountersValuesFromServer(packageName);
            }
        });
    }

    private void pullCountersValuesFromServer (String packageName) {
        // For package com.example.app this gives .../appDefaults/com.example.app.plist.
        String URL = String.format(OVERRIDE_PLIST_URL, packageName);
        if (URL != null) {
            getCountersFromServerResponse(URL);
        }
    }

    /**
     * Expects a plist whose Events dictionary holds each counter as a string. Fields are assigned
     * one by one, so a missing or non-numeric key throws and stops the run. Counters set before
     * that point keep their new values, and the rest keep their previous ones. A null response
     * changes nothing.
     */
    private synchronized void getCountersFromServerResponse(String url) {
        String response = ConnectionManager.performSecureGetTo(url);
        if (response != null) {
            try {
                @SuppressWarnings("unchecked")
                Map<String, Object> events = (Map<String, Object>) Plist.fromXml(response).get(EVENTS_KEY);
                mPageFlipCounter = Integer.parseInt((String) events.get(PAGE_FLIP_EVENT_KEY));
                mBeforeEndScreenCounter = Integer.parseInt((String) events.get(BEFORE_END_SCREEN_EVENT_KEY));
                mDismissEndScreenCounter = Integer.parseInt((String) events.get(DISMISS_END_SCREEN_EVENT_KEY));
                mEditorAddPageCounter = Integer.parseInt((String) events.get(EDITOR_ADD_PAGE_EVENT_KEY));
                mHomeScreenCounter = Integer.parseInt((String) events.get(HOME_SCREEN_EVENT_KEY));
                mAddStickerCounter = Integer.parseInt((String) events.get(ADD_STICKER_EVENT_KEY));

            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Returns 0 or 1 with equal chance.
     */
    private int randomizeAdvertsOptionsChance() {
        Random random = new Random();
        return random.nextInt(2);
    }

    /**
     * Without a listener, the chosen event is dropped.
     */
    public void sendEvent() {
        int rand = randomizeAdvertsOptionsChance();
        AdvertEvent event = null;
        switch (rand) {
            case ADMOB_CODE:
                event = AdvertEvent.ADMOD;
                break;
            case CHARBOOST_CODE:
                event = AdvertEvent.CHARBOOST;
                break;
        }

        if (mEventListener != null) {
            mEventListener.onEventOccured(event);
        }
    }

    public void setEventListener(IEventListener listener) {
        mEventListener = listener;
    }

    /**
     * Only the first call creates the instance and starts the fetch. Later calls ignore both
     * arguments and return the same object.
     */
    public static AdvertsManager build(Activity context, String packageName) {
        if (mAdvertsManager == null) {
            mAdvertsManager = new AdvertsManager();
            mAdvertsManager.init(context, packageName);
        }
        return mAdvertsManager;
    }

    /**
     * With the default of 2, the first call returns false and the second returns true and restores
     * 2. A fetched value of 5 fires on the fifth call, after which the counter is back at the
     * built-in 2.
     */
    public boolean decrementEditorAddPageCounter() {
        if (isIsAdsAllowed()) {
            if (mEditorAddPageCounter != COUNTER_VALUE_FOR_DISMISSED_EVENT)
                mEditorAddPageCounter = mEditorAddPageCounter - 1;

            if (mEditorAddPageCounter == 0) {
                resetEditorAddPageCounter();
                return true;
            }
            else
                return false;
        }
        return false;
    }

    /**
     * With the default of 3, calls return false, false, true, and then the cycle repeats from 3. A
     * fetched 0 drops to -1 on the first call and then stays off.
     */
    public boolean decrementPageFlipCounter() {
        if (isIsAdsAllowed()) {
            if (mPageFlipCounter != COUNTER_VALUE_FOR_DISMISSED_EVENT)
                mPageFlipCounter = mPageFlipCounter - 1;
            Log.d("AppResult", "decrementPageFlipCounter mPageFlipCounter: " + mPageFlipCounter);
            if (mPageFlipCounter == 0) {
                resetPageFlipCounter();
                return true;
            }
            else
                return false;
        }
        return false;
    }

    public boolean decrementBeforeEndScreenCounter() {
        if (isIsAdsAllowed()) {
            if (mBeforeEndScreenCounter != COUNTER_VALUE_FOR_DISMISSED_EVENT)
                mBeforeEndScreenCounter = mBeforeEndScreenCounter - 1;
            Log.d("AppResult", "decrementBeforeEndScreenCounter mBeforeEndScreenCounter: " + mBeforeEndScreenCounter);
            if (mBeforeEndScreenCounter == 0) {
                resetBeforeEndScreenCounter();
                return true;
            }
            else
                return false;
        }
        return false;
    }

    public boolean decrementDismissEndScreenCounter() {
        if (isIsAdsAllowed()) {
            if (mDismissEndScreenCounter != COUNTER_VALUE_FOR_DISMISSED_EVENT)
                mDismissEndScreenCounter = mDismissEndScreenCounter - 1;

            Log.d("AppResult", "decrementDismissEndScreenCounter mDismissEndScreenCounter: " + mDismissEndScreenCounter);

            if (mDismissEndScreenCounter == 0) {
                resetDismissEndScreenCounter();
                return true;
            }
            else
                return false;
        }
        return false;
    }

    public boolean decrementHomeScreenCounter() {
        if (isIsAdsAllowed()) {
            if (mHomeScreenCounter != COUNTER_VALUE_FOR_DISMISSED_EVENT)
                mHomeScreenCounter = mHomeScreenCounter - 1;

            Log.d("AppResult", "decrementHomeScreenCounter mHomeScreenCounter: " + mHomeScreenCounter);

            if (mHomeScreenCounter == 0) {
                resetHomeScreenCounter();
                return true;
            }
            else
                return false;
        }
        return false;
    }

    public boolean decrementAddStickerCounter() {
        if (isIsAdsAllowed()) {
            if (mAddStickerCounter != COUNTER_VALUE_FOR_DISMISSED_EVENT)
                mAddStickerCounter = mAddStickerCounter - 1;

            if (mAddStickerCounter == 0) {
                resetAddStickerCounter();
                return true;
            }
            else
                return false;
        }
        return false;
    }

    /**
     * Each reset restores the compile-time default and discards any value fetched from the server.
     */
    public void resetEditorAddPageCounter () {
        mEditorAddPageCounter = DEFAULT_EDITOR_ADD_PAGE_COUNTER;
    }

    public void resetPageFlipCounter () {
        mPageFlipCounter = DEFAULT_PAGE_FLIP_COUNTER_VALUE;
    }

    public void resetBeforeEndScreenCounter () {
        mBeforeEndScreenCounter = DEFAULT_BEFORE_END_SCREEN_COUNTER;
    }

    public void resetDismissEndScreenCounter () {
        mDismissEndScreenCounter = DEFAULT_DISMISS_END_SCREEN_COUNTER;
    }

    public void resetHomeScreenCounter () {
        mHomeScreenCounter = DEFAULT_HOME_SCREEN_COUNTER;
    }

    public void resetAddStickerCounter () {
        mAddStickerCounter = DEFAULT_ADD_STICKER_COOUNTER;
    }


    /**
     * Receives the network chosen by sendEvent.
     */
    public interface IEventListener {
        public void onEventOccured(AdvertEvent event);
    }
}
