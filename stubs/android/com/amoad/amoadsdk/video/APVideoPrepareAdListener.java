// Stand-in for the AMoAd video reward ad SDK: the listener of a set-up step.
package com.amoad.amoadsdk.video;

public interface APVideoPrepareAdListener {
	void onSuccess();

	void onFailure(String errMsg);
}
