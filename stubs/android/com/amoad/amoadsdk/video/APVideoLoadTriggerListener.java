// Stand-in for the AMoAd video reward ad SDK: the listener of a trigger load.
package com.amoad.amoadsdk.video;

public interface APVideoLoadTriggerListener {
	void onLoadTrigger(APVideoTrigger trigger);

	void onFailedToLoadTrigger(String triggerKey, String errMsg);
}
