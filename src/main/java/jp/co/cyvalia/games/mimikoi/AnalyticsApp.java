/*
 * Application subclass that hands out a single Google Analytics tracker, created lazily on first
 * request and reused afterwards.
 */
package jp.co.cyvalia.games.mimikoi;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApp extends Application
{
    private static final String PROPERTY_ID = "UA-00000000-0";
    Tracker mTracker;

    /**
     * Synchronized so that concurrent first calls cannot create two trackers.
     */
    synchronized public Tracker getTracker()
    {
        if (mTracker == null)
        {
            GoogleAnalytics googleAnalytics = GoogleAnalytics.getInstance(this);

            mTracker = googleAnalytics.newTracker(PROPERTY_ID);
        }
        return mTracker;
    }

}
