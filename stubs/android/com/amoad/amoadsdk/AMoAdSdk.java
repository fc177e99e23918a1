// Stand-in for the AMoAd video reward ad SDK (not served on any registry). Set-up always succeeds;
// a trigger loads once initVideoAd has succeeded in this process; a trigger click stands for a
// video watched to its end: the reward is judged, then the landing page closes.
package com.amoad.amoadsdk;

import android.app.Activity;
import android.content.Context;

import com.amoad.amoadsdk.video.APVideoLPEventListener;
import com.amoad.amoadsdk.video.APVideoListener;
import com.amoad.amoadsdk.video.APVideoLoadTriggerListener;
import com.amoad.amoadsdk.video.APVideoOnTriggerClickListener;
import com.amoad.amoadsdk.video.APVideoPrepareAdListener;
import com.amoad.amoadsdk.video.APVideoReward;
import com.amoad.amoadsdk.video.APVideoTrigger;

public class AMoAdSdk {
	private static boolean initialized = false;
	private static APVideoLPEventListener lpEventListener;

	public static void initVideoAd(Context context, String appId, APVideoListener listener) {
		initialized = true;
		listener.onSuccess();
	}

	public static void prepareAdDelegate(APVideoPrepareAdListener listener) {
		listener.onSuccess();
	}

	public static void loadTrigger(String triggerKey, APVideoLoadTriggerListener listener) {
		if (initialized) {
			listener.onLoadTrigger(new APVideoTrigger(triggerKey));
		} else {
			listener.onFailedToLoadTrigger(triggerKey, "video ad is not initialized");
		}
	}

	public static void addLPEventListener(APVideoLPEventListener listener) {
		lpEventListener = listener;
	}

	public static void onTriggerClick(Activity activity, APVideoTrigger trigger, String userId, String rewardKey,
			APVideoOnTriggerClickListener listener) {
		listener.onCompletedRewardJudge(new APVideoReward(rewardKey, userId));
		if (lpEventListener != null) {
			lpEventListener.onClose();
		}
	}
}
