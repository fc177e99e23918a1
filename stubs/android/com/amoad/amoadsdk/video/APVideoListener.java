// Stand-in for the AMoAd video reward ad SDK: the listener of a set-up step.
package com.amoad.amoadsdk.video;

public interface APVideoListener {
	void onSuccess();

	void onFailure(String errMsg);
}
