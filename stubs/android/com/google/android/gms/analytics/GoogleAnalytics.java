// Stand-in for Google Analytics of Play services (not served on Maven Central): hands out trackers.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	public static GoogleAnalytics getInstance(Context context) {
		return new GoogleAnalytics();
	}

	public Tracker newTracker(String propertyId) {
		return new Tracker(propertyId);
	}
}
