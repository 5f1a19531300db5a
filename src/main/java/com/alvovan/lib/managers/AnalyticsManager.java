/*
 * Sends app analytics to Google Analytics and Flurry through one process-wide instance. init must
 * run first: it stores the Google Analytics key and the Flurry prefix in static fields, then
 * builds the instance, whose constructor creates the tracker and starts Flurry from those values.
 * Screen events go only to Google Analytics and ending a duration goes only to Flurry; the other
 * send methods report to both, naming each Flurry event as the prefix followed by the event name.
 */
package com.alvovan.lib.managers;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.alvovan.lib.enums.AnalyticsEvent;

import java.util.Map;

public class AnalyticsManager {
    
	/**
	 * Stays null until init runs, so getInstance returns null before then.
	 */
	private static AnalyticsManager msInstance = null;
    private Context mContext;
    private Tracker mTracker;
    private final static String UI_ACTION = "ui_action";
    private final static String APP_EVENT = "app_event";
    private final static String BUTTON_PRESSED = "button_pressed";
    /**
     * Set only by the first init call; values passed to later calls are ignored.
     */
    private static String mFlurryPrefix;
    private static String mGoogleAnalyticsKey;

	public static AnalyticsManager getInstance() {
		return msInstance;
	}

	private AnalyticsManager(Context context) {
        this.mContext = context;
        initAnalyticsTracker();
        initFlurryAgent(context);
	}
	
	public static AnalyticsManager init(Context context, String googleAnalyticsKey, String flurryPrefix) {
        if (msInstance == null) {
        	// Both statics must be assigned before the constructor runs, because
        	// initAnalyticsTracker and initFlurryAgent read them.
        	mGoogleAnalyticsKey = googleAnalyticsKey;
        	mFlurryPrefix = flurryPrefix;
            msInstance = new AnalyticsManager(context);
        }
        return msInstance;
	}

    private void initAnalyticsTracker() {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(mContext);
        mTracker = analytics.newTracker(mGoogleAnalyticsKey);
        mTracker.enableAdvertisingIdCollection(true);
    }

    private void initFlurryAgent(Context context) {
        FlurryAgent.setLogEnabled(true);
        // The same string passed to Flurry's init here is also the prefix on every Flurry event
        // name below.
        FlurryAgent.init(context,  mFlurryPrefix);
    }
    
    public void sendScreenEvent(AnalyticsEvent eventName) {
        //Google Analytics
        mTracker.setScreenName(eventName.getName());
        // The screen name is set on the shared tracker before the view hit is built, so the hit
        // carries that name.
        mTracker.send(new HitBuilders.AppViewBuilder().build());
    }
    
    public void sendButtonPressedEvent(AnalyticsEvent eventName) {
        //Google Analytics
    	mTracker.send(new HitBuilders.EventBuilder().setCategory(UI_ACTION).setAction(BUTTON_PRESSED).setLabel(eventName.getName()).build());
    	//Flurry Analytics
    	FlurryAgent.logEvent(mFlurryPrefix + eventName.getName());
    }
    
    /**
     * For example, prefix "app_" and event name "start" log the Flurry event "app_start"; the
     * Google Analytics hit has category app_event and label "start" but no action.
     */
    public void sendEvent(AnalyticsEvent eventName) {
        mTracker.send(new HitBuilders.EventBuilder().setCategory(APP_EVENT).setLabel(eventName.getName()).build());
        FlurryAgent.logEvent(mFlurryPrefix + eventName.getName());
    }
    
    public void sendEventWithParams(AnalyticsEvent eventName, Map<String,String> pairs) {
    	mTracker.send(new HitBuilders.EventBuilder().setCategory(APP_EVENT).setLabel(eventName.getName()).build());
    	FlurryAgent.logEvent(mFlurryPrefix + eventName.getName(), pairs);
    }
    
    /**
     * Passing true starts a timed Flurry event that stays open until sendEventToEndDuration is
     * called for the same event; Google Analytics only gets a plain hit with no duration.
     */
    public void sendEventWithStartDuration(AnalyticsEvent eventName, Map<String,String> pairs) {
    	mTracker.send(new HitBuilders.EventBuilder().setCategory(APP_EVENT).setLabel(eventName.getName()).build());
    	FlurryAgent.logEvent(mFlurryPrefix + eventName.getName(), pairs, true);
    }
    
    public void sendEventToEndDuration(AnalyticsEvent eventName) {
    	// The name is built the same way as in sendEventWithStartDuration, so it matches the open
    	// timed event only if the event and the prefix are unchanged.
    	FlurryAgent.endTimedEvent(mFlurryPrefix + eventName.getName());
    }

    /**
     * Returns the current user's pk as a string.
     */
	public String getUserPk() {
		// String.valueOf turns whatever GetCurrentUserPK returns into its text form.
		return String.valueOf(LoginManager.getInstance().GetCurrentUserPK());
	}
}
