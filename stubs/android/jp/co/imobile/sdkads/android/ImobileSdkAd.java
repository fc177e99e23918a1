// Stand-in for the i-mobile ad SDK (not served on any registry): showing a full-screen spot logs
// it and closes it at once.
package jp.co.imobile.sdkads.android;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class ImobileSdkAd {
	private static final Map<String, ImobileSdkAdListener> listeners = new HashMap<String, ImobileSdkAdListener>();

	public static void registerSpotInline(Activity activity, String publisherId, String mediaId, String spotId) {
	}

	public static void registerSpotFullScreen(Activity activity, String publisherId, String mediaId, String spotId) {
	}

	public static void start(String spotId) {
	}

	public static void setImobileSdkAdListener(String spotId, ImobileSdkAdListener listener) {
		listeners.put(spotId, listener);
	}

	public static void showAd(Activity activity, String spotId) {
		Log.i("ImobileSdkAd", "showAd " + spotId);
		ImobileSdkAdListener listener = listeners.get(spotId);
		if (listener != null) {
			listener.onAdCloseCompleted();
		}
	}
}
