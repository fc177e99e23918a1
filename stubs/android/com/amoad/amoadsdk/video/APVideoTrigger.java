// Stand-in for the AMoAd video reward ad SDK: a loaded video trigger.
package com.amoad.amoadsdk.video;

public class APVideoTrigger {
	private final String triggerKey;

	public APVideoTrigger(String triggerKey) {
		this.triggerKey = triggerKey;
	}

	@Override
	public String toString() {
		return "APVideoTrigger(" + triggerKey + ")";
	}
}
