/*
 * Multidex-enabled Application subclass holding process-wide state. It keeps the Live auth client,
 * connect client and session that other code stores through the setters; the getters return null
 * until then. It lazily creates Google Analytics trackers per enum key and caches them so repeated
 * requests reuse one instance. It also exposes one static MyContext instance.
 */
package com.ellevel.gui;

import android.support.multidex.MultiDexApplication;

import com.ellevel.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;

public class BYMApplication extends MultiDexApplication {

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER
    }

    private static final String PROPERTY_ID = "UA-00000000-0";
    public static int GENERAL_TRACKER = 0;

    private LiveAuthClient mAuthClient;
    private LiveConnectClient mConnectClient;
    private LiveConnectSession mSession;

    /**
     * Cache of trackers by name, read and written only inside the synchronized getTracker, so each
     * name maps to one Tracker.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<BYMApplication.TrackerName, Tracker>();

    // getters
    public LiveAuthClient getAuthClient() {
        return mAuthClient;
    }

    public LiveConnectClient getConnectClient() {
        return mConnectClient;
    }

    public LiveConnectSession getSession() {
        return mSession;
    }

    // setters
    public void setAuthClient(LiveAuthClient authClient) {
        mAuthClient = authClient;
    }

    public void setConnectClient(LiveConnectClient connectClient) {
        mConnectClient = connectClient;
    }

    public void setSession(LiveConnectSession session) {
        this.mSession = session;
    }

    /**
     * Synchronized on the application so two threads asking for an uncached name cannot both build
     * one; the first call creates and stores it, later calls return the stored Tracker.
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t = null;
            // APP_TRACKER is built from the property id string; GLOBAL_TRACKER and any other name
            // use the global_tracker XML resource.
            if (trackerId == TrackerName.APP_TRACKER) {
                t = analytics.newTracker(PROPERTY_ID);
            } else if (trackerId == TrackerName.GLOBAL_TRACKER) {
                t = analytics.newTracker(R.xml.global_tracker);
            } else {
                t = analytics.newTracker(R.xml.global_tracker);
            }
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }

    /**
     * Static, so it is created once when the class loads and shared by every caller, whichever
     * Application instance exists.
     */
    public static MyContext myContext = new MyContext();

    public static MyContext getMyContext() {
        return myContext;
    }

}
