// Stand-in for the i-mobile ad SDK: the listener of a full-screen spot.
package jp.co.imobile.sdkads.android;

public interface ImobileSdkAdListener {
	void onAdCloseCompleted();

	void onFailed(FailNotificationReason reason);
}
