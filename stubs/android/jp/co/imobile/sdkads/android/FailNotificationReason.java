// Stand-in for the i-mobile ad SDK: why an ad failed.
package jp.co.imobile.sdkads.android;

public enum FailNotificationReason {
	NETWORK, AD_NOT_READY, UNKNOWN
}
