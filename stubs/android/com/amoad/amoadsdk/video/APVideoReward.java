// Stand-in for the AMoAd video reward ad SDK: the reward judged for a watched video.
package com.amoad.amoadsdk.video;

public class APVideoReward {
	private final String rewardKey;
	private final String userId;

	public APVideoReward(String rewardKey, String userId) {
		this.rewardKey = rewardKey;
		this.userId = userId;
	}

	@Override
	public String toString() {
		return "APVideoReward(" + rewardKey + ", " + userId + ")";
	}
}
