// Stand-in for the AMoAd video reward ad SDK: the listener of the landing page.
package com.amoad.amoadsdk.video;

public interface APVideoLPEventListener {
	void onClose();

	void onFailure(String errMessage);
}
