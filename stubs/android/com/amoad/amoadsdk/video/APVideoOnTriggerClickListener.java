// Stand-in for the AMoAd video reward ad SDK: the listener of a played video.
package com.amoad.amoadsdk.video;

public interface APVideoOnTriggerClickListener {
	void onCompletedRewardJudge(APVideoReward reward);

	void onFailedToViewdAd(String errMsg);
}
